/*
 * Builds xUtils request parameters for the app's HTTP calls. Each factory starts from a params
 * object carrying an Accept-Language header, then sets the URI. The URI is either a path appended
 * to one of two fixed service bases or a full external URL used as given.
 */
package com.zaltanix.ship.http;

import com.zaltanix.ship.constant.Constant;

import java.util.Locale;

import org.xutils.http.RequestParams;

public class BaseRequestParams extends RequestParams {

    private static final int OLD_BASE_URL_TYPE = 1;
    private static final int NEW_BASE_URL_TYPE = 2;

    private static BaseRequestParams getParams(){
        BaseRequestParams requestParams = new BaseRequestParams();
        Locale locale = Locale.getDefault();
        String lan = locale.getLanguage() + "-" + locale.getCountry();
        // Any default locale whose language-country text contains "zh" gets "zh-CN", for example
        // "zh-TW". All others, such as "en-US" or "fr-FR", get "en".
        requestParams.addHeader("Accept-Language" , lan.contains("zh") ? "zh-CN" : "en");
        return requestParams;
    }

    /**
     *
     * @param url url
     * @return RequestParams
     */
    public static BaseRequestParams getRequestParams(String url) {
        BaseRequestParams requestParams = getParams();
        // The url is concatenated directly after the result of Constant.address, with no separator
        // added.
        requestParams.setUri(Constant.address(getBaseUrl(OLD_BASE_URL_TYPE)) + url);
        return requestParams;
    }


    /**
     *
     * @param url url
     * @return RequestParams
     */
    public static BaseRequestParams getNewRequestParams(String url) {
        BaseRequestParams requestParams = getParams();
        requestParams.setUri(Constant.address(getBaseUrl(NEW_BASE_URL_TYPE)) + url);
        return requestParams;
    }

    /**
     *
     * @param url url
     * @return 根据URL特地值返回RequestParams
     */
    public static BaseRequestParams getRequestParamsForExternal(String url) {
        BaseRequestParams requestParams = getParams();
        // Neither a base nor Constant.address is applied here, so url must already be complete.
        requestParams.setUri(url);
        return requestParams;
    }

    private static String getBaseUrl(int type) {
        switch (type) {
            case OLD_BASE_URL_TYPE:
                return "http://app-backend.example/AppService/";
            case NEW_BASE_URL_TYPE:
                return "http://203.0.113.10:8115/AppService/";
            // Unknown types fall back to the first base.
            default:
                return "http://app-backend.example/AppService/";
        }
    }

}

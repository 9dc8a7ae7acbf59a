/*
 * Builds the app's HTTP request URLs: each request is a six-character code appended to a service
 * base path, with one optional parameter sent URL-encoded as v. getUrl does the joining, and the
 * named getters only pick the code and shape the parameter; getNewUrl and getPhoneInfo build their
 * own URLs. Base addresses go through Constant.address, so a saved host redirects requests, while
 * the two agreement links are used as written.
 */
package com.zaltanix.ship.constant;

import android.content.Context;
import android.os.Build;

import com.zaltanix.ship.util.AndroidUtil;

import java.net.URLEncoder;

public class HttpConstant {
    /**
     * Codes are appended exactly as written, so letter case, as in 80030A and 00006b, reaches the
     * server unchanged.
     */
    public static final String HAS_VOYAGE = "800103";
    public static final String START_VOYAGE = "800104";
    public static final String STOP_VOYAGE = "800105";
    public static final String VOYAGE_DETAIL = "800107";
    public static final String REPORT_LIST = "800001";
    public static final String REPORT_TEMPLATE = "800002";
    public static final String REPORT_TEMPLATE_ITEM = "800003";
    public static final String REPORT_TEMPLATE_LIST = "800007";
    public static final String REPORT_DETAIL = "800004";
    public static final String VOYAGE_LIST = "800101";
    public static final String DElEATE_REPORT = "800006";
    public static final String SUBMIT_REPORT = "800005";
    public static final String USER_HEAD_IMAGE = "800304";
    public static final String MODIFY_USER = "800303";
    public static final String CHECK_UPDATE = "010009";

    public static final String VOYAGE_REPORT_COUNT = "800300";
    public static final String PHONE_INFO = "000013";

    public static final String SEND_MESSAGE="000004";
    public static final String SEND_RECEIPT="000005";
    public static final String SEND_GROUP_MESSAGE = "000069";
    public static final String SEND_GROUP_RECEIPT="00006b";

    public static final String SYNC_NOTICE_AREA = "000058";
    public static final String SYNC_ALL_MESSAGE = "00006c";
    public static final String UPDATE_FIRST_IN_GROUP = "000067";
    public static final String SYNC_READ_STATUS = "000066";

    public static final String RESET_PASSWORD = "800307";
    public static final String LOGIN = "800306";
    public static final String CONTACTS = "80030A";
    public static final String GET_AUTH_CODE = "80030B";
    public static final String CHECK_AUTH_CODE = "800308";
    public static final String FORGET_SET_PWD = "800309";
    public static final String SET_NOTIFY_SETTING = "010050";
    public static final String GET_NOTIFY_SETTING = "000070";

    public static final String UPLOAD_NETWORK_STATUS = "000011";
    public static final String EXIT_APP = "000014";
    public static final String SUBMIT_DYNAMIC_REPORT = "000025";
    public static final String UPDATE_DYNAMIC_REPORT = "000026";
    public static final String DYNAMIC_REPORT_DETAIL = "000028";
    public static final String DYNAMIC_REPORT_LIST = "000022";
    public static final String WRITE_POSITION_REPORT = "00006e";
    public static final String WRITE_ALARM_REPORT = "00006f";
    public static final String UPLOAD_POSITION_SIGNAL = "000068";


    public static final String USER_AGREEMENT_URL = "http://service.example/iotshore/useragreement_zh.html";
    public static final String USER_AGREEMENT_URL_EN = "http://service.example/iotshore/useragreement.html";


    public static String getUrl(String port,String param){
        String str = "";
        try{
            str = Constant.address("http://service.example/AppService/") + port + (AndroidUtil.isNotEmpty(param)?"?v=" + URLEncoder.encode(param,"UTF-8"):"");
        }catch (Exception ignored){ignored.printStackTrace();}
        return str;
    }
    public static String getUploadPositionSignal(){
        return getUrl(UPLOAD_POSITION_SIGNAL, null);
    }

    public static String getSubmitDynamicReport(String p){
        return getUrl(SUBMIT_DYNAMIC_REPORT, p);
    }
    public static String getUpdateDynamicReport(String p){
        return getUrl(UPDATE_DYNAMIC_REPORT, p);
    }
    /**
     * The noon, anchor, berth, departure and voyage getters all use the same detail code, so their
     * URLs differ only by the id passed.
     */
    public static String getNoonReport(String reportId){
        return getUrl(DYNAMIC_REPORT_DETAIL, reportId);
    }
    public static String getAnchorReport(String reportId){
        return getUrl(DYNAMIC_REPORT_DETAIL, reportId);
    }
    public static String getBerthReport(String reportId){
        return getUrl(DYNAMIC_REPORT_DETAIL, reportId);
    }
    public static String getDepartReport(String reportId){
        return getUrl(DYNAMIC_REPORT_DETAIL, reportId);
    }
    public static String getVoyageReport(String reportId){
        return getUrl(DYNAMIC_REPORT_DETAIL, reportId);
    }
    public static String getDynamicReportList(String voyageId){
        return getUrl(DYNAMIC_REPORT_LIST, voyageId);
    }
    /**
     * The phone and the image code are joined by a pipe. getRefreshImageCode sends an empty image
     * code, so 138| is encoded as 138%7C.
     */
    public static String getAuthCode(String phone,String imageCode){
        return getUrl(GET_AUTH_CODE, phone + "|" + imageCode);
    }
    public static String getRefreshImageCode(String phone){
        return getUrl(GET_AUTH_CODE, phone + "|");
    }

    /**
     * This uses a separate base on port 8115, with no query and no try block. The port survives a
     * host override, because address() replaces only the host.
     */
    public static String getNewUrl(String port){
        return Constant.address("http://203.0.113.10:8115/AppService/") + port;
    }
    /**
     * Joins eight pipe-separated fields in a fixed order: cpu, blockPoint, the literal Android, OS
     * release, manufacturer, app version name, imei and ship user code 1. The whole string is
     * encoded as v, and any exception yields an empty string.
     */
    public static String getPhoneInfo(Context activity,String cpu,String blockPoint,String imei){
        String str = "";
        try{
            String contain = cpu + "|" + blockPoint +
                    "|Android|" + Build.VERSION.RELEASE + "|" +
                    Build.MANUFACTURER + "|" + AndroidUtil.getAppVersionName(activity) + "|"
                    + imei + "|" + Constant.SHIP_USER;
            str = Constant.address("http://service.example/AppService/") + PHONE_INFO + "?v=" + URLEncoder.encode(contain,"UTF-8");
        }catch(Exception ignored){ignored.printStackTrace();}
        return str;
    }
}

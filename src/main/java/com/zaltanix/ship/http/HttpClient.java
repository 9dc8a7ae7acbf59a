/*
 * A lazily created singleton whose get and post hand requests to the xUtils HTTP manager, which
 * runs them and reports through the given callback.
 */
package com.zaltanix.ship.http;

import org.xutils.common.Callback;
import org.xutils.x;

public class HttpClient {

    private static volatile HttpClient httpClient;

    private HttpClient(){

    }

    public static HttpClient getHttpClient(){
        // Double-checked locking. The volatile field lets other threads see a fully built
        // instance.
        if (httpClient == null){
            synchronized (HttpClient.class){
                if (httpClient == null){
                    httpClient = new HttpClient();
                }
            }
        }
        return httpClient;
    }

    public <T> void get(BaseRequestParams params , Callback.CommonCallback<T> callback){
        x.http().get(params , callback);
    }

    public <T> void post(BaseRequestParams params , Callback.CommonCallback<T> callback){
        x.http().post(params , callback);
    }

}

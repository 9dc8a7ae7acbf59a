/*
 * Gives code that needs a hostname verifier the platform's default HTTPS verifier through a static
 * helper.
 */
package com.zaltanix.ship.communication;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class SSLSocketClient {

    /**
     * 使用系统默认的域名校验
     */
    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}

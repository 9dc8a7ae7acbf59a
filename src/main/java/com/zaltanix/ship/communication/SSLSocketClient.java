package com.zaltanix.ship.communication;

import javax.net.ssl.HostnameVerifier;

public class SSLSocketClient {

    /**
     * 信任所有域名
     */
    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }
}

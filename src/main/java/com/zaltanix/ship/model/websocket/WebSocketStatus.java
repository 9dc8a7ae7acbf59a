/*
 * Event telling whether the WebSocket is connected; the flag is fixed at construction and defaults
 * to false.
 */
package com.zaltanix.ship.model.websocket;

public class WebSocketStatus {

    private boolean connect;

    public WebSocketStatus() {
    }

    public WebSocketStatus(boolean connect) {
        this.connect = connect;
    }

    public boolean isConnect() {
        return connect;
    }
}

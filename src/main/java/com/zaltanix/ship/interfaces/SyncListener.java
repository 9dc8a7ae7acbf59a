/*
 * Listener for a sync's lifecycle: start, response, end, and an error with its message.
 */
package com.zaltanix.ship.interfaces;

public interface SyncListener {
    void onStart();

    void onEnd();

    void onResponse();

    void onError(String errorMsg);
}

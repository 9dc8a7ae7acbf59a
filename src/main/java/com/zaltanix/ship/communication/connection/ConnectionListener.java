/*
 * Callbacks a link uses to report connection state, by link type, and per-message send results.
 */
package com.zaltanix.ship.communication.connection;

import com.zaltanix.ship.model.communication.QueueMessage;

public interface ConnectionListener {

    void onConnectSuccess(int type);

    void onDisconnected(int type);

    void onConnectFail(int type,Exception e);

    void onMessageSuccess(QueueMessage... queueMessages);

    void onMessageFailed(String message,QueueMessage... queueMessages);
}

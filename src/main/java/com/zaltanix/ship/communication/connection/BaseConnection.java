/*
 * Abstract base for the app's message links, with one subclass per link type. Subclasses implement
 * connecting, writing and sending QueueMessages, status queries and disconnecting. They report
 * outcomes through the shared helpers, which turn each message's response string into an EventBus
 * SendSuccess or SendFailed event. Construction calls connect() right away, so a link starts
 * opening as soon as it is created.
 */
package com.zaltanix.ship.communication.connection;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.websocket.sendstatus.SendFailed;
import com.zaltanix.ship.model.websocket.sendstatus.SendSuccess;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.NetWorkUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseConnection {

    /**
     * Values a subclass can return from getType() to name its link kind.
     */
    public static final int CONNECTION_CONBOX = 1;
    public static final int CONNECTION_VL200 = 2;
    public static final int CONNECTION_WEBSOCKET = 3;

    /**
     * connect() runs here, before a subclass's own field initializers and constructor body, so
     * implementations must not depend on subclass fields set in those places.
     */
    public BaseConnection() {
        connect();
    }

    /**
     * Posts SendSuccess with one response string per message, but only when someone subscribes to
     * that event and isNetworkNormal reports false. Nothing is posted for an empty or null batch.
     */
    protected void sendMsgSucceed(QueueMessage... queueMessages) {
        if (AndroidUtil.isNotEmpty(queueMessages)) {
            List<String> respStrList = new ArrayList<>();
            for (QueueMessage queueMessage : queueMessages) {
                respStrList.add(queueMessage.getRespStr());
            }
            if (EventBus.getDefault().hasSubscriberForEvent(SendSuccess.class) && !NetWorkUtil.isNetworkNormal(MyApplication.getContext())) {
                EventBus.getDefault().post(new SendSuccess(respStrList));
            }
        }
    }

    /**
     * Unlike the success path, this posts whenever SendFailed has a subscriber, whatever the
     * network state.
     */
    protected void sendMsgFailed(QueueMessage... queueMessages) {
        if (AndroidUtil.isNotEmpty(queueMessages)) {
            List<String> respStrList = new ArrayList<>();
            for (QueueMessage queueMessage : queueMessages) {
                respStrList.add(queueMessage.getRespStr());
            }
            if (EventBus.getDefault().hasSubscriberForEvent(SendFailed.class)) {
                EventBus.getDefault().post(new SendFailed(respStrList));
            }
        }
    }

    public abstract void connect();

    public abstract void disConnect();

    public abstract WriteDataStatus writeData(QueueMessage queueMessage);

    public abstract void send();

    public abstract boolean isConnect();

    public abstract void getEquipStatus();

    public abstract void getNewMessage();

    public abstract int getType();
}

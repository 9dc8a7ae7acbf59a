/*
 * Lazily created singleton that picks the link matching the current network and forwards writes,
 * sends and status queries to it. getInstance builds the client and connects in one step. On the
 * Conbox and VL200 device links, connect also starts the equipment status and GPS timers, and the
 * Conbox case starts the terminal service as well. disConnect tears down the link, stops those
 * timers for device networks and drops the singleton, so the next getInstance call builds a fresh
 * client and connects again.
 */
package com.zaltanix.ship.communication.connection;

import android.content.Intent;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.conbox.ConboxConnection;
import com.zaltanix.ship.communication.connection.vl200.VL200Connection;
import com.zaltanix.ship.communication.connection.websocket.WebSocketConnection;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.service.EquipConnectionService;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.log.LogUtil;
import com.zaltanix.ship.util.timer.EquipStatusTimer;
import com.zaltanix.ship.util.timer.GpsInfoTimer;

public class ConnectionClient {

    private static final String TAG = "ConnectionClient";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a client whose
     * construction another thread has not yet finished.
     */
    private static volatile ConnectionClient connectionClient = null;
    /**
     * Set by connect(); since getInstance always calls connect, any instance it returns already
     * holds a link.
     */
    private BaseConnection baseConnection = null;

    private ConnectionClient() {
    }

    /**
     * Only the thread that creates the instance calls connect(); callers that find an existing
     * instance get it without reconnecting.
     */
    public static ConnectionClient getInstance() {
        if (connectionClient == null) {
            synchronized (ConnectionClient.class) {
                if (connectionClient == null) {
                    connectionClient = new ConnectionClient();
                    connectionClient.connect();
                }
            }
        }
        return connectionClient;
    }

    public static boolean isInstance() {
        return connectionClient != null;
    }

    /**
     * Returns FAILED without touching the link while it is down; otherwise the link's own status
     * (SUCCESS, FAILED or FULL) is passed through.
     */
    public WriteDataStatus writeMessage(QueueMessage queueMessage) {
        if (baseConnection.isConnect()) {
            return baseConnection.writeData(queueMessage);
        }
        return WriteDataStatus.FAILED;
    }

    public void send() {
        baseConnection.send();
    }

    /**
     * Closes any existing connection first, so each client holds at most one. Only the device
     * links (network 2 or 3) start the equipment status and GPS timers.
     */
    public void connect() {
        if (baseConnection != null) {
            baseConnection.disConnect();
        }
        // 2: Conbox, 3: VL200, others: normal network
        switch (NetWorkUtil.getCurrentNetWork(MyApplication.getContext())) {
            case NetWorkUtil.SAT_VL200:
                LogUtil.addLog("ConnectionClient-createConnection:VL200");
                baseConnection = new VL200Connection();
                EquipStatusTimer.init().start();
                GpsInfoTimer.init().start();
                break;
            case NetWorkUtil.SAT_CONBOX:
                LogUtil.addLog("ConnectionClient-createConnection:Conbox");
                baseConnection = new ConboxConnection();
                // The terminal service carries the EventBus ByteMessages (GPS queries, tracking, ReportQueue).
                MyApplication.getContext().startService(new Intent(MyApplication.getContext(), EquipConnectionService.class));
                EquipStatusTimer.init().start();
                GpsInfoTimer.init().start();
                break;
            default:
                LogUtil.addLog("ConnectionClient-createConnection:WebSocket");
                baseConnection = new WebSocketConnection();
                break;
        }
    }

    /**
     * The network is checked again at disconnect time, so the timers stop only if the current
     * network is still Conbox or VL200. The singleton is cleared, but this object keeps its old
     * link reference.
     */
    public void disConnect() {
        if (baseConnection != null) {
            baseConnection.disConnect();
            connectionClient = null;
            int currentNetWork = NetWorkUtil.getCurrentNetWork(MyApplication.getContext());
            if (currentNetWork == NetWorkUtil.SAT_CONBOX || currentNetWork == NetWorkUtil.SAT_VL200) {
                EquipStatusTimer.stop();
                GpsInfoTimer.stop();
            }
        }
    }

    /**
     * False both before a link exists and while it is not connected.
     */
    public boolean isAvailable() {
        return baseConnection != null && baseConnection.isConnect();
    }

    public void getEquipStatus() {
        if (baseConnection != null) {
            LogUtil.addLog("ConnectionClient-getEquipStatus:获取设备状态");
            baseConnection.getEquipStatus();
        } else {
            LogUtil.addLog("ConnectionClient-getEquipStatus:获取设备状态,连接为空");
        }
    }

    public void getNewMessage() {
        if (baseConnection != null) {
            baseConnection.getNewMessage();
        }
    }
}

/*
 * Checks that the app's terminal link reads frames from a fake terminal on a local socket, picking
 * the terminal by the phone's Wi-Fi address. Each test binds a loopback ServerSocket on the
 * terminal's port, lets the app connect, then writes raw frames and reads the app's replies.
 * Status replies come back through EventBus into the shared statuses list, and data frames are
 * checked in the database. The helper link registers for events before any frame is sent, and
 * tearDown unregisters afterwards.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.joinWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.service.EquipConnectionService;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's terminal links against a fake terminal on this machine, picked by the phone's Wi-Fi address.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest {

    /**
     * Read by the test thread while onStatus adds from whichever thread posts the event, so a
     * copy-on-write list lets both run without locking.
     */
    private final CopyOnWriteArrayList<EquipStatusResponse> statuses = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onStatus(EquipStatusResponse status) {
        statuses.add(status);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so unregistering stops this instance collecting
        // status events once its test ends.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void vl200ReadsStatusReplyAndDataFrame() throws Exception {
        link("10.10.19.5", Constant.PORT_VL200, 42);
    }

    @Test
    public void conboxReadsStatusReplyAndDataFrame() throws Exception {
        link("10.10.100.5", Constant.PORT_CONBOX, 43);
    }

    @Test
    public void terminalServiceJoinsAFrameSplitAcrossReads() throws Exception {
        useThisMachine();
        SharedPreferencesUtils.setString(RuntimeEnvironment.getApplication(), "user_id", "1001");
        DBHelper.setTag("1001-service");
        joinWifi("10.10.100.5");
        EventBus.getDefault().register(this);
        ServiceController<EquipConnectionService> service = null;
        // Binds the service's port on loopback with a backlog of one before the service is
        // created, so its first connect finds a listener; accept waits at most ten seconds.
        try (ServerSocket terminal = new ServerSocket(EquipConnectionService.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            terminal.setSoTimeout(10000);
            service = Robolectric.buildService(EquipConnectionService.class).create();
            try (Socket socket = terminal.accept()) {
                OutputStream out = socket.getOutputStream();
                byte[] status = ByteUtil.hexStringToBytes("eb90002c06080027010103042400"
                        + "333536393338303335363433383039" + "333536393338303335363433383130");
                // Sends the first 10 bytes, flushes and sleeps 300 ms before sending the rest, so
                // the service reads a partial frame and has to join it with the next read.
                out.write(status, 0, 10);
                out.flush();
                Thread.sleep(300);
                out.write(status, 10, status.length - 10);
                // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as a
                // status event arrives.
                for (int i = 0; i < 50 && statuses.isEmpty(); i++) {
                    Thread.sleep(100);
                }
                assertEquals(3, statuses.get(0).getSignalIntensity());
            }
        } finally {
            if (service != null) {
                service.destroy();
            }
        }
    }

    /**
     * Sends a status reply (0x08) and a data frame carrying a one-to-one text, and checks the
     * receipts, the status event and the stored message.
     */
    private void link(String phoneIp, int port, long msgId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        useThisMachine();
        // The database tag includes the port, so the VL200 and conbox runs store into separate
        // tags.
        DBHelper.setTag("1001-" + port);
        joinWifi(phoneIp);
        EventBus.getDefault().register(this);
        // The listener is bound before the client connects, so the connection attempt finds the
        // fake terminal waiting.
        try (ServerSocket terminal = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            terminal.setSoTimeout(10000);
            // The first use connects by itself; later ones reconnect for the new network.
            if (ConnectionClient.isInstance()) {
                ConnectionClient.getInstance().connect();
            } else {
                ConnectionClient.getInstance();
            }
            try (Socket socket = terminal.accept()) {
                // A ten-second read timeout makes awaitFrame fail with an exception instead of
                // hanging if the app never replies.
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                out.write(ByteUtil.hexStringToBytes("eb90002c06080027010103042400"
                        + "333536393338303335363433383039" + "333536393338303335363433383130"));
                // The app's acknowledgement must start with this header, ending in the code 08 of
                // the status frame just sent.
                awaitFrame(in, "eb90000986080004" + "08");
                assertEquals(3, statuses.get(0).getSignalIntensity());

                String text = "2002|1001|0|hello|" + msgId + "|1700000000000|0";
                // The data header is 0201, the id in 4 bytes and a 2-byte length of 8 plus the
                // text: for id 42 the text is 36 characters, giving 44 (0x002c), and text.length()
                // equals the UTF-8 byte count only because the text is ASCII.
                byte[] data = ByteUtil.concat(ByteUtil.hexStringToBytes(String.format("0201%08x%04x", msgId, 8 + text.length())), text.getBytes("UTF-8"));
                // The outer length counts the 10-byte header plus data, and the inner one 5 plus
                // data: for id 42 that is 54 (0x0036) and 49 (0x0031).
                out.write(ByteUtil.concat(ByteUtil.hexStringToBytes(String.format("eb90%04x0501%04x0000", 10 + data.length, 5 + data.length)), data));
                awaitFrame(in, "eb90000986080004" + "05");
            }
        } finally {
            // Disconnecting in finally, even after a failure, leaves the singleton free to
            // reconnect for the next test's network.
            ConnectionClient.getInstance().disConnect();
        }
        DbMessage message = null;
        // The message is stored asynchronously, so the query is retried every 100 ms for up to
        // five seconds; if it never appears, message stays null and the next line throws.
        for (int i = 0; i < 50 && message == null; i++) {
            Thread.sleep(100);
            message = DBHelper.getDbManager().selector(DbMessage.class).where("msg_id", "=", msgId).findFirst();
        }
        assertEquals("hello", message.getContent());
        assertEquals("2002", message.getFrom());
        assertEquals(2, message.getStatus());
    }

    /**
     * Reads the app's frames until one starts with the given hex, failing after ten seconds.
     */
    private static void awaitFrame(InputStream in, String hex) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The deadline is only checked between frames; a blocked read is limited by the socket's
        // own timeout instead.
        while (System.currentTimeMillis() < end) {
            byte[] head = in.readNBytes(4);
            // Bytes 2 and 3 of the head give the whole frame's length including the 4-byte head,
            // so length minus 4 more bytes are read; non-matching frames are skipped whole.
            byte[] frame = ByteUtil.concat(head, in.readNBytes(ByteUtil.getInt(new byte[]{head[2], head[3]}) - 4));
            if (ByteUtil.bytesToHexString(frame).startsWith(hex)) {
                return;
            }
        }
        // Reached only when the deadline passes without a matching frame, and always fails with
        // the expected header in the message.
        assertTrue("no frame " + hex, false);
    }
}

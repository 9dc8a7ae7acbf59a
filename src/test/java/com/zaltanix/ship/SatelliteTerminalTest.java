/*
 * Drives the app's links to satellite terminals through its screens and services under
 * Robolectric, against a Terminal from the terminal package and, in one test, a ShoreServer. Each
 * test starts a Terminal on the VL200 or Conbox port and picks the link with joinWifi: 10.10.19.x
 * for VL200, 10.10.100.x for Conbox and 192.168.1.x for plain Wi-Fi, as the tests use them.
 * connect() then brings ConnectionClient up and runs the EquipConnectionService the app starts.
 * Screens are built through open(), which records their controllers so tearDown can destroy them
 * before it closes the client, stops both timers and servers, and drains the main looper. Frames
 * the Terminal received are decoded into InterfaceDataReport to check interface codes,
 * '|'-separated content and status columns in the database.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.joinWifi;
import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zaltanix.ship.activity.CommunicationActivity;
import com.zaltanix.ship.activity.EquipStatusActivity;
import com.zaltanix.ship.activity.ReadNoonReportActivity;
import com.zaltanix.ship.activity.TrackingSettingActivity;
import com.zaltanix.ship.activity.WriteNoonWriteReportActivity;
import com.zaltanix.ship.activity.WriteReportActivity;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.db.PositionSignalRecord;
import com.zaltanix.ship.fragment.PersonalFragment;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.db.DbReportTemp;
import com.zaltanix.ship.model.db.DbReportTempItem;
import com.zaltanix.ship.model.db.DynamicReport;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.service.EquipConnectionService;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.SendMessageUtils;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.timer.EquipStatusTimer;
import com.zaltanix.ship.util.timer.GpsInfoTimer;
import com.zaltanix.ship.view.ReportRemarkView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.db.Selector;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import shore.ShoreServer;
import terminal.Terminal;

/**
 * The satellite terminals through the app's screens and links, against the terminal stand-in on this machine: the
 * phone's Wi-Fi address picks the link, the server_host setting points it at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteTerminalTest {

    private Context app;
    /**
     * Set by the tests that need a terminal and left null otherwise, which tearDown checks.
     */
    private Terminal terminal;
    private ShoreServer shore;
    /**
     * Every screen built by open(), so tearDown can take each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set at most once per test, by the first connect() that finds a started service.
     */
    private ServiceController<EquipConnectionService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        useThisMachine();
        // 1001 is the sender id that the content strings checked below begin with.
        SharedPreferencesUtils.setString(app, "user_id", "1001");
        DBHelper.setTag("1001-satellite");
    }

    @After
    public void tearDown() throws Exception {
        // Screens are taken down first, so none of them outlives the test while the links below
        // are closed.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        // isInstance avoids calling getInstance, which would create a client just to disconnect
        // it.
        if (ConnectionClient.isInstance()) ConnectionClient.getInstance().disConnect();
        // The timers are static, so they would keep running into the next test if not stopped
        // here.
        EquipStatusTimer.stop();
        GpsInfoTimer.stop();
        if (terminal != null) terminal.stop();
        if (shore != null) shore.stop();
        // EventBus hands main-thread events to one pending looper message; left queued at the end of a test, it would
        // be dropped and no later main-thread event would be delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusScreenShowsVl200Status() throws Exception {
        // The first argument selects VL200 behaviour, matching how chatOver and reportOver pass
        // their vl200 flag.
        terminal = new Terminal(true, Constant.PORT_VL200).start();
        terminal.signal = 2;
        terminal.power = 1;
        EquipStatusActivity screen = statusScreen("10.10.19.5");
        assertStatus(screen, "2", R.string.text_status_register, R.string.text_status_locate, R.string.text_status_battery);
        // With a live link, the disconnected panel stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.equip_status_disconnect).getVisibility());
        // Back from another screen, the status still comes in.
        screens.get(0).pause().stop().restart().resume();
        // The new signal value must reach the screen after the restart, so status polling carries
        // on after the screen comes back.
        terminal.signal = 3;
        waitFor(() -> "3".equals(text(screen, R.id.text_status_signal)));
    }

    @Test
    public void statusScreenShowsConboxStatus() throws Exception {
        terminal = new Terminal(false, Constant.PORT_CONBOX).start();
        terminal.network = 0;
        terminal.gps = 0;
        terminal.imei = "300234010000002";
        EquipStatusActivity screen = statusScreen("10.10.100.5");
        assertStatus(screen, "4", R.string.text_status_unregister, R.string.text_status_un_locate, R.string.text_status_power_supply);
    }

    /** Waits for the terminal's IMEI on the screen, then checks the other values shown. */
    private void assertStatus(EquipStatusActivity screen, String signal, int network, int gps, int power) {
        waitFor(() -> terminal.imei.equals(text(screen, R.id.text_status_imei)));
        assertEquals(signal, text(screen, R.id.text_status_signal));
        assertEquals(app.getString(network), text(screen, R.id.text_status_net_state));
        assertEquals(app.getString(gps), text(screen, R.id.text_status_gps));
        assertEquals(app.getString(power), text(screen, R.id.text_status_power));
    }

    @Test
    public void statusScreenShowsDisconnectedPanelOnPlainWifi() throws Exception {
        // Plain Wi-Fi with no connect(), so the screen shows its disconnected panel instead of the
        // status.
        joinWifi("192.168.1.5");
        EquipStatusActivity screen = open(EquipStatusActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.equip_status_disconnect).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.equip_status_info).getVisibility());
    }

    @Test
    public void trackingRowOpensSettingWhoseIntervalReachesConbox() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // PersonalFragment is hosted in a bare FragmentActivity, so the row is checked without
        // MainActivity or a sign-in.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PersonalFragment()).commitNow();
        host.findViewById(R.id.fragment_tracking).performClick();
        assertEquals(TrackingSettingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        terminal = new Terminal(false, Constant.PORT_CONBOX).start();
        joinWifi("10.10.100.5");
        connect();
        TrackingSettingActivity screen = open(TrackingSettingActivity.class);
        EditText minutes = screen.findViewById(R.id.tracking_setting_edit);
        // 9 is refused with the text_tracking_min toast before anything is sent, which is why that
        // toast can be read straight after the click.
        minutes.setText("9");
        screen.findViewById(R.id.tracking_setting_button).performClick();
        assertEquals(app.getString(R.string.text_tracking_min), ShadowToast.getTextOfLatestToast());
        minutes.setText("25");
        screen.findViewById(R.id.tracking_setting_button).performClick();
        // 25 is accepted and reaches the Conbox as its tracking interval.
        waitFor(() -> terminal.tracking == 25);
    }

    @Test
    public void gpsRepliesAreLoggedAndUploadedToShoreBackOnWifi() throws Exception {
        // Port 80 must be free here, which is why PersonalTabTest stops its own server after its
        // class.
        shore = new ShoreServer().start(80);
        terminal = new Terminal(false, Constant.PORT_CONBOX).start();
        terminal.imei = "300234010000003";
        // Earlier position rows are removed, so the counts below reflect only this test.
        DBHelper.getDbManager().delete(PositionSignalRecord.class);
        joinWifi("10.10.100.5");
        connect();
        // The status timer has to hold this terminal's IMEI before the GPS queries start, because
        // the rows are counted by that IMEI.
        waitFor(() -> {
            EquipStatusResponse status = EquipStatusTimer.getEquipStatus();
            return status != null && terminal.imei.equals(status.getImei1());
        });
        // The timer asks again every 30 s; here a query goes each second until a reply is logged.
        for (int i = 0; i < 10 && count(terminal.imei) == 0; i++) {
            GpsInfoTimer.queryGps();
            // idleFor advances Robolectric's clock for delayed looper work, and the real sleep
            // gives the socket reply time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
        }
        assertTrue(count(terminal.imei) > 0);

        // Back on plain Wi-Fi, the connectivity broadcast uploads the stored positions to the
        // shore and removes them locally. No rows left, for any IMEI, marks the end of the upload.
        joinWifi("192.168.1.5");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JsonArray positions = shore.positionLog.positions;
        waitFor(() -> count(null) == 0);
        JsonObject position = new JsonObject();
        // The last entry with this IMEI wins. If there is none, position stays empty and the get
        // calls below throw.
        for (int i = 0; i < positions.size(); i++) {
            if (terminal.imei.equals(positions.get(i).getAsJsonObject().get("imei").getAsString())) {
                position = positions.get(i).getAsJsonObject();
            }
        }
        assertEquals(terminal.lat, position.get("lat").getAsInt());
        assertEquals(terminal.lon, position.get("lon").getAsInt());
        assertEquals(terminal.time, position.get("time").getAsLong());
    }

    @Test
    public void chatOverVl200IsSentMarkedAndAnswered() throws Exception {
        chatOver(true, "10.10.19.5", 71);
    }

    @Test
    public void chatOverConboxIsSentMarkedAndAnswered() throws Exception {
        chatOver(false, "10.10.100.5", 72);
    }

    /**
     * Sends a text from the chat screen, answers it with the shore's 000004 reply, then delivers a shore message and
     * finds it in the chat and its read receipt (000005) at the terminal.
     */
    private void chatOver(boolean vl200, String phoneIp, long incomingId) throws Exception {
        // The port follows the model: PORT_VL200 for VL200 and PORT_CONBOX for Conbox.
        terminal = new Terminal(vl200, vl200 ? Constant.PORT_VL200 : Constant.PORT_CONBOX).start();
        joinWifi(phoneIp);
        connect();
        User contact = new User();
        contact.setUserId("2002");
        contact.setName("Shore");
        CommunicationActivity chat = open(CommunicationActivity.class, new Intent(app, CommunicationActivity.class)
                .putExtra("user_id", "1001").putExtra("user_info", contact));
        ((EditText) chat.findViewById(R.id.bar_edit_text)).setText("hello over the satellite");
        // The click sends the typed text over the satellite link as an 000004 frame.
        chat.findViewById(R.id.bar_edit_send).performClick();

        waitFor(() -> !terminal.received.isEmpty());
        InterfaceDataReport sent = ParseByteUtil.getObject(terminal.received.get(0), InterfaceDataReport.class);
        assertEquals("000004", ByteUtil.bytesToHexString(sent.getInterfaceName()));
        String[] fields = sent.getContent().split("\\|");
        // The first four fields are sender, receiver, 0 and the text. The fifth is the message id
        // the app generated.
        assertEquals("1001|2002|0|hello over the satellite", String.join("|", Arrays.copyOf(fields, 4)));
        long msgId = Long.parseLong(fields[4]);
        // Status 0 after sending. The delivered 000004 reply carrying the same msg_id then moves
        // the message to 1.
        waitFor(() -> status(msgId) == 0);
        terminal.deliver(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("000004"),
                "{\"msg_id\":\"" + msgId + "\"}", msgId)));
        waitFor(() -> status(msgId) == 1);

        // The VL200 link drops an unread query within two seconds of the last one (here, the reply's walk).
        Thread.sleep(2100);
        // A type 2 self-report from 2002 to 1001. Its id field and its fifth text field both carry
        // incomingId, which the list and the receipt are matched on.
        terminal.deliver(selfReport(2, incomingId, "2002|1001|0|welcome aboard|" + incomingId + "|1700000000000|0"));
        ListAdapter shown = ((ListView) chat.findViewById(R.id.activity_message_list)).getAdapter();
        // The newest message is the last item in the chat list's adapter.
        waitFor(() -> "welcome aboard".equals(((DbMessage) shown.getItem(shown.getCount() - 1)).getContent()));
        waitFor(() -> terminal.received.size() == 2);
        InterfaceDataReport receipt = ParseByteUtil.getObject(terminal.received.get(1), InterfaceDataReport.class);
        assertEquals("000005", ByteUtil.bytesToHexString(receipt.getInterfaceName()));
        // The read receipt carries the reader's id and the id of the message that was read.
        assertEquals("1001|" + incomingId, receipt.getContent());
        // Shown once, though on Conbox the terminal service reads the link too.
        assertEquals(1, IntStream.range(0, shown.getCount()).filter(i -> ((DbMessage) shown.getItem(i)).getMsgId() == incomingId).count());
    }

    @Test
    public void groupTextOverVl200LeavesWithItsMentionsAndIsMarkedSent() throws Exception {
        terminal = new Terminal(true, Constant.PORT_VL200).start();
        joinWifi("10.10.19.5");
        connect();
        // The text contains the '|' field separator on purpose.
        DbGroupMessage message = new DbGroupMessage("all | hands");
        message.setMsgId(73);
        message.setFrom("1001");
        message.setGroupId("g1");
        // Each u_id in the JSON list becomes one recipient, and the recipients are joined with '~'
        // in the content.
        message.setTo("[{\"u_id\":\"2002\"},{\"u_id\":\"2003\"}]");
        message.setSendTime(new Date());
        // Status 7 before sending. After the frame goes out the row must read 0, which the wait at
        // the end checks.
        message.setStatus(7);
        SendMessageUtils.sendMessage(message);
        // Too long to join the first in one frame: it waits and leaves in the next.
        DbGroupMessage longer = new DbGroupMessage("x".repeat(180));
        longer.setMsgId(74);
        longer.setFrom("1001");
        longer.setGroupId("g1");
        longer.setTo("[]");
        longer.setSendTime(new Date());
        longer.setStatus(7);
        SendMessageUtils.sendMessage(longer);

        waitFor(() -> !terminal.received.isEmpty());
        InterfaceDataReport sent = ParseByteUtil.getObject(terminal.received.get(0), InterfaceDataReport.class);
        // 000069 is the interface code group texts travel under.
        assertEquals("000069", ByteUtil.bytesToHexString(sent.getInterfaceName()));
        // The text loses its '|', the field separator.
        assertEquals("1001|2002~2003|0|all  hands|73|g1", sent.getContent());
        waitFor(() -> terminal.received.size() == 2);
        // The second frame carries message 74 and the same group.
        assertTrue(ParseByteUtil.getObject(terminal.received.get(1), InterfaceDataReport.class).getContent().endsWith("|74|g1"));
        waitFor(() -> {
            try {
                // findFirst can return null before the row exists. The resulting exception is
                // caught, and waitFor keeps polling.
                return DBHelper.getDbManager().selector(DbGroupMessage.class).where("msg_id", "=", 73).findFirst().getStatus() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void firstLoginOverSatelliteIsRefused() throws Exception {
        joinWifi("10.10.19.5");
        // The first login on a satellite link is refused with the toast_first_sat_login message.
        Screens.login("ship01", "ship-pass");
        assertEquals(app.getString(R.string.toast_first_sat_login), ShadowToast.getTextOfLatestToast());
        // A returning user sends nothing over the satellite either, and the button stays usable.
        SharedPreferencesUtils.setBoolean(app, "is_first_login", false);
        // The button stays enabled, so a refused or skipped login does not lock the screen.
        assertTrue(Screens.login("ship01", "ship-pass").findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void templateReportOverVl200IsSentAndMarkedSent() throws Exception {
        reportOver(true, "10.10.19.5", "calm sea");
    }

    @Test
    public void longTemplateReportOverConboxArrivesWholeFromFragments() throws Exception {
        // 12 copies of a 27-character phrase make 324 characters, above the 240-byte fragment
        // size.
        reportOver(false, "10.10.100.5", "swell from the north-west; ".repeat(12));
    }

    /**
     * Submits a one-field template report from its screen; the terminal must receive the whole 800005 text (split
     * into fragments above 240 bytes), and the queue's outcome marks the report sent (status 3).
     */
    private void reportOver(boolean vl200, String phoneIp, String remark) throws Exception {
        terminal = new Terminal(vl200, vl200 ? Constant.PORT_VL200 : Constant.PORT_CONBOX).start();
        joinWifi(phoneIp);
        connect();
        DbReportTemp template = new DbReportTemp();
        template.setTempId(501);
        template.setTempName("Noon");
        // A single text item with id 9. Its id appears before the remark in the sent content.
        DbReportTempItem item = new DbReportTempItem();
        item.setId(9);
        item.setTempId(501);
        item.setName("Remark");
        item.setType("text");
        DBHelper.getDbManager().saveOrUpdate(template);
        DBHelper.getDbManager().saveOrUpdate(item);
        // The ship's MMSI is the second field of the content.
        SharedPreferencesUtils.setString(app, "ship_mmsi", "412000001");
        WriteReportActivity screen = open(WriteReportActivity.class,
                new Intent(app, WriteReportActivity.class).putExtra("report_info", template));
        ((EditText) screen.findViewById(R.id.voyage_name)).setText("V7");
        ((EditText) screen.findViewById(R.id.et_context)).setText(remark);
        screen.findViewById(R.id.submit).performClick();

        waitFor(() -> !terminal.received.isEmpty());
        InterfaceDataReport sent = ParseByteUtil.getObject(terminal.received.get(0), InterfaceDataReport.class);
        assertEquals("800005", ByteUtil.bytesToHexString(sent.getInterfaceName()));
        // The fourth field is the report id generated by the app, which the status lookup below
        // uses.
        String reportId = sent.getContent().split("\\|")[3];
        // No voyage plan: the voyage id slot stays empty before the typed name.
        assertEquals("1001|412000001|501|" + reportId + "||V7|9," + remark, sent.getContent());
        // Status 3 is set from the queue's outcome for this frame, not from any reply by the
        // terminal.
        waitFor(() -> reportStatus(Long.parseLong(reportId)) == 3);
    }

    private static int reportStatus(long reportId) {
        try {
            // Any failure, including no row yet, gives -1, so waitFor keeps polling.
            return DBHelper.getDbManager().selector(DbReport.class).where("app_id", "=", reportId).findFirst().getReportStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void noonReportOverConboxReachesTheTerminalIsMarkedSentByItsReplyAndDeleted() throws Exception {
        terminal = new Terminal(false, Constant.PORT_CONBOX).start();
        joinWifi("10.10.100.5");
        connect();
        WriteNoonWriteReportActivity write = open(WriteNoonWriteReportActivity.class,
                new Intent(app, WriteNoonWriteReportActivity.class).putExtra("voyage_info", VoyageReportTest.underWay()));
        VoyageReportTest.fillNoon(write);
        ((ReportRemarkView) write.findViewById(R.id.text_remark)).setText("Fair sea");
        VoyageReportTest.submit(write);
        // Submitting over Conbox leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        waitFor(() -> !terminal.received.isEmpty());
        InterfaceDataReport sent = ParseByteUtil.getObject(terminal.received.get(0), InterfaceDataReport.class);
        assertEquals("000025", ByteUtil.bytesToHexString(sent.getInterfaceName()));
        // A limit of -1 keeps trailing empty fields, so indexes up to 25 stay valid even when the
        // last fields are empty.
        String[] fields = sent.getContent().split("\\|", -1);
        assertEquals("73050000|18900000|90.0|12.5", String.join("|", Arrays.copyOfRange(fields, 2, 6)));
        // Field 10 is the time filled in, as seconds since the epoch in the JVM's default time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-20 08:00").getTime() / 1000, Long.parseLong(fields[10]));
        assertEquals("Busan|80", fields[9] + "|" + fields[11]);
        assertEquals("Fair sea|402", fields[23] + "|" + fields[24]);
        // Field 25 holds the report id. The reply below and the delete both refer to it.
        String reportId = fields[25];
        // The shore's reply, as the terminal hands it on, marks the report sent (3) on the open screen.
        terminal.deliver(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("000025"),
                "{\"id\":\"" + reportId + "\"}", Long.parseLong(reportId))));
        waitFor(() -> dynamicStatus(reportId) == 3);

        // On Conbox the read screen shows the phone's copy; its delete goes to the terminal as 000027.
        ReadNoonReportActivity read = open(ReadNoonReportActivity.class, new Intent(app, ReadNoonReportActivity.class)
                .putExtra("report_id", reportId).putExtra("voyage_info", VoyageReportTest.underWay()));
        // Menu entry 0 deletes the report.
        VoyageReportTest.menu(read, 0);
        waitFor(() -> terminal.received.size() == 2);
        InterfaceDataReport delete = ParseByteUtil.getObject(terminal.received.get(1), InterfaceDataReport.class);
        assertEquals("000027", ByteUtil.bytesToHexString(delete.getInterfaceName()));
        // The delete content is 1, then the report id, then the same 402 value that closed the
        // sent report.
        assertEquals("1|" + reportId + "|402", delete.getContent());
    }

    private static int dynamicStatus(String reportId) {
        try {
            return DBHelper.getDbManager().selector(DynamicReport.class).where("report_id", "=", reportId).findFirst().getSendStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A self-report of the given type: type, version, low four bytes of the id, whole length, then the text. */
    private static byte[] selfReport(int type, long id, String text) throws Exception {
        byte[] body = text.getBytes("UTF-8");
        return ByteUtil.concat(ByteUtil.hexStringToBytes(String.format("%02x01%08x%04x", type, id, 8 + body.length)), body);
    }

    private static int status(long msgId) {
        try {
            // A missing row makes findFirst return null. The resulting exception is caught and -1
            // is returned.
            return DBHelper.getDbManager().selector(DbMessage.class).where("msg_id", "=", msgId).findFirst().getStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    private EquipStatusActivity statusScreen(String phoneIp) throws Exception {
        joinWifi(phoneIp);
        connect();
        return open(EquipStatusActivity.class);
    }

    private <T extends android.app.Activity> T open(Class<T> type) {
        // A null intent lets Robolectric start the activity with a default intent.
        return open(type, null);
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that tearDown can pause, stop and destroy this screen.
        screens.add(controller);
        return controller.get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Stored positions of this IMEI, or all of them for null. */
    private static long count(String imei) {
        try {
            Selector<PositionSignalRecord> stored = DBHelper.getDbManager().selector(PositionSignalRecord.class);
            return (imei == null ? stored : stored.where("imei", "=", imei)).count();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first use connects by itself; later ones reconnect for the new network. The terminal service that the app
     * starts for a Conbox link runs, as Android would run it.
     */
    private void connect() {
        // With a client already present, connect() makes it reconnect for the Wi-Fi address just
        // set. Otherwise getInstance creates the client, which connects by itself.
        if (ConnectionClient.isInstance()) {
            ConnectionClient.getInstance().connect();
        } else {
            ConnectionClient.getInstance();
        }
        // getNextStartedService consumes the recorded start. Only the first one is turned into a
        // running service, so later calls in the same test do not build a second one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(EquipConnectionService.class, started).create().startCommand(0, 1);
        }
    }

}

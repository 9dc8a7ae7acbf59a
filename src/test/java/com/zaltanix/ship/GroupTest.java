package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.joinWifi;
import static com.zaltanix.ship.Screens.forgetEarlierTests;
import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.signIn;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaltanix.ship.activity.GroupATListActivity;
import com.zaltanix.ship.activity.GroupContactsListActivity;
import com.zaltanix.ship.activity.GroupMessageActivity;
import com.zaltanix.ship.activity.GroupReadStatusActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.WriteAlarmActivity;
import com.zaltanix.ship.activity.WriteLocationActivity;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.util.AreaNotifyUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.view.record.RecordButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shore.ShoreServer;
import terminal.Terminal;

/**
 * The ship's group: group chat with mentions and read status, members, position and alarm reports, and area alerts,
 * against the shore stand-in's group side on the message WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * The text the area alerts and self-reports in these tests are expected to show, both in the
     * main screen's dialog and in notifications.
     */
    private static final String AREA_TEXT = "Heavy traffic, keep watch on VHF 16.";

    private static ShoreServer shore;

    @BeforeClass
    public static void startShore() throws Exception {
        // Ports 80 and 8115 plus the message socket on 9999, the address the app's socket client
        // is expected to reach in these tests.
        shore = new ShoreServer().start(80, 8115).socket(9999);
    }

    @AfterClass
    public static void stopShore() throws Exception {
        shore.stop();
    }

    private Context app;
    private ActivityController<MainActivity> main;
    /**
     * Every extra screen built through open, kept so tearDown can pause and stop whichever of them
     * is still running.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sign-in and the earlier-test cleanup come before the main screen is built, so
        // MainActivity starts already signed in.
        useThisMachine();
        forgetEarlierTests(ShipEventRecord.class, NewGroupMessages.class);
        quietAreaAlerts();
        main = Robolectric.buildActivity(MainActivity.class, signIn("ship01", "ship-pass")).setup();
        // Tests begin only once the socket link is live; otherwise the shore could send group
        // messages before the ship can receive them.
        waitFor(() -> shore.socket.isOnline("1001"));
    }

    @After
    public void tearDown() throws Exception {
        // The database outlives the test.
        DBHelper.getDbManager().delete(DbGroupMessage.class);
        DBHelper.getDbManager().delete(ShipEventRecord.class);
        quietAreaAlerts();
        // Only screens still registered with the EventBus are paused and stopped; openGroup, for
        // one, has already stopped main, so its controller is skipped.
        for (ActivityController<?> screen : screens) {
            if (EventBus.getDefault().isRegistered(screen.get())) {
                screen.pause().stop();
            }
        }
        if (EventBus.getDefault().isRegistered(main.get())) {
            main.pause().stop();
        }
    }

    @Test
    public void mentionPickedAfterAtIsStoredByShoreAndTheTextShownConfirmed() {
        // The title check confirms that openGroup landed on group 3001, "Ocean Star", before the
        // shore is asked whether the ship opened it.
        GroupMessageActivity chat = openGroup();
        assertEquals("Ocean Star", ((TextView) chat.findViewById(R.id.activity_title)).getText().toString());
        waitFor(() -> shore.groups.hasOpened("1001", "3001"));
        EditText input = chat.findViewById(R.id.bar_edit_text);
        // Picking a member writes "@name " into the input, trailing space included, and the rest
        // of the text is then appended after it.
        mention(chat, "Operator Li");
        assertEquals("@Operator Li ", input.getText().toString());
        input.append("ETA 14:00");
        chat.findViewById(R.id.bar_edit_send).performClick();

        waitFor(() -> "@Operator Li ETA 14:00".equals(newest("3001").get("content").getAsString()));
        JsonObject stored = newest("3001");
        assertEquals("1001", stored.get("from_id").getAsString());
        // at_ids carries the picked member's id, 2001, as a JSON array, while the mention stays
        // plain text inside content.
        assertEquals("[\"2001\"]", stored.get("at_ids").toString());
        // Status 1 is reached only after the shore confirms the message; the shore's msg_id is
        // then expected to replace the local one.
        waitFor(() -> item(chat, "@Operator Li ETA 14:00").getStatus() == 1);
        assertEquals(stored.get("msg_id").getAsString(), String.valueOf(item(chat, "@Operator Li ETA 14:00").getMsgId()));
    }

    @Test
    public void deletingIntoAMentionRemovesItWhole() {
        GroupMessageActivity chat = openGroup();
        EditText input = chat.findViewById(R.id.bar_edit_text);
        mention(chat, "Operator Li");
        // Deleting only the trailing space of "@Operator Li " must clear the whole mention, so the
        // input is left empty.
        input.getText().delete(input.length() - 1, input.length());
        assertEquals("", input.getText().toString());
        input.setText("Operator Li to bridge");
        chat.findViewById(R.id.bar_edit_send).performClick();
        waitFor(() -> "Operator Li to bridge".equals(newest("3001").get("content").getAsString()));
        // Typing the same name by hand, with no pick, sends no mention, so at_ids is empty.
        assertEquals("[]", newest("3001").get("at_ids").toString());
    }

    @Test
    public void membersGroupTextAndPortEventAppearInOpenChat() {
        GroupMessageActivity chat = openGroup();
        // The shore's send returns the message id that row later uses to find the drawn row.
        String id = shore.groups.send("2002", "3001", "Pilot boards at 0800");
        waitFor(() -> item(chat, "Pilot boards at 0800") != null);
        View row = row(chat, id);
        assertEquals("Manager Wang", ((TextView) row.findViewById(R.id.item_message_name)).getText().toString());
        // With the chat open, the ship marks the incoming message read, and the shore records 1001
        // in read_by.
        waitFor(() -> newest("3001").getAsJsonArray("read_by").toString().contains("1001"));

        // A port event of kind 4 for group 3001; its card is expected to show the berth title and
        // the text given.
        String berth = shore.groups.portEvent("3001", 4, "Berth 12, Yangshan");
        waitFor(() -> row(chat, berth) != null);
        View card = row(chat, berth);
        assertEquals(app.getString(R.string.text_event_berth_title), ((TextView) card.findViewById(R.id.event_title)).getText().toString());
        assertEquals("Berth 12, Yangshan", ((TextView) card.findViewById(R.id.event_port_dynamic)).getText().toString());
        // The conversation list names the event instead of its stored fields.
        main.restart().resume();
        assertEquals(app.getString(R.string.text_event_berth_title), ((TextView) groupRow().findViewById(R.id.fragment_event_message)).getText().toString());
    }

    @Test
    public void heldRecordButtonSendsVoiceToTheGroup() throws Exception {
        // Without the granted microphone permission the record button would not start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GroupMessageActivity chat = openGroup();
        // The type toggle swaps the text input for the hold-to-talk RecordButton.
        chat.findViewById(R.id.bar_edit_type).performClick();
        RecordButton button = chat.findViewById(R.id.bar_edit_voice);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The microphone: Robolectric's recorder writes nothing, so the recording's file gets its bytes here.
        File file = ReflectionHelpers.getField(ReflectionHelpers.getField(button, "audioManager"), "file");
        byte[] audio = "#!AMR\n group voice".getBytes("UTF-8");
        Files.write(file.toPath(), audio);
        // Three seconds pass on the main looper between the press and the release, matching the
        // 3000 ms time on the ACTION_UP event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 0, 0, 0));

        // A voice item's content is the recording's absolute path, so item can find it by that
        // path.
        waitFor(() -> item(chat, file.getAbsolutePath()) != null && item(chat, file.getAbsolutePath()).getStatus() == 1);
        // The shore keeps uploaded voice under the file's name, and its bytes must equal those
        // written above.
        assertArrayEquals(audio, shore.chat.voice(file.getName()));
        assertEquals("3", newest("3001").get("msg_type").getAsString());
        assertEquals(newest("3001").get("msg_id").getAsString(), String.valueOf(item(chat, file.getAbsolutePath()).getMsgId()));
    }

    @Test
    public void chatOpensOnTheNewestThirtyAndScrollingToTheTopLoadsOlder() throws Exception {
        // With main stopped, the 31 messages only arrive in the background, so the wait is on the
        // local database count rather than on any screen.
        main.pause().stop();
        for (int i = 1; i <= 31; i++) {
            shore.groups.send("2001", "3001", "Log entry " + i);
            // The short pause keeps the messages' times apart, so their order, with entry 31
            // newest, does not rest on ties.
            Thread.sleep(2);
        }
        waitFor(() -> storedCount("3001") >= 31);
        main.restart().resume();
        GroupMessageActivity chat = openGroup();
        ListView list = chat.findViewById(R.id.activity_message_list);
        // The chat first loads only the newest 30, so of 31 entries "Log entry 31" sits at index
        // 29 and entry 1 is left out.
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("Log entry 31", ((DbGroupMessage) list.getAdapter().getItem(29)).getContent());
        // Drawn again after the rows below it, as when scrolling back up, the top row keeps its time.
        View top = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, top.findViewById(R.id.item_message_title_time).getVisibility());

        // The list's own scroll listener is read by reflection so that the idle state can be
        // delivered at the top, as a real scroll would end.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(list, "mOnScrollListener");
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getFirstVisiblePosition());
        scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(list.getAdapter().getCount() > 30);
        // Older messages are put in front, and the 31 test entries stay the last 31 rows, so entry
        // 1 is at count minus 31; with nothing older in the group that is index 0.
        assertEquals("Log entry 1", ((DbGroupMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 31)).getContent());
    }

    @Test
    public void textWrittenOfflineFailsAndIsSentFromTheResendDialogOnceOnline() {
        GroupMessageActivity chat = openGroup();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored after the offline step.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ((EditText) chat.findViewById(R.id.bar_edit_text)).setText("Written offline");
        chat.findViewById(R.id.bar_edit_send).performClick();
        // With no active network the send fails at once, with no wait, and the message is left at
        // status 5.
        assertEquals(5, item(chat, "Written offline").getStatus());
        View failed = row(chat, String.valueOf(item(chat, "Written offline").getMsgId())).findViewById(R.id.item_message_fail);
        assertEquals(View.VISIBLE, failed.getVisibility());

        shadowOf(network).setActiveNetworkInfo(online);
        // The fail icon opens a resend dialog, and its send button retries the same local message,
        // which then reaches status 1.
        failed.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_resend_send).performClick();
        waitFor(() -> item(chat, "Written offline").getStatus() == 1);
        assertEquals("Written offline", newest("3001").get("content").getAsString());
    }

    @Test
    public void readStatusOfOwnTextListsTheMemberWhoReadIt() {
        GroupMessageActivity chat = openGroup();
        ((EditText) chat.findViewById(R.id.bar_edit_text)).setText("Cargo hold 2 secured");
        chat.findViewById(R.id.bar_edit_send).performClick();
        waitFor(() -> item(chat, "Cargo hold 2 secured") != null && item(chat, "Cargo hold 2 secured").getStatus() == 1);
        String id = String.valueOf(item(chat, "Cargo hold 2 secured").getMsgId());
        // The shore reports that member 2001 has read the message, which should show up in the
        // read-status screen.
        shore.groups.read("2001", List.of(id));

        row(chat, id).findViewById(R.id.item_message_status).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupReadStatusActivity.class.getName(), intent.getComponent().getClassName());
        GroupReadStatusActivity status = open(GroupReadStatusActivity.class, intent);
        TextView read = status.findViewById(R.id.group_btn_read);
        // Of the group's three members the sender is left out, so one has read the message and one
        // has not, and each count reads "1".
        waitFor(() -> String.format(app.getString(R.string.group_read_status_read_), "1").equals(read.getText().toString()));
        assertEquals(String.format(app.getString(R.string.group_read_status_unread_), "1"),
                ((TextView) status.findViewById(R.id.group_btn_unread)).getText().toString());
        read.performClick();
        // Tapping the read tab fills the list with the reader only, drawn as name and role.
        assertEquals(List.of("Operator Li-Operator"), names(status.findViewById(R.id.group_read_list), R.id.item_group_contacts_name));
    }

    @Test
    public void headerOpensMembersWithTheirCount() {
        GroupMessageActivity chat = openGroup();
        chat.findViewById(R.id.activity_group_contacts).performClick();
        GroupContactsListActivity members = open(GroupContactsListActivity.class, shadowOf(chat).getNextStartedActivity());
        assertEquals(String.format(app.getString(R.string.group_contacts_list_text), "3"),
                ((TextView) members.findViewById(R.id.activity_title)).getText().toString());
        // The title's count and the list's row count must agree: three members, including the ship
        // itself.
        assertEquals(3, ((ListView) members.findViewById(R.id.group_contacts_list)).getAdapter().getCount());
    }

    @Test
    public void areaAlertsShowTheirTextWhileMainIsShownAndConfirmReportsEachReadAsOneCard() throws Exception {
        // Taken before the alerts so the card's date can be matched whether the minute changes
        // during the test or not.
        long before = System.currentTimeMillis();
        String first = confirmAreaAlert();
        String second = confirmAreaAlert();
        // Confirming each dialog must leave no unread ship event record behind.
        assertEquals(0, DBHelper.getDbManager().selector(ShipEventRecord.class).where("is_read", "=", false).count());
        // Each alert is kept in the group chat as one area card, dated when it was sent, and as nothing else.
        GroupMessageActivity chat = openGroup();
        View card = row(chat, second);
        assertEquals("长江口警戒区", ((TextView) card.findViewById(R.id.event_area)).getText().toString());
        assertEquals(AREA_TEXT, ((TextView) card.findViewById(R.id.event_content)).getText().toString());
        String date = ((TextView) card.findViewById(R.id.event_area_time)).getText().toString();
        // The card shows month, day and minute, so a test running from 10:59:59 to 11:00:01 must
        // accept either time; both the start time and the current time are tried.
        assertTrue(date, List.of(before, System.currentTimeMillis()).stream().anyMatch(t -> date.equals(
                app.getString(R.string.text_event_area_time, new SimpleDateFormat("MM-dd HH:mm").format(new Date(t))))));
        ListView list = chat.findViewById(R.id.activity_message_list);
        List<String> alerts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DbGroupMessage m = (DbGroupMessage) list.getAdapter().getItem(i);
            // Area cards are the items whose content starts with "1~"; exactly the two alerts must
            // be there, as type 10 and in the order sent.
            if (String.valueOf(m.getContent()).startsWith("1~")) {
                alerts.add(m.getType() + ":" + m.getMsgId());
            }
        }
        assertEquals(List.of("10:" + first, "10:" + second), alerts);
        // The list redraws its rows, the card among them, in views it reuses.
        ((EditText) chat.findViewById(R.id.bar_edit_text)).setText("Noted");
        chat.findViewById(R.id.bar_edit_send).performClick();
        // No assertion follows: the test fails only if redrawing the card in a reused row throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void areaAlertWhileAwayIsNotifiedWithTheAreaText() {
        // With main stopped no dialog can show, so the alert must arrive as exactly one
        // notification.
        main.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shore.groups.areaAlert("413000001", 1);
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals(AREA_TEXT, shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void areaSelfReportFromTheTerminalWhileAwayIsNotifiedWithTheAreaText() throws Exception {
        main.pause().stop();
        selfReportArea("10.10.19.5", Constant.PORT_VL200, 7001);
        // The terminal's event id, 7001, is used as the stored record's id.
        assertEquals(1, DBHelper.getDbManager().selector(ShipEventRecord.class).where("id", "=", 7001).count());
    }

    @Test
    public void positionReportIsStoredByShoreAndShownAsCardInGroupChat() {
        WriteLocationActivity report = open(WriteLocationActivity.class, new Intent());
        // Degrees and minutes are stored in ten-thousandths of a minute: 121°30.5′ gives
        // 121×600000 + 30.5×10000 = 72905000, and 31°15′ gives 18750000, the first two fields
        // checked below.
        enterPosition(report, R.id.text_position_lon, "121", "30.5");
        enterPosition(report, R.id.text_position_lat, "31", "15");
        ((EditText) report.findViewById(R.id.text_course)).setText("90");
        ((EditText) report.findViewById(R.id.text_speed)).setText("12.5");
        report.findViewById(R.id.button_report_submit).performClick();

        Intent chat = chatOpenedBy(report);
        // After sending, the report screen opens the group chat for group 3001.
        assertEquals(3001, chat.getLongExtra("group_contacts_id", -1));
        waitFor(() -> newest("3001").get("msg_type").getAsString().equals("8"));
        JsonObject stored = newest("3001");
        assertEquals("1001", stored.get("from_id").getAsString());
        // The content holds longitude, latitude, speed and course in that order, separated by "~";
        // the course of 90 is stored as 90.0.
        assertTrue(stored.get("content").getAsString().startsWith("72905000~18750000~12.5~90.0~"));

        View card = row(open(GroupMessageActivity.class, chat), stored.get("msg_id").getAsString());
        assertEquals("12.5kn/90.0°", ((TextView) card.findViewById(R.id.event_speed_course)).getText().toString());
    }

    @Test
    public void positionReportWithCourseOutOfRangeOrOfflineIsRefused() throws Exception {
        // The last position sent comes back in the form.
        SharedPreferencesUtils.setLong(app, "last_latitude", 18750000);
        // 72900000 is 121°30′ and 18750000 is 31°15′ in the same units, so the form opens showing
        // the latitude as "31°15.000′N".
        SharedPreferencesUtils.setLong(app, "last_longitude", 72900000);
        WriteLocationActivity report = open(WriteLocationActivity.class, new Intent());
        long before = storedCount("3001");
        assertEquals("31°15.000′N", ((TextView) report.findViewById(R.id.text_position_lat)).getText().toString());
        ((EditText) report.findViewById(R.id.text_course)).setText("361");
        report.findViewById(R.id.button_report_submit).performClick();
        assertEquals(app.getString(R.string.write_location_toast_course_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) report.findViewById(R.id.text_course)).setText(".");
        // The same double-tap window applies here, so the pause lets the second tap count as a new
        // one.
        Thread.sleep(1100);
        report.findViewById(R.id.button_report_submit).performClick();
        assertEquals(app.getString(R.string.write_location_toast_course_error), ShadowToast.getTextOfLatestToast());

        ((EditText) report.findViewById(R.id.text_course)).setText("360");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // A second tap within a moment is taken for a double tap.
        Thread.sleep(1100);
        report.findViewById(R.id.button_report_submit).performClick();
        assertEquals(app.getString(R.string.toast_connect_network), ShadowToast.getTextOfLatestToast());
        // Refused for lack of network, the report opens no chat, and the shore stores nothing new
        // for the group.
        assertNull(chatOpenedBy(report));
        assertEquals(before, storedCount("3001"));
    }

    @Test
    public void heldAlarmIsStoredByShoreAsGroupMessage() {
        WriteAlarmActivity alarm = open(WriteAlarmActivity.class, new Intent());
        enterPosition(alarm, R.id.text_position_lon, "121", "30");
        enterPosition(alarm, R.id.text_position_lat, "31", "15");
        ((Spinner) alarm.findViewById(R.id.spi_alarm_type)).setSelection(2);
        hold(alarm.findViewById(R.id.btn_long_click));

        Intent chat = chatOpenedBy(alarm);
        waitFor(() -> newest("3001").get("msg_type").getAsString().equals("9"));
        String[] content = newest("3001").get("content").getAsString().split("~");
        // The content is split on "~"; its first field is "1" and its fourth is the default
        // description built from the entered position.
        assertEquals("1", content[0]);
        assertEquals(String.format(app.getString(R.string.write_alarm_default_desc), "121°30′E", "31°15′N"), content[3]);

        View card = row(open(GroupMessageActivity.class, chat), newest("3001").get("msg_id").getAsString());
        assertEquals(app.getResources().getStringArray(R.array.item_alarm_type)[2], ((TextView) card.findViewById(R.id.event_type)).getText().toString());
    }

    @Test
    public void alarmWithNoTypeIsRefused() {
        WriteAlarmActivity alarm = open(WriteAlarmActivity.class, new Intent());
        enterPosition(alarm, R.id.text_position_lon, "121", "30");
        enterPosition(alarm, R.id.text_position_lat, "31", "15");
        // The shore's message count for the group, taken before the hold, must not change when the
        // alarm is refused.
        int before = shore.groups.of("3001").size();
        hold(alarm.findViewById(R.id.btn_long_click));
        assertEquals(app.getString(R.string.write_alarm_error_type_null), ShadowToast.getTextOfLatestToast());
        assertNull(chatOpenedBy(alarm));
        assertEquals(before, shore.groups.of("3001").size());
    }

    /**
     * Has the shore stand-in send an area alert, waits for its dialog on the main screen, confirms it once it has been
     * spoken and waits for the stand-in to hear that it was read; returns its id.
     */
    private static String confirmAreaAlert() {
        // The id returned is the shore's id for this alert, which the chat later uses as the
        // card's msg_id.
        String id = shore.groups.areaAlert("413000001", 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(AREA_TEXT, ((TextView) dialog.findViewById(R.id.dialog_area_content)).getText().toString());
        View confirm = dialog.findViewById(R.id.dialog_area_confirm);
        // The confirm button is enabled only once the alert has been spoken; clicking earlier
        // would not close the dialog.
        waitFor(confirm::isEnabled);
        confirm.performClick();
        assertFalse(dialog.isShowing());
        // Waiting for the shore to hear the read report keeps the next alert from overlapping this
        // one.
        waitFor(() -> shore.groups.alertReadBy(id, "1001"));
        return id;
    }

    /**
     * Joins the VL200 terminal's Wi-Fi and has the terminal stand-in deliver self-report 9 (area id|time|…|event id) for
     * area 1, then waits for its notification.
     */
    private void selfReportArea(String phoneIp, int port, long eventId) throws Exception {
        joinWifi(phoneIp);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Terminal terminal = new Terminal(true, port).start();
        try {
            ConnectionClient.getInstance().connect();
            waitFor(() -> terminal.links() > 0);
            byte[] content = ("1|" + System.currentTimeMillis() + "|0|" + eventId).getBytes("UTF-8");
            // The frame is "0901", then the event id in 8 hex digits, then 8 plus the body's
            // length in 4 hex digits, then the body: event 7001 with a 13-digit time gives a
            // 22-byte body, so "00001b59" and "001e".
            terminal.deliver(ByteUtil.concat(ByteUtil.hexStringToBytes(String.format("0901%08x%04x", eventId, 8 + content.length)), content));
            waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> AREA_TEXT.equals(shadowOf(n).getContentText())));
        } finally {
            // Disconnecting and stopping happen even when a wait fails, so no link or listener is
            // left behind for later tests.
            ConnectionClient.getInstance().disConnect();
            terminal.stop();
        }
    }

    /**
     * The alert dialog and its speech, repeated every minute until confirmed, are static: no test leaves them behind.
     */
    private static void quietAreaAlerts() {
        // Both fields are static, so without this a dialog or repeating speech from one test would
        // carry into the next.
        ReflectionHelpers.setStaticField(AreaNotifyUtil.class, "dialog", null);
        ReflectionHelpers.setStaticField(AreaNotifyUtil.class, "voiceUtil", null);
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the screen to resumed; adding it to screens lets tearDown stop it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Taps the longitude or latitude field and types degrees and minutes into the dialog it opens.
     */
    private static void enterPosition(android.app.Activity screen, int field, String degrees, String minutes) {
        screen.findViewById(field).performClick();
        // The tap has just shown the degree and minute dialog, so it is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.location_input_degree)).setText(degrees);
        ((EditText) dialog.findViewById(R.id.location_input_minute)).setText(minutes);
        dialog.findViewById(R.id.location_input_confirm).performClick();
        // The dialog closes only if it accepts the entered values.
        assertFalse(dialog.isShowing());
    }

    /**
     * Holds the button until its ring is full, then lets go.
     */
    private static void hold(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Four seconds pass on the main looper, long enough for the ring to fill, before the
        // release at 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 4000, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Taps the group's row in the conversation list; the main screen goes to the background.
     */
    private GroupMessageActivity openGroup() {
        groupRow().performClick();
        // The row's click starts the chat; its intent is taken from main's queue and built here,
        // since Robolectric does not start it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Stopping main mirrors it going to the background, so group messages now go to the open
        // chat.
        main.pause().stop();
        return open(GroupMessageActivity.class, intent);
    }

    /**
     * The group's row in the main screen's conversation list.
     */
    private View groupRow() {
        main.get().findViewById(R.id.main_tab_message).performClick();
        RecyclerView list = main.get().findViewById(R.id.fragment_message_list);
        // Idling the looper lets the RecyclerView lay out its rows; only laid-out children are
        // searched, and null is returned when no row is named "Ocean Star".
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Ocean Star".equals(((TextView) row.findViewById(R.id.fragment_event_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Types "@" into the chat's input, ticks the member in the list that opens and confirms.
     */
    private void mention(GroupMessageActivity chat, String name) {
        ((EditText) chat.findViewById(R.id.bar_edit_text)).append("@");
        // Typing "@" starts the member picker, whose intent is then built as its own screen.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        GroupATListActivity members = open(GroupATListActivity.class, pick);
        ListView list = members.findViewById(R.id.group_contacts_list);
        // The other two members; one does not mention oneself.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Names are matched by prefix, so every row whose name starts with the given text is
            // ticked.
            if (((TextView) row.findViewById(R.id.item_group_contacts_name)).getText().toString().startsWith(name)) {
                ((CompoundButton) row.findViewById(R.id.item_group_contacts_check)).setChecked(true);
            }
        }
        members.findViewById(R.id.group_contacts_list_confirm).performClick();
        assertTrue(members.isFinishing());
        // The picker's result is handed back to the chat as its onActivityResult would receive it,
        // which is what inserts the mention.
        shadowOf(chat).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
    }

    private static DbGroupMessage item(GroupMessageActivity chat, String content) {
        ListView list = chat.findViewById(R.id.activity_message_list);
        // The search runs from the newest row back, so with repeated content the latest match
        // wins; null if there is none.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            DbGroupMessage m = (DbGroupMessage) list.getAdapter().getItem(i);
            if (content.equals(m.getContent())) {
                return m;
            }
        }
        return null;
    }

    private static long storedCount(String groupId) {
        try {
            // The database's checked exception is wrapped, so callers need not declare or catch
            // it.
            return DBHelper.getDbManager().selector(DbGroupMessage.class).where("group_id", "=", groupId).count();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> names(ListView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is drawn fresh from the adapter, with no view reused, so rows off screen
            // count too.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /**
     * The group chat this screen has opened, if any; the location permission request is passed over.
     */
    private static Intent chatOpenedBy(android.app.Activity screen) {
        // Each call drains the screen's queue of started activities, so a second call finds only
        // what started since; other intents, such as a permission request, are skipped.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GroupMessageActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    private static JsonObject newest(String groupId) {
        List<JsonObject> messages = shore.groups.of(groupId);
        // Reads the last entry of the shore's list for the group; an empty list makes get(-1)
        // throw IndexOutOfBoundsException.
        return messages.get(messages.size() - 1);
    }

    /**
     * The row of this message as the group chat draws it.
     */
    private static View row(GroupMessageActivity chat, String msgId) {
        ListView list = chat.findViewById(R.id.activity_message_list);
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            // Ids are compared as strings, from the newest row back; the row is drawn fresh from
            // the adapter, and null is returned if no row has that id.
            if (msgId.equals(String.valueOf(((DbGroupMessage) list.getAdapter().getItem(i)).getMsgId()))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }
}

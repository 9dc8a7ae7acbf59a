package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.forgetEarlierTests;
import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.signIn;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaltanix.ship.activity.CommunicationActivity;
import com.zaltanix.ship.activity.GuideActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.NetworkUnavailableActivity;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbNotifySetting;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.util.Utils;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import shore.ShoreServer;

/**
 * One-to-one chat between the ship user and shore users over the message WebSocket of the shore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Created once per class; tests reach it through shore.chat and shore.socket.
     */
    private static ShoreServer shore;

    @BeforeClass
    public static void startShore() throws Exception {
        shore = new ShoreServer().start(80, 8115).socket(9999);
    }

    @AfterClass
    public static void stopShore() throws Exception {
        shore.stop();
    }

    private Context app;
    /**
     * The main screen built in setUp; tests pause and resume it around chat screens, and openChat
     * reads the intents it starts.
     */
    private ActivityController<MainActivity> main;
    /**
     * Chat controllers in the order they were opened, so tearDown can stop any still running and a
     * test can reach the second one by index.
     */
    private final List<ActivityController<CommunicationActivity>> chats = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        useThisMachine();
        forgetEarlierTests(NewMessages.class);
        main = Robolectric.buildActivity(MainActivity.class, signIn("ship01", "ship-pass")).setup();
        // The message tab must be active because row and unread read fragment_message_list on the
        // main screen.
        main.get().findViewById(R.id.main_tab_message).performClick();
        // Waiting for the ship user to be online at the shore means texts sent from the shore find
        // a live connection.
        waitFor(() -> shore.socket.isOnline("1001"));
    }

    @After
    public void tearDown() throws Exception {
        // The database outlives the test: without messages the next login syncs again, as on a new phone.
        DBHelper.getDbManager().delete(DbMessage.class);
        for (ActivityController<CommunicationActivity> chat : chats) {
            if (EventBus.getDefault().isRegistered(chat.get())) {
                chat.pause().stop();
            }
        }
        // The main screen is stopped only while its second attached fragment is still on the
        // default EventBus.
        if (EventBus.getDefault().isRegistered(main.get().getSupportFragmentManager().getFragments().get(1))) {
            main.pause().stop();
        }
    }

    @Test
    public void sentTextIsStoredUnderShoreUserConfirmedThenRead() {
        CommunicationActivity chat = openChat("Operator Li");
        send(chat, "ETA 14:00");
        // The shore stores the message under its own msg_id; the local copy must reach status 1
        // and carry that same id.
        waitFor(() -> "ETA 14:00".equals(newest("1001", "2001").get("content").getAsString()));
        String id = newest("1001", "2001").get("msg_id").getAsString();
        waitFor(() -> item(chat, "ETA 14:00").getStatus() == 1);
        assertEquals(id, String.valueOf(item(chat, "ETA 14:00").getMsgId()));
        // Until the shore reports the message read, the row's status label shows the unread text.
        assertEquals(app.getString(R.string.text_unread), label(chat, "ETA 14:00"));

        // Marking the id read as user 2001 must turn the open chat's label to the read text
        // without reopening the chat.
        shore.chat.read("2001", List.of(id));
        waitFor(() -> app.getString(R.string.text_read).equals(label(chat, "ETA 14:00")));
    }

    @Test
    public void sentTextComesBackAtNextSync() throws Exception {
        CommunicationActivity chat = openChat("Operator Li");
        send(chat, "Draft aft 9.8 m");
        waitFor(() -> item(chat, "Draft aft 9.8 m").getStatus() == 1);
        String id = String.valueOf(item(chat, "Draft aft 9.8 m").getMsgId());
        // A new phone: nothing is stored locally, so the next login syncs.
        DBHelper.getDbManager().delete(DbMessage.class);
        // Signing in again with an empty message table makes the login sync pull the message back
        // under the same id.
        signIn("ship01", "ship-pass");
        waitFor(() -> stored(id) != null);
        assertEquals("Draft aft 9.8 m", stored(id).getContent());
    }

    @Test
    public void shoreTextAppearsInOpenChatIsAcknowledgedAndItsReceiptIsRecorded() {
        CommunicationActivity chat = openChat("Operator Li");
        String id = shore.chat.send("2001", "1001", "Berth 5 is free");
        // The shore's text must show in the chat that is already open, be acknowledged over the
        // socket, be marked read at the shore and be stored locally as read.
        waitFor(() -> item(chat, "Berth 5 is free") != null);
        waitFor(() -> shore.socket.acknowledged(id));
        waitFor(() -> "1".equals(newest("2001", "1001").get("is_read").getAsString()));
        waitFor(() -> stored(id) != null);
        assertTrue(stored(id).isRead());
    }

    @Test
    public void noMessagesLabelShowsOnlyWithoutMessages() throws Exception {
        CommunicationActivity chat = openChat("Operator Li");
        // The chat with Operator Li already has messages, so the label is hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.activity_message_none_record).getVisibility());
        DBHelper.getDbManager().delete(DbMessage.class);
        // A second screen built on the same intent reads the now empty table; it becomes
        // chats.get(1) because openChat added the first.
        chats.add(Robolectric.buildActivity(CommunicationActivity.class, chat.getIntent()).setup());
        assertEquals(View.VISIBLE, chats.get(1).get().findViewById(R.id.activity_message_none_record).getVisibility());
        // Back on the empty chat from another screen.
        chats.get(1).pause().stop().restart().resume();
        assertEquals(View.VISIBLE, chats.get(1).get().findViewById(R.id.activity_message_none_record).getVisibility());
    }

    @Test
    public void messageTimesNameTheWeekdayWithinAWeek() {
        // Three days back is always within the week, and the weekday name is computed here the
        // same way: if today is Friday, the expected text is Tuesday 12:00.
        LocalDateTime noon = LocalDate.now().minusDays(3).atTime(12, 0);
        assertEquals(noon.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " 12:00",
                Utils.getCommunicateTime(app, Date.from(noon.atZone(ZoneId.systemDefault()).toInstant())));
        // The same day of an earlier month is no longer today.
        LocalDateTime monthAgo = LocalDate.now().minusMonths(1).atTime(12, 0);
        // Only a bare time is ruled out; the exact format used for older dates is not checked.
        assertNotEquals("12:00", Utils.getCommunicateTime(app, Date.from(monthAgo.atZone(ZoneId.systemDefault()).toInstant())));
    }

    @Test
    public void listShowsIncomingTextWithUnreadCountAndReadingClearsIt() {
        // The count is taken from what the row showed before sending, instead of assuming it
        // starts at zero.
        int before = unread("Manager Wang");
        shore.chat.send("2002", "1001", "Gale warning lifted");
        waitFor(() -> unread("Manager Wang") == before + 1);
        // The row's preview line shows the newest text.
        assertEquals("Gale warning lifted", ((TextView) row("Manager Wang").findViewById(R.id.fragment_event_message)).getText().toString());

        openChat("Manager Wang");
        // openChat added this screen as the first entry.
        ActivityController<CommunicationActivity> chat = chats.get(0);
        chat.get().findViewById(R.id.app_back).performClick();
        // Backing out and destroying the chat, then resuming main, must clear the badge; unread
        // gives 0 for a hidden badge.
        chat.pause().stop().destroy();
        main.restart().resume();
        assertEquals(0, unread("Manager Wang"));
    }

    @Test
    public void textsWhileAwayNotifyUnlessTurnedOffAndAreReceiptedInBatches() throws Exception {
        // With the main screen stopped and no chat open, the sends below arrive while the app is
        // in the background.
        main.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A DbNotifySetting with id 0 and open set to false turns notifications off: the quiet
        // text must be stored but raise no notification.
        DbNotifySetting off = new DbNotifySetting();
        off.setId(0);
        off.setOpen(false);
        DBHelper.getDbManager().saveOrUpdate(off);
        String quiet = shore.chat.send("2002", "1001", "Quiet");
        waitFor(() -> stored(quiet) != null);
        assertEquals(0, shadowOf(notifications).size());

        // Deleting the setting lets notifications through again; eleven texts must then leave
        // exactly one notification, and its text must be the last one, Update 11.
        DBHelper.getDbManager().delete(DbNotifySetting.class);
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            ids.add(shore.chat.send("2002", "1001", "Update " + i));
        }
        waitFor(() -> shadowOf(notifications).size() == 1
                && "Update 11".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification title is the sender's contact name.
        assertEquals("Manager Wang", shadowOf(notification).getContentTitle());

        // Sending the content intent starts the guide screen with push_type 0 and the receiving
        // user's id as extras.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("push_type", -1));
        assertEquals("1001", opened.getStringExtra("push_user_id"));

        // Opening the chat reads all twelve, in receipt frames of ten and two; the stand-in confirms each frame's tag.
        main.restart().resume();
        openChat("Manager Wang");
        ids.add(quiet);
        // The wait ends only when the shore has every one of these ids marked read and every local
        // copy has isUpdateRead set.
        waitFor(() -> shore.chat.between("2002", "1001").stream()
                .filter(m -> ids.contains(m.get("msg_id").getAsString()))
                .allMatch(m -> "1".equals(m.get("is_read").getAsString())));
        waitFor(() -> ids.stream().allMatch(id -> stored(id).isUpdateRead()));
    }

    @Test
    public void heldRecordButtonSendsVoiceWhoseBytesShoreKeepsAndTapPlaysIt() throws Exception {
        // Recording needs the RECORD_AUDIO permission, granted on the application shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommunicationActivity chat = openChat("Operator Li");
        // The type toggle swaps the text field for the hold-to-record button.
        chat.findViewById(R.id.bar_edit_type).performClick();
        RecordButton button = chat.findViewById(R.id.bar_edit_voice);
        assertEquals(View.VISIBLE, button.getVisibility());

        // obtain takes the down time, event time, action, x, y and meta state; this down event at
        // time 0 starts the recording.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The microphone: Robolectric's recorder writes nothing, so the recording's file gets its bytes here.
        File file = ReflectionHelpers.getField(ReflectionHelpers.getField(button, "audioManager"), "file");
        byte[] audio = "#!AMR\n voice".getBytes("UTF-8");
        Files.write(file.toPath(), audio);
        // Three seconds of main-looper time pass before the up event at 3000 ms, so the recording
        // lasts three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 0, 0, 0));

        // The shore keeps the upload under the file's name, while the local message's content is
        // the file's absolute path; the shore records msg_type 3 for it.
        waitFor(() -> shore.chat.voice(file.getName()) != null);
        assertArrayEquals(audio, shore.chat.voice(file.getName()));
        waitFor(() -> item(chat, file.getAbsolutePath()).getStatus() == 1);
        assertEquals("3", newest("1001", "2001").get("msg_type").getAsString());

        // Robolectric's MediaPlayer needs media info registered for the path, here a duration of
        // 2000 ms, before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View voice = row(chat, file.getAbsolutePath()).findViewById(R.id.item_message_content_div);
        voice.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playback is seen as the voice icon's frame animation running, with no toast shown.
        assertTrue(((AnimationDrawable) voice.findViewById(R.id.item_message_voice).getBackground()).isRunning());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void textWrittenOfflineFailsAndIsSentFromResendDialogOnceOnline() {
        CommunicationActivity chat = openChat("Operator Li");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back later.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        send(chat, "Sent offline");
        // With no active network the send fails locally at once, giving status 5 and a visible
        // fail marker without any waiting.
        assertEquals(5, item(chat, "Sent offline").getStatus());
        View failed = row(chat, "Sent offline").findViewById(R.id.item_message_fail);
        assertEquals(View.VISIBLE, failed.getVisibility());

        shadowOf(network).setActiveNetworkInfo(online);
        // Tapping the fail marker opens the resend dialog; its send button resends the same row,
        // which must reach status 1 and arrive at the shore.
        failed.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.message_resend_send).performClick();
        waitFor(() -> item(chat, "Sent offline").getStatus() == 1);
        assertEquals("Sent offline", newest("1001", "2001").get("content").getAsString());
    }

    @Test
    public void offlineChatAlertsOncePerTenMinutesAndBannerOpensHelp() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut before the chat opens, so opening the chat raises the alert dialog.
        shadowOf(network).setActiveNetworkInfo(null);
        CommunicationActivity chat = openChat("Operator Li");
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.none_network_alert_connect).isShown());
        View banner = chat.findViewById(R.id.text_none_signal);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(NetworkUnavailableActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        // After the reset, a null latest dialog shows that reopening the chat, still offline and
        // soon after, raised no new alert.
        ShadowDialog.reset();
        chats.get(0).pause().stop();
        main.restart().resume();
        openChat("Operator Li");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyTextSendsNothingAndInputStopsAtForty() {
        CommunicationActivity chat = openChat("Operator Li");
        ListView list = chat.findViewById(R.id.activity_message_list);
        // The row count before the empty send; it must not change.
        int rows = list.getAdapter().getCount();
        send(chat, "");
        assertEquals(app.getString(R.string.communication_send_none_input), ShadowToast.getTextOfLatestToast());
        assertEquals(rows, list.getAdapter().getCount());

        EditText input = chat.findViewById(R.id.bar_edit_text);
        // The text has 49 characters, 40 digits plus -too-long; it is cut to MAX_INPUT_SIZE, and a
        // toast says the limit was reached.
        input.setText("0123456789012345678901234567890123456789-too-long");
        assertEquals(CommunicationActivity.MAX_INPUT_SIZE, input.getText().length());
        assertEquals(app.getString(R.string.toast_input_max_length), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the contact's row in the conversation list; the main screen goes to the background.
     */
    private CommunicationActivity openChat(String name) {
        // The click only records an intent on the main screen's shadow; the chat screen is built
        // from that intent below.
        row(name).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<CommunicationActivity> chat = Robolectric.buildActivity(CommunicationActivity.class, intent).setup();
        // Kept for tearDown and for tests that reach a chat by index.
        chats.add(chat);
        return chat.get();
    }

    private static void send(CommunicationActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.bar_edit_text)).setText(text);
        chat.findViewById(R.id.bar_edit_send).performClick();
    }

    private View row(String name) {
        RecyclerView list = main.get().findViewById(R.id.fragment_message_list);
        // Idling first lets pending list updates lay out before rows are read; only attached
        // children are searched, so an off-screen or missing contact gives null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fragment_event_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private int unread(String name) {
        View row = row(name);
        TextView count = row == null ? null : row.findViewById(R.id.fragment_event_count);
        // A missing row, or a badge that is not visible, counts as zero unread.
        return count == null || count.getVisibility() != View.VISIBLE ? 0 : Integer.parseInt(count.getText().toString());
    }

    private static DbMessage item(CommunicationActivity chat, String content) {
        ListView list = chat.findViewById(R.id.activity_message_list);
        // Scans from the end, so the newest message with this content wins.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            DbMessage m = (DbMessage) list.getAdapter().getItem(i);
            if (content.equals(m.getContent())) {
                return m;
            }
        }
        return null;
    }

    /**
     * The row as the list draws it.
     */
    private static View row(CommunicationActivity chat, String content) {
        ListView list = chat.findViewById(R.id.activity_message_list);
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            if (content.equals(((DbMessage) list.getAdapter().getItem(i)).getContent())) {
                // getView with no view to reuse binds a fresh row for that position rather than
                // returning the one on screen.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static String label(CommunicationActivity chat, String content) {
        return ((TextView) row(chat, content).findViewById(R.id.item_message_status)).getText().toString();
    }

    private static JsonObject newest(String from, String to) {
        List<JsonObject> messages = shore.chat.between(from, to);
        // The last of the shore's messages from one user to the other; callers expect at least one
        // to exist.
        return messages.get(messages.size() - 1);
    }

    private static DbMessage stored(String msgId) {
        try {
            // findFirst gives null until the row exists, which is what waitFor polls on; checked
            // exceptions are rethrown unchecked so this method can be called inside lambdas.
            return DBHelper.getDbManager().selector(DbMessage.class).where("msg_id", "=", Long.valueOf(msgId)).findFirst();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

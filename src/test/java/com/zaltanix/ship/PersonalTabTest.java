/*
 * Drives the Personal tab of MainActivity, and the screens it opens, under Robolectric against one
 * ShoreServer that is shared by the whole class. Most tests sign in through the Screens helpers,
 * build MainActivity, tap the Personal tab and then build each follow-on activity from the intent
 * the previous one started, because Robolectric only records started activities and services and
 * never runs them. tap() drains the main looper so posted work finishes before the asserts.
 * waitFor polls for work done off the main thread, such as uploads, downloads and database writes.
 * Outcomes are read back from SharedPreferences, DBHelper's database, toasts, dialogs and plain
 * HTTP GETs against the server.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.joinWifi;
import static com.zaltanix.ship.Screens.signIn;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltanix.ship.activity.AboutUsActivity;
import com.zaltanix.ship.activity.ImgCutActivity;
import com.zaltanix.ship.activity.LogActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.NotifySettingActivity;
import com.zaltanix.ship.activity.PersonalInfoActivity;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbNotifySetting;
import com.zaltanix.ship.service.UpdateService;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.log.LogUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import shore.ShoreServer;

/**
 * The Personal tab and the screens it opens, against the shore stand-in: profile, head image, notify settings, dark
 * mode, update, about and log viewer, and the work done on a network change.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {

    private static ShoreServer shore;

    @BeforeClass
    public static void startShore() throws Exception {
        shore = new ShoreServer().start(80, 8115).socket(9999);
    }

    @AfterClass
    public static void stopShore() throws Exception {
        // The ports must be released here, because SatelliteTerminalTest starts its own
        // ShoreServer on port 80 and would fail to bind while this one still holds it.
        shore.stop();
    }

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test because Robolectric gives every test a fresh application, and with
        // it fresh preferences.
        useThisMachine();
        // FileProvider keeps the paths of the first test's storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is looked up by name in the support-library FileProvider. If that name ever
        // changes, getDeclaredField throws NoSuchFieldException and setUp fails for every test in
        // the class.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // LogUtil's flag is static and outlives the test, so it is switched off after each one and
        // cannot leak into later tests.
        LogUtil.setShow(false);
    }

    @Test
    public void profileShowsTheLoggedInUser() {
        MainActivity main = personalTab();
        // The header values come from the shore's answer to the ship01 sign-in, so they depend on
        // the ShoreServer's user data.
        assertEquals("Captain Zhang", text(main, R.id.fragment_user_name));
        assertEquals("Demo Shipping", text(main, R.id.fragment_user_position));

        PersonalInfoActivity info = openInfo(main);
        assertEquals("Captain Zhang", text(info, R.id.item_name));
        assertEquals("Deck", text(info, R.id.item_department));
        assertEquals("Captain", text(info, R.id.item_post));
        assertEquals("13800000001", text(info, R.id.item_iphone));
        assertEquals("ship01@example.com", text(info, R.id.item_mailbox));
    }

    @Test
    public void pickedImageIsCroppedUploadedAndShownFromItsUrl() throws Exception {
        // Granting read access up front lets the album choice go straight to the picker instead of
        // stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PersonalInfoActivity info = openInfo(personalTab());
        // The head-image row ignores taps within 800 ms of the previous one, so every tap in this
        // flow has to be a slowTap.
        slowTap(info.findViewById(R.id.personal_data_head));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        slowTap(sheet.findViewById(R.id.choice));
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // A 300 by 200 black PNG in the cache directory is handed back as the picked image through
        // a file URI, and PersonalInfoActivity then starts ImgCutActivity for a result.
        File picture = new File(app.getCacheDir(), "album.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult cut = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ImgCutActivity.class.getName(), cut.intent.getComponent().getClassName());

        ImgCutActivity cutter = Robolectric.buildActivity(ImgCutActivity.class, cut.intent).setup().get();
        // The crop view's first child is the ImageView that shows the picture. Its drawable
        // becoming non-null means decoding has finished, and only then can the finish tap produce
        // a crop.
        ImageView shown = (ImageView) ((ViewGroup) cutter.findViewById(R.id.cropImageView)).getChildAt(0);
        waitFor(() -> shown.getDrawable() != null);
        slowTap(cutter.findViewById(R.id.img_cut_finish));
        // 100 is the result code ImgCutActivity reports, and it is passed back unchanged below so
        // that PersonalInfoActivity matches it.
        assertEquals(100, shadowOf(cutter).getResultCode());
        Intent cropped = shadowOf(cutter).getResultIntent();

        shadowOf(info).receiveResult(cut.intent, 100, cropped);
        // The upload finishes on another thread. It ends by storing the served URL under
        // user_head_image, which is why an empty value means the upload is not done yet.
        waitFor(() -> !SharedPreferencesUtils.getString(app, "user_head_image", "").isEmpty());
        String url = SharedPreferencesUtils.getString(app, "user_head_image", "");
        // The bytes the server serves at that URL must equal the cropped file byte for byte, so
        // the upload sends the crop as it is.
        assertArrayEquals(Files.readAllBytes(new File(cropped.getData().getPath()).toPath()), get(url));

        // The header of the Personal tab loads it from the URL.
        ImageView head = personalTab(new Intent()).findViewById(R.id.fragment_head_image);
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() != 48);
    }

    @Test
    public void cameraPhotoReachesTheCutterThroughTheFileProvider() throws Exception {
        PersonalInfoActivity info = openInfo(personalTab());
        slowTap(info.findViewById(R.id.personal_data_head));
        // Camera and storage permissions are not granted yet, so this first tap only requests them
        // with code 101. Anything queued is then cleared so that getNextStartedActivityForResult
        // below sees only the capture intent.
        slowTap(ShadowDialog.getLatestDialog().findViewById(R.id.shot));
        assertEquals(101, shadowOf(info).getLastRequestedPermission().requestCode);
        shadowOf(info).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same two taps as before, now with CAMERA and WRITE_EXTERNAL_STORAGE granted, reach
        // the camera intent.
        slowTap(info.findViewById(R.id.personal_data_head));
        slowTap(ShadowDialog.getLatestDialog().findViewById(R.id.shot));
        ShadowActivity.IntentForResult capture = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's FileProvider authority. This is why setUp clears
        // the provider's cached paths, so that the URI maps into this test's storage.
        assertEquals("com.zaltanix.ship.fileprovider", output.getAuthority());
        shadowOf(info).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture must not start the cutter.
        assertNull(shadowOf(info).getNextStartedActivityForResult());

        // A successful capture returns no data. The activity uses its own output file, so the cut
        // intent's data path is that file, and the test writes a 200 by 300 JPEG there because no
        // camera did.
        shadowOf(info).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent cut = shadowOf(info).getNextStartedActivityForResult().intent;
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(cut.getData().getPath()));
        ImgCutActivity cutter = Robolectric.buildActivity(ImgCutActivity.class, cut).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) cutter.findViewById(R.id.cropImageView)).getChildAt(0);
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void satelliteNetworkRefusesHeadImageAndNotifySettings() throws Exception {
        MainActivity main = personalTab();
        PersonalInfoActivity info = openInfo(main);
        // On this address the app treats the link as satellite, so both the head-image sheet and
        // the notify settings are withheld.
        joinWifi("10.10.19.20");
        // Resetting first means a dialog left over from earlier cannot hide a sheet that should
        // not appear.
        ShadowDialog.reset();
        slowTap(info.findViewById(R.id.personal_data_head));
        assertNull(ShadowDialog.getLatestDialog());

        // A plain tap is enough here, because the tap delay applies to the head-image row and not
        // to this one.
        tap(main.findViewById(R.id.fragment_notify_setting));
        assertEquals(app.getString(R.string.reset_pwd_toast_net_notify_setting), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void notifySwitchOffReachesShoreAndIsReadBack() throws Exception {
        MainActivity main = personalTab();
        // With no local rows the settings screen has to fetch from the shore. Row 0 is the message
        // setting and row 1 the port-call setting, as the taps in these tests show.
        DBHelper.getDbManager().delete(DbNotifySetting.class);
        NotifySettingActivity settings = openNotify(main);
        Switch message = settings.findViewById(R.id.notify_setting_message);
        // Waiting for row 1 to be stored marks the end of the fetch, so the switch state read next
        // is the one that came from the shore.
        waitFor(() -> notifyRow(1) != null);
        assertTrue(message.isChecked());
        tap(message);
        // The switch change goes to the shore first and is stored locally afterwards, so a closed
        // row 0 means the write went through.
        waitFor(() -> notifyRow(0) != null && !notifyRow(0).isOpen());

        // Reopened with no local rows, the screen shows what the shore holds.
        DBHelper.getDbManager().delete(DbNotifySetting.class);
        settings = openNotify(main);
        Switch again = settings.findViewById(R.id.notify_setting_message);
        waitFor(() -> !again.isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.notify_setting_port_call)).isChecked());
        assertFalse(notifyRow(0).isOpen());
    }

    @Test
    public void refusedNotifyWriteTurnsTheSwitchBack() throws Exception {
        MainActivity main = personalTab();
        DBHelper.getDbManager().delete(DbNotifySetting.class);
        // 9999 is an id the ShoreServer answers with "No such user", so the write is refused.
        SharedPreferencesUtils.setString(app, "user_id", "9999");
        NotifySettingActivity settings = openNotify(main);
        Switch portCall = settings.findViewById(R.id.notify_setting_port_call);
        tap(portCall);
        waitFor(() -> "No such user".equals(ShadowToast.getTextOfLatestToast()));
        // A refused write turns the switch back to on and stores no row for it.
        assertTrue(portCall.isChecked());
        assertNull(notifyRow(1));
    }

    @Test
    public void darkModeIsKeptOnTheNextScreen() {
        MainActivity main = personalTab();
        tap(main.findViewById(R.id.fragment_dark_mode_switch));
        // The tap both saves dark_mode and dims the current window to a brightness of 0.1.
        assertTrue(SharedPreferencesUtils.getBoolean(app, "dark_mode", false));
        assertEquals(0.1f, brightness(main), 0f);
        // A newly created activity reads the saved flag and applies the same brightness.
        assertEquals(0.1f, brightness(openInfo(main)), 0f);

        tap(main.findViewById(R.id.fragment_dark_mode_switch));
        // After switching it off, a new screen leaves brightness at the system default. Only the
        // new screen is checked, not main itself.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(openInfo(main)), 0f);
    }

    @Test
    public void olderVersionOnWifiDownloadsTheUpdate() throws Exception {
        MainActivity main = personalTab();
        // A plain Wi-Fi address, so the update download starts without asking for confirmation.
        joinWifi("192.168.1.20");
        tap(main.findViewById(R.id.fragment_check_update));
        // The app reports itself as older than the version the shore offers, so the new-version
        // dialog appears. Its button with id message_resend_send accepts the offer.
        Dialog offer = awaitDialog(R.string.text_new_version);
        tap(offer.findViewById(R.id.message_resend_send));
        assertEquals(app.getString(R.string.text_download_background), ShadowToast.getTextOfLatestToast());

        // Robolectric only records the service start, so the test runs UpdateService itself with
        // that intent and calls startCommand to trigger the download.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        String url = start.getStringExtra("app_update_url");
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // The download finishes on another thread and ends by starting the package installer view.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved under the app's external Downloads directory, named after the install
        // URI's last path segment. Its bytes must match what the server serves at the update URL.
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), install.getData().getLastPathSegment());
        assertArrayEquals(get(url), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void mobileDataAsksFirstAndTheNewestHearsThereIsNone() throws Exception {
        MainActivity main = personalTab();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, which is not Wi-Fi, makes the app ask before downloading.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        tap(main.findViewById(R.id.fragment_check_update));
        tap(awaitDialog(R.string.text_new_version).findViewById(R.id.message_resend_send));
        Dialog confirm = awaitDialog(R.string.text_update_wifi_status);
        // No service may start before the user accepts the mobile-data warning.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        tap(confirm.findViewById(R.id.message_resend_send));
        assertEquals(UpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // With versionName set to 1.1.0, the shore's answer says there is no newer version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
        // Toasts are cleared so that waitFor cannot match a toast from the first check.
        ShadowToast.reset();
        tap(main.findViewById(R.id.fragment_check_update));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_no_latest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapOnAboutLogoOpensTheLogViewer() throws Exception {
        MainActivity main = personalTab();
        tap(main.findViewById(R.id.fragment_about_us));
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, open.intent).setup().get();
        // The version line is "v" followed by the app's version name.
        assertEquals("v" + AndroidUtil.getAppVersionName(app), text(about, R.id.about_us_version_name));
        View logo = about.findViewById(R.id.about_us_logo);
        // The sequence pins down the behaviour the tests can see: a click, a 400 ms pause and
        // another click leave the screen open, and one more immediate click finishes it with
        // RESULT_OK.
        logo.performClick();
        Thread.sleep(400);
        logo.performClick();
        assertFalse(about.isFinishing());
        logo.performClick();
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());

        // Handing RESULT_OK back to MainActivity makes it start LogActivity.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        Intent log = shadowOf(main).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        LogActivity viewer = Robolectric.buildActivity(LogActivity.class, log).setup().get();
        // A network change logs while the viewer is open.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Draining the looper delivers the broadcast, and the network-change handler then writes a
        // log line that the open viewer shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(viewer, R.id.log_txt).contains("NetworkChange"));
    }

    @Test
    public void networkChangeOnWifiUploadsTheNextLogFile() throws Exception {
        // Only the signed-in main screen is needed here, so its return value is ignored.
        personalTab();
        joinWifi("192.168.1.20");
        // Log files live in a loongshiplog folder under the public Downloads directory, one file
        // per day.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "loongshiplog");
        dir.mkdirs();
        Files.write(new File(dir, "2020-01-01.txt").toPath(), "old log".getBytes(StandardCharsets.UTF_8));
        // Messages are cleared so that a count above zero shows a message was stored after the
        // broadcast.
        DBHelper.getDbManager().delete(DbMessage.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // upload_file_number reaching 0 marks that the pending log files have been handled.
        waitFor(() -> SharedPreferencesUtils.getInteger(app, "upload_file_number", -1) == 0);
        waitFor(() -> messageCount() > 0);
        // The uploaded file is read back from the shore under its own name, so its content must
        // arrive unchanged.
        assertEquals("old log", new String(get("http://127.0.0.1/reportdata/app_log/easy_shipping_ship_client/2020-01-01.txt"),
                StandardCharsets.UTF_8));
    }

    private MainActivity personalTab() {
        // signIn returns the intent of a signed-in session, and the overload builds MainActivity
        // from it.
        return personalTab(signIn("ship01", "ship-pass"));
    }

    private static MainActivity personalTab(Intent intent) {
        // setup() drives the activity through create, start and resume before the tab is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tap(main.findViewById(R.id.main_tab_personal));
        return main;
    }

    private static PersonalInfoActivity openInfo(MainActivity main) {
        tap(main.findViewById(R.id.fragment_personal_info));
        // getNextStartedActivity consumes the recorded intent, so each call builds the screen the
        // last tap opened.
        return Robolectric.buildActivity(PersonalInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static NotifySettingActivity openNotify(MainActivity main) {
        tap(main.findViewById(R.id.fragment_notify_setting));
        return Robolectric.buildActivity(NotifySettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * performClick alone leaves posted work queued. Idling the main looper runs it, so toasts,
     * dialogs and started intents are visible to the next assert.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap on a screen that ignores taps within 800 ms of the last one.
     */
    private static void slowTap(View view) throws InterruptedException {
        // One millisecond past the 800 ms window. It costs real time on every call, because the
        // screen measures taps on the clock rather than on Robolectric's looper.
        Thread.sleep(801);
        tap(view);
    }

    private Dialog awaitDialog(int content) {
        // The dialog counts only once it is showing and its alert_dialog_content text equals the
        // given string. This means an earlier dialog with different text cannot satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_content) != null
                && app.getString(content).equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.alert_dialog_content)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static float brightness(Activity screen) {
        // Window brightness is read from the window's layout parameters, where
        // BRIGHTNESS_OVERRIDE_NONE means no override is set.
        return screen.getWindow().getAttributes().screenBrightness;
    }

    private static DbNotifySetting notifyRow(int id) {
        // Any exception is treated as no row, so waitFor keeps polling while the table or the row
        // is not there yet.
        try {
            return DBHelper.getDbManager().findById(DbNotifySetting.class, id);
        } catch (Exception e) {
            return null;
        }
    }

    private static long messageCount() {
        // Errors count as zero, so waitFor keeps polling until messages appear.
        try {
            return DBHelper.getDbManager().selector(DbMessage.class).count();
        } catch (Exception e) {
            return 0;
        }
    }

    private static byte[] get(String url) throws Exception {
        // The connection is plain HttpURLConnection with no timeouts set, so a server that never
        // answers holds up the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // InputStream.readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        }
    }
}

/*
 * Runs the account screens under Robolectric against a local ShoreServer that is rebuilt for every
 * test. The tests click views and type into fields, then check toasts, dialogs, started intents
 * and saved preferences. A step that needs a reply from the server is followed by waitFor on a
 * visible effect, or by await on the screen, which yields the intent it opens next. Network
 * conditions are switched with joinWifi, and signIn and login come from the shared Screens
 * helpers. The open, submit and type helpers at the end build screens from intents and fill their
 * fields.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.joinWifi;
import static com.zaltanix.ship.Screens.await;
import static com.zaltanix.ship.Screens.login;
import static com.zaltanix.ship.Screens.signIn;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltanix.ship.activity.ForgetPwdActivity;
import com.zaltanix.ship.activity.ForgetPwdCodeActivity;
import com.zaltanix.ship.activity.ForgetPwdPhoneActivity;
import com.zaltanix.ship.activity.ForgetPwdSetActivity;
import com.zaltanix.ship.activity.LoginActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.ResetPwdActivity;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shore.ShoreServer;

/**
 * The account jobs through their screens against the shore stand-in: forgot password (both entries), change
 * password and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String PHONE = "13800000001";

    private ShoreServer shore;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A new stand-in each test: the tests change its passwords.
        shore = new ShoreServer().start(80, 8115).socket(9999);
        app = RuntimeEnvironment.getApplication();
        useThisMachine();
    }

    @After
    public void tearDown() throws Exception {
        // Each test's server is stopped here because the next setUp starts a fresh one.
        shore.stop();
    }

    @Test
    public void forgotPasswordBySmsCodeThenLoginWithTheNewOne() {
        // Starts from the login screen's forgotten-password link, so the whole path is exercised.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forget_pwd).performClick();
        ForgetPwdPhoneActivity phone = open(ForgetPwdPhoneActivity.class, shadowOf(login).getNextStartedActivity());
        type(phone, R.id.forget_pwd_account, PHONE);
        phone.findViewById(R.id.forget_pwd_get_code).performClick();
        // The code request goes to the server, so the test waits for the success toast instead of
        // expecting it at once.
        waitFor(() -> app.getString(R.string.forget_pwd_toast_code_success).equals(ShadowToast.getTextOfLatestToast()));
        // The countdown holds the button.
        assertFalse(phone.findViewById(R.id.forget_pwd_get_code).isEnabled());

        type(phone, R.id.forget_pwd_auth_code, shore.accounts.smsCode(PHONE));
        // Robolectric runs a disabled view's listener too: the user can tap Next only once it is enabled.
        assertTrue(phone.findViewById(R.id.forget_pwd_next_step).isEnabled());
        phone.findViewById(R.id.forget_pwd_next_step).performClick();
        // await gives the intent opened once the server accepts the code, and the phone step must
        // have closed itself.
        Intent set = await(phone);
        assertTrue(phone.isFinishing());
        setPassword(set, "new-pass1", "new-pass1");
        // A successful reset stores the account under user_account, which is how the login screen
        // below comes prefilled.
        assertEquals(PHONE, SharedPreferencesUtils.getString(app, "user_account"));

        // The login screen offers the account; the old password is refused, the new one opens the app.
        login = login(PHONE, "ship-pass");
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.login_account)).getText().toString());
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivity.class.getName(), signIn(PHONE, "new-pass1").getComponent().getClassName());
    }

    @Test
    public void forgotPasswordScreensRefuseBadInput() {
        ForgetPwdPhoneActivity phone = Robolectric.buildActivity(ForgetPwdPhoneActivity.class).setup().get();
        // No number: nothing is sent and nothing is said.
        phone.findViewById(R.id.forget_pwd_get_code).performClick();
        // Idling the main looper lets any posted toast appear, so the null check proves that none
        // was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        type(phone, R.id.forget_pwd_account, PHONE);
        // With this address the app reports no usable network and sends nothing, which the null
        // SMS code confirms.
        joinWifi("10.10.19.5");
        phone.findViewById(R.id.forget_pwd_get_code).performClick();
        assertEquals(app.getString(R.string.toast_connect_network), ShadowToast.getTextOfLatestToast());
        assertNull(shore.accounts.smsCode(PHONE));
        // Back on an address the app accepts, so the next request reaches the server.
        joinWifi("192.168.1.5");

        // A wrong code gives the server's message and stays.
        type(phone, R.id.forget_pwd_auth_code, "0000".equals(shore.accounts.smsCode(PHONE)) ? "1111" : "0000");
        phone.findViewById(R.id.forget_pwd_next_step).performClick();
        waitFor(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(phone).getNextStartedActivity());

        // Short or unequal passwords are refused before any request (no loading dialog).
        Intent set = new Intent(app, ForgetPwdSetActivity.class).putExtra("forget_pwd_account", PHONE)
                .putExtra("forget_pwd_code", "1234");
        // The intent carries the account and code extras directly and skips the earlier steps,
        // since only local checks are tested here.
        ForgetPwdSetActivity screen = open(ForgetPwdSetActivity.class, set);
        submit(screen, "abc", "abc");
        assertEquals(app.getString(R.string.forget_pwd_hint_pwd), ShadowToast.getTextOfLatestToast());
        submit(screen, "secret1", "secret2");
        assertEquals(app.getString(R.string.reset_pwd_toast_diff_pwd), ShadowToast.getTextOfLatestToast());
        // Since no dialog appeared, neither bad pair started a request.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void otherEntriesOpenThePhoneStepOrTheMailDialogOrTheImageCode() {
        ForgetPwdActivity entry = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        type(entry, R.id.forget_pwd_account, PHONE);
        entry.findViewById(R.id.forget_pwd_next_step).performClick();
        // A phone number leads to the phone step, with the number in the phone_number extra.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(PHONE, next.getStringExtra("phone_number"));
        // The phone step asks for a code by itself.
        open(ForgetPwdPhoneActivity.class, next);
        waitFor(() -> shore.accounts.smsCode(PHONE) != null);

        // A mail address shows a dialog instead, and its button closes the entry screen.
        type(entry, R.id.forget_pwd_account, "ship01@example.com");
        entry.findViewById(R.id.forget_pwd_next_step).performClick();
        Dialog mail = ShadowDialog.getLatestDialog();
        assertTrue(mail.isShowing());
        mail.findViewById(R.id.btn_result).performClick();
        assertTrue(entry.isFinishing());

        // The code screen first asks for the code in the picture; a wrong one is marked, a refresh shows another.
        ForgetPwdCodeActivity code = Robolectric.buildActivity(ForgetPwdCodeActivity.class).setup().get();
        type(code, R.id.forget_pwd_account, "13800000002");
        code.findViewById(R.id.forget_pwd_get_code).performClick();
        // The picture dialog appears only after the server answers, so the test waits for it
        // rather than reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog image = ShadowDialog.getLatestDialog();
        String first = picture(image);
        ((EditText) image.findViewById(R.id.image_code_input)).setText("0000".equals(first) ? "1111" : "0000");
        // The error mark is checked without waiting, so a wrong picture code is judged with no
        // server round trip.
        assertEquals(View.VISIBLE, image.findViewById(R.id.image_code_error).getVisibility());
        image.findViewById(R.id.image_code_refresh).performClick();
        waitFor(() -> !first.equals(picture(image)));
        // Clears the success toast left by the phone step earlier in this test, so the wait below
        // can only see a new one.
        ShadowToast.reset();
        ((EditText) image.findViewById(R.id.image_code_input)).setText(picture(image));
        // Entering the right code closes the dialog and requests an SMS code, whose success toast
        // is awaited.
        waitFor(() -> app.getString(R.string.forget_pwd_toast_code_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(image.isShowing());

        type(code, R.id.forget_pwd_auth_code, shore.accounts.smsCode("13800000002"));
        code.findViewById(R.id.forget_pwd_next_step).performClick();
        Intent set = await(code);
        assertEquals(ForgetPwdSetActivity.class.getName(), set.getComponent().getClassName());
        // The SMS code travels on to the set-password screen in the forget_pwd_code extra.
        assertEquals(shore.accounts.smsCode("13800000002"), set.getStringExtra("forget_pwd_code"));
    }

    @Test
    public void changePasswordFromThePersonalTabThenLogin() {
        // signIn supplies the intent that opens the main screen as ship01.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("ship01", "ship-pass")).setup().get();
        main.findViewById(R.id.main_tab_personal).performClick();
        main.findViewById(R.id.fragment_reset_password).performClick();
        Intent reset = shadowOf(main).getNextStartedActivity();
        ResetPwdActivity screen = open(ResetPwdActivity.class, reset);
        type(screen, R.id.reset_pwd_old, "wrong-pass");
        type(screen, R.id.reset_pwd_new, "new-pass2");
        type(screen, R.id.reset_pwd_confirm, "new-pass2");
        // The toggle switches the new-password field to plain text and relabels itself as hide.
        screen.findViewById(R.id.reset_pwd_new_toggle).performClick();
        assertTrue(((EditText) screen.findViewById(R.id.reset_pwd_new)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(app.getString(R.string.reset_pwd_btn_hide), ((TextView) screen.findViewById(R.id.reset_pwd_new_toggle)).getText().toString());

        // A wrong old password: the server's message, and the screen stays.
        screen.findViewById(R.id.reset_pwd_submit).performClick();
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        type(screen, R.id.reset_pwd_old, "ship-pass");
        screen.findViewById(R.id.reset_pwd_submit).performClick();
        // The screen closes only after the server accepts the change.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The Personal tab then logs out.
        shadowOf(main).receiveResult(reset, Activity.RESULT_OK, new Intent());
        // Robolectric does not route the result back by itself, so it is handed to main above; the
        // Personal tab then opens login.
        assertEquals(LoginActivity.class.getName(), await(main).getComponent().getClassName());

        // The old password is now refused, and only the new one signs in.
        login("ship01", "ship-pass");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivity.class.getName(), signIn("ship01", "new-pass2").getComponent().getClassName());
    }

    @Test
    public void changePasswordIsBlockedOnSatellite() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("ship01", "ship-pass")).setup().get();
        main.findViewById(R.id.main_tab_personal).performClick();
        // The address changes after the tab is shown, so the check happens when the reset entry is
        // tapped.
        joinWifi("10.10.100.5");
        main.findViewById(R.id.fragment_reset_password).performClick();
        assertEquals(app.getString(R.string.reset_pwd_toast_net_sat), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logOutAfterConfirmClearsTheUserAndOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("ship01", "ship-pass")).setup().get();
        main.findViewById(R.id.main_tab_personal).performClick();

        // Declining keeps the user.
        main.findViewById(R.id.fragment_exit).performClick();
        // In this dialog the message_resend_send button declines, and message_resend_cancel below
        // confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_resend_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // user_id still holds the id stored at sign-in.
        assertEquals("1001", SharedPreferencesUtils.getString(app, "user_id"));

        main.findViewById(R.id.fragment_exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_exit_alert), ((TextView) confirm.findViewById(R.id.alert_dialog_content)).getText().toString());
        confirm.findViewById(R.id.message_resend_cancel).performClick();
        assertEquals(LoginActivity.class.getName(), await(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(SharedPreferencesUtils.getString(app, "user_id", "").isEmpty());
        assertFalse(ConnectionClient.isInstance());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checks that the intent exists and targets the expected screen before building it, so a
        // wrong navigation fails here with a clear assertion.
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void setPassword(Intent set, String password, String again) {
        ForgetPwdSetActivity screen = open(ForgetPwdSetActivity.class, set);
        submit(screen, password, again);
        // Waits for the screen to close, which follows the server accepting the new password,
        // before reading the toast.
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.forget_pwd_toast_success), ShadowToast.getTextOfLatestToast());
    }

    private static void submit(ForgetPwdSetActivity screen, String password, String again) {
        type(screen, R.id.forget_pwd_new, password);
        type(screen, R.id.forget_pwd_confirm, again);
        // Both fields are filled before the click, so validation sees the pair together.
        screen.findViewById(R.id.forget_pwd_submit).performClick();
    }

    /**
     * The code the picture in the dialog shows.
     */
    private static String picture(Dialog dialog) {
        // Reads the image view's private code field by reflection, so the test can type exactly
        // what the picture shows.
        return ReflectionHelpers.getField(dialog.findViewById(R.id.image_code_view), "code");
    }

    /**
     * Sets the text directly on the EditText rather than simulating keystrokes.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

}

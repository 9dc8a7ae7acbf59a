package com.zaltanix.ship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltanix.ship.activity.GuideActivity;
import com.zaltanix.ship.activity.LoginActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.SyncDataActivity;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.fragment.MessageFragment;
import com.zaltanix.ship.fragment.PersonalFragment;
import com.zaltanix.ship.fragment.WorkbenchFragment;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbReportTemp;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import shore.ShoreServer;

/**
 * The start of the app against the shore stand-in: guide, login, first sync and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preferences are cached statically; each test has a new application.
        SharedPreferencesUtils.mPreference = null;
        SharedPreferencesUtils.setString(app, Constant.SERVER_HOST, "127.0.0.1");
    }

    @Test
    public void guideRoutesByStoredUser() {
        assertEquals(LoginActivity.class.getName(), leaveGuide());
        SharedPreferencesUtils.setString(app, "user_id", "1001");
        assertEquals(MainActivity.class.getName(), leaveGuide());
    }

    @Test
    public void loginSyncsAndOpensMainWithThreeTabs() {
        LoginActivity login = login("ship01", "ship-pass");
        Intent sync = await(login);
        assertEquals(SyncDataActivity.class.getName(), sync.getComponent().getClassName());
        assertEquals("1001", SharedPreferencesUtils.getString(app, "user_id"));

        Intent main = await(Robolectric.buildActivity(SyncDataActivity.class, sync).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(count(User.class) > 0);
        assertTrue(count(DbReportTemp.class) > 0 || count(com.zaltanix.ship.model.db.DbReportTempItem.class) > 0);

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(home.getSupportFragmentManager().getFragments().stream().map(Object::getClass).toList()
                .containsAll(java.util.List.of(WorkbenchFragment.class, MessageFragment.class, PersonalFragment.class)));
        home.findViewById(R.id.main_tab_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.fragment_message_list);
        assertTrue(list.isShown());
        assertTrue(list.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void loginErrorsToast() {
        login("ship01", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        login("nobody", "x");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_none_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsToastAndSendNothing() {
        LoginActivity login = login("", "x");
        assertEquals(app.getString(R.string.toast_none_account_input), ShadowToast.getTextOfLatestToast());
        login = login("ship01", "");
        assertEquals(app.getString(R.string.toast_none_password_input), ShadowToast.getTextOfLatestToast());
        // The button is disabled only while a request is out.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private String leaveGuide() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_flipper);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.hasOnClickListeners()) {
                page.performClick();
            }
        }
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Types the account and password and presses Done on the keyboard, as a user would.
     */
    private LoginActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        EditText passwordField = login.findViewById(R.id.login_password);
        passwordField.setText(password);
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return login;
    }

    private static Intent await(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static long count(Class<?> table) {
        try {
            return DBHelper.getDbManager().selector(table).count();
        } catch (Exception e) {
            return 0;
        }
    }
}

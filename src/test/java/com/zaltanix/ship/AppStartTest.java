/*
 * Drives the app's start screens under Robolectric against a local ShoreServer that is started
 * once for the whole class. Each test goes through the real activities. The guide routes by
 * whether a user id is stored in shared preferences. Login stores the user id and starts the sync
 * screen, and the sync screen fills the database and then starts the main screen with its tabs.
 * Each started intent is taken from Robolectric's shadows and passed to the next buildActivity, so
 * every screen is created from exactly what the previous one asked for.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.useThisMachine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zaltanix.ship.Screens.await;
import static com.zaltanix.ship.Screens.login;
import static com.zaltanix.ship.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zaltanix.ship.activity.GuideActivity;
import com.zaltanix.ship.activity.LoginActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.SyncDataActivity;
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

import shore.ShoreServer;

/**
 * The start of the app against the shore stand-in: guide, login, first sync and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Shared by every test in the class: created in startShore and stopped in stopShore, so tests
     * must not stop it themselves.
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

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        useThisMachine();
    }

    @Test
    public void guideRoutesByStoredUser() {
        // With no user_id stored, the guide leads to login; the same walk after storing an id must
        // lead to the main screen.
        assertEquals(LoginActivity.class.getName(), leaveGuide());
        SharedPreferencesUtils.setString(app, "user_id", "1001");
        assertEquals(MainActivity.class.getName(), leaveGuide());
    }

    @Test
    public void loginSyncsAndOpensMainWithThreeTabs() {
        LoginActivity login = login("ship01", "ship-pass");
        // await returns the intent the login screen starts once the shore answers; that intent
        // must name the sync screen, and the id the shore returned is then stored as user_id.
        Intent sync = await(login);
        assertEquals(SyncDataActivity.class.getName(), sync.getComponent().getClassName());
        assertEquals("1001", SharedPreferencesUtils.getString(app, "user_id"));

        // Building the sync screen from the login's own intent and awaiting it runs the first sync
        // to its end, after which users and at least one kind of template row must be in the
        // database.
        Intent main = await(Robolectric.buildActivity(SyncDataActivity.class, sync).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(count(User.class) > 0);
        assertTrue(count(DbReportTemp.class) > 0 || count(com.zaltanix.ship.model.db.DbReportTempItem.class) > 0);

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // All three tab fragments must be attached, not only the visible one.
        assertTrue(home.getSupportFragmentManager().getFragments().stream().map(Object::getClass).toList()
                .containsAll(java.util.List.of(WorkbenchFragment.class, MessageFragment.class, PersonalFragment.class)));
        home.findViewById(R.id.main_tab_message).performClick();
        // Idling the main looper lets the tab switch and the message list's layout run before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.fragment_message_list);
        assertTrue(list.isShown());
        assertTrue(list.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void firstSyncGoesOnToMainWhenTheShoreRefusesTheTemplates() {
        // Stores an id other than the one login yields and opens the sync screen directly,
        // skipping login; the sync must still end on the main screen.
        SharedPreferencesUtils.setString(app, "user_id", "9999");
        Intent sync = new Intent(app, SyncDataActivity.class);
        Intent main = await(Robolectric.buildActivity(SyncDataActivity.class, sync).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void loginErrorsToast() {
        login("ship01", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        // Without the reset, the first toast would still count as the latest and the wait below
        // would end at once.
        ShadowToast.reset();
        login("nobody", "x");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_none_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsToastAndSendNothing() {
        LoginActivity login = login("", "x");
        // Empty fields are caught before any request, so the toast is already there without
        // waitFor.
        assertEquals(app.getString(R.string.toast_none_account_input), ShadowToast.getTextOfLatestToast());
        login = login("ship01", "");
        assertEquals(app.getString(R.string.toast_none_password_input), ShadowToast.getTextOfLatestToast());
        // The button is disabled only while a request is out.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        // No activity was started, so nothing moved on to the sync screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private String leaveGuide() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_flipper);
        // Jumps to the last page, then clicks each laid-out page that has a click listener instead
        // of picking one by child index.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.hasOnClickListeners()) {
                page.performClick();
            }
        }
        // Leaving must finish the guide; the class name of the activity it started is returned for
        // the caller to compare.
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity().getComponent().getClassName();
    }

    private static long count(Class<?> table) {
        try {
            // Any exception from the query counts as zero rows, so a failed query shows up as a
            // failed count assertion rather than an error.
            return DBHelper.getDbManager().selector(table).count();
        } catch (Exception e) {
            return 0;
        }
    }
}

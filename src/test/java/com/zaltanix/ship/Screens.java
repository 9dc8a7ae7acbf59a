package com.zaltanix.ship;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zaltanix.ship.activity.LoginActivity;
import com.zaltanix.ship.activity.SyncDataActivity;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the app's addresses on this machine, the phone's Wi-Fi, typing a login as a user
 * would, and waiting for the app's background work.
 */
final class Screens {

    private Screens() {
    }

    /**
     * Points every address of the app at this machine. The preferences are cached statically, and each test has a new
     * application.
     */
    static void useThisMachine() {
        SharedPreferencesUtils.mPreference = null;
        SharedPreferencesUtils.setString(RuntimeEnvironment.getApplication(), Constant.SERVER_HOST, "127.0.0.1");
    }

    /**
     * Puts the phone on a Wi-Fi network with this address (10.10.19.x: a VL200 link, 10.10.100.x: a Conbox link).
     */
    static void joinWifi(String ip) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * EventBus and the link are static: screens of earlier tests still listen for these events, a main-thread delivery
     * that the end of an earlier test cut off holds EventBus's main poster (no later one would arrive), and the link
     * may be to an old server. Drops all three, so the next login connects to this test's stand-in.
     */
    static void forgetEarlierTests(Class<?>... events) {
        Map<Class<?>, List<?>> subscriptions = ReflectionHelpers.getField(EventBus.getDefault(), "subscriptionsByEventType");
        for (Class<?> event : events) {
            for (Object s : new ArrayList<>(subscriptions.getOrDefault(event, List.of()))) {
                EventBus.getDefault().unregister(ReflectionHelpers.getField(s, "subscriber"));
            }
        }
        ReflectionHelpers.setField(ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster"), "handlerActive", false);
        if (ConnectionClient.isInstance()) {
            ConnectionClient.getInstance().disConnect();
        }
    }

    /**
     * Types the account and password and presses Done on the keyboard, as a user would.
     */
    static LoginActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        EditText passwordField = login.findViewById(R.id.login_password);
        passwordField.setText(password);
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return login;
    }

    /**
     * Logs in and runs the first sync; returns the intent that opens the main screen.
     */
    static Intent signIn(String account, String password) {
        Intent next = await(login(account, password));
        if (next.getComponent().getClassName().equals(SyncDataActivity.class.getName())) {
            next = await(Robolectric.buildActivity(SyncDataActivity.class, next).setup().get());
        }
        return next;
    }

    /**
     * Waits for the next screen this one starts.
     */
    static Intent await(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    static void waitFor(BooleanSupplier done) {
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
}

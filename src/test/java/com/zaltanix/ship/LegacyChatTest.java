package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.forgetEarlierTests;
import static com.zaltanix.ship.Screens.useThisMachine;
import static com.zaltanix.ship.Screens.signIn;
import static com.zaltanix.ship.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zaltanix.ship.activity.MessageActivity;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.service.WebSocketService;
import com.zaltanix.ship.websocket.WebSocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import shore.ShoreServer;

/**
 * The older one-to-one chat: MessageActivity over WebSocketService's client, on the stand-in's older address (9090),
 * with no link of ConnectionClient's (nothing listens on 9999 here).
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyChatTest {

    private ShoreServer shore;
    private ServiceController<WebSocketService> service;

    @Before
    public void setUp() throws Exception {
        shore = new ShoreServer().start(80, 8115).socket(9090);
        Context app = RuntimeEnvironment.getApplication();
        useThisMachine();
        // Called with no classes, so only the general earlier-test cleanup applies here.
        forgetEarlierTests();
        signIn("ship01", "ship-pass");
        // create and startCommand bring the service up the way startService would; its client is
        // what connects to 9090.
        service = Robolectric.buildService(WebSocketService.class, new Intent(app, WebSocketService.class)).create().startCommand(0, 1);
        waitFor(() -> shore.socket.isOnline("1001"));
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        DBHelper.getDbManager().delete(DbMessage.class);
        shore.stop();
    }

    @Test
    public void sendsAndReceivesThroughTheOlderSocket() throws Exception {
        // The shore user 2001 is read from the local database, which sign-in is expected to have
        // filled, and is passed to the chat as the other party.
        User operator = DBHelper.getDbManager().selector(User.class).where("user_id", "=", "2001").findFirst();
        Intent intent = new Intent().putExtra("user_id", "1001").putExtra("user_info", operator);
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();

        ((EditText) chat.findViewById(R.id.bar_edit_text)).setText("Pilot on board 0630");
        chat.findViewById(R.id.bar_edit_send).performClick();
        // The emptiness check comes first, so newest is never called on an empty list.
        waitFor(() -> !shore.chat.between("1001", "2001").isEmpty()
                && "Pilot on board 0630".equals(newest("1001", "2001").get("content").getAsString()));

        // A shore user's message shows in the open chat, which receipts it.
        shore.chat.send("2001", "1001", "Tug ordered for 0700");
        waitFor(() -> shown(chat, "Tug ordered for 0700"));
        // Showing the message in the open chat makes the ship send a receipt, which the shore
        // records as is_read "1".
        waitFor(() -> "1".equals(newest("2001", "1001").get("is_read").getAsString()));
        assertEquals("Tug ordered for 0700", newest("2001", "1001").get("content").getAsString());
    }

    @Test
    public void lostSocketReconnectsWhenTheNetworkComesBack() {
        // Dropping the client by hand, then broadcasting a connectivity change, must make it
        // connect again on its own.
        WebSocketClient.getInstance().disConnect();
        waitFor(() -> !shore.socket.isOnline("1001"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shore.socket.isOnline("1001"));
    }

    private JsonObject newest(String from, String to) {
        List<JsonObject> messages = shore.chat.between(from, to);
        // The last message sent from one user to the other; get(-1) throws
        // IndexOutOfBoundsException if they have none.
        return messages.get(messages.size() - 1);
    }

    private static boolean shown(MessageActivity chat, String text) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.activity_message_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(((DbMessage) adapter.getItem(i)).getContent())) {
                return true;
            }
        }
        return false;
    }
}

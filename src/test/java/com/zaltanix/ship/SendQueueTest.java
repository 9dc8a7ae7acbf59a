/*
 * Checks how SendMessageQueue turns EventBus outcome events into stored row statuses. Two
 * DbMessage rows and two DbReport rows are saved, and one queue entry is added per row. Then a
 * SendSuccess and a SendFailed naming those ids are posted. The test polls the database until the
 * failed message has changed, drains the main looper, and reads each row back by id.
 */
package com.zaltanix.ship;

import static com.zaltanix.ship.Screens.useThisMachine;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.websocket.sendstatus.SendFailed;
import com.zaltanix.ship.model.websocket.sendstatus.SendSuccess;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.DbManager;

import java.util.Arrays;

/**
 * Send outcomes reported by a connection are applied to the stored rows by type.
 */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

    @Test
    public void outcomesSetStatusPerType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        useThisMachine();
        // No network: a failure is final instead of being retried.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        DBHelper.setTag("queue-test");
        DbManager db = DBHelper.getDbManager();
        for (long id : new long[]{42, 43}) {
            DbMessage message = new DbMessage("hi");
            message.setMsgId(id);
            // Every row starts at a status that none of the expected outcomes equals, so each
            // assertion proves that the row was rewritten.
            message.setStatus(7);
            db.save(message);
        }
        for (long id : new long[]{7, 8}) {
            DbReport report = new DbReport();
            report.setReportId(id);
            report.setReportStatus(2);
            db.save(report);
        }
        long now = System.currentTimeMillis();
        SendMessageQueue queue = SendMessageQueue.getInstance();
        // Entries with 0 as the first argument carry the message ids 42 and 43, and those with 1
        // carry the report ids 7 and 8. The ids go in as strings, matching the string lists that
        // the outcome events carry.
        queue.addMessage(new QueueMessage(0, now, 1, "42"));
        queue.addMessage(new QueueMessage(0, now, 1, "43"));
        queue.addMessage(new QueueMessage(1, now, 6, "7"));
        queue.addMessage(new QueueMessage(1, now, 8, "8"));

        // One success event names a message and both reports. The two reports still end with
        // different statuses (3 and 6), and their queue entries differ only in the third argument.
        EventBus.getDefault().post(new SendSuccess(Arrays.asList("42", "7", "8")));
        EventBus.getDefault().post(new SendFailed(Arrays.asList("43")));
        // Waits at most 50 × 100 ms = 5 s for message 43 and does not fail on timeout; the
        // assertions below report a miss.
        for (int i = 0; i < 50 && status(db, 43) != 5; i++) {
            Thread.sleep(100);
        }
        // Runs whatever was posted to the main looper, so main-thread handlers of both events have
        // finished before the rows are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, status(db, 42));
        assertEquals(5, status(db, 43));
        assertEquals(3, db.selector(DbReport.class).where("app_id", "=", 7).findFirst().getReportStatus());
        assertEquals(6, db.selector(DbReport.class).where("app_id", "=", 8).findFirst().getReportStatus());
    }

    private static int status(DbManager db, long msgId) throws Exception {
        return db.selector(DbMessage.class).where("msg_id", "=", msgId).findFirst().getStatus();
    }
}

/*
 * Handles a tapped-notification broadcast by bringing the app to the front. The result of
 * AndroidUtil.getAppStatus chooses the path. Status 2 starts MainActivity in a new task with no
 * extras. Any other status reuses the package's launch intent and copies extras onto it according
 * to push_type. The two private helpers instead start MainActivity and a message or group-message
 * screen together, so the target screen opens on top of the main screen.
 */
package com.zaltanix.ship.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltanix.ship.activity.GroupMessageActivity;
import com.zaltanix.ship.activity.MainActivity;
import com.zaltanix.ship.activity.MessageActivity;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.util.AndroidUtil;

import org.xutils.ex.DbException;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the status lookup, the extras or starting an activity is caught and
        // printed, and the broadcast then ends without opening anything else.
        try {
            int status = AndroidUtil.getAppStatus(context, "com.zaltanix.ship");
            String userId = intent.getStringExtra("push_user_id");
            // A missing push_type gives -1, which falls to the default branch and only opens the
            // app.
            int pushType = intent.getIntExtra("push_type", -1);

            if (2 == status) {
                Intent launchIntent = new Intent(context, MainActivity.class);
                // A receiver's context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);

            } else {
                Intent intent1 = context.getPackageManager().getLaunchIntentForPackage("com.zaltanix.ship");
                // getLaunchIntentForPackage can return null, and then nothing is started.
                if (null != intent1) {
                    switch (pushType) {
                        // Type 0 passes the user id and the serializable from-user and from-ship
                        // extras, unchanged, to the launched screen.
                        case 0:
                            intent1.putExtra("push_user_id", userId);
                            intent1.putExtra("push_from_user", intent.getSerializableExtra("push_from_user"));
                            intent1.putExtra("push_from_ship", intent.getSerializableExtra("push_from_ship"));
                            intent1.putExtra("push_type", 0);
                            context.startActivity(intent1);
                            break;
                        case 6:
                            intent1.putExtra("push_type", 6);
                            context.startActivity(intent1);
                            break;
                        default:
                            context.startActivity(intent1);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void skipToMessage(Context context, String userId,String userName){
        Intent intent = new Intent(context,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent messageIntent = new Intent(context,MessageActivity.class);

        try {
            // The User row is matched with userName against the user_id column, and findFirst
            // gives null when no row matches.
            User u = DBHelper.getDbManager().selector(User.class)
                    .where("user_id", "=", userName)
                    .findFirst();
            messageIntent.putExtra("user_info",u);
            messageIntent.putExtra("user_id", userId);
            messageIntent.putExtra("push_type", 0);
            // startActivities stacks both intents, so MessageActivity shows first and back returns
            // to MainActivity. A DbException skips the launch.
            context.startActivities(new Intent[]{intent,messageIntent});
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void skipToEvent(Context context){
        Intent intent = new Intent(context,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent messageIntent = new Intent(context,GroupMessageActivity.class);
        context.startActivities(new Intent[] {intent,messageIntent});
    }
}

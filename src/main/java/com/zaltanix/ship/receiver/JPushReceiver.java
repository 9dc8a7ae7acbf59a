/*
 * Receives JPush broadcasts and branches on the intent action. A registration broadcast logs the
 * device registration id. A custom message is passed to processCustomMessage with the intent
 * extras. Received and opened notifications are only logged, and any other action is logged as
 * unhandled.
 */
package com.zaltanix.ship.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = "JPushReceiver";

    private NotificationManager nm;

    @Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The NotificationManager is looked up only while the field is still null, and this
		// instance reuses it after that.
		if (null == nm) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
        Log.d(TAG,"接收广播");
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            //获得RegistrationID
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.i(TAG, "设备id:"+regId);
                    
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "接受到推送下来的自定义消息");
            processCustomMessage(context, bundle);
            
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "接受到推送下来的通知");

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "用户点击打开了通知");

        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
	}

    private void processCustomMessage(Context context, Bundle bundle) {
    }
}

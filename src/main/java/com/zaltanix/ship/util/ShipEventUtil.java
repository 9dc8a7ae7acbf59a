/*
 * Pulls ship events from the server into the local database. getShipEvent takes the event time of
 * the stored record that sorts first by descending send_time, then requests interface 000072 with
 * a "userId|time" filter. The asynchronous success callback normalises each returned record, saves
 * a SyncTime row, writes the list through syncEventMessage and posts an unread type-10 event on
 * EventBus. The listener hears onResponse on every HTTP reply, then onEnd after a non-empty
 * result, or onError otherwise.
 */
package com.zaltanix.ship.util;

import android.content.Context;
import android.util.Log;

import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.db.SyncTime;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.selfreport.ShipEventList;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ShipEventUtil {

    private static final String TAG = "ShipEventUtil";

    /**
     * 查询服务器事件
     */
    public static void getShipEvent(final Context context, final String userId, final String mmsi, final SyncListener listener) {
        // Stays 0 when nothing is stored or the query throws, and the filter then carries 0.
        long syncTime = 0;

        try {
            ShipEventRecord  shipEventRecord = DBHelper.getDbManager().selector(ShipEventRecord.class).orderBy("send_time", true).findFirst();
            if(shipEventRecord!=null) {
                syncTime = shipEventRecord.getEventTime().getTime();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // For example, user "u1" with a stored event time of 5000 ms gives "u1|5000".
        String filter = userId + "|" + syncTime;

        final RequestParams params = new RequestParams(HttpConstant.getUrl("000072", filter));

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Fires before parsing on every successful reply, including replies later reported
                // through onError.
                if(listener!=null) {
                    listener.onResponse();
                }

                Log.i(TAG, "同步事件-" + result);

                if(AndroidUtil.isNotEmpty(result)) {
                    ShipEventList shipEventList = GsonUtil.getObject(result, ShipEventList.class);

                    if(shipEventList!=null && AndroidUtil.isNotEmpty(shipEventList.getResult())) {
                        // 保存同步信息
                        SyncTime syncTime = new SyncTime();
                        // A sync row is written only when the reply holds events, and its time is
                        // the device's current time.
                        syncTime.setUserId(userId);
                        syncTime.setTime(new Date());
                        try {
                            DBHelper.getDbManager().saveBindingId(syncTime);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }

                        // A single timestamp is shared by every record in this batch.
                        Date date = new Date();

                        ShipEventRecord shipEventRecordNew = null;

                        List<ShipEventRecord> shipEventRecords = shipEventList.getResult();
                        for( ShipEventRecord item : shipEventRecords) {
                            item.setInsertTime(date);
                            // The event time is overwritten only when the string is numeric, read
                            // as epoch milliseconds; otherwise the parsed eventTime is left as it
                            // is.
                            if(AndroidUtil.isNumber(item.getEventTimeStr())) {
                                item.setEventTime(new Date(Long.valueOf(item.getEventTimeStr())));
                            }
                            item.setMmsi(mmsi);
                            // Only the exact string "0" means unread; null or any other value
                            // marks the record as read.
                            if("0".equals(item.getReadStr())) {
                                item.setRead(false);
                            } else {
                                item.setRead(true);
                            }

                            // If several unread type-10 events arrive, the last one in list order
                            // is the one posted.
                            if ((10 == item.getEventType())
                                    && !item.isRead()) {
                                shipEventRecordNew = item;

                            }
                        }

                        // 同步数据到数据库
                        syncEventMessage(context, shipEventRecords);


                        // Posted only after the whole list has been handed to syncEventMessage.
                        if(shipEventRecordNew!=null) {
                            EventBus.getDefault().post(shipEventRecordNew);
                        }

                        // 监听反馈
                        if(listener!=null) {
                            listener.onEnd();
                        }

                        // Returning skips the onError below, which covers an empty body, a failed
                        // parse and an empty result list.
                        return;
                    }

                }



                // 监听反馈
                if(listener!=null) {
                    listener.onError(null);
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network and server failures pass null to the listener rather than the exception.
                if(listener!=null) {
                    listener.onError(null);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 事件消息同步数据到数据库
     */
    public static void syncEventMessage(Context context, final List<ShipEventRecord> list) {
        // Database failures are only printed, so getShipEvent still reports onEnd afterwards; the
        // context argument is not used.
        try {
            DBHelper.getDbManager().saveOrUpdate(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}

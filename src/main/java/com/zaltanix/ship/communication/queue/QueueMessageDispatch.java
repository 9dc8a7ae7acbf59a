/*
 * Routes a send result to the local database and then to UI listeners. dispatch picks a handler
 * from the response's numeric type. Each handler rewrites a status column in the message, group
 * message, report or voyage plan table for the rows whose key matches the response value. It then
 * reposts the same QueueMessageResp on the default EventBus when a subscriber exists.
 * SendMessageQueue calls it on success, on failure and on timeout, and every handler swallows its
 * own exceptions, so a database error also skips the event post.
 */
package com.zaltanix.ship.communication.queue;

import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.communication.QueueMessageResp;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.util.AndroidUtil;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;

public class QueueMessageDispatch {

    /**
     * Types 1 to 10 each map to one handler, and any other type is dropped with no database write
     * and no event. The response must be non-null, because getType is read here before any
     * handler's own null check.
     */
    public static void dispatch(QueueMessageResp messageResp){
        switch (messageResp.getType()){
            case 1:
                message(messageResp);
                break;
            case 2:
                messageReceipt(messageResp);
                break;
            case 3:
                groupMessage(messageResp);
                break;
            case 4:
                groupMessageReceipt(messageResp);
                break;
            case 5:
                normalReport(messageResp);
                break;
            case 6:
                newReport(messageResp);
                break;
            case 7:
                modifyReport(messageResp);
                break;
            case 8:
                deleteReport(messageResp);
                break;
            case 9:
                startVoyage(messageResp);
                break;
            case 10:
                endVoyage(messageResp);
                break;
            default:
                break;
        }
    }

    private static void message(QueueMessageResp messageResp){
        try{
            if(messageResp != null){
                // Only null is guarded here; unlike the other handlers the value is not tested for
                // emptiness before the update runs. The row's status becomes 0 when isSuccess is
                // true and 5 when it is false.
                DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("msg_id","=",messageResp.getV()),
                        new KeyValue("status",messageResp.isSuccess()?0:5));
            }
            // The post is reached only if the update did not throw, because an exception jumps
            // straight to the catch block. Posting is limited to when some subscriber is
            // registered for QueueMessageResp.
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void messageReceipt(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // The value carries several ids joined by '|', which must be escaped because split
                // takes a regex. For example "a1|b2" gives ["a1","b2"], and every row whose msg_id
                // is in that array gets is_update_read set to true.
                String[] msgIds = messageResp.getV().split("\\|");
                if(AndroidUtil.isNotEmpty(msgIds)){
                    DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("msg_id","in",msgIds),
                            new KeyValue("is_update_read",true));
                }
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void groupMessage(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // Same status rule as a direct message, 0 on success and 5 on failure, but applied
                // to the group message table.
                DBHelper.getDbManager().update(DbGroupMessage.class, WhereBuilder.b("msg_id","=",messageResp.getV()),
                        new KeyValue("status",messageResp.isSuccess()?0:5));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void groupMessageReceipt(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // Group receipts use the same '|' separated id list as direct receipts and mark
                // every listed group message row as read-updated.
                String[] msgIds = messageResp.getV().split("\\|");
                if(AndroidUtil.isNotEmpty(msgIds)){
                    DBHelper.getDbManager().update(DbGroupMessage.class, WhereBuilder.b("msg_id","in",msgIds),
                            new KeyValue("is_update_read",true));
                }
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void normalReport(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // This writes to the DbMessage table keyed by msg_id, not to DbReport, with the
                // same 0 or 5 status values as a direct message.
                DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("msg_id","=",messageResp.getV()),
                        new KeyValue("status",messageResp.isSuccess()?0:5));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void newReport(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // Reports are matched by app_id; report_status becomes 3 on success and 4 on
                // failure.
                DBHelper.getDbManager().update(DbReport.class, WhereBuilder.b("app_id","=",messageResp.getV()),
                        new KeyValue("report_status",messageResp.isSuccess()?3:4));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void modifyReport(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // report_status is set to 3 whatever isSuccess holds, so only the posted event
                // carries the outcome of a modify.
                DBHelper.getDbManager().update(DbReport.class, WhereBuilder.b("app_id","=",messageResp.getV()),
                        new KeyValue("report_status",3));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void deleteReport(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // Likewise a delete result writes 6 into report_status whatever isSuccess holds.
                DBHelper.getDbManager().update(DbReport.class, WhereBuilder.b("app_id","=",messageResp.getV()),
                        new KeyValue("report_status",6));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void startVoyage(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // Voyage plans are matched on their status column against the response value, and
                // report_status is set to -1 whatever isSuccess holds.
                DBHelper.getDbManager().update(DbVoyagePlan.class, WhereBuilder.b("status","=",messageResp.getV()),
                        new KeyValue("report_status",-1));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void endVoyage(QueueMessageResp messageResp){
        try{
            if(messageResp != null && AndroidUtil.isNotEmpty(messageResp.getV())){
                // The end case uses the same match rule as the start case and writes -2.
                DBHelper.getDbManager().update(DbVoyagePlan.class, WhereBuilder.b("status","=",messageResp.getV()),
                        new KeyValue("report_status",-2));
            }
            if (EventBus.getDefault().hasSubscriberForEvent(QueueMessageResp.class)){
                EventBus.getDefault().post(messageResp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

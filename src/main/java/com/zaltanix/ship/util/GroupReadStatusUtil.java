package com.zaltanix.ship.util;

import android.database.Cursor;
import android.util.LongSparseArray;

import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.db.DbGroupMessageStatus;
import com.zaltanix.ship.model.request.GroupReadStatus;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Syncs per-message read status from the server and counts unread entries locally.
 */
public class GroupReadStatusUtil {

    /**
     * The query is userId followed by each sender id. For example, "7" with [3, 4] gives "7|3|4",
     * and an empty list sends only the user id. Failures and cancels are ignored.
     */
    public static void syncGroupStatus(List<Long> senderIds, String userId, SyncListener listener) {
        StringBuilder builder = new StringBuilder();
        builder.append(userId);
        for (Long senderId : senderIds) {
            builder.append("|").append(senderId);
        }
        String httpUrl = HttpConstant.getUrl("000066", builder.toString());
        RequestParams params = new RequestParams(httpUrl);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String str) {
                GroupReadStatus result = GsonUtil.getObject(str, GroupReadStatus.class);
                if (result != null && AndroidUtil.isNotEmpty(result.getReadStatusList())) {
                    List<DbGroupMessageStatus> list = parseData(result);
                    if (AndroidUtil.isNotEmpty(list)) {
                        saveData(list);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * msgIds must not be empty: an empty list makes substring(0, -1) throw, and the DbException
     * catch does not handle that. Returns null on a DbException. Ids with no unread rows are
     * absent from the result.
     */
    public static LongSparseArray<Integer> getUnReadCount(List<Long> msgIds){
        StringBuilder builder = new StringBuilder();
        for(Long id : msgIds){
            builder.append(id).append(",");
        }
        // For example, [11, 12] builds "11,12," and the query uses in(11,12).
        String content = builder.toString();
        String groupSql = "select count(*) count, msg_id from ts_ship_group_message_status where msg_id in(" +
                content.substring(0, content.length() - 1) + ") and is_read = 0 group by msg_id";
        try{
            Cursor cursor = DBHelper.getDbManager().execQuery(groupSql);
            LongSparseArray<Integer> sparseArray = new LongSparseArray<>(64);
            if(cursor.moveToFirst()){
                do{
                    sparseArray.put(cursor.getLong(cursor.getColumnIndex("msg_id")),
                            cursor.getInt(cursor.getColumnIndex("count")));
                }while(cursor.moveToNext());
            }
            return sparseArray;
        }catch (DbException e){
            e.printStackTrace();
        }
        return null;
    }

    private static void saveData(List<DbGroupMessageStatus> messageStatuses) {
        try {
            // Creates the table first so that saveOrUpdate has somewhere to write.
            if (!DBHelper.getDbManager().getTable(DbGroupMessageStatus.class).tableIsExist()) {
                DBHelper.getDbManager().getDatabase().execSQL(DbGroupMessageStatus.createTable());
            }
            DBHelper.getDbManager().saveOrUpdate(messageStatuses);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if any msgId is not numeric, which drops the whole batch. The at and read flags
     * are true only for the string "1".
     */
    private static List<DbGroupMessageStatus> parseData(GroupReadStatus result) {
        List<GroupReadStatus.ReadStatus> readStatuses = result.getReadStatusList();
        List<DbGroupMessageStatus> messageStatuses = new ArrayList<>();
        for (GroupReadStatus.ReadStatus readStatus : readStatuses) {
            DbGroupMessageStatus messageStatus = new DbGroupMessageStatus();
            if (AndroidUtil.isNumber(readStatus.getMsgId())) {
                messageStatus.setMsgId(Long.valueOf(readStatus.getMsgId()));
                messageStatus.setAt("1".equals(readStatus.getIsAt()));
                messageStatus.setRead("1".equals(readStatus.getIsRead()));
                messageStatus.setTo(readStatus.getToId());
                messageStatuses.add(messageStatus);
            } else {
                return null;
            }
        }
        return messageStatuses;
    }

}

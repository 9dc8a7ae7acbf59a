package com.zaltanix.ship.util.sync;

import android.database.Cursor;
import android.util.LongSparseArray;

import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.db.DbGroupMessageStatus;
import com.zaltanix.ship.model.request.GroupReadStatus;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;

public class GroupReadStatusUtil {
    /**
     * 同步消息阅读状态
     *
     * @param ids       组消息ID
     * @param timestamp 时间戳
     * @param listener  回调监听
     */
    public static void syncGroupStatus(List<Long> ids,String timestamp, final SyncListener listener) {
        // The body is the timestamp followed by each id after a pipe, e.g. timestamp T with ids 5
        // and 7 gives "T|5|7".
        StringBuilder sb=new StringBuilder();
        sb.append(timestamp);
        for (Long id:ids){
            sb.append("|").append(id);
        }

        BaseRequestParams params = BaseRequestParams.getRequestParams("000066");

        params.addBodyParameter("v", sb.toString());

        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                final GroupReadStatus model = GsonUtil.getObject(s, GroupReadStatus.class);
                // Only a parsed reply that contains statuses is stored. The listener is never
                // called on any path.
                if (model!=null && AndroidUtil.isNotEmpty(model.getReadStatusList())){
                    List<DbGroupMessageStatus> list = parseData(model);
                    if (AndroidUtil.isNotEmpty(list)){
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
     * 根据组消息ID获取未读个数
     * @param ids
     * @return
     */
    public static LongSparseArray<Integer> getUnReadCount(List<Long> ids){
        StringBuilder sb=new StringBuilder();
        for (Long id:ids){
            sb.append(id).append(",");
        }
        String idVal=sb.toString();
        // ids must be non-empty, because the last character is dropped to remove the trailing
        // comma, e.g. ids 3 and 9 build "3,9," and become "3,9". Only ids with at least one unread
        // row appear, so a missing key means zero unread.
        String sql="select count(*) count, msg_id from ts_ship_group_message_status where msg_id in(" + idVal.substring(0, idVal.length() - 1) + ") and is_read = 0 group by msg_id";
        try {
            Cursor cursor= DBHelper.getDbManager().execQuery(sql);
            LongSparseArray<Integer> list=new LongSparseArray<>(64);
            if (cursor.moveToFirst()){
                do {
                    list.put(cursor.getLong(cursor.getColumnIndex("msg_id")),cursor.getInt(cursor.getColumnIndex("count")));
                } while (cursor.moveToNext());
            }
            return list;
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Returns null when the query fails, otherwise a possibly empty array.
        return null;
    }


    private static void saveData(List<DbGroupMessageStatus > list){

        try {
            // Creates the table on first use so saveOrUpdate has a target.
            if(!DBHelper.getDbManager().getTable(DbGroupMessageStatus.class).tableIsExists()){
                DBHelper.getDbManager().getDatabase().execSQL(DbGroupMessageStatus.createTable());
            }
            DBHelper.getDbManager().saveOrUpdate(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析数据
     *
     * @param model 接收到的数据对象
     */
    private static List<DbGroupMessageStatus> parseData(GroupReadStatus model) {
        List<DbGroupMessageStatus> dbList=new ArrayList<>();
        for (GroupReadStatus.ReadStatus ms:model.getReadStatusList()){
            DbGroupMessageStatus status=new DbGroupMessageStatus();
            if (AndroidUtil.isNumber(ms.getMsgId())) {
                status.setMsgId(Long.valueOf(ms.getMsgId()));
                status.setAt("1".equals(ms.getIsAt()));
                status.setRead("1".equals(ms.getIsRead()));
                status.setTo(ms.getToId());
                dbList.add(status);
            }else {
                // One non-numeric msgId discards the whole batch rather than only that entry.
                return null;
            }

        }
        return dbList;
    }
}

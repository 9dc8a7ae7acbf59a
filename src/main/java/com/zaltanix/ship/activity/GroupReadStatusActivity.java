/*
 * Shows which group members have and have not read one group message. initData posts the stored
 * user id and the message id to the server. The returned statuses are turned into
 * DbGroupMessageStatus rows and written to the local table, which is created first if it is
 * missing. showData then reads that table back and splits this message's rows by is_read, leaving
 * out rows whose user_id column equals the stored user id. It resolves each side's recipient ids
 * to local User records, and setView renders the list that isUnReadMode selects.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.message.GroupReadStatusAdapter;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbGroupMessageStatus;
import com.zaltanix.ship.model.request.GroupReadStatus;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;

public class GroupReadStatusActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.group_btn_unread)
    private TextView txtUnread;
    @ViewInject(R.id.group_btn_read)
    private TextView txtRead;
    @ViewInject(R.id.group_bar_read)
    private TextView barRead;
    @ViewInject(R.id.group_bar_unread)
    private TextView barUnRead;

    @ViewInject(R.id.group_read_list)
    private ListView listView;

    /**
     * Comes from the "group_msg_id" intent extra and falls back to -1 when the extra is absent.
     * showData filters both of its queries by this value.
     */
    private long msgId;

    /**
     * Both lists are null when showData finds no matching status rows, and setView then shows the
     * plain labels with no count.
     */
    private List<User> unreadUser;
    private List<User> readUser;
    private GroupReadStatusAdapter adapter;

    /**
     * Starts on the unread tab. Only onClick changes it, and every change re-renders from the
     * cached lists without running a new query.
     */
    private boolean isUnReadMode = true;

    @Override
    protected int getView() {
        return R.layout.activity_group_read_status;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
        // Falls back to an empty string when no user id has been stored.
        String userId = SharedPreferencesUtils.getString(this,
                "user_id", "");
        msgId = getIntent().getLongExtra("group_msg_id", -1);
        // For example, user "7" and message 1001 give the body value "7|1001".
        String content = userId + "|" + msgId;
        BaseRequestParams params = BaseRequestParams.getRequestParams("000066");
        params.addBodyParameter("v", content);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                GroupReadStatus readStatus = GsonUtil.getObject(s, GroupReadStatus.class);
                // A response that cannot be parsed into GroupReadStatus, or that carries no status
                // list, ends here with the error toast and nothing is saved.
                if (readStatus == null || !AndroidUtil.isNotEmpty(readStatus.getReadStatusList())) {
                    Toast.makeText(GroupReadStatusActivity.this, R.string.group_read_status_toast_error, Toast.LENGTH_SHORT).show();
                } else {
                    List<DbGroupMessageStatus> datas = parseData(readStatus);
                    // parseData returns null after showing its own toast when an item's id is not
                    // numeric. Saving only happens when this check passes.
                    if (AndroidUtil.isNotEmpty(datas)) {
                        // saveData runs showData once the save succeeds, because showData reads
                        // only from the local table and not from this response.
                        saveData(datas);
                    }
                }
            }

            // Network errors and cancellation are not handled, so the screen is left as it is and
            // no toast appears.
            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Each flag is true only for the exact string "1"; "0", null or any other value gives false. A
     * single non-numeric msgId discards the whole batch, including rows already built, and returns
     * null.
     */
    private List<DbGroupMessageStatus> parseData(GroupReadStatus readStatus) {
        List<DbGroupMessageStatus> datas = new ArrayList<>();
        for (GroupReadStatus.ReadStatus item : readStatus.getReadStatusList()) {
            DbGroupMessageStatus status = new DbGroupMessageStatus();
            if (AndroidUtil.isNumber(item.getMsgId())) {
                status.setMsgId(Long.valueOf(item.getMsgId()));
                status.setAt("1".equals(item.getIsAt()));
                status.setRead("1".equals(item.getIsRead()));
                status.setTo(item.getToId());
                datas.add(status);
            } else {
                Toast.makeText(this, R.string.group_read_status_toast_error, Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        return datas;
    }

    /**
     * Any exception while creating the table or saving skips showData and shows the error toast
     * instead.
     */
    private void saveData(List<DbGroupMessageStatus> datas) {
        try {
            if (!DBHelper.getDbManager().getTable(DbGroupMessageStatus.class).tableIsExists()) {
                //如果表不存在，创建表
                DBHelper.getDbManager().getDatabase().execSQL(DbGroupMessageStatus.createTable());
            }
            DBHelper.getDbManager().saveOrUpdate(datas);
            showData();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.group_read_status_toast_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The two queries differ only in the is_read value. Each sorts its status rows by is_at in
     * descending order.
     */
    private void showData() {
        try {
            String userId = SharedPreferencesUtils.getString(this,
                "user_id", "");
            List<DbGroupMessageStatus> read = DBHelper.getDbManager().selector(DbGroupMessageStatus.class)
                    .where("msg_id", "=", msgId)
                    .and("is_read", "=", true)
                    .and("user_id", "!=", userId)
                    .orderBy("is_at", true).findAll();
            List<DbGroupMessageStatus> unread = DBHelper.getDbManager().selector(DbGroupMessageStatus.class)
                    .where("msg_id", "=", msgId)
                    .and("is_read", "=", false)
                    .and("user_id", "!=", userId)
                    .orderBy("is_at", true).findAll();
            if (AndroidUtil.isNotEmpty(read)) {
                // Recipient ids come from getTo. Only ids that have a User row in the local table
                // are returned, so a count can be smaller than the number of status rows.
                List<String> ids = new ArrayList<>();
                for (DbGroupMessageStatus item : read) {
                    ids.add(item.getTo());
                }
                readUser = DBHelper.getDbManager().selector(User.class)
                        .where("user_id", "in", ids).findAll();
            } else {
                // Resetting to null stops a list from an earlier call from still being shown.
                readUser = null;
            }
            if (AndroidUtil.isNotEmpty(unread)) {
                List<String> ids = new ArrayList<>();
                for (DbGroupMessageStatus item : unread) {
                    ids.add(item.getTo());
                }
                unreadUser = DBHelper.getDbManager().selector(User.class)
                        .where("user_id", "in", ids).findAll();
            } else {
                unreadUser = null;
            }
            setView();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.group_read_status_toast_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-empty list puts its size into the "_" variant string, so 3 unread users are formatted
     * with "3"; otherwise the plain label is used. The selected tab gets colorPrimary text and
     * bar, and the other gets black text and a transparent bar.
     */
    public void setView() {
        if (AndroidUtil.isNotEmpty(unreadUser) && unreadUser.size() > 0) {
            txtUnread.setText(String.format(getString(R.string.group_read_status_unread_), String.valueOf(unreadUser.size())));
        } else {
            txtUnread.setText(R.string.group_read_status_unread);
        }
        if (AndroidUtil.isNotEmpty(readUser) && readUser.size() > 0) {
            txtRead.setText(String.format(getString(R.string.group_read_status_read_), String.valueOf(readUser.size())));
        } else {
            txtRead.setText(R.string.group_read_status_read);
        }
        // The adapter is created once and reused; each render only swaps its data source.
        if (adapter == null) {
            adapter = new GroupReadStatusAdapter(this);
        }
        if (isUnReadMode) {
            txtUnread.setTextColor(getResources().getColor(R.color.colorPrimary));
            barUnRead.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txtRead.setTextColor(getResources().getColor(R.color.color_black));
            barRead.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            listView.setAdapter(adapter);
            adapter.resetDataSource(unreadUser);
        } else {
            txtUnread.setTextColor(getResources().getColor(R.color.color_black));
            barUnRead.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            txtRead.setTextColor(getResources().getColor(R.color.colorPrimary));
            barRead.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            listView.setAdapter(adapter);
            adapter.resetDataSource(readUser);
        }
    }

    /**
     * Tapping a tab sets the mode and re-renders from the lists already loaded.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.group_btn_unread:
                isUnReadMode = true;
                setView();
                break;
            case R.id.group_btn_read:
                isUnReadMode = false;
                setView();
                break;
        }
    }
}

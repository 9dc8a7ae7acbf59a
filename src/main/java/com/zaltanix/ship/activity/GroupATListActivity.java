/*
 * Lets the user choose group members to mention and returns them to the screen that started it.
 * The group's non-deleted members are loaded from the local database, the current user is removed,
 * and the rest are shown through GroupAtAdapter, which reports checked positions back through
 * getCount. The confirm button maps those positions onto userList and returns the matching User
 * objects as "at_user_list" with RESULT_OK.
 */
package com.zaltanix.ship.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.message.GroupAtAdapter;
import com.zaltanix.ship.callback.OnItemCheckListener;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 群聊@联系人列表
 */
public class GroupATListActivity extends BaseAppCompatActivity implements OnItemCheckListener {

    private static final String TAG = "GroupATListActivity";

    @ViewInject(R.id.activity_title)
    private TextView txtTitle;
    @ViewInject(R.id.group_contacts_list)
    private ListView listView;
    @ViewInject(R.id.group_contacts_list_confirm)
    private TextView txtConfirm;

    private String userId;
    private GroupAtAdapter adapter;
    private long groupId;
    /**
     * The list given to the adapter; showContacts removes the current user from this same
     * instance, so positions reported by the adapter index into it.
     */
    List<User> userList;
    /**
     * Checked positions in userList; empty by default, so confirming with nothing checked returns
     * an empty list.
     */
    List<Integer> atList = new ArrayList<>();

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        // With no extra the group id is 0.
        groupId = intent.getLongExtra("group_contacts_id", 0L);
    }

    @Override
    protected void initData() {
        //获取联系人列表
        userId = SharedPreferencesUtils.getString(this, "user_id", null);
        // Relies on userId being read first, since showContacts filters on it.
        getDataFromLocal();
    }

    /**
     * 查找本地联系人
     */
    private void getDataFromLocal() {
        try {
            // Two queries: membership rows for this group with is_delete false, then the User rows
            // whose user_id is in the collected ids.
            List<DbGroupUser> dbUserList = DBHelper.getDbManager().selector(DbGroupUser.class)
                    .where("group_id", "=", groupId).and("is_delete", "=", false).findAll();
            // With no member rows nothing is shown and userList stays null.
            if (AndroidUtil.isNotEmpty(dbUserList)) {
                List<String> userIdList = new ArrayList<>();
                for (DbGroupUser dbUser : dbUserList) {
                    userIdList.add(dbUser.getUserId());
                }
                userList = DBHelper.getDbManager().selector(User.class)
                        .where("user_id", "in", userIdList).findAll();
                showContacts(userList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示群消息联系人列表
     *
     * @param userList : 群消息中的联系人列表
     */
    private void showContacts(List<User> userList) {
        if (AndroidUtil.isNotEmpty(userList)) {
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            Iterator<User> it = userList.iterator();
            while (it.hasNext()) {
                User user = it.next();
                if (user.getUserId().equals(userId)) {
                    it.remove();
                }
            }
            // The first call creates and attaches the adapter; later calls only replace its data.
            if (adapter == null) {
                adapter = new GroupAtAdapter(this, userList, this);
                listView.setAdapter(adapter);
            } else {
                adapter.resetDataSource(userList);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.group_contacts_list_confirm:
                backToCommunication();
                break;
            default:
                break;
        }
    }

    /**
     * 将@的用户列表传回到聊天页面
     */
    public void backToCommunication() {
        ArrayList<User> list = new ArrayList<>();
        // Each checked position selects one user, e.g. atList [0, 2] returns the first and third
        // users.
        for(int i=0; i<atList.size(); i++) {
            int pos = atList.get(i);
            User user = userList.get(pos);
            list.add(user);
        }
        Intent intent = new Intent();
        // The ArrayList goes through the Serializable overload of putExtra.
        intent.putExtra("at_user_list", list);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getView() {
        return R.layout.activity_at_contacts;
    }

    @Override
    public void getCount(List<Integer> list) {
        // An empty selection restores the plain confirm label; a non-empty one is stored and its
        // size shown, e.g. three checks show "3".
        if(list == null || list.size() == 0) {
            txtConfirm.setText(getString(R.string.text_confirm));
        } else {
            atList = list;
            txtConfirm.setText(String.format(getString(R.string.text_confirm_count), String.valueOf(list.size())));
        }
    }
}

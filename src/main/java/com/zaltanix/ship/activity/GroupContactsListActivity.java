/*
 * Shows the members of one group, read from the local database, with the member count in the page
 * title. Members are found with the same two-step query as GroupATListActivity: membership rows
 * for the group, then the matching User rows. Unlike that screen, the current user is kept in the
 * list.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.message.GroupContactAdapter;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 群联系人列表
 */
public class GroupContactsListActivity extends BaseAppCompatActivity {

    /**
     * Values for the "group_contacts_mode" extra; MODE_LIST is used when the extra is missing.
     */
    public static final int MODE_LIST = 0;
    public static final int MODE_AT = 1;

    @ViewInject(R.id.activity_title)
    private TextView txtTitle;
    @ViewInject(R.id.group_contacts_list)
    private ListView listView;
    private GroupContactAdapter adapter;
    private int mode;
    private long groupId;
    private String userId;

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        mode = intent.getIntExtra("group_contacts_mode", MODE_LIST);
        // With no extra the group id is 0.
        groupId = intent.getLongExtra("group_contacts_id", 0L);
        setMode();
    }

    @Override
    protected void initData() {
        //获取联系人列表
        userId = SharedPreferencesUtils.getString(this, "user_id", null);
        getDataFromLocal();
    }

    /**
     * 设置页面标题
     *
     * @param size : 联系人人数
     */
    private void setPageTitle(int size) {
        // The member count fills the format string, e.g. five members give "5".
        txtTitle.setText(String.format(getString(R.string.group_contacts_list_text), String.valueOf(size)));
    }


    /**
     * 查找本地联系人
     */
    private void getDataFromLocal() {
        try {
            // Only membership rows with is_delete false are counted.
            List<DbGroupUser> dbUserList = DBHelper.getDbManager().selector(DbGroupUser.class)
                    .where("group_id", "=", groupId).and("is_delete", "=", false).findAll();
            // With no member rows the title is left without a count.
            if (AndroidUtil.isNotEmpty(dbUserList)) {
                List<String> userIdList = new ArrayList<>();
                for (DbGroupUser dbUser : dbUserList) {
                    userIdList.add(dbUser.getUserId());
                }
                List<User> userList = DBHelper.getDbManager().selector(User.class)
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
        // The title is set before the empty check, so an empty User result still shows a count of
        // 0.
        setPageTitle(userList.size());
        if (AndroidUtil.isNotEmpty(userList)) {
            // The first call creates and attaches the adapter; later calls only replace its data.
            if (adapter == null) {
                adapter = new GroupContactAdapter(this, userList);
                listView.setAdapter(adapter);
            } else {
                adapter.resetDataSource(userList);
            }
        }
    }

    /**
     * 设置页面模式
     */
    private void setMode() {
        switch (mode) {
            case MODE_LIST:
                break;
            case MODE_AT:
                break;
            default:
                break;
        }
    }

    /**
     * Only the back button is handled here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_group_contacts;
    }
}

/*
 * Keeps the local contact and group tables in step with the server. init reads the logged-in user
 * id and builds a new instance only when that id is non-empty. start runs a full sync at once and
 * then every 30 minutes on a single background thread. The sync overloads and syncGroupUser either
 * fetch at once or first check whether the given ids are already stored. Every fetch goes through
 * initContact, whose reply goes to updateUser, which rebuilds the user table and saves groups and
 * members. userId is static, so every instance fetches for the id read by the latest init.
 */
package com.zaltanix.ship.util.timer;

import android.util.Log;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.model.request.Contacts;
import com.zaltanix.ship.model.request.GroupContact;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xutils.common.Callback;

/**
 * @描述: 同步联系人定时器
 */
public class ContactTimer {

    private static final String TAG = "ContactTimer";

    /**
     * Each instance has its own scheduler; it is null until start runs and again after stop.
     */
    private ScheduledExecutorService service = null;       // 定时器对象
    /**
     * 30 * 60 = 1800 seconds between runs.
     */
    private static final int INTERVAL = 30 * 60;           // 刷新数据时间间隔(单位:秒)
    private static String userId;                               // 登陆用户ID
    /**
     * Holds the instance most recently built by init; stop acts only on this one.
     */
    private static ContactTimer timer;               // 当前对象

    private ContactTimer() {
    }

    /**
     * 创建对象
     *
     * @return
     */
    public static ContactTimer init() {
        // Returns null when the key is absent.
        userId = SharedPreferencesUtils.getString(MyApplication.getContext(), "user_id", null);
        // An empty id leaves timer unchanged, so the caller may get an earlier instance or null
        // and must check before calling start.
        if (AndroidUtil.isNotEmpty(userId)) {
            timer = new ContactTimer();
        }
        return timer;
    }

    /**
     * 启动定时任务
     */
    public ContactTimer start() {
        startTimer();
        return this;
    }

    /**
     * 启动定时任务
     */
    private void startTimer() {
        // A new scheduler is made only when none is running, so repeated start calls do not stack
        // timers.
        if (service == null || service.isShutdown() || service.isTerminated()) {
            service = Executors.newSingleThreadScheduledExecutor();
            // The first run starts with no delay. scheduleAtFixedRate suppresses all later runs
            // once a run throws, which is why run catches everything.
            service.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        // Scheduled syncs pass no listener, so nobody is told of their outcome.
                        sync(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, INTERVAL, TimeUnit.SECONDS);
        }
    }

    /**
     * 设置数据库数据
     * @param listener
     */
    public void sync(SyncListener listener) {
       initContact(listener);
    }

    public void sync(List<String> ids,SyncListener listener) {
        try {
            long count = DBHelper.getDbManager().selector(User.class)
                    .where("is_friend", "=", true)
                    .and("user_id", "in", ids)
                    .count();
            // For example, 3 ids with 2 stored friends gives 2 < 3, so a fetch follows. Duplicate
            // ids raise ids.size() above any reachable count and always force a fetch.
            if (count < ids.size()) {
                initContact(listener);
            } else {
                // The listener must be non-null here; a null one throws, and the catch below only
                // prints the exception.
                listener.onEnd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询未获取到的用户
     */
    public void syncGroupUser(Map<String, List<String>> map,SyncListener listener){
        boolean flag = false;
        try {
            for(String s : map.keySet()){
                List<String> id = map.get(s);
                long count = DBHelper.getDbManager().selector(DbGroupUser.class)
                        .where("group_id", "=", s)
                        .and("user_id", "in", id)
                        .count();
                // Stops at the first group that lacks a stored member, e.g. 4 ids with 3 rows; one
                // such group is enough to refetch everything.
                if (count<id.size()){
                    flag = true;
                    break;
                }
            }
            if (flag){
                initContact(listener);
            }else {
                // As in sync(ids, listener), a null listener here throws and is only printed.
                listener.onEnd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * 网络获取联系人信息
     */
    private void initContact(final SyncListener listener) {
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("80030A");
        // Requests the contacts of the current user with a fixed second field of 0, e.g. "1024|0".
        String value = userId + "|0";
        params.addBodyParameter("v", value);
        // Connection attempts give up after 3000 ms.
        params.setConnectTimeout(3000);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onResponse();
                }
                final Contacts model = GsonUtil.getObject(result, Contacts.class);
                // A parse failure or missing result skips the update but still calls onEnd, so
                // onEnd does not mean data changed.
                if (model != null && model.getResult() != null) {
                    updateUser(model.getResult().getGroups(), model.getResult().getContacts());
                }
                if (listener != null) {
                    listener.onEnd();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (listener != null) {
                    // Errors carry an empty message, and onFinished is empty, so onEnd is never
                    // called on these paths.
                    listener.onError("");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                if (listener != null) {
                    listener.onError("");
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void updateUser(List<GroupContact> groups, List<User> users) {
        // Null or empty inputs become empty lists, so the loops below need no null checks.
        groups = AndroidUtil.isEmpty(groups) ? new ArrayList<GroupContact>() : groups;
        users = AndroidUtil.isEmpty(users) ? new ArrayList<User>() : users;

        // map tracks user ids already collected so group members are added once. mmsiMap holds
        // only users whose type id is "1", keyed by mmsi, to link a group to its user.
        Map<String, User> map = new HashMap<>(32);
        Map<String, User> mmsiMap = new HashMap<>(32);
        List<DbGroup> dbGroups = new ArrayList<>();
        List<DbGroupUser> dbGroupUsers = new ArrayList<>();

        for (User u : users) {
            map.put(u.getUserId(), u);
            // Everyone in the server's contact list is a friend; group members added later are
            // marked not friends.
            u.setFriend(true);
            if ("1".equals(u.getUserTypeId())) {
                mmsiMap.put(u.getMmsi(), u);
            }
        }

        for (GroupContact g : groups) {
            DbGroup group = new DbGroup();
            group.setGroupId(g.getGroupId());
            group.setGroupName(g.getShipName());
            group.setImei(g.getImei());
            group.setFirst(1 == g.getIsFirst());
            // Links the group to the type "1" contact whose mmsi matches the group's mmsi.
            if (AndroidUtil.isNotEmpty(g.getMmsi()) && mmsiMap.get(g.getMmsi()) != null) {
                group.setUserId(mmsiMap.get(g.getMmsi()).getUserId());
                group.setMmsi(g.getMmsi());
            }

            List<DbGroupUser> users2 = new ArrayList<>();
            // Expects each group's user list to be non-null; a null list throws and skips the
            // database writes.
            for (User u : g.getUsers()) {
                DbGroupUser gu = new DbGroupUser();
                gu.setGroupId(group.getGroupId());
                gu.setUserPosition(u.getUserType());
                gu.setUserId(u.getUserId());
                gu.setUserName(u.getName());
                gu.setHeadImage(u.getHeadImage());
                gu.setDelete("1".equals(u.getIsGroupDelete()));
                gu.setInsertTime(new Date(u.getJoinTime()));
                users2.add(gu);
                // A group without an mmsi is not linked to a member here.
                if (g.getMmsi() != null && g.getMmsi().equals(u.getMmsi())) {
                    // A member with the group's mmsi overrides any link set above; if several
                    // match, the last one wins.
                    group.setUserId(u.getUserId());
                }
                // A member not yet collected is added to users as a non-friend so it is saved with
                // the contacts. The map entry stops the same user from being added again from
                // another group.
                if (map.get(u.getUserId()) == null) {
                    u.setFriend(false);
                    map.put(u.getUserId(),u);
                    users.add(u);
                }
            }



            dbGroupUsers.addAll(users2);
            dbGroups.add(group);
        }

        // The user table is emptied first, so users the server no longer returns disappear. Groups
        // and group members are only saved or updated, so their old rows stay. If a later save
        // throws, the user table is left empty or partly filled.
        try {
            // 清空表数据
            DBHelper.getDbManager().delete(User.class);
            if (AndroidUtil.isNotEmpty(users)) {
                DBHelper.getDbManager().saveOrUpdate(users);
            }

            if (AndroidUtil.isNotEmpty(dbGroups)) {
                DBHelper.getDbManager().saveOrUpdate(dbGroups);
            }

            //表不存在创建
            if (AndroidUtil.isNotEmpty(dbGroupUsers)) {
                // Creates the DbGroupUser table with its own SQL when it is missing, before saving
                // into it.
                if (!DBHelper.getDbManager().getTable(DbGroupUser.class).tableIsExists()) {
                    DBHelper.getDbManager().getDatabase().execSQL(DbGroupUser.createTable());
                }
                DBHelper.getDbManager().saveOrUpdate(dbGroupUsers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --------------------------------关闭定时器--------------------------------

    /**
     * 关闭定时器
     */
    public static void stop() {
        Log.i(TAG, "init: 关闭同步消息定时器");
        // stop acts on the last instance init built; setting service to null lets a later start
        // create a fresh scheduler.
        if (timer != null && timer.service != null && !timer.service.isShutdown() && !timer.service.isTerminated()) {
            // shutdown cancels future runs of the periodic task but lets a sync that is already
            // running finish.
            timer.service.shutdown();
            timer.service = null;
        }
    }
}

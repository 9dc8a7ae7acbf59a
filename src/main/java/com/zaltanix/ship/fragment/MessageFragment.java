/*
 * Builds the conversation list from the local database. There is one row per contact with at least
 * one direct message, plus one row per group whether or not it has messages. Each row holds the
 * latest message text and time and an unread count; groups also get a mention flag and up to nine
 * member avatars. Rows are sorted newest first, then split into the adapter data and a parallel
 * targets list that a tap uses to open the right chat. The list rebuilds on resume, when shown
 * after being hidden, and when new messages arrive while the fragment is started.
 */
package com.zaltanix.ship.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltanix.ship.R;
import com.zaltanix.ship.activity.CommunicationActivity;
import com.zaltanix.ship.activity.GroupMessageActivity;
import com.zaltanix.ship.adapter.message.MessageAdapter;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.view.FragmentMessage;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会话列表：每个有消息的联系人与每个群一行，按最新消息时间倒序
 */
public class MessageFragment extends BaseFragment {

    private MessageAdapter adapter;

    /**
     * 与列表行一一对应：单聊为 User，群聊为 DbGroup
     */
    private final List<Object> targets = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.fragment_message, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty; the first refresh in onResume fills it.
        adapter = new MessageAdapter(getActivity(), new ArrayList<>());
        adapter.setOnItemClickListener(this::openConversation);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole list so changes made while it was off screen show up.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 列表显示时收到的消息：像打开的聊天页一样保存（在发送线程），再在主线程刷新
     */
    @Subscribe
    public void newMessages(NewMessages newMessages) {
        try {
            // A save failure is only logged and the list still refreshes. A fragment no longer
            // attached to an activity skips the refresh.
            DBHelper.getDbManager().saveOrUpdate(newMessages.getMessages());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing from the tab host does not trigger onResume, so showing the tab again
        // must refresh here.
        if (!hidden) {
            refresh();
        }
    }

    private void refresh() {
        String userId = SharedPreferencesUtils.getString(getActivity(), "user_id", "");
        List<Object[]> rows = new ArrayList<>();
        try {
            List<User> users = DBHelper.getDbManager().selector(User.class).findAll();
            if (users != null) {
                for (User user : users) {
                    // Latest message in either direction between this contact and you, as (from
                    // them to you) or (from you to them), ordered by send_time descending.
                    DbMessage latest = DBHelper.getDbManager().selector(DbMessage.class)
                            .where(WhereBuilder.b("from", "=", user.getUserId()).and("to", "=", userId))
                            .or(WhereBuilder.b("from", "=", userId).and("to", "=", user.getUserId()))
                            .orderBy("send_time", true).findFirst();
                    // Contacts with no messages get no row.
                    if (latest == null) {
                        continue;
                    }
                    FragmentMessage row = new FragmentMessage();
                    row.setToUserId(user.getUserId());
                    row.setUserName(user.getName());
                    row.setHeadImage(new String[]{user.getHeadImage()});
                    row.setLatestMessage(getText(latest.getType(), latest.getContent()));
                    row.setTime(latest.getSendTime() == null ? 0 : latest.getSendTime().getTime());
                    // Counts only unread messages from the contact to you; your own sent messages
                    // never count.
                    row.setNewCount((int) DBHelper.getDbManager().selector(DbMessage.class)
                            .where("from", "=", user.getUserId()).and("to", "=", userId).and("is_read", "=", false).count());
                    rows.add(new Object[]{row, user});
                }
            }
            List<DbGroup> groups = DBHelper.getDbManager().selector(DbGroup.class).findAll();
            if (groups != null) {
                for (DbGroup group : groups) {
                    String groupId = String.valueOf(group.getGroupId());
                    FragmentMessage row = new FragmentMessage();
                    row.setToUserId(groupId);
                    row.setUserName(group.getGroupName());
                    DbGroupMessage latest = DBHelper.getDbManager().selector(DbGroupMessage.class)
                            .where("group_id", "=", groupId).orderBy("send_time", true).findFirst();
                    if (latest != null) {
                        row.setLatestMessage(getText(latest.getType(), latest.getContent()));
                        row.setTime(latest.getSendTime() == null ? 0 : latest.getSendTime().getTime());
                    } else {
                        // A group with no messages still gets a row with empty text, and its time
                        // keeps FragmentMessage's default.
                        row.setLatestMessage("");
                    }
                    // Unread means in this group, from someone other than you and not read; the
                    // same condition plus is_at decides the mention flag.
                    WhereBuilder unread = WhereBuilder.b("group_id", "=", groupId).and("from", "!=", userId).and("is_read", "=", false);
                    row.setNewCount((int) DBHelper.getDbManager().selector(DbGroupMessage.class).where(unread).count());
                    row.setAt(DBHelper.getDbManager().selector(DbGroupMessage.class).where(unread).and("is_at", "=", true).count() > 0);
                    // At most nine members supply the avatar grid. A member with a null head image
                    // still adds an entry.
                    List<DbGroupUser> members = DBHelper.getDbManager().selector(DbGroupUser.class)
                            .where("group_id", "=", group.getGroupId()).limit(9).findAll();
                    List<String> heads = new ArrayList<>();
                    if (members != null) {
                        for (DbGroupUser member : members) {
                            heads.add(member.getHeadImage());
                        }
                    }
                    row.setHeadImage(heads.toArray(new String[0]));
                    rows.add(new Object[]{row, group});
                }
            }
        } catch (Exception e) {
            // A database error stops the scan, but the rows collected so far are still sorted and
            // shown.
            e.printStackTrace();
        }
        // Newest first: times 300, 100 and 0 sort as 300, 100, 0, so rows whose latest message has
        // no send time fall to the end.
        Collections.sort(rows, (a, b) -> Long.compare(((FragmentMessage) b[0]).getTime(), ((FragmentMessage) a[0]).getTime()));
        List<FragmentMessage> messages = new ArrayList<>();
        targets.clear();
        for (Object[] row : rows) {
            messages.add((FragmentMessage) row[0]);
            targets.add(row[1]);
        }
        adapter.resetDataSource(messages);
    }

    /**
     * 按消息类型显示的文字：3 语音，4-7 港口事件，8 定位，9 报警，10 区域通知；其他显示内容
     */
    private static final int[] KINDS = {0, 0, 0, R.string.fragment_message_type_voice, R.string.text_event_berth_title,
            R.string.text_event_anchor_title, R.string.text_event_stop_title, R.string.text_event_depart_title,
            R.string.report_type_location, R.string.report_type_alarm, R.string.fragment_message_type_area};

    /**
     * Entries 0 to 2 of KINDS are never read because the check starts at 3. For example, type 4
     * shows the berth title, type 2 or 11 shows the raw content, and a null content shows an empty
     * string.
     */
    private String getText(int type, String content) {
        return type >= 3 && type < KINDS.length ? getString(KINDS[type]) : content == null ? "" : content;
    }

    private void openConversation(int position) {
        // Ignores a tap position outside the current list.
        if (position < 0 || position >= targets.size()) {
            return;
        }
        Object target = targets.get(position);
        Intent intent;
        // A User target opens the one-to-one chat with your id and the contact. Any other target
        // is cast to DbGroup and opens the group chat by group id.
        if (target instanceof User) {
            intent = new Intent(getActivity(), CommunicationActivity.class);
            intent.putExtra("user_id", SharedPreferencesUtils.getString(getActivity(), "user_id", ""));
            intent.putExtra("user_info", (User) target);
        } else {
            intent = new Intent(getActivity(), GroupMessageActivity.class);
            intent.putExtra("group_contacts_id", ((DbGroup) target).getGroupId());
        }
        startActivity(intent);
    }
}

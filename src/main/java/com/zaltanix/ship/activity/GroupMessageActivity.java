/*
 * Shows one group's chat and sends text and voice messages into it. The group id comes from the
 * intent. initData loads the group, every stored group user and the newest page of messages, marks
 * incoming ones read and queues read receipts, and older pages load when the list is scrolled to
 * its top. Outgoing messages start in status 7 and are moved to 0 or 5 by send responses,
 * confirmations, a three-minute expiry check or a resend. While started, the activity is
 * registered on EventBus, so new messages, receipts, confirmations and network changes update the
 * adapter's list and the signal banner. Mention state lives in atUserMap and is shared by the text
 * watcher, the picker result and the send.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.content.Intent;
import android.media.Ringtone;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.holder.messageholder.BaseSelfMessageHolder;
import com.zaltanix.ship.adapter.message.GroupCommunicationAdapter;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.communication.QueueMessageResp;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.model.websocket.Confirmation;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.model.websocket.NewGroupReadReceipts;
import com.zaltanix.ship.model.websocket.message.AtUser;
import com.zaltanix.ship.model.websocket.message.CommunicationReceipt;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.IdWorker;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SendMessageUtils;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.util.local_log.LocalLogUtil;
import com.zaltanix.ship.util.sync.GroupReadStatusUtil;
import com.zaltanix.ship.view.record.RecordButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

/**
 * Acts as its own text watcher, to open the mention picker and delete whole mentions, and as the
 * record button's listener for voice messages.
 */
public class GroupMessageActivity extends BaseAppCompatActivity implements TextWatcher, RecordButton.RecordingEvent {

    /**
     * @提及使用的字符
     */
    public static final char SPACE = ' ', AT = '@';

    private static final String TAG = "GroupMessageActivity";

    /**
     * 选择@用户的请求码
     */
    private static final int AT_REQUEST_CODE = 0;

    /**
     * 每页加载的聊天数据条数
     */
    private static final int MAX_PAGE_SIZE = 30;

    /**
     * Public and not final; the length filter set in initData and the warning in afterTextChanged
     * both read it.
     */
    public static int MAX_INPUT_SIZE = 40;

    /**
     * 每条卫星回执最多包含的消息数
     */
    public static final int MAX_SAT_RECEIPT = 10;

    @ViewInject(R.id.activity_title)
    private TextView txtTitle;

    @ViewInject(R.id.text_none_signal)
    private TextView noneNetwork;

    /* 点击切换输入类型 */
    @ViewInject(R.id.bar_edit_type)
    private ImageView btnType;

    @ViewInject(R.id.bar_edit_voice)
    private RecordButton btnVoice;

    @ViewInject(R.id.bar_edit_text)
    private EditText editInput;

    @ViewInject(R.id.activity_message_list)
    private ListView listView;

    @ViewInject(R.id.bar_edit_send)
    private TextView btnSend;

    private DbGroup dbGroup;

    /**
     * 适配器
     */
    private GroupCommunicationAdapter adapter;

    /**
     * 当前群组ID
     */
    private long groupId;

    /**
     * 当前登录用户的ID
     */
    private String userId;

    /**
     * 所有群组用户的ID
     */
    private List<String> groupUserIds = new ArrayList<>();

    /**
     * Index of the oldest page loaded so far; page 0 holds the newest MAX_PAGE_SIZE messages. It
     * grows as the list is scrolled to the top and is reset to 0 in onRestart.
     */
    private int page = 0;

    /**
     * 输入类型 0为文字输入，1为语音输入
     */
    private int inputType = 0;

    /**
     * Keyed by user id and handed to the adapter; initData fills it with every stored group user,
     * not only the members of this group.
     */
    private Map<String, DbGroupUser> dbGroupUserMap = new HashMap<String, DbGroupUser>(16);

    /**
     * Mentions chosen for the current draft, user id to display name. A null value marks a mention
     * whose text was deleted; getToUserString skips those and clears the map after each send.
     */
    private Map<String, String> atUserMap = new HashMap<>();

    /**
     * 当前网络状态
     */
    private int nowNetWorkState;

    /**
     * Opens the read-status screen for a message, passing its id as group_msg_id.
     */
    class OnReadStatusClick implements GroupCommunicationAdapter.OnReadStatusClick{

        @Override
        public void showStatus(DbGroupMessage msg) {
            Intent intent = new Intent(GroupMessageActivity.this, GroupReadStatusActivity.class);
            intent.putExtra("group_msg_id", msg.getMsgId());
            startActivity(intent);
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_group_message;
    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        editInput.addTextChangedListener(this);
        // Read as a long with -1 when the extra is absent; every query in this class filters on
        // this id.
        groupId = intent.getLongExtra("group_contacts_id", -1);
        btnVoice.addEvent(this);

    }

    @Override
    protected void initData() {
        // Caps the draft at MAX_INPUT_SIZE characters; afterTextChanged warns once that cap is
        // reached.
        editInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_SIZE)});
        // Runs before any messages are read, so sends older than three minutes already show as
        // failed in the first page.
        checkExpiresMessage();

        try {
            userId = SharedPreferencesUtils.getString(this, "user_id", "");
            dbGroup = DBHelper.getDbManager().selector(DbGroup.class).where("group_id", "=", groupId).findFirst();
            if (dbGroup != null && dbGroup.isFirst()) {
                Utils.setFirst(userId, dbGroup);
            }
            //获取所有用户
            List<DbGroupUser> groupUserList = DBHelper.getDbManager().selector(DbGroupUser.class).findAll();
            // The same rows build both the id-to-user map for the adapter and the plain id list.
            if (AndroidUtil.isNotEmpty(groupUserList)) {
                for (DbGroupUser dbGroupUser : groupUserList) {
                    dbGroupUserMap.put(dbGroupUser.getUserId(), dbGroupUser);
                    groupUserIds.add(dbGroupUser.getUserId());
                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
        // Falls back to an empty title when the group row is missing or has no name.
        txtTitle.setText(dbGroup != null && AndroidUtil.isNotEmpty(dbGroup.getGroupName()) ? dbGroup.getGroupName() : "");
        getData();

    }

    @Override
    protected void onStart() {
        // Registration here pairs with the unregister in onStop, so the @Subscribe handlers below
        // run only while the activity is started.
        super.onStart();
        //注册事件
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart rebuilds everything from the database: page goes back to 0 and initData
        // creates a fresh adapter holding the newest page.
        page = 0;
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断当前网络信号并进行显示
        initSignal();
        // Remembered so that receivedNetworkChange can detect a change from no network to some
        // network and resend then.
        nowNetWorkState = NetWorkUtil.getCurrentNetWork(GroupMessageActivity.this);
        SendMessageUtils.resendGroupMessage();

    }

    /**
     * 加载数据
     */
    private void getData() {
        // Nothing loads without a user id from preferences, and in that case no adapter is
        // created.
        if (AndroidUtil.isNotEmpty(userId)) {
            // Runs before the first page is read, so messages just marked read come back from the
            // database with their new flags; the adapter is then rebuilt with that page.
            setMessageRead();
            adapter = new GroupCommunicationAdapter(this, userId, dbGroupUserMap, getMessage(page, MAX_PAGE_SIZE));
            adapter.setOnResendListener(new OnMessageResend());
            adapter.setOnReadStatusClick(new OnReadStatusClick());
            listView.setAdapter(adapter);
            // Messages are in ascending time order, so the last row is the newest one.
            listView.setSelection(adapter.getCount() - 1);//跳转到最后一行
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Fires on every scroll state change while the top row is visible, so each
                    // touch or fling at the top can load one more page.
                    if (listView.getFirstVisiblePosition() == 0) {
                        List<DbGroupMessage> msgList = getMessage(page + 1, MAX_PAGE_SIZE);
                        // getMessage returns null when an exception occurs; page then stays the
                        // same.
                        if (msgList != null) {
                            page = page + 1;
                            // Example: with 30 rows shown and 30 older ones fetched, index is 30.
                            // The older rows are placed first, and selecting 30 keeps the previous
                            // top row in view instead of jumping to the oldest.
                            int index = msgList.size();
                            msgList.addAll(adapter.getItemList());
                            adapter.resetDataSource(msgList);
                            listView.setSelection(index);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * 从数据库获取聊天数据并同步已读状态
     *
     * @param page     页码
     * @param pageSize 页大小
     * @return 数据
     */
    private List<DbGroupMessage> getMessage(int page, int pageSize) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("group_id", "=", groupId);
            // Reads newest first with an offset of page times pageSize, and the list is reversed
            // at the end. Example: page 1 with size 30 reads the 31st to 60th newest messages and
            // returns them oldest first.
            List<DbGroupMessage> list = DBHelper.getDbManager().selector(DbGroupMessage.class).where(whereBuilder)
                    .orderBy("send_time", true).limit(pageSize).offset(page * pageSize).findAll();
            List<Long> statusMsg = new ArrayList<>();
            if (AndroidUtil.isNotEmpty(list)) {
                for (DbGroupMessage msg : list) {
                    statusMsg.add(msg.getMsgId());
                }
                // When the read-status sync for these ids reports its end, the adapter is
                // refreshed so the rows show the new status; the other callbacks do nothing.
                GroupReadStatusUtil.syncGroupStatus(statusMsg, userId, new SyncListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
            Collections.reverse(list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, including one from the query, yields null.
        return null;
    }

    private void setMessageRead() {
        try {
            // One 05-prefixed flag is shared by the whole batch; a Confirmation whose tag starts
            // with 05 makes confirmation() run this method again.
            String flag = "05" + AndroidUtil.getUUID();
            // Selects this group's messages from other users whose read state has not been pushed
            // yet.
            List<DbGroupMessage> list = DBHelper.getDbManager().selector(DbGroupMessage.class).where("group_id", "=", groupId)
                    .and("is_update_read", "=", false).and("from", "!=", userId).findAll();
            if (AndroidUtil.isNotEmpty(list)) {
                List<Long> msg = new ArrayList<>();
                for (DbGroupMessage message : list) {
                    msg.add(message.getMsgId());
                }
                // Marks the batch read and pushed in one update keyed by their ids, before any
                // receipt is queued, so a later call does not select them again.
                DBHelper.getDbManager().update(DbGroupMessage.class
                        , WhereBuilder.b("group_id", "=", groupId).and("msg_id", "in", msg),
                        new KeyValue("flag", flag),
                        new KeyValue("is_read", true),
                        new KeyValue("is_update_read", true));
                setMessageReadReceipt(list, flag);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * 权限申请
     */
    public void applyPermission() {
        // Asks only when the record button reports no permission. Request code 0 is also
        // AT_REQUEST_CODE, but permission results arrive in onRequestPermissionsResult, not
        // onActivityResult.
        if (!btnVoice.hasRecordPermission(getPackageManager())) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    /**
     * 检测发送的超过3分钟未收到回执的消息
     */
    private void checkExpiresMessage() {
        try {
            //获取所有正在发送的消息
            List<DbGroupMessage> messageList = DBHelper.getDbManager().selector(DbGroupMessage.class).where("status", "=", 7).findAll();
            if (AndroidUtil.isNotEmpty(messageList)) {
                long now = System.currentTimeMillis();
                for (DbGroupMessage message : messageList) {
                    //没有在3m内完成请求都算作失败
                    if (now - message.getSendTime().getTime() > 180000L) {
                        // 180000 ms is three minutes. Example: a message sent 181000 ms before now
                        // becomes 5, the status the send-failure paths in this class also set.
                        message.setStatus(5);
                    }
                }
                // Writes back the whole fetched list; messages still inside the window keep status
                // 7.
                DBHelper.getDbManager().update(messageList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 取消事件
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the mention picker started from onTextChanged uses this request code.
        if (resultCode == RESULT_OK && requestCode == AT_REQUEST_CODE) {
            try {
                // A missing extra or a failed cast ends up in the catch below, and nothing is
                // inserted.
                ArrayList<User> userList = (ArrayList<User>) data.getSerializableExtra("at_user_list");
                if (AndroidUtil.isNotEmpty(userList)) {
                    // Keyed by user id, so a user picked twice is inserted once.
                    Map<String, String> userMap = new HashMap<>(16);
                    for (User user : userList) {
                        userMap.put(user.getUserId(), user.getName());
                    }
                    setAtStr(userMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.app_back:
                if (adapter != null) {
                    adapter.stopPlayVoice();
                }
                finish();
                break;
            case R.id.bar_edit_send:
                // The box is cleared before sending, so the text does not stay behind when
                // onSendClick catches an error.
                String input = editInput.getText().toString();
                if (AndroidUtil.isEmpty(input)) {
                    Toast.makeText(GroupMessageActivity.this, R.string.communication_send_none_input, Toast.LENGTH_SHORT).show();
                } else {
                    editInput.setText(null);
                    onSendClick(input);
                }
                break;
            case R.id.activity_group_contacts:
                Intent intent = new Intent(GroupMessageActivity.this, GroupContactsListActivity.class);
                intent.putExtra("group_contacts_id", groupId);
                startActivity(intent);
                break;
            case R.id.bar_edit_type:
                // Switching to voice hides the keyboard first, then swaps the text box and send
                // button for the record button; inputType records which mode is shown.
                if (inputType == 0) {
                    AndroidUtil.hideInputAlways(editInput, this);
                    btnType.setImageResource(R.mipmap.ic_message_text);
                    editInput.setVisibility(View.GONE);
                    btnSend.setVisibility(View.GONE);
                    btnVoice.setVisibility(View.VISIBLE);
                    inputType = 1;
                } else {
                    btnType.setImageResource(R.mipmap.ic_message_voice);
                    btnVoice.setVisibility(View.GONE);
                    editInput.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.VISIBLE);
                    inputType = 0;
                }
                break;
            default:
                break;
        }
    }

    public void setAtStr(Map<String, String> userMap) {
        StringBuilder at = new StringBuilder();
        if (AndroidUtil.isNotEmpty(userMap)) {
            for (String userId : userMap.keySet()) {
                if (userMap.get(userId) != null) {
                    atUserMap.put(userId, userMap.get(userId));
                    at.append(AT).append(userMap.get(userId)).append(SPACE);
                }
            }
        }

        //插入字符串
        editInput.getText().insert(editInput.getSelectionStart(), at.toString().substring(1, at.toString().length()));
    }

    /**
     * 发送信息
     *
     * @param content 文字内容
     */
    private void onSendClick(String content) {
        try {
            if (!TextUtils.isEmpty(content)) {
                Date date = new Date();
                DbGroupMessage comMsg = new DbGroupMessage(content);
                //生成MsgID
                comMsg.setMsgId(IdWorker.getId());
                // Resolves mentions from the final text. This also clears atUserMap.
                comMsg.setTo(getToUserString(content));
                comMsg.setFrom(userId);
                comMsg.setSendTime(date);
                // 7 marks the message as in flight; a send response, a confirmation or the
                // three-minute check changes it later.
                comMsg.setStatus(7);
                comMsg.setGroupId(String.valueOf(groupId));
                comMsg.setType(0);
                //生成Flag
                String flag = "01" + AndroidUtil.getUUID();
                comMsg.setFlag(flag);
                // Online, the send helper takes over. Offline, the message is saved at once as
                // failed (5), so it can be resent from the list.
                if (NetWorkUtil.isNetWorkAvailable(this)) {
                    SendMessageUtils.sendMessage(comMsg);
                } else {
                    comMsg.setStatus(5);
                    DBHelper.getDbManager().saveOrUpdate(comMsg);
                }

                // The row is shown at once in either case, and the list jumps to it.
                adapter.addDataItem(comMsg);
                listView.setSelection(adapter.getCount() - 1);
            } else {
                Toast.makeText(GroupMessageActivity.this, R.string.communication_send_none_input, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "onSendClick: 发送数据异常", e);
        }
    }

    /**
     * 获取to 从输入框中获取到所有At用户
     *
     * @param content 文字内容
     * @return to 的json
     */
    private String getToUserString(String content) {
        // A mention counts only if its exact "@name " text, trailing space included, is still in
        // the message. Example: atUserMap maps u1 to Ann and the content is "hi @Ann" with no
        // trailing space, so u1 is left out.
        List<AtUser> userList = new ArrayList<>();
        if (AndroidUtil.isNotEmpty(atUserMap)) {
            for (String userId : atUserMap.keySet()) {
                if (atUserMap.get(userId) != null) {
                    if (content.contains(AT + atUserMap.get(userId) + SPACE)) {
                        AtUser atUser = new AtUser(userId);
                        userList.add(atUser);
                    }
                }
            }
            // Cleared after every send, so mentions do not carry over to the next draft.
            atUserMap.clear();
        }
        if (AndroidUtil.isEmpty(userList)) {
            // No mentions gives an empty string rather than an empty JSON array.
            return "";
        } else {
            return GsonUtil.toJson(userList, true);
        }
    }


    /**
     * 发送回执
     *
     * @param messageList 消息
     */
    private void setMessageReadReceipt(List<DbGroupMessage> messageList, String flag) {

        // Splits the messages into queue messages of at most MAX_SAT_RECEIPT receipts each.
        // Example: 23 messages flush a batch of 10 at i = 10, another at i = 20, and the last 3
        // after the loop, giving three queue messages.
        if (AndroidUtil.isNotEmpty(messageList)) {
            List<CommunicationReceipt> receiptList = null;
            StringBuilder sb = null;
            List<QueueMessage> groupReadMessage = new ArrayList<>();
            int i = 0;
            for (DbGroupMessage message : messageList) {
                // At each multiple of ten, the previous batch, if any, becomes a queue message and
                // a fresh builder and list are started. At i = 0 there is no previous batch, and
                // this branch also creates sb and receiptList before their first use.
                if (i % MAX_SAT_RECEIPT == 0) {
                    if (AndroidUtil.isNotEmpty(receiptList)) {

                        // Drops the trailing |, so three ids read as 11|12|13.
                        String msgId = sb.substring(0, sb.toString().length() - 1);
                        QueueMessage zaltanixMessage = new QueueMessage(2, System.currentTimeMillis(), 4, msgId);
                        String json = GsonUtil.toJson(receiptList);
                        BaseMsg baseMsg = new BaseMsg();
                        // Every batch carries the same flag, the one already stored on these
                        // messages.
                        baseMsg.setTag(flag);
                        baseMsg.setFromId(userId);
                        baseMsg.setMsgType(5);
                        baseMsg.setContentType(11);
                        baseMsg.setContent(json);
                        zaltanixMessage.setStr(GsonUtil.toJson(baseMsg, true));
                        // The report text is the user id and the joined message ids, separated by
                        // |.
                        byte[] interfaceDataReport = GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("00006b"), userId + "|" + msgId, 0));
                        zaltanixMessage.setBytes(interfaceDataReport);

                        zaltanixMessage.setTime(System.currentTimeMillis());
                        zaltanixMessage.setPriorityType(2);
                        groupReadMessage.add(zaltanixMessage);
                    }
                    sb = new StringBuilder();
                    receiptList = new ArrayList<>();
                }

                sb.append(message.getMsgId()).append("|");
                receiptList.add(new CommunicationReceipt(String.valueOf(message.getMsgId())));
                i++;
            }

            // Flushes the last batch the loop leaves behind, which may be partial.
            if (AndroidUtil.isNotEmpty(receiptList)) {
                String msgId = sb.substring(0, sb.toString().length() - 1);
                QueueMessage zaltanixMessage = new QueueMessage(2, System.currentTimeMillis(), 4, msgId);
                String json = GsonUtil.toJson(receiptList);
                BaseMsg baseMsg = new BaseMsg();
                baseMsg.setTag(flag);
                baseMsg.setMsgType(5);
                baseMsg.setContentType(11);
                baseMsg.setFromId(userId);
                baseMsg.setContent(json);
                zaltanixMessage.setStr(GsonUtil.toJson(baseMsg, true));
                byte[] interfaceDataReport = GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("00006b"), userId + "|" + msgId, 0));
                zaltanixMessage.setBytes(interfaceDataReport);

                zaltanixMessage.setTime(System.currentTimeMillis());
                zaltanixMessage.setPriorityType(2);
                groupReadMessage.add(zaltanixMessage);
            }

            // All batches are built before any is queued, and they are queued in the order of the
            // input list.
            if (AndroidUtil.isNotEmpty(groupReadMessage)) {
                for (QueueMessage queueMessage : groupReadMessage) {
                    SendMessageQueue.getInstance().addMessage(queueMessage);
                }
            }

        }
    }

    /**
     * 设置是否可以输入
     *
     * @param isAvailable 是否可以输入
     */
    private void setSendEnable(boolean isAvailable) {
        if (isAvailable) {
            editInput.setFocusable(true);
            editInput.setHint(null);
            editInput.setFocusableInTouchMode(true);
            btnSend.setEnabled(true);
        } else {
            editInput.setFocusable(false);
            editInput.setHint(R.string.hint_input_comm_disable);
            editInput.setFocusableInTouchMode(false);
            btnSend.setEnabled(false);
            AndroidUtil.hideInput(this);
        }
    }

    /**
     * 语音输入无录音权限时回调
     */
    @Override
    public void nonePermission() {
        applyPermission();
    }

    @Override
    public void start() {
        // Starting a recording stops any voice message that is playing.
        if (adapter != null) {
            adapter.stopPlayVoice();
        }
    }

    /**
     * 保存语音记录，完成时回调
     */
    @Override
    public void stop() {
        // A null file means the recording gave nothing, and only a toast is shown.
        File voiceFile = btnVoice.getFile();

        if (voiceFile == null) {
            Toast.makeText(this, R.string.communication_send_voice_record_fail, Toast.LENGTH_SHORT).show();
        } else {
            String flag = "01" + AndroidUtil.getUUID();
            DbGroupMessage message = new DbGroupMessage(voiceFile.getName());
            message.setFrom(userId);
            // Voice messages carry no mention list.
            message.setTo("");
            message.setType(3);
            // The content holds the local file path; OnMessageResend reads it back to rebuild the
            // file for a resend.
            message.setContent(voiceFile.getAbsolutePath());
            message.setRead(false);
            message.setUpdateRead(false);
            message.setStatus(7);
            message.setMsgId(IdWorker.getId());
            message.setFlag(flag);
            message.setGroupId(String.valueOf(groupId));

            Date date = new Date();
            message.setSendTime(date);
            message.setUpdateTime(date);

            try {
                // Unlike text, the voice row is saved before sending. A save failure is only
                // printed, and the send still goes ahead.
                DBHelper.getDbManager().saveOrUpdate(message);
            } catch (DbException e) {
                e.printStackTrace();
            }

            SendMessageUtils.sendVoiceMessage(message, voiceFile);
            adapter.addDataItem(message);
            listView.setSelection(adapter.getCount() - 1);
        }

    }

    @Override
    public void cancel() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count > 0 with @ as the first inserted character means an @ was just typed or pasted
        // there, which opens the mention picker for this group.
        if (count > 0 && AT == s.charAt(start)) {
            Intent intent = new Intent(this, GroupATListActivity.class);
            intent.putExtra("group_contacts_id", groupId);
            startActivityForResult(intent, AT_REQUEST_CODE);
        } else if (start > 0 && before == 1) {
            // 删除字符时，整体删除对应的@用户
            for (int i = start - 1; i >= 0; i--) {
                // Walks back from the deletion point to each earlier @ and compares the text
                // between it and the cursor with the mentioned names. Example: in "@Ann ",
                // deleting the space gives start 4; the @ at 0 yields "Ann", which matches, so
                // indexes 0 to 4 are deleted and the whole mention disappears.
                if (AT == s.charAt(i)) {
                    CharSequence s2 = s.subSequence(i + 1, start);
                    boolean remove = false;
                    if (AndroidUtil.isNotEmpty(atUserMap)) {
                        for (String userId : atUserMap.keySet()) {
                            if (atUserMap.get(userId) != null) {
                                if (atUserMap.get(userId).equals(s2.toString())) {
                                    // This delete edits the same text and so fires this watcher
                                    // again.
                                    editInput.getText().delete(i, start);
                                    // The entry is set to null rather than removed while its key
                                    // set is being iterated; the null makes later checks and
                                    // getToUserString skip it.
                                    atUserMap.put(userId, null);
                                    remove = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Stops at the first matching mention; an @ with no match lets the scan go on
                    // to earlier ones.
                    if (remove) {
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            // The length filter stops the draft from growing past MAX_INPUT_SIZE, so this warns
            // once the draft reaches the cap.
            if (s.length() >= MAX_INPUT_SIZE) {
                Toast toast = Toast.makeText(this, R.string.toast_input_max_length, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Resends a failed row from the list with a fresh send time.
     */
    class OnMessageResend implements GroupCommunicationAdapter.OnResend {

        @Override
        public void onResend(DbGroupMessage msg) {
            // Type 3 is the voice type set in stop(), and its content is the file path.
            if (msg.getType() == 3) {
                File file = new File(msg.getContent());
                msg.setSendTime(new Date());
                SendMessageUtils.sendVoiceMessage(msg, file);
            } else {
                msg.setStatus(7);
                msg.setSendTime(new Date());
                SendMessageUtils.sendMessage(msg);
            }
            // Redraws so the row shows its new state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 接收数据事件 新增数据
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newMessages(NewGroupMessages event) {
        Log.i(TAG, "addMessage: 新增数据");
        List<DbGroupMessage> messagesList = event.getMessages();
        // One 05 flag serves every incoming message in this event, the same flag their receipts
        // carry.
        String flag = "05" + AndroidUtil.getUUID();
        if (AndroidUtil.isNotEmpty(messagesList)) {
            List<DbGroupMessage> readList = new ArrayList<>();
            for (DbGroupMessage message : messagesList) {
                // readList holds the messages from other users in this group. Only those are
                // added and receipted, while the full event list is saved.
                if (!message.getFrom().equals(userId) && String.valueOf(groupId).equals(message.getGroupId())) {
                    message.setUpdateRead(false);
                    message.setRead(true);
                    message.setFlag(flag);
                    readList.add(message);
                }
            }
            if (AndroidUtil.isNotEmpty(readList)) {
                // Only this group's messages from others reach the list; the user's own messages
                // and other groups' messages are saved but not shown here.
                adapter.addDataItems(readList);
                adapter.notifyDataSetChanged();
                setMessageReadReceipt(readList, flag);
                listView.setSelection(adapter.getCount() - 1);
            }

            if (messagesList != null && messagesList.size() > 0) {
                // The ringtone plays for any non-empty event, including one holding only other
                // groups' messages or the user's own.
                Ringtone r = AndroidUtil.getCurrentRingtone(getApplicationContext());
                if (r != null) {
                    r.play();
                }
                // Writes a local log entry that describes only the first message of the event.
                LocalLogUtil.setWrite("loongshiplog", AndroidUtil.getNowTime() + ".txt",
                        "MI ：" + "id: " + SharedPreferencesUtils.getString(MyApplication.getContext(), "user_id") + "\ntime: " + AndroidUtil.getNowTime2() + "\ncontent: " + messagesList.get(0).getContent() + "\ntype: " +
                                messagesList.get(0).getType()+"\nsendTime: "+messagesList.get(0).getSendTime().toString()+"\nupdateTime: "+new Date().toString());
            }

            try {
                // The whole event list is saved, with the read fields set above on the rows kept
                // for this group.
                DBHelper.getDbManager().saveOrUpdate(messagesList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 接收群组已读事件
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newReceipt(NewGroupReadReceipts event) {
        // Only redraws the list; nothing in the event is read here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void receiveSendStatus(QueueMessageResp resp) {
        // The response's V value is matched against message ids as strings. Only rows already in
        // the adapter are updated, in memory: 0 on success and 5 on failure.
        super.receiveSendStatus(resp);
        try {

            if (resp.isSuccess()) {
                List<DbGroupMessage> list = adapter.getItemList();
                if (AndroidUtil.isNotEmpty(list)) {
                    for (DbGroupMessage dbMessage : list) {
                        if (resp.getV().equals(String.valueOf(dbMessage.getMsgId()))) {
                            dbMessage.setStatus(0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                List<DbGroupMessage> list = adapter.getItemList();
                if (AndroidUtil.isNotEmpty(list)) {
                    for (DbGroupMessage dbMessage : list) {
                        if (resp.getV().equals(String.valueOf(dbMessage.getMsgId()))) {
                            dbMessage.setStatus(5);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理确认
     *
     * @param confirmation 确认
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void confirmation(Confirmation confirmation) {
        // Tags starting with 01 belong to sent messages. The search runs from the end because new
        // sends sit at the bottom, and the first match is replaced with the object carried by the
        // confirmation.
        if (confirmation.getTag().startsWith("01")) {
            List<DbGroupMessage> list = adapter.getItemList();
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getFlag().equals(confirmation.getTag())) {
                    list.set(i, (DbGroupMessage) confirmation.getObject());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (confirmation.getTag().startsWith("05")) {
            // A 05 tag answers a read receipt and reruns setMessageRead for any messages still not
            // pushed.
            setMessageRead();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedNetworkChange(NetworkStatus event) {

        int nowNetWorkType = NetWorkUtil.getCurrentNetWork(GroupMessageActivity.this);

        // Resends only on a change from no network to some network, judged against the state kept
        // since onResume or the last event.
        if (nowNetWorkState == NetWorkUtil.NONE_NETWORK && nowNetWorkType != NetWorkUtil.NONE_NETWORK) {
            SendMessageUtils.resendGroupMessage();
        }

        nowNetWorkState = nowNetWorkType;

        initSignal();
        int count = listView.getChildCount();
        // On a satellite network, the status views of the user's own rows are hidden, and
        // otherwise shown; only rows currently laid out in the list are touched.
        if (NetWorkUtil.isSatNetwork(this)) {
            for (int i = 0; i < count; i++) {
                Object obj = listView.getChildAt(i).getTag();
                if (obj instanceof BaseSelfMessageHolder) {
                    ((BaseSelfMessageHolder) obj).status.setVisibility(View.GONE);
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                Object obj = listView.getChildAt(i).getTag();
                if (obj instanceof BaseSelfMessageHolder) {
                    ((BaseSelfMessageHolder) obj).status.setVisibility(View.VISIBLE);
                }
            }
        }


    }

    /**
     * 初始化信号状态
     */
    private void initSignal() {
        // The banner shows only when neither a regular network nor a satellite network is
        // available.
        if (!NetWorkUtil.isNetWorkAvailable(this)) {
            if (!NetWorkUtil.isSatNetwork(this)) {
                //无网络
                noneNetwork.setVisibility(View.VISIBLE);
            } else {
                noneNetwork.setVisibility(View.GONE);
            }
        } else {
            noneNetwork.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops voice playback when leaving by the back key, as the back button in onClick does.
        if (adapter != null) {
            adapter.stopPlayVoice();
        }
    }

}

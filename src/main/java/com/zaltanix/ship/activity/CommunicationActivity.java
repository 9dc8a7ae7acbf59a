/*
 * Shows one conversation between the account whose id arrives as the "user_id" extra and a contact
 * passed as the "user_info" extra. It pages that conversation's messages from the local database
 * and sends text and voice messages. The lifecycle drives the flow: onStart registers for EventBus
 * events and onStop unregisters them, initData rebuilds the adapter from page 0, and onRestart
 * first merges messages stored while the screen was hidden. Outgoing messages get status 7 and an
 * "01" flag. Incoming ones are marked read under a "02" flag and acknowledged through
 * SendMessageQueue in batches of at most ten, while EventBus handlers and interfaceResponse update
 * statuses in the adapter's list in place.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.content.Intent;
import android.media.Ringtone;
import android.support.annotation.NonNull;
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

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.message.CommunicationAdapter;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.communication.QueueMessageResp;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.model.request.SendMessageResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.model.websocket.Confirmation;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.model.websocket.NewReadReceipts;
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
import com.zaltanix.ship.view.record.RecordButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

/**
 * Also acts as the RecordButton.RecordingEvent listener, because initLayout passes this to
 * btnVoice.addEvent, so voice recording calls back into nonePermission, start, cancel and stop
 * below.
 */
public class CommunicationActivity extends BaseAppCompatActivity implements View.OnClickListener, TextWatcher,
        RecordButton.RecordingEvent {

    private static final String TAG = "CommunicationActivity";

    @ViewInject(R.id.app_back)
    private ImageView imageView;

    @ViewInject(R.id.activity_title)
    private TextView titleText;

    @ViewInject(R.id.bar_edit_send)
    private TextView btnSend;

    @ViewInject(R.id.bar_edit_voice)
    private RecordButton btnVoice;

    @ViewInject(R.id.bar_edit_type)
    private ImageView btnType;

    @ViewInject(R.id.bar_edit_text)
    private EditText editInput;

    @ViewInject(R.id.activity_message_none_record)
    private TextView emptyText;

    @ViewInject(R.id.activity_message_list)
    private ListView listView;

    @ViewInject(R.id.text_none_signal)
    private TextView noneNetwork;


    /**
     * The other party, read from the "user_info" extra; when it is null initData only shows a
     * toast and no adapter is built.
     */
    private User user;

    /**
     * Used as the "from" id of every outgoing message and as the "to" id when selecting incoming
     * ones, so it identifies this device's account in the conversation.
     */
    private String userId;

    /**
     * Stays null until initData finds both user and userId; the EventBus handlers and send paths
     * dereference it without a null check.
     */
    private CommunicationAdapter adapter;

    /**
     * 最大输入值长度
     */
    public static int MAX_INPUT_SIZE = 40;

    /**
     * 0 means the text field and send button are shown, 1 means the record button is shown;
     * toggled in onClick for bar_edit_type.
     */
    private int inputType = 0;

    /**
     * Count of older pages already prepended by the scroll listener; page n starts at offset n *
     * MAX_PAGE_SIZE, and it is reset to 0 before each initData.
     */
    private int currentPage = 0;

    /**
     * Network state seen on the previous check, so receivedNetworkChange can detect a change away
     * from NONE_NETWORK.
     */
    private int nowNetWorkState;

    /**
     * Step used for the query offset in getMessage; the query limit is written as the literal 30
     * beside it.
     */
    private static final int MAX_PAGE_SIZE = 30;

    public static final int MAX_SAT_RECEIPT = 10;


    @Override
    protected int getView() {
        return R.layout.activity_message;
    }


    @Override
    protected void initLayout() {
        // The "no record" text replaces the list whenever the adapter holds zero items.
        listView.setEmptyView(emptyText);
        imageView.setOnClickListener(this);
        noneNetwork.setOnClickListener(this);
        editInput.addTextChangedListener(this);
        btnVoice.addEvent(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The no-network alert is throttled to once per ten minutes (10*60*1000 = 600000 ms)
        // across launches by a timestamp in shared preferences.
        long last = SharedPreferencesUtils.getLong(this, "last_network_alert_time", 0L);
        long current = System.currentTimeMillis();
        if (current - last > 10*60*1000){
            // The timestamp is saved before the network check, so a start with a working network
            // also restarts the ten-minute window.
            SharedPreferencesUtils.setLong(this, "last_network_alert_time", current);
            if (!NetWorkUtil.isNetWorkAvailable(this) && !NetWorkUtil.isWifi(this)) {
                Utils.noneNetworkAlert(this);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Nothing shown yet means there is nothing to merge, so the screen is simply rebuilt from
        // page 0.
        if (adapter == null || adapter.getCount() == 0) {
            currentPage = 0;
            initData();
            return;
        }
        // Items are kept oldest first, so the last one is the newest shown and its send time is
        // the cut-off for what arrived while the screen was hidden.
        DbMessage lastMessage = adapter.getItem(adapter.getCount() - 1);
        List<DbMessage> messageList;
        try {
            messageList = DBHelper.getDbManager().selector(DbMessage.class)
                    .where("send_time", ">", lastMessage.getSendTime()).findAll();
            if (AndroidUtil.isNotEmpty(messageList)) {
                Iterator<DbMessage> iterator = messageList.iterator();
                List<DbMessage> items = adapter.getItemList();
                while (iterator.hasNext()) {
                    DbMessage m = iterator.next();
                    // Drops stored messages already present in the adapter, matched by msgId and
                    // scanned from the newest end; removal goes through the iterator to avoid a
                    // ConcurrentModificationException.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (m.getMsgId() == items.get(i).getMsgId()) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if (AndroidUtil.isNotEmpty(messageList)) {
                    NewMessages newMessages = new NewMessages();
                    newMessages.setMessages(messageList);
                    // Reuses the EventBus handler, so the remaining messages are filtered to the
                    // contact, marked read, acknowledged and saved exactly as live arrivals are.
                    newMessages(newMessages);
                }

            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The adapter is then rebuilt from the newest page, which also discards any older pages
        // loaded earlier.
        currentPage = 0;
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSignal();
        nowNetWorkState = NetWorkUtil.getCurrentNetWork(this);
        if (NetWorkUtil.isNetWorkAvailable(this)) {
            // Gives queued messages another try each time the screen comes to the foreground with
            // a network.
            SendMessageUtils.resendMessage();
        }
    }

    @Override
    protected void initData() {
        // Caps typed input at MAX_INPUT_SIZE characters; afterTextChanged warns once that limit is
        // reached.
        editInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_SIZE)});
        checkExpiresMessage();
        user = getUserInfo();

        if (user == null) {
            Toast.makeText(this, R.string.toast_message_contacts_error, Toast.LENGTH_SHORT).show();
        } else {
            String title = user.getName();

            if (AndroidUtil.isNotEmpty(user.getUserType())) {
                // The title becomes "name-type" when a user type is present, for example a contact
                // named Li with type Captain shows "Li-Captain".
                title += "-" + user.getUserType();
            }
            titleText.setText(title);
            userId = getIntent().getStringExtra("user_id");

            if (AndroidUtil.isNotEmpty(userId)) {
                // Marks incoming messages read in the database before the first page is queried,
                // so the loaded items already carry their read flags.
                setMessageRead();
                adapter = new CommunicationAdapter(this, userId, getMessage(currentPage),
                        SharedPreferencesUtils.getString(this, "user_head_image", ""),
                        user.getHeadImage());
                adapter.setOnResendListener(new OnMessageResend());
                listView.setAdapter(adapter);
                // Scrolls to the newest message, which is the last item because getMessage
                // reverses its result.
                listView.setSelection(adapter.getCount() - 1);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        ListView lt = (ListView) view;
                        int position = lt.getFirstVisiblePosition();
                        // Reaching the top of the list on any scroll state change loads the next
                        // older page and prepends it.
                        if (position == 0){
                            List<DbMessage> messageList = getMessage(currentPage + 1);
                            if (messageList!=null) {
                                currentPage++;
                                int size = messageList.size();
                                messageList.addAll(adapter.getItemList());
                                adapter.resetDataSource(messageList);
                                // Selecting the old size keeps the previously first item in view,
                                // for example 30 prepended rows put the old row 0 at position 30.
                                listView.setSelection(size);
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
            } else {
                Toast.makeText(this, R.string.toast_message_user_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void applyPermission() {
        if (!btnVoice.hasRecordPermission(getPackageManager())) {
            // Request code 0 is passed; onRequestPermissionsResult only forwards to the
            // superclass, so nothing here reacts to the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    /**
     * 检查信息的过期情况
     * 修改状态值
     */
    private void checkExpiresMessage() {

        try {
            List<DbMessage> list = DBHelper.getDbManager().selector(DbMessage.class)
                    .where("status", "=", 7)
                    .findAll();
            if (AndroidUtil.isNotEmpty(list)) {
                long now = System.currentTimeMillis();
                for (DbMessage items : list) {
                    // Messages still at status 7 more than three minutes (180000 ms) after their
                    // send time are moved to status 5.
                    if (now - items.getSendTime().getTime() > 1000 * 60 * 3) {
                        items.setStatus(5);
                    }
                }
                // The whole selected list is written back, including rows younger than three
                // minutes whose status did not change.
                DBHelper.getDbManager().update(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private User getUserInfo() {
        try {
            // A missing extra yields null and a wrong type throws ClassCastException, which is
            // caught so both cases return null.
            return (User) getIntent().getSerializableExtra("user_info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<DbMessage> getMessage(int page) {

        try {
            // Matches both directions of the conversation: contact to this account, or this
            // account to the contact.
            WhereBuilder whereBuilder = WhereBuilder.b("from", "=", userId)
                    .and("to", "=", user.getUserId())
                    .or(WhereBuilder.b("from", "=", user.getUserId()).and("to", "=", userId));

            // Sorted newest first so offset page * 30 walks back in time, for example page 1
            // returns messages 31 to 60 counted from the newest.
            List<DbMessage> messageList = DBHelper.getDbManager().selector(DbMessage.class)
                    .where(whereBuilder)
                    .orderBy("send_time", true)
                    .limit(30)
                    .offset(page *MAX_PAGE_SIZE)
                    .findAll();

            // Reversed to oldest first, the order the adapter displays.
            Collections.reverse(messageList);

            return messageList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any exception, including a null user; the scroll listener treats null as no
        // further page.
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_edit_send:

                String content = editInput.getText().toString();

                if (AndroidUtil.isEmpty(content)) {
                    Toast.makeText(this, R.string.communication_send_none_input, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The field is cleared before sending, so the typed text is not left behind
                    // even if onSendClick fails.
                    editInput.setText(null);
                }
                onSendClick(content);
                break;
            case R.id.app_back:
                if (adapter != null) {
                    adapter.stopPlayVoice();
                }
                finish();
                break;
            case R.id.bar_edit_type:

                if (inputType == 0) {
                    // Switching to voice hides the soft keyboard before the text field disappears.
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
            case R.id.text_none_signal:
                startActivity(new Intent(this, NetworkUnavailableActivity.class));
            default:
                break;
        }
    }

    private void onSendClick(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, R.string.communication_send_none_input, Toast.LENGTH_SHORT).show();
                return;
            }

            Date now = new Date();
            DbMessage dbMessage = new DbMessage(content);

            // Each message gets a new IdWorker id; receipts, send-status events and resend
            // matching all compare on this msgId.
            dbMessage.setMsgId(IdWorker.getId());
            dbMessage.setTo(user.getUserId());
            dbMessage.setFrom(userId);
            dbMessage.setSendTime(now);
            dbMessage.setStatus(7);
            dbMessage.setType(0);
            // The "01" prefix marks outgoing message flags; confirmation only replaces items whose
            // tag starts with "01".
            dbMessage.setFlag("01" + AndroidUtil.getUUID());

            if (NetWorkUtil.isNetWorkAvailable(this)) {
                SendMessageUtils.sendMessage(dbMessage);
            } else {
                // With no network the message is stored directly at status 5 instead of being
                // handed to SendMessageUtils.
                dbMessage.setStatus(5);
                DBHelper.getDbManager().saveOrUpdate(dbMessage);
            }

            // The item is shown in both branches, and any exception, such as a null user or
            // adapter, is only logged.
            adapter.addDataItem(dbMessage);
            listView.setSelection(adapter.getCount() - 1);
        } catch (Exception e) {
            Log.e(TAG, "onSendClick: 发送数据异常", e);
        }
    }


    /**
     * Disabling makes the field unfocusable, shows a hint in place of input and hides the
     * keyboard; enabling clears that hint.
     */
    private void setSendEnable(boolean enable) {
        if (enable) {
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
     * Builds one queued receipt per group of up to ten messages, each carrying both a JSON BaseMsg
     * and a byte report of the same ids.
     */
    private void setMessageReadReceipt(List<DbMessage> messageList, String flag) {
        if (AndroidUtil.isNotEmpty(messageList)) {
            List<QueueMessage> queueMessages = new ArrayList<>();

            StringBuilder stringBuilder = null;
            List<CommunicationReceipt> receipts = null;
            int index = 0;
            // receipts are sent in batches of ten
            for (DbMessage dbMessage : messageList) {
                // At every tenth index the previous batch is flushed and a new one started; for 23
                // messages this yields batches of 10, 10 and 3, the last sent after the loop.
                if (index % 10 == 0) {
                    if (AndroidUtil.isNotEmpty(receipts)) {
                        // Removes the trailing "|" from the joined ids, for example "11|12|"
                        // becomes "11|12".
                        String cache = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                        QueueMessage queueMessage = new QueueMessage(2, System.currentTimeMillis(), 2, cache);
                        String content = GsonUtil.toJson(receipts);
                        BaseMsg baseMsg = new BaseMsg();
                        baseMsg.setTag(flag);
                        baseMsg.setFromId(userId);
                        baseMsg.setMsgType(2);
                        baseMsg.setContentType(11);
                        baseMsg.setContent(content);
                        queueMessage.setStr(GsonUtil.toJson(baseMsg, true));
                        // The byte form carries "userId|ids" under the fixed interface name; both
                        // forms are attached to the same QueueMessage.
                        InterfaceDataReport report = new InterfaceDataReport(ByteUtil.hexStringToBytes(
                                "000005"),
                                userId + "|" + cache, 0L);
                        byte[] bytes = GenerateByteUtil.getBytes(report);
                        queueMessage.setBytes(bytes);
                        queueMessage.setTime(System.currentTimeMillis());
                        queueMessage.setPriorityType(2);
                        queueMessages.add(queueMessage);
                    }
                    stringBuilder = new StringBuilder();
                    receipts = new ArrayList<>();
                }
                stringBuilder.append(dbMessage.getMsgId()).append("|");
                CommunicationReceipt communicationReceipt = new CommunicationReceipt(String.valueOf(dbMessage.getMsgId()));
                receipts.add(communicationReceipt);
                index++;
            }

            // Sends the final batch, which holds between one and ten receipts whenever the list
            // was non-empty.
            if (AndroidUtil.isNotEmpty(receipts)){
                String cache = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                QueueMessage queueMessage = new QueueMessage(2, System.currentTimeMillis(), 2, cache);
                String content = GsonUtil.toJson(receipts);
                BaseMsg baseMsg = new BaseMsg();
                baseMsg.setTag(flag);
                baseMsg.setFromId(userId);
                baseMsg.setMsgType(2);
                baseMsg.setContentType(11);
                baseMsg.setContent(content);
                queueMessage.setStr(GsonUtil.toJson(baseMsg, true));
                InterfaceDataReport report = new InterfaceDataReport(ByteUtil.hexStringToBytes(
                        "000005"), userId + "|" + cache, 0L);
                byte[] bytes = GenerateByteUtil.getBytes(report);
                queueMessage.setBytes(bytes);
                queueMessage.setTime(System.currentTimeMillis());
                queueMessage.setPriorityType(2);
                queueMessages.add(queueMessage);
            }
            if (AndroidUtil.isNotEmpty(queueMessages)){
                for (QueueMessage message : queueMessages){
                    SendMessageQueue.getInstance().addMessage(message);
                }
            }
        }
    }


    @Override
    public void interfaceResponse(InterfaceDataReport report) {
        super.interfaceResponse(report);

        // The interface name is compared as a hex string; names other than "000004" are ignored.
        String name = ByteUtil.bytesToHexString(report.getInterfaceName());
        if (name == null)
            return;
        try {
            switch (name) {
                case "000004":
                    SendMessageResponse response = GsonUtil.getObject(report.getContent(), SendMessageResponse.class);

                    if (response != null) {
                        DbMessage message = DBHelper.getDbManager().selector(DbMessage.class)
                                .where("msg_id", "=", response.getMsgId())
                                .orderBy("send_time", true)
                                .findFirst();
                        if (message != null) {
                            // A stored status of 3 is left as is and not overwritten with 1.
                            if (message.getStatus() == 3) {
                                return;
                            }
                            message.setStatus(1);
                            DBHelper.getDbManager().update(message, "status");
                            List<DbMessage> messageList = adapter.getItemList();
                            if (AndroidUtil.isNotEmpty(messageList)) {
                                for (DbMessage dbMessage : messageList) {
                                    // The in-memory copy is updated too, so the list redraws
                                    // without reloading from the database.
                                    if (message.getMsgId() == dbMessage.getMsgId()) {
                                        if (dbMessage.getStatus() == 3) {
                                            continue;
                                        }
                                        dbMessage.setStatus(1);
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register call in onStart, so events are only handled while the screen is
        // visible.
        EventBus.getDefault().unregister(this);
        if (adapter != null) {
            adapter.stopPlayVoice();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing cannot exceed the length filter, so the toast appears whenever the text reaches
        // exactly MAX_INPUT_SIZE.
        if (s != null && s.length() >= CommunicationActivity.MAX_INPUT_SIZE) {
            Toast toast = Toast.makeText(this, R.string.toast_input_max_length, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void nonePermission() {
        // Called when recording is attempted without microphone permission.
        applyPermission();
    }

    @Override
    public void start() {
        // Any voice playback is stopped when recording begins.
        if (adapter != null) {
            adapter.stopPlayVoice();
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void stop() {
        File file = btnVoice.getFile();

        // A null file means the recording produced nothing to send.
        if (file == null) {
            Toast.makeText(this, R.string.communication_send_voice_record_fail, Toast.LENGTH_SHORT).show();
        } else {
            String flag = "01" + AndroidUtil.getUUID();
            DbMessage dbMessage = new DbMessage(file.getName());
            dbMessage.setFrom(userId);
            dbMessage.setTo(user.getUserId());
            // Type 3 marks voice messages, whose content holds the absolute path of the recorded
            // file; onResend depends on this.
            dbMessage.setType(3);
            dbMessage.setContent(file.getAbsolutePath());
            dbMessage.setRead(false);
            dbMessage.setUpdateRead(false);
            dbMessage.setStatus(7);
            dbMessage.setMsgId(IdWorker.getId());
            dbMessage.setFlag(flag);
            Date date = new Date();
            dbMessage.setSendTime(date);
            dbMessage.setUpdateTime(date);

            try {
                // The row is saved before sending, and a database failure is only printed, so
                // sending and display still go ahead.
                DBHelper.getDbManager().save(dbMessage);
            } catch (DbException e) {
                e.printStackTrace();
            }
            SendMessageUtils.sendVoiceMessage(dbMessage, file);



            adapter.addDataItem(dbMessage);
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    private void setMessageRead() {
        try {
            // The "02" prefix marks read-receipt flags, kept apart from the "01" flags of outgoing
            // messages.
            String flag = "02" + AndroidUtil.getUUID();
            WhereBuilder whereBuilder = WhereBuilder.b("from", "=", user.getUserId())
                    .and("to", "=", userId);
            // Only incoming messages not yet acknowledged (is_update_read false) need receipts.
            List<DbMessage> updateList = DBHelper.getDbManager().selector(DbMessage.class).where(whereBuilder).and("is_update_read", "=", false).findAll();
            if (AndroidUtil.isNotEmpty(updateList)) {
                // The update covers every message from the contact to this account, not just the
                // selected ones, setting read, acknowledged and the new flag.
                DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("from", "=", user.getUserId())
                        .and("to", "=", userId), new KeyValue("is_read", true), new KeyValue("is_update_read", true), new KeyValue("flag", flag));
                setMessageReadReceipt(updateList, flag);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void receiveSendStatus(QueueMessageResp status) {
        super.receiveSendStatus(status);
        try {
            List<DbMessage> messageList = adapter.getItemList();
            if (AndroidUtil.isNotEmpty(messageList)) {
                for (DbMessage dbMessage : messageList) {
                    // Matches the queue response value against the message id as a string; success
                    // sets status 0, failure status 5, only in memory.
                    if (status.getV().equals(String.valueOf(dbMessage.getMsgId()))) {
                        if (status.isSuccess()) {
                            dbMessage.setStatus(0);
                        } else {
                            dbMessage.setStatus(5);
                        }
                        // There is no break, so every list item with that id is updated.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void initSignal() {
        // The banner shows only when neither a general network nor the satellite network is
        // available.
        if (!NetWorkUtil.isNetWorkAvailable(this)) {
            if (!NetWorkUtil.isSatNetwork(this)) {
                noneNetwork.setVisibility(View.VISIBLE);
            }else {
                noneNetwork.setVisibility(View.GONE);
            }
        } else {
            noneNetwork.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Voice playback is stopped after finish is requested, mirroring the back button in
        // onClick.
        finish();
        if (adapter != null) {
            adapter.stopPlayVoice();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newMessages(NewMessages newMessages) {
        Log.i(TAG, "addMessage: 新增数据");
        List<DbMessage> messages = newMessages.getMessages();

        // One "02" flag is shared by all messages in this event and their receipts.
        String flag = "02" + AndroidUtil.getUUID();

        if (AndroidUtil.isNotEmpty(messages)) {
            List<DbMessage> list = new ArrayList<>();
            for (DbMessage dbMessage : messages) {
                // Only messages sent by the current contact are shown and acknowledged; messages
                // from other senders are still saved below.
                if (dbMessage.getFrom().equals(user.getUserId())) {
                    dbMessage.setRead(true);
                    dbMessage.setUpdateRead(false);
                    dbMessage.setFlag(flag);
                    list.add(dbMessage);
                }
            }
            adapter.addDataItems(list);
            adapter.notifyDataSetChanged();
            setMessageReadReceipt(list, flag);
            listView.setSelection(adapter.getCount() - 1);
            // The ringtone and the local log entry, which records only the first message of the
            // event, run whenever the event carries any message.
            if (AndroidUtil.isNotEmpty(messages)) {
                Ringtone ringtone = AndroidUtil.getCurrentRingtone(getApplicationContext());
                if (ringtone != null) {
                    ringtone.play();
                }

                LocalLogUtil.setWrite("loongshiplog",
                        AndroidUtil.getNowTime()+".txt","MI \uff1a"+"id: "+ SharedPreferencesUtils.getString(MyApplication.getContext(), "user_id")
                                + "\n"+"time: "+ AndroidUtil.getNowTime2() + "\n"+"content: "+messages.get(0).getContent()+"\n"+"type: "+messages.get(0).getType() +
                                "\n"+"sendTime: "+messages.get(0).getSendTime().toString()+"\n"+"updateTime: "+ new Date().toString());
            }

            try {
                // Every message in the event is saved, including those not shown because another
                // contact sent them.
                DBHelper.getDbManager().save(messages);
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newReceipt(NewReadReceipts newReadReceipts) {
        List<DbMessage> items = adapter.getItemList();
        if (AndroidUtil.isNotEmpty(items) && AndroidUtil.isNotEmpty(newReadReceipts.getReceipts())) {
            boolean update = false;
            // Each receipt id is checked against every item, so all matching items are marked read
            // and acknowledged before one redraw.
            for (int i = items.size() - 1; i >= 0; i--) {
                DbMessage items1 = items.get(i);
                for (Long receipt : newReadReceipts.getReceipts()) {
                    if (receipt == items1.getMsgId()) {
                        items1.setRead(true);
                        items1.setUpdateRead(true);
                        update = true;
                    }
                }
            }
            if (update) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void confirmation(Confirmation confirmation) {
        // Only tags starting with "01", which are given to outgoing messages, are handled; the
        // first item from the end with an equal flag is replaced by the confirmed object.
        if (confirmation.getTag().startsWith("01")) {
            List<DbMessage> items = adapter.getItemList();
            for (int i = items.size() - 1; i >= 0; i--) {
                DbMessage item = items.get(i);
                if (item.getFlag().equals(confirmation.getTag())) {
                    items.set(i, (DbMessage) confirmation.getObject());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedNetworkChange(NetworkStatus networkStatus) {
        int currentStatus = NetWorkUtil.getCurrentNetWork(this);
        // Resends only on a change from no network to some network, for example NONE to Wi-Fi, not
        // between two connected states.
        if (nowNetWorkState == NetWorkUtil.NONE_NETWORK && currentStatus != NetWorkUtil.NONE_NETWORK){
            SendMessageUtils.resendMessage();
        }
        nowNetWorkState = currentStatus;
        initSignal();
    }

    class OnMessageResend implements CommunicationAdapter.OnResend {

        @Override
        public void onResend(DbMessage message) {

            // Nothing happens while offline; voice messages are resent from the stored file path,
            // other types go back to status 7 with a new send time.
            if (NetWorkUtil.isNetWorkAvailable(CommunicationActivity.this)) {
                if (message.getType() == 3) {
                    SendMessageUtils.sendVoiceMessage(message, new File(message.getContent()));
                } else {
                    message.setStatus(7);
                    adapter.notifyDataSetChanged();
                    message.setSendTime(new Date());
                    SendMessageUtils.sendMessage(message);
                }
            }
        }
    }

}

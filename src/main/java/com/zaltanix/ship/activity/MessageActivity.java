/*
 * Runs a one-to-one chat screen between the local user, whose id arrives as the "user_id" extra,
 * and a contact passed as the "user_info" extra. History is read from the local database thirty
 * rows per page, newest page first, and older pages are put in front of the list when it is
 * scrolled to the top. Outgoing text goes into the satellite ReportQueue when the current network
 * is the satellite box. Otherwise it goes over the WebSocket when that is connected, and otherwise
 * it is set to status 5; every path then stores the message. Results come back through
 * interfaceResponse, receiveSendStatus and EventBus events, which update list items in place, and
 * the EventBus subscription is active only between onStart and onStop.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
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
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.ByteMessageResponse;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.datainterfaces.Message;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.request.SendMessageResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.model.websocket.Confirmation;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.model.websocket.NewReadReceipts;
import com.zaltanix.ship.model.websocket.message.Communication;
import com.zaltanix.ship.model.websocket.message.CommunicationReceipt;
import com.zaltanix.ship.model.websocket.message.UpLoadVoiceReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.IdWorker;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.ReportQueue;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.view.record.RecordButton;
import com.zaltanix.ship.websocket.WebSocketClient;

import java.io.File;
import java.net.URLEncoder;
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
 * Acts as its own click listener, as the text watcher of the input box and as the callback target
 * of the record button; initLayout wires the watcher and recording callbacks to this instance.
 */
public class MessageActivity extends BaseAppCompatActivity implements View.OnClickListener, TextWatcher, RecordButton.RecordingEvent {
    private static final String TAG = "MessageActivity";

    @ViewInject(R.id.activity_message_list)
    private ListView listView;

    @ViewInject(R.id.activity_title)
    private TextView titleText;

    @ViewInject(R.id.activity_message_none_record)
    private TextView emptyText;

    @ViewInject(R.id.app_back)
    private ImageView imageView;

    @ViewInject(R.id.bar_edit_text)
    private EditText editInput;

    @ViewInject(R.id.bar_edit_type)
    private ImageView btnType;

    @ViewInject(R.id.bar_edit_send)
    private TextView btnSend;

    @ViewInject(R.id.bar_edit_voice)
    private RecordButton btnVoice;

    @ViewInject(R.id.text_none_signal)
    private TextView noneNetwork;

    /**
     * Rebuilt by initData each time it runs, including after onRestart, and holds the loaded
     * messages in oldest-first order.
     */
    private CommunicationAdapter adapter;

    /**
     * The contact whose user id is the other side of every query, send and receipt here.
     */
    private User user;

    /**
     * Local user's id from the "user_id" extra, used as the from field of outgoing messages and
     * the to field of incoming ones.
     */
    private String userId;

    /**
     * 0 while the text box and send button are shown, 1 while the record button is shown; flipped
     * by the bar_edit_type click.
     */
    private int inputType = 0;

    /**
     * Rows per history page; page n skips the n*30 newest rows.
     */
    private static final int MAX_PAGE_SIZE = 30;

    /**
     * Largest number of message ids packed into one satellite read-receipt report by
     * setMessageReadReceipt.
     */
    public static final int MAX_SAT_RECEIPT = 10;

    /**
     * Index of the oldest history page loaded so far; reset to 0 on restart.
     */
    private int currentPage = 0;

    /**
     * Text length at which afterTextChanged shows a warning toast; nothing here trims the text.
     */
    public static final int MAX_INPUT_SIZE  =  40;

    /**
     * 初始化视图
     */
    @Override
    protected void initLayout() {
        listView.setEmptyView(emptyText);
        imageView.setOnClickListener(this);
        noneNetwork.setOnClickListener(this);
        editInput.addTextChangedListener(this);
        btnVoice.addEvent(this);
        // Sets the no-signal banner from current connectivity before any network-change callback
        // arrives.
        initSignal();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the @Subscribe handlers below only run while
        // the screen is started.
        EventBus.getDefault().register(this);
        // While ReportQueue.isQueueFree is false, typing and sending are disabled;
        // receiveSendStatus turns them back on once the queue is free.
        if (ReportQueue.isQueueFree()){
            setSendEnable(true);
        }else {
            setSendEnable(false);
        }
        // The no-network alert is throttled through a stored timestamp to at most once per 10 * 60
        // * 1000 = 600000 ms; the stamp is refreshed whenever that window has passed, even when a
        // network then turns out to be available.
        long lastAlertTime = SharedPreferencesUtils.getLong(this, "last_network_alert_time", 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastAlertTime > 10 * 60 * 1000){
            SharedPreferencesUtils.setLong(this, "last_network_alert_time", currentTime);
            if (!NetWorkUtil.isNetWorkAvailable(this) && !NetWorkUtil.isWifi(this)){
                Utils.noneNetworkAlert(this);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resets paging before initData rebuilds the adapter, so a returning user again sees only
        // the newest thirty messages.
        currentPage = 0;
        initData();
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        // Runs before history is loaded, so expired sends already show their updated status in the
        // list.
        checkExpiresMessage();
        user = getUserInfo();
        // Without the contact there is no peer id for queries or sends, so loading stops here with
        // a toast.
        if (user == null) {
            Toast.makeText(this, R.string.toast_message_contacts_error, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = user.getName();
        // The title is the contact name, with "-" and the user type appended when the type is
        // non-empty, e.g. name "A" and type "B" give "A-B".
        if (AndroidUtil.isNotEmpty(user.getUserType())) {
            title += "-" + user.getUserType();
        }
        titleText.setText(title);
        userId = getIntent().getStringExtra("user_id");
        // setMessageRead must run after userId is set, because its queries match on it.
        if (AndroidUtil.isNotEmpty(userId)) {
            setMessageRead();
            Map<String, String> imageHeads = new HashMap<>(16);
            imageHeads.put(user.getUserId(), user.getName());
            // The adapter gets the local user's id, the first history page, the local head image
            // stored under "user_head_image" and the contact's head image.
            adapter = new CommunicationAdapter(this, userId, getMessage(currentPage, MAX_PAGE_SIZE), SharedPreferencesUtils.getString(this, "user_head_image", ""), user.getHeadImage());
            adapter.setOnResendListener(new OnMessageResend());
            listView.setAdapter(adapter);
            // Scrolls to the last row, which is the newest message because each page is reversed
            // into oldest-first order.
            listView.setSelection(adapter.getCount() - 1);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // Reaching the top on any scroll-state change loads the next older page.
                    // Example: with page 0 (30 rows) shown, page 1 is fetched, its 30 rows go in
                    // front of the current list, and selection moves to index 30 so the row that
                    // was on top stays in view.
                    if (listView.getFirstVisiblePosition() == 0) {
                        List<DbMessage> oldMessages = getMessage(currentPage + 1, MAX_PAGE_SIZE);
                        // currentPage only advances when a page list came back; a failed query
                        // leaves both the page index and the list unchanged.
                        if (oldMessages != null) {
                            currentPage = currentPage + 1;
                            int size = oldMessages.size();
                            oldMessages.addAll(adapter.getItemList());
                            adapter.resetDataSource(oldMessages);
                            listView.setSelection(size);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                }
            });
        } else {
            Toast.makeText(this, R.string.toast_message_user_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_message;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 申请录音权限
     */
    public void applyPermission() {
        // onRequestPermissionsResult here only forwards to the superclass, so after a grant the
        // user has to start recording again.
        if (!btnVoice.hasRecordPermission(getPackageManager())) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 0);
        }
    }

    /**
     * Moves every stored Message at status 7 whose send time is more than 600000 ms (ten minutes)
     * old to status 5, the status sendMessage uses when no channel is available. The whole
     * status-7 list is written back, including rows that did not change, and database errors are
     * only logged.
     */
    private void checkExpiresMessage() {
        try {
            List<Message> messages = DBHelper.getDbManager().selector(Message.class).where("status", "=", 7).findAll();
            if (AndroidUtil.isNotEmpty(messages)) {
                long currentTime = System.currentTimeMillis();
                for (Message message : messages) {
                    if (currentTime - message.getSendTime().getTime() > 10 * 60 * 1000) {
                        message.setStatus(5);
                    }
                }
                DBHelper.getDbManager().update(messages);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取联系人信息
     */
    private User getUserInfo() {
        User user = null;
        try {
            // A missing extra or one that cannot be cast to User leaves null, since the cast
            // exception is caught here.
            user = (User) getIntent().getSerializableExtra("user_info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * 获取历史消息
     *
     * @param currentPage 页数
     * @param pageSize    大小
     */
    private List<DbMessage> getMessage(int currentPage, int pageSize) {
        List<DbMessage> messages = null;
        try {
            // Matches both directions of the conversation: local user to contact, or contact to
            // local user.
            WhereBuilder builder = WhereBuilder.b("from", "=", userId).and("to", "=", user.getUserId()).or(WhereBuilder.b("from", "=", user.getUserId()).and("to", "=", userId));
            // Sorted newest first, so offset page*pageSize walks back in time. For example, page 2
            // with size 30 returns rows 60 to 89 counted from the newest, and the result is then
            // reversed so the adapter receives it oldest-first.
            messages = DBHelper.getDbManager().selector(DbMessage.class).where(builder).orderBy("send_time", true).limit(pageSize).offset(currentPage * pageSize).findAll();
            Collections.reverse(messages);
        } catch (Exception e) {
            // Any failure returns null, which the scroll handler treats as no older page to add.
            e.printStackTrace();
        }
        return messages;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.text_none_signal:
                startActivity(new Intent(this, NetworkUnavailableActivity.class));
                break;
            case R.id.bar_edit_send:
                String content = editInput.getText().toString();
                // An empty box only shows a toast; otherwise the box is cleared first and the text
                // handed to onSendClick.
                if (AndroidUtil.isEmpty(content)) {
                    Toast.makeText(this, R.string.communication_send_none_input, Toast.LENGTH_SHORT).show();
                } else {
                    editInput.setText(null);
                    onSendClick(content);
                }
                break;
            case R.id.bar_edit_type:
                // Switches between text mode (input box and send button) and voice mode (record
                // button), and sets the toggle icon to the mode not currently shown.
                if (inputType == 0) {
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
        }
    }


    /**
     * 发送按钮
     */
    private void onSendClick(String content) {
        try {
            if (!TextUtils.isEmpty(content)) {
                Date date = new Date();
                // A new text message gets a fresh IdWorker id, type 0 and status 7, and is shown
                // in the list before any channel is tried.
                DbMessage message = new DbMessage(content);
                message.setMsgId(IdWorker.getId());
                message.setTo(user.getUserId());
                message.setFrom(userId);
                message.setSendTime(date);
                message.setStatus(7);
                message.setType(0);
                adapter.addDataItem(message);
                // The "01" flag must be set before sendMessage, which uses it as the WebSocket tag
                // that confirmation() matches later; read receipts use "02" instead.
                message.setFlag("01" + AndroidUtil.getUUID());
                listView.setSelection(adapter.getCount() - 1);
                sendMessage(message);
            } else {
                Toast.makeText(this, R.string.communication_send_none_input, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Exceptions are only logged; a message already added to the adapter stays shown.
            Log.e(TAG, "onSendClick: 发送数据异常", e);
        }
    }

    /**
     * 发送消息
     *
     * @param message
     */
    public void sendMessage(DbMessage message) {
        String temp = "";
        try {
            temp = message.getContent().replace("|", URLEncoder.encode("", "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds the satellite payload as six '|'-separated fields: from, to, type, content,
        // message id and send time in milliseconds. If the replace on the content fails, temp
        // keeps its initial value.
        String content = message.getFrom() + "|" + message.getTo() + "|" + message.getType() + "|" + temp + "|" + message.getMsgId() + "|" + message.getSendTime().getTime();
        // 2: 卫星网络
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {
            // The satellite report is sent as interface "000004" with the message id, and the
            // response tag "01" is what receiveSendStatus checks when the queue reports the
            // outcome.
            InterfaceDataReport interfaceDataReport = new InterfaceDataReport(ByteUtil.hexStringToBytes("000004"), content, message.getMsgId());
            ByteMessage byteMessage = new ByteMessage(message.getSendTime(), GenerateByteUtil.getBytes(interfaceDataReport), new ByteMessageResponse(message.getMsgId(), "01"));
            // Priority is the send time in whole seconds, e.g. 123456789 ms gives 123456.
            byteMessage.setPriority((int) (message.getSendTime().getTime() / 1000));
            ReportQueue.init().addReport(byteMessage);
            // Re-checks the queue after adding, so input is disabled while this report is waiting.
            if (ReportQueue.isQueueFree()){
                setSendEnable(true);
            }else{
                setSendEnable(false);
            }
        } else if (WebSocketClient.getInstance().isConnect()) {
            // WebSocket path: a BaseMsg of type 2 and content type 0 that wraps the JSON
            // Communication, tagged with the message flag so the server's confirmation can find
            // this item.
            Communication communication = new Communication();
            communication.setContent(message.getContent());
            BaseMsg baseMsg = new BaseMsg();
            baseMsg.setFromId(message.getFrom());
            baseMsg.setToId(message.getTo());
            baseMsg.setMsgType(2);
            baseMsg.setContentType(0);
            baseMsg.setTag(message.getFlag());
            baseMsg.setContent(GsonUtil.toJson(communication, true));
            WebSocketClient.getInstance().sendMsg(GsonUtil.toJson(baseMsg, true));
        } else {
            // With no channel the message is set to status 5 at once and the list is refreshed.
            message.setStatus(5);
            adapter.notifyDataSetChanged();
        }
        try {
            // Stored after every branch, with whatever status that branch left.
            DBHelper.getDbManager().saveOrUpdate(message);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void setSendEnable(boolean enable){
        // Disabling removes focus, shows a hint, disables the send button and hides the keyboard;
        // enabling clears the hint and restores focusability.
        if (enable){
            editInput.setFocusable(true);
            editInput.setHint(null);
            editInput.setFocusableInTouchMode(true);
            btnSend.setEnabled(true);
        }else{
            editInput.setFocusable(false);
            editInput.setHint(R.string.hint_input_comm_disable);
            editInput.setFocusableInTouchMode(false);
            btnSend.setEnabled(false);
            AndroidUtil.hideInput(editInput);
        }
    }

    /**
     * 消息标记为已读
     *
     * @param messages
     */
    private void setMessageReadReceipt(List<DbMessage> messages, String tag) {
        // The satellite branch packs the ids of messages not yet satellite-read into "000005"
        // reports of at most MAX_SAT_RECEIPT ids each, with content userId followed by "|id" per
        // message. Example: 23 such messages give reports of 10, 10 and 3 ids, flushed when the
        // counter reaches 10 and 20 and once more after the loop.
        int current = NetWorkUtil.getCurrentNetWork(this);
        if (current == NetWorkUtil.SAT_CONBOX) {
            int i = 0;
            List<ByteMessage> byteMessages = new ArrayList<>();
            StringBuilder content = new StringBuilder();
            List<Long> ids = new ArrayList<>();
            for (DbMessage message : messages) {
                if (!message.isSatRead()) {
                    // At i = 0 the builder is still empty, so nothing is flushed and only a new
                    // batch is started.
                    if (i % MAX_SAT_RECEIPT == 0) {
                        if (AndroidUtil.isNotEmpty(content.toString())) {
                            InterfaceDataReport interfaceDataReport = new InterfaceDataReport(ByteUtil.hexStringToBytes("000005"), content.toString(), 0);
                            ByteMessageResponse response = new ByteMessageResponse(0, "02");
                            // Copies the id list, because ids is cleared and reused for the next
                            // batch.
                            response.setMessageIds(new ArrayList<>(ids));
                            ByteMessage byteMessage = new ByteMessage(null, GenerateByteUtil.getBytes(interfaceDataReport), response);
                            byteMessages.add(byteMessage);
                        }
                        content = new StringBuilder(userId);
                        ids.clear();
                    }
                    content.append("|").append(message.getMsgId());
                    ids.add(message.getMsgId());
                    i++;
                }
            }
            // Flushes the last, possibly partial, batch; with no qualifying messages the builder
            // stays empty and nothing is queued.
            if (AndroidUtil.isNotEmpty(content.toString())) {
                InterfaceDataReport interfaceDataReport = new InterfaceDataReport(ByteUtil.hexStringToBytes("000005"), content.toString(), 0);
                ByteMessageResponse response = new ByteMessageResponse(0, "02");
                response.setMessageIds(new ArrayList<>(ids));
                ByteMessage byteMessage = new ByteMessage(null, GenerateByteUtil.getBytes(interfaceDataReport), response);
                byteMessages.add(byteMessage);
            }
            if (AndroidUtil.isNotEmpty(byteMessages)) {
                ReportQueue.init().addReports(byteMessages);
            }
        } else {
            // The non-satellite branch gives every message the shared tag and marks it read in
            // memory, then sends all their ids as CommunicationReceipts in one BaseMsg of type 2
            // and content type 11.
            List<CommunicationReceipt> receipts = new ArrayList<>();
            for (DbMessage message : messages) {
                message.setFlag(tag);
                message.setRead(true);
                receipts.add(new CommunicationReceipt(String.valueOf(message.getMsgId())));
            }
            String json = GsonUtil.toJson(receipts);
            BaseMsg baseMsg = new BaseMsg();
            baseMsg.setTag(tag);
            baseMsg.setMsgType(2);
            baseMsg.setContentType(11);
            baseMsg.setContent(json);
            WebSocketClient.getInstance().sendMsg(GsonUtil.toJson(baseMsg, true));
        }
    }

    @Override
    public void interfaceResponse(InterfaceDataReport report) {
        super.interfaceResponse(report);
        // The interface name bytes become a hex id that selects the handler; only "000004", the
        // reply to a satellite text send, is handled here.
        String id = ByteUtil.bytesToHexString(report.getInterfaceName());
        if (id != null){
            try {
                switch (id) {
                    case "000004":
                        SendMessageResponse response = GsonUtil.getObject(report.getContent(), SendMessageResponse.class);
                        if (response != null) {
                            // Takes the newest stored row with this message id (send_time
                            // descending) and, unless it is at status 3, sets it to status 1,
                            // writing only the status column.
                            Message oldMessage = DBHelper.getDbManager().selector(Message.class).where("message_id", "=", response.getMsgId()).orderBy("send_time", true).findFirst();
                            if (oldMessage != null && oldMessage.getStatus() != 3) {
                                oldMessage.setStatus(1);
                                DBHelper.getDbManager().update(oldMessage, "status");
                                List<DbMessage> dbMessageList = adapter.getItemList();
                                if (AndroidUtil.isNotEmpty(dbMessageList)) {
                                    for (DbMessage datum : dbMessageList) {
                                        // Applies the same change to the first matching list item
                                        // not at status 3, then stops searching.
                                        if ((oldMessage.getMessageId() == datum.getMsgId()) && datum.getStatus() != 3) {
                                            datum.setStatus(1);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Voice playback is stopped only when an adapter was built.
        EventBus.getDefault().unregister(this);
        if (adapter != null) {
            adapter.stopPlayVoice();
        }
    }

    /**
     * RecordButton's start and cancel callbacks need no action on this screen.
     */
    @Override
    public void start() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void nonePermission() {
        // Called by RecordButton when it lacks the recording permission.
        applyPermission();
    }

    @Override
    public void stop() {
        // Called when recording ends; a null file means nothing was recorded and only a toast is
        // shown.
        File file = btnVoice.getFile();
        if (file == null) {
            Toast.makeText(this, R.string.communication_send_voice_record_fail, Toast.LENGTH_SHORT).show();
        } else {
            String tag = "01" + AndroidUtil.getUUID();
            DbMessage message = new DbMessage(file.getName());
            message.setFrom(userId);
            message.setTo(user.getUserId());
            // Voice messages are type 3, keep the file's absolute path as content, start at status
            // 7 and carry their own "01" tag.
            message.setType(3);
            message.setContent(file.getAbsolutePath());
            message.setRead(true);
            message.setUpdateRead(true);
            message.setStatus(7);
            message.setMsgId(IdWorker.getId());
            message.setFlag(tag);
            Date date = new Date();
            message.setSendTime(date);
            message.setUpdateTime(date);
            try {
                // Stored before any upload is tried; with the socket down nothing is sent, and the
                // item stays at status 7 until a network change or checkExpiresMessage moves it to
                // 5.
                DBHelper.getDbManager().save(message);
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (WebSocketClient.getInstance().isConnect()) {
                // Uploaded as a binary UpLoadVoiceReport with the file bytes and the same "01"
                // tag, so confirmation() can match the reply.
                UpLoadVoiceReport report = new UpLoadVoiceReport(message.getFrom(), message.getTo(), "", tag, file.getName(), String.valueOf(message.getType()), AndroidUtil.fileToBytes(file));
                WebSocketClient.getInstance().sendMsg(GenerateByteUtil.getBytes(report));
            }
            adapter.addDataItem(message);
        }
    }

    /**
     * 设置消息为已读
     */
    private void setMessageRead() {
        try {
            // One "02" tag is shared by every receipt in this pass.
            String tag = "02" + AndroidUtil.getUUID();
            WhereBuilder builder = WhereBuilder.b("from", "=", user.getUserId()).and("to", "=", userId);
            // Selected before the updates; the selection and the flag update both filter on
            // is_update_read = false, so stored flags equal the tag sent with the receipts.
            List<DbMessage> messages = DBHelper.getDbManager().selector(DbMessage.class).where(builder).and("is_update_read", "=", false).findAll();
            // Marks every unread message from the contact as read.
            DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("from", "=", user.getUserId()).and("to", "=", userId).and("is_read", "=", false), new KeyValue("is_read", true));
            DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("from", "=", user.getUserId()).and("to", "=", userId).and("is_update_read", "=", false), new KeyValue("flag", tag));
            if (AndroidUtil.isNotEmpty(messages)) {
                setMessageReadReceipt(messages, tag);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void receiveSendStatus(ByteMessageResponse response) {
        super.receiveSendStatus(response);
        try {
            // Only responses tagged "01", from text sends, change status: every list item with the
            // response's message id is set to status 0. Receipt reports tagged "02" skip this.
            if (response.isSuccess() && "01".equals(response.getTag())) {
                List<DbMessage> messages = adapter.getItemList();
                if (AndroidUtil.isNotEmpty(messages)) {
                    for (DbMessage message : messages) {
                        if (response.getMessageId() == message.getMsgId()) {
                            message.setStatus(0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            // This method only re-enables input; disabling happens in onStart and sendMessage.
            if (ReportQueue.isQueueFree()){
                setSendEnable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initSignal(){
        // The banner shows only when no network is available and the current network is not the
        // satellite box, so satellite counts as having signal.
        if (!NetWorkUtil.isNetWorkAvailable(this)) {
            if (NetWorkUtil.getCurrentNetWork(this) != NetWorkUtil.SAT_CONBOX) {
                //没有网络
                noneNetwork.setVisibility(View.VISIBLE);
            } else {
                //使用卫星
                noneNetwork.setVisibility(View.GONE);
            }
        }else{
            noneNetwork.setVisibility(View.GONE);
        }
    }


    @Override
    public void receivedNetworkChange(NetworkStatus status) {
        super.receivedNetworkChange(status);
        initSignal();
        // Any network change moves in-memory items at status 7 to status 5; stored rows keep their
        // status until checkExpiresMessage runs.
        List<DbMessage> messages = adapter.getItemList();
        if (AndroidUtil.isNotEmpty(messages)){
            boolean needUpdate = false;
            for (DbMessage message : messages) {
                if (message.getStatus() == 7){
                    message.setStatus(5);
                    needUpdate = true;
                }
            }
            if (needUpdate){
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Resend from the adapter: status back to 7 and a new send time, then sendMessage, which keeps
     * the original id and flag so later replies still match.
     */
    class OnMessageResend implements CommunicationAdapter.OnResend {

        @Override
        public void onResend(DbMessage message) {
            message.setStatus(7);
            adapter.notifyDataSetChanged();
            // The new send time also changes the satellite priority and the timestamp field of the
            // payload.
            message.setSendTime(new Date());
            sendMessage(message);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires on every edit once the text has at least 40 characters, so each further keystroke
        // shows the toast again.
        if (s != null && s.length() >= MAX_INPUT_SIZE) {
            Toast toast = Toast.makeText(this, R.string.toast_input_max_length, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Delivered on the main thread. Only messages from the current contact are added to the list,
     * marked read with a fresh "02" tag and answered with read receipts; the whole batch,
     * including messages from others, is then stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newMessages(NewMessages newMessages){
        Log.i(TAG, "addMessage: 新增数据");
        List<DbMessage> newMessageList = newMessages.getMessages();
        String tag = "02" + AndroidUtil.getUUID();
        if (AndroidUtil.isNotEmpty(newMessageList)){
            List<DbMessage> toDbMessages = new ArrayList<>();
            for (DbMessage message : newMessageList) {
                // Messages from anyone else are left unchanged and are only stored.
                if (message.getFrom().equals(user.getUserId())) {
                    message.setRead(true);
                    message.setUpdateRead(false);
                    message.setFlag(tag);
                    toDbMessages.add(message);
                }
            }
            adapter.addDataItems(toDbMessages);
            adapter.notifyDataSetChanged();
            setMessageReadReceipt(toDbMessages, tag);
            listView.setSelection(adapter.getCount() - 1);
            try {
                // Stored after the flags were set, so the contact's messages are saved already
                // marked read.
                DBHelper.getDbManager().save(newMessageList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newReceipt(NewReadReceipts newReadReceipts){
        // Every list item, newest first, is compared with every receipt id; matches are marked
        // read and read-updated in memory only, and the list is refreshed once at the end.
        boolean needNotify = false;
        List<DbMessage> messages = adapter.getItemList();
        if (AndroidUtil.isNotEmpty(messages) && AndroidUtil.isNotEmpty(newReadReceipts.getReceipts())){
            for (int i = messages.size() - 1; i >= 0; i--) {
                DbMessage dbMessage = messages.get(i);
                for (Long receipt : newReadReceipts.getReceipts()) {
                    if (receipt == dbMessage.getMsgId()){
                        dbMessage.setRead(true);
                        dbMessage.setUpdateRead(true);
                        needNotify = true;
                    }
                }
            }
            if (needNotify){
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void confirmation(Confirmation confirmation){
        // Only "01" tags belong to sends, so receipt confirmations are ignored. The search runs
        // from the end, where recent sends sit, and replaces the first item with the same flag by
        // the confirmation's object.
        if (confirmation.getTag().startsWith("01")) {
            List<DbMessage> messages = adapter.getItemList();
            for (int i = messages.size() - 1; i >= 0; i--) {
                DbMessage message = messages.get(i);
                if (message.getFlag().equals(confirmation.getTag())) {
                    messages.set(i, (DbMessage) confirmation.getObject());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

        }
    }
}

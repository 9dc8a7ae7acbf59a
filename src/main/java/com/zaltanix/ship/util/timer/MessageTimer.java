/*
 * Polls a server for one-to-one and group messages and merges them into two local database tables.
 * syncMessage takes the earlier of the two tables' newest update times as the lower bound and
 * posts it with the user id; on success it hands each returned list to updateMessage or
 * updateGroupMessage. Those split items into unseen ones, built per type via getNewMessage or
 * getNewGroupMessage, and known unread ones whose read flag is refreshed, then save and announce
 * them over EventBus. Static state (timer, userId, init) is shared across calls, so init() must
 * run before syncing, and stop() shuts down the executor held by the static instance.
 */
package com.zaltanix.ship.util.timer;

import android.util.Log;
import android.util.LongSparseArray;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupMessageStatus;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.request.SyncMessage;
import com.zaltanix.ship.model.request.SyncMessages;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;

/**
 * 同步消息的定时器
 */
public class MessageTimer {

    /**
     * Used as both the period of scheduleAtFixedRate and, together with TimeUnit.SECONDS, its
     * unit.
     */
    private static final int INTERVAL = 5; //同步消息记录的轮询间隔(秒)
    /**
     * Compared with the server's isRead, isAt and isSendBySat strings; calling equals on the
     * constant means a null or any other value simply counts as false.
     */
    private static final String MESSAGE_READ = "1"; //消息的已读标识

    private static final String TAG = "MessageTimer";

    /**
     * Created by startTimer and set back to null by stop, so a non-null live executor means
     * polling is scheduled.
     */
    private ScheduledExecutorService service = null; //消息同步线程池
    /**
     * Replaced on each init() call that finds a non-empty user id; stop() reaches the executor
     * only through this field.
     */
    private static MessageTimer timer = null;
    /**
     * Recomputed on every syncMessage call and read by newGroupPortCallMsg and
     * newGroupNotifyAreaMsg to mark those messages as read during a first sync.
     */
    private static boolean init = false;
    private Map<String, String> userMmsi = null;//用户绑定的mmsi关系
    /**
     * Read from shared preferences in init(); sent in the request body and compared with the
     * sender id in the group builders, so init() must have run with a stored id.
     */
    private static String userId = null; //用户id注入

    /**
     * Private, so instances come only from init().
     */
    private MessageTimer() {
    }

    /**
     * Rereads the stored user id on every call and builds a fresh instance only when it is
     * non-empty; otherwise it returns whatever instance already exists, or null if none was ever
     * made. The new instance has no executor yet.
     */
    public static MessageTimer init() {
        userId = SharedPreferencesUtils.getString(MyApplication.getContext(), "user_id", null);
        if (AndroidUtil.isNotEmpty(userId)) {
            timer = new MessageTimer();
        }
        return timer;
    }

    /**
     * A new executor is made only when none exists or the old one was shut down, so repeated calls
     * do not stack a second schedule on a live one.
     */
    private void startTimer() {
        if (service == null || service.isShutdown() || service.isTerminated()) {
            service = Executors.newSingleThreadScheduledExecutor();
            // The first run starts with no delay, then one run every INTERVAL seconds; each run
            // calls syncMessage with no listener.
            service.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Catching here matters because scheduleAtFixedRate suppresses all later runs
                    // once a task throws.
                    try {
                        syncMessage(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, INTERVAL, TimeUnit.SECONDS);
        }

    }

    /**
     * 同步消息记录
     */
    public void syncMessage(final SyncListener listener) throws Exception {
        // With the descending flag set, findFirst yields the row with the latest update_time, or
        // null when the table is empty.
        final DbMessage lastMsg = DBHelper.getDbManager().selector(DbMessage.class).orderBy("update_time", true).findFirst();
        final DbGroupMessage lastGroupMsg = DBHelper.getDbManager().selector(DbGroupMessage.class).orderBy("update_time", true).findFirst();
        // The default lower bound is thirty days before now; it is used for any table that has no
        // row with an update time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        long last;
        long lastMessageTime = calendar.getTime().getTime();
        long lastGroupMessageTime = calendar.getTime().getTime();
        if (lastMsg != null && lastMsg.getUpdateTime() != null) {
            lastMessageTime = lastMsg.getUpdateTime().getTime();
        }
        if (lastGroupMsg != null && lastGroupMsg.getUpdateTime() != null) {
            lastGroupMessageTime = lastGroupMsg.getUpdateTime().getTime();
        }
        // The smaller of the two times is kept so that neither stream misses messages. For
        // example, if the newest private row is at t=5000 ms and the newest group row is at t=3000
        // ms, the request asks from 3000, and private messages already stored are matched by id
        // later instead of being duplicated.
        last = lastMessageTime > lastGroupMessageTime ? lastGroupMessageTime : lastMessageTime;
        //初始化标记，第一次登录后同步消息
        init = (last == calendar.getTime().getTime()); //初始化默认显示最近一个月的所有消息
        BaseRequestParams params = BaseRequestParams.getRequestParams("00006c");
        // The body value is the user id and the lower bound in milliseconds joined by a pipe, e.g.
        // "42|3000".
        params.addBodyParameter("v", userId + "|" + last);
        // The post is asynchronous: syncMessage returns before any callback fires, so callers
        // learn of completion only through the listener.
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // onResponse fires as soon as a body arrives, before parsing; onEnd follows
                // whether or not the body held results.
                if (listener != null)
                    listener.onResponse();
                SyncMessages syncMessages = GsonUtil.getObject(result, SyncMessages.class);
                // An unparsable body or one without results ends the sync with no database change.
                if (syncMessages == null || syncMessages.getResults() == null) {
                    if (listener != null)
                        listener.onEnd();
                    return;
                }
                //此结构转换成数据库消息实体bean，并判断消息的类型
                List<SyncMessage> messages = syncMessages.getResults().getMessages();
                List<SyncMessage> messagesGroup = syncMessages.getResults().getGroupMessages();
                // The two lists are handled independently; an empty or missing list skips only its
                // own update.
                if (AndroidUtil.isNotEmpty(messages)) {
                    updateMessage(messages);
                }
                if (AndroidUtil.isNotEmpty(messagesGroup)) {
                    updateGroupMessage(messagesGroup);
                }
                if (listener != null)
                    listener.onEnd();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (listener != null)
                    listener.onError(null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (listener != null)
                    listener.onError(null);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 用户消息记录
     */
    private void updateMessage(List<SyncMessage> messages) {
        // Ids that are not numeric are skipped here and again in the second loop, so such items
        // are neither looked up nor stored.
        List<Long> existMsgIds = new ArrayList<>();
        List<DbMessage> existNewMsg = new ArrayList<>();
        List<DbMessage> existUpdateMsg = new ArrayList<>();
        for (SyncMessage syncMessage : messages) {
            if (AndroidUtil.isNumber(syncMessage.getMessageId())) {
                existMsgIds.add(Long.valueOf(syncMessage.getMessageId()));
            }
        }
        try {
            // A single IN query fetches every already-stored row at once, rather than one query
            // per incoming message.
            List<DbMessage> dbMessages = DBHelper.getDbManager().selector(DbMessage.class).where("msg_id", "in", existMsgIds).findAll();
            // Keyed by msg_id so each incoming item finds its stored row with one lookup.
            LongSparseArray<DbMessage> dbMessageLongSparseArray = new LongSparseArray<>();
            if (AndroidUtil.isNotEmpty(dbMessages)) {
                for (DbMessage dbMessage : dbMessages) {
                    dbMessageLongSparseArray.put(dbMessage.getMsgId(), dbMessage);
                }
            }
            for (SyncMessage syncMessage : messages) {
                if (AndroidUtil.isNumber(syncMessage.getMessageId())) {
                    DbMessage dbMessage = dbMessageLongSparseArray.get(Long.valueOf(syncMessage.getMessageId()));
                    // An unknown id goes through getNewMessage; a null result (unknown or
                    // non-numeric type, bad send time, a build exception, or type 10, which stores
                    // itself) is dropped.
                    if (dbMessage == null) {
                        dbMessage = getNewMessage(syncMessage);
                        if (dbMessage != null) {
                            existNewMsg.add(dbMessage);
                        }
                        continue;
                    }
                    // Only rows still unread locally take the server's read state; once a row is
                    // read locally, later server values are ignored. Each update stamps the
                    // current time, which raises the next sync's lower bound.
                    if (!dbMessage.isRead()) {
                        //仅检测已读时间
                        dbMessage.setRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
                        dbMessage.setUpdateRead(dbMessage.isRead());
                        dbMessage.setUpdateTime(new Date());
                        existUpdateMsg.add(dbMessage);
                    }
                }
            }
            // New rows are written in one batch, and the event is posted only if someone
            // subscribes to it, so nothing is queued for later subscribers.
            if (AndroidUtil.isNotEmpty(existNewMsg)) {
                DBHelper.getDbManager().saveOrUpdate(existNewMsg);
                NewMessages newMessageRemind = new NewMessages(existNewMsg);
                //同步消息更新至未读数量
                if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                    EventBus.getDefault().post(newMessageRemind);
                }
            }
            // Runs after the insert, so a DbException here leaves the new rows saved but the read
            // updates unwritten.
            if (AndroidUtil.isNotEmpty(existUpdateMsg))
                DBHelper.getDbManager().update(existUpdateMsg);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            if (userMmsi != null)
                userMmsi = null;
        }
    }


    /**
     * 用户群组消息记录
     */
    private void updateGroupMessage(List<SyncMessage> messages) {
        // Same flow as updateMessage, but for group rows and group builders.
        List<Long> existMsgIds = new ArrayList<>();
        List<DbGroupMessage> existNewMsg = new ArrayList<>();
        List<DbGroupMessage> existUpdateMsg = new ArrayList<>();
        for (SyncMessage syncMessage : messages) {
            if (AndroidUtil.isNumber(syncMessage.getMessageId())) {
                existMsgIds.add(Long.valueOf(syncMessage.getMessageId()));
            }
        }
        try {
            List<DbGroupMessage> dbMessages = DBHelper.getDbManager().selector(DbGroupMessage.class).where("msg_id", "in", existMsgIds).findAll();
            LongSparseArray<DbGroupMessage> dbMessageLongSparseArray = new LongSparseArray<>();
            if (AndroidUtil.isNotEmpty(dbMessages)) {
                for (DbGroupMessage dbMessage : dbMessages) {
                    dbMessageLongSparseArray.put(dbMessage.getMsgId(), dbMessage);
                }
            }
            for (SyncMessage syncMessage : messages) {
                if (AndroidUtil.isNumber(syncMessage.getMessageId())) {
                    DbGroupMessage dbMessage = dbMessageLongSparseArray.get(Long.valueOf(syncMessage.getMessageId()));
                    if (dbMessage == null) {
                        dbMessage = getNewGroupMessage(syncMessage);
                        if (dbMessage != null) {
                            existNewMsg.add(dbMessage);
                        }
                        continue;
                    }
                    // Unlike the private path, only the updateRead flag takes the server value;
                    // the row's own read flag is left unchanged.
                    if (!dbMessage.isRead()) {
                        //仅检测已读时间
                        dbMessage.setUpdateRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
                        dbMessage.setUpdateTime(new Date());
                        existUpdateMsg.add(dbMessage);
                    }
                }
            }
            if (AndroidUtil.isNotEmpty(existNewMsg)) {
                DBHelper.getDbManager().saveOrUpdate(existNewMsg);
                NewGroupMessages newMessageRemind = new NewGroupMessages(existNewMsg);
                //同步消息更新至未读数量
                if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                    EventBus.getDefault().post(newMessageRemind);
                }
            }
            if (AndroidUtil.isNotEmpty(existUpdateMsg)) {
                DBHelper.getDbManager().update(existUpdateMsg);
            }

            // After each group merge that reaches this point, the status table is created from its
            // own statement if it does not exist yet.
            if (!DBHelper.getDbManager().getTable(DbGroupMessageStatus.class).tableIsExists()) {
                /**
                 * 添加个人电台消息状态表
                 */
                DBHelper.getDbManager().getDatabase().execSQL(DbGroupMessageStatus.createTable());
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            if (userMmsi != null)
                userMmsi = null;
        }
    }

    /**
     * 获取新的消息实体-个人消息记录
     */
    private DbMessage getNewMessage(SyncMessage syncMessage) {
        // A non-numeric type yields null, so the caller does not store the item.
        if (!AndroidUtil.isNumber(syncMessage.getMsgType())) {
            return null;
        }
        //消息类型值
        int msgType = Integer.valueOf(syncMessage.getMsgType());
        DbMessage newMsg = null;
        // Types 4 to 7 share one builder that copies the numeric type into the row. Type 10 saves
        // its row itself and returns nothing, so newMsg stays null and updateMessage does not
        // store it a second time. Any unlisted type leaves newMsg null.
        switch (msgType) {
            case 0:
                newMsg = newMessageMsg(syncMessage);
                break;
            case 3:
                newMsg = newVoiceMsg(syncMessage);
                break;
            case 4:
                newMsg = newPortCallMsg(syncMessage);
                break;
            case 5:
                newMsg = newPortCallMsg(syncMessage);
                break;
            case 6:
                newMsg = newPortCallMsg(syncMessage);
                break;
            case 7:
                newMsg = newPortCallMsg(syncMessage);
                break;
            case 8:
                newMsg = newPositionReportMsg(syncMessage);
                break;
            case 9:
                newMsg = newAlertReportMsg(syncMessage);
                break;
            case 10:
                newNotifyAreaMsg(syncMessage);
                break;
        }
        return newMsg;
    }


    /**
     * 获取新的消息实体-用户消息类型
     */
    private DbMessage newMessageMsg(SyncMessage syncMessage) {

        // Any exception, such as a malformed id, is caught and yields null.
        try {
            DbMessage message = new DbMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
            message.setUpdateRead(message.isRead());
            message.setType(0);
            message.setTitle(null);
            message.setContent(syncMessage.getContent());
            message.setFooter(null);
            message.setMmsi(null);
            message.setImage(null);
            // The row is returned only when the send time is numeric; otherwise the built object
            // is discarded and null comes back.
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                // The update time is local wall-clock time, not the send time, and it is this
                // value that the next syncMessage uses as its lower bound.
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取新的消息实体-语音
     */
    private DbMessage newVoiceMsg(SyncMessage syncMessage) {
        try {
            DbMessage message = new DbMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
            message.setUpdateRead(message.isRead());
            message.setType(3);
            message.setTitle(null);
            // Content holds two parts split on "~": the first becomes the url and the second a
            // file name under the local recording folder. For example, "abc~r1.amr" gives url
            // "abc" and content "<recording dir>/r1.amr". With fewer than two parts both stay
            // unset, and null content throws, which is caught and yields null.
            String[] voicePath = syncMessage.getContent().split("~");
            if (voicePath.length >= 2) {
                message.setContent(Utils.getRecordingPath(MyApplication.getContext()) + "/" + voicePath[1]);//本地名
                message.setUrl(voicePath[0]);//线上名
            }
            message.setFooter(null);
            message.setMmsi(null);
            message.setImage(null);
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取新的消息实体-航次信息
     */
    private DbMessage newPortCallMsg(SyncMessage syncMessage) {
        try {
            DbMessage message = new DbMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
            // Unlike the other builders, updateRead starts false whatever the server's read flag
            // says.
            message.setUpdateRead(false);//默认为未读
            message.setType(Integer.valueOf(syncMessage.getMsgType()));
            message.setTitle(null);
            message.setFooter(null);
            message.setImage(null);
            message.setAutoAnalyse(true);//消息详情是否进行缺省问题分析操作
            // Content is copied only inside this branch, so it is set only on rows that are
            // returned.
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setContent(syncMessage.getContent());
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取新的消息实体-区域消息
     */
    private void newNotifyAreaMsg(SyncMessage syncMessage) {
        // Builds one row and saves it directly rather than returning it. Read is always false, and
        // no sender, recipient or update time is set.
        List<DbMessage> newMsg = new ArrayList<>();
        DbMessage message = new DbMessage();
        if (!AndroidUtil.isNumber(syncMessage.getMessageId())) {
            return;
        }
        message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
        message.setRead(false);
        message.setType(10);
        message.setTitle(null);
        message.setFooter(null);
        message.setMmsi(null);
        if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
            message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
        } else {
            return;
        }
        message.setContent(syncMessage.getContent());
        newMsg.add(message);
        //覆盖更新
        if (AndroidUtil.isNotEmpty(newMsg)) {
            try {
                DBHelper.getDbManager().saveOrUpdate(newMsg);
                // The saved DbMessage itself is posted, not a NewMessages wrapper, so only
                // DbMessage subscribers receive it.
                if (EventBus.getDefault().hasSubscriberForEvent(DbMessage.class)) {
                    EventBus.getDefault().post(newMsg.get(newMsg.size() - 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取新的消息实体-动力信息
     */
    private DbMessage newPositionReportMsg(SyncMessage syncMessage) {
        // Same shape as newAlertReportMsg: the read and updateRead flags follow the server's
        // isRead value.
        try {
            DbMessage message = new DbMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
            message.setUpdateRead(message.isRead());
            message.setType(Integer.valueOf(syncMessage.getMsgType()));
            message.setTitle(null);
            message.setFooter(null);
            message.setImage(null);
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setContent(syncMessage.getContent());
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取新的消息实体-告警信息
     */
    private DbMessage newAlertReportMsg(SyncMessage syncMessage) {
        // Identical in effect to newPositionReportMsg; only the type copied from the item differs.
        try {
            DbMessage message = new DbMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setRead(MESSAGE_READ.equals(syncMessage.getIsRead()));
            message.setUpdateRead(message.isRead());
            message.setType(Integer.valueOf(syncMessage.getMsgType()));
            message.setTitle(null);
            message.setFooter(null);
            message.setImage(null);
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setContent(syncMessage.getContent());
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取新的消息实体-群组记录
     */
    private DbGroupMessage getNewGroupMessage(SyncMessage syncMessage) {
        // Mirrors getNewMessage for group rows, with the same mapping from type to builder and the
        // same null outcomes.
        if (!AndroidUtil.isNumber(syncMessage.getMsgType())) {
            return null;
        }
        //消息类型值
        int msgType = Integer.valueOf(syncMessage.getMsgType());
        DbGroupMessage newMsg = null;
        switch (msgType) {
            case 0:
                newMsg = newGroupMessageMsg(syncMessage);
                break;
            case 3:
                newMsg = newGroupVoiceMsg(syncMessage);
                break;
            case 4:
                newMsg = newGroupPortCallMsg(syncMessage);
                break;
            case 5:
                newMsg = newGroupPortCallMsg(syncMessage);
                break;
            case 6:
                newMsg = newGroupPortCallMsg(syncMessage);
                break;
            case 7:
                newMsg = newGroupPortCallMsg(syncMessage);
                break;
            case 8:
                newMsg = newGroupPositionReportMsg(syncMessage);
                break;
            case 9:
                newMsg = newGroupAlertReportMsg(syncMessage);
                break;
            case 10:
                newGroupNotifyAreaMsg(syncMessage);
                break;
        }
        return newMsg;
    }

    /**
     * 获取新的消息实体-用户消息类型
     */
    private DbGroupMessage newGroupMessageMsg(SyncMessage syncMessage) {
        try {
            DbGroupMessage message = new DbGroupMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setGroupId(syncMessage.getGroupId());//添加群组id
            // A message whose sender id equals this user's id is treated as read regardless of the
            // server flag.
            boolean isRead = MESSAGE_READ.equals(syncMessage.getIsRead()) || userId.equals(syncMessage.getFromId());
            message.setRead(isRead);
            message.setUpdateRead(isRead);
            // The at-mention flag and the send-device flag both count as true only for "1".
            message.setAt(MESSAGE_READ.equals(syncMessage.getIsAt()));//是否提醒
            message.setType(0);
            message.setTitle(null);
            message.setContent(syncMessage.getContent());
            message.setFooter(null);
            message.setMmsi(null);
            message.setSendDevice(MESSAGE_READ.equals(syncMessage.getIsSendBySat()));
            message.setImage(null);
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取新的消息实体-语音
     */
    private DbGroupMessage newGroupVoiceMsg(SyncMessage syncMessage) {
        try {
            DbGroupMessage message = new DbGroupMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setGroupId(syncMessage.getGroupId());//添加群组id
            boolean isRead = MESSAGE_READ.equals(syncMessage.getIsRead()) || userId.equals(syncMessage.getFromId());
            message.setRead(isRead);
            message.setUpdateRead(isRead);
            message.setType(3);
            message.setTitle(null);
            // Same "~" split as newVoiceMsg: url first, local file name second.
            String[] voicePath = syncMessage.getContent().split("~"); //uuid~本地的文件名
            if (voicePath.length >= 2) {
                message.setContent(Utils.getRecordingPath(MyApplication.getContext()) + "/" + voicePath[1]);//本地名
                message.setUrl(voicePath[0]);//线上名
            }
            message.setSendDevice(MESSAGE_READ.equals(syncMessage.getIsSendBySat()));
            message.setFooter(null);
            message.setMmsi(null);
            message.setImage(null);
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取新的消息实体-航次信息
     */
    private DbGroupMessage newGroupPortCallMsg(SyncMessage syncMessage) {
        try {
            DbGroupMessage message = new DbGroupMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setGroupId(syncMessage.getGroupId());//添加群组id
            // During a first sync (init true) these messages are stored as already read, whatever
            // the server says.
            boolean isRead = MESSAGE_READ.equals(syncMessage.getIsRead()) || init; //初始同步消息默认已读，未作为消息显示
            message.setRead(isRead);
            // Always true here, in contrast to the private port-call builder, which sets it false.
            message.setUpdateRead(true);
            message.setType(Integer.valueOf(syncMessage.getMsgType()));
            message.setTitle(null);
            message.setFooter(null);
            message.setImage(null);
            message.setSendDevice(MESSAGE_READ.equals(syncMessage.getIsSendBySat()));
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setContent(syncMessage.getContent());
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取新的消息实体-区域消息
     */
    private void newGroupNotifyAreaMsg(SyncMessage syncMessage) {
        // Saves its row directly like newNotifyAreaMsg, but it also sets sender, recipient and
        // group and posts a NewGroupMessages wrapper.
        List<DbGroupMessage> newMsg = new ArrayList<>();
        DbGroupMessage message = new DbGroupMessage();
        if (!AndroidUtil.isNumber(syncMessage.getMessageId())) {
            return;
        }
        message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
        message.setGroupId(syncMessage.getGroupId());
        message.setFrom(syncMessage.getFromId());
        message.setTo(syncMessage.getToId());
        // Parsing the type and comparing the user id fall outside any try, so a null userId here
        // propagates to updateGroupMessage rather than being caught locally.
        message.setType(Integer.valueOf(syncMessage.getMsgType()));
        // Read if the server says so, if this is a first sync, or if the current user sent it.
        boolean isRead = MESSAGE_READ.equals(syncMessage.getIsRead()) || init || userId.equals(syncMessage.getFromId());
        message.setRead(isRead);
        message.setUpdateRead(true);
        message.setTitle(null);
        message.setFooter(null);
        message.setMmsi(null);
        message.setSendDevice(MESSAGE_READ.equals(syncMessage.getIsSendBySat()));
        if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
            message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
        } else {
            return;
        }
        message.setContent(syncMessage.getContent());
        newMsg.add(message);
        //覆盖更新
        if (AndroidUtil.isNotEmpty(newMsg)) {
            try {
                DBHelper.getDbManager().saveOrUpdate(newMsg);
                List<DbGroupMessage> newMessages = new ArrayList<>();
                // Wraps only the last saved row; with a single-item list that is the row just
                // built.
                newMessages.add(newMsg.get(newMsg.size() - 1));
                if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                    EventBus.getDefault().post(new NewGroupMessages(newMessages));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取新的消息实体-动力信息
     */
    private DbGroupMessage newGroupPositionReportMsg(SyncMessage syncMessage) {
        try {
            DbGroupMessage message = new DbGroupMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setGroupId(syncMessage.getGroupId());
            // Always stored as read, ignoring the server's isRead value; newGroupAlertReportMsg
            // does the same.
            message.setRead(true);
            message.setUpdateRead(true);
            message.setType(Integer.valueOf(syncMessage.getMsgType()));
            message.setTitle(null);
            message.setFooter(null);
            message.setImage(null);
            message.setSendDevice(MESSAGE_READ.equals(syncMessage.getIsSendBySat()));
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setContent(syncMessage.getContent());
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取新的消息实体-告警信息
     */
    private DbGroupMessage newGroupAlertReportMsg(SyncMessage syncMessage) {
        try {
            DbGroupMessage message = new DbGroupMessage();
            message.setMsgId(Long.valueOf(syncMessage.getMessageId()));
            message.setFrom(syncMessage.getFromId());
            message.setTo(syncMessage.getToId());
            message.setGroupId(syncMessage.getGroupId());
            message.setRead(true);
            message.setUpdateRead(true);
            message.setType(Integer.valueOf(syncMessage.getMsgType()));
            message.setTitle(null);
            message.setFooter(null);
            message.setImage(null);
            message.setSendDevice(MESSAGE_READ.equals(syncMessage.getIsSendBySat()));
            if (AndroidUtil.isNumber(syncMessage.getSendTime())) {
                message.setSendTime(new Date(Long.valueOf(syncMessage.getSendTime())));
                message.setContent(syncMessage.getContent());
                message.setUpdateTime(new Date());
                return message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public MessageTimer start() {
        return this;
    }

    /**
     * Static and logs on every call, but acts only when an instance exists with a live executor.
     * shutdown lets a run in progress finish, and nulling the field makes startTimer build a fresh
     * executor next time.
     */
    public static void stop() {
        Log.i(TAG, "init: 关闭同步消息定时器");
        if (timer != null && timer.service != null && !timer.service.isShutdown() && !timer.service.isTerminated()) {
            timer.service.shutdown();
            timer.service = null;
        }
    }

}

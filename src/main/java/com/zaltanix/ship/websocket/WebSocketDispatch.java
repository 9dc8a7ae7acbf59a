/*
 * Routes raw JSON frames received over the web socket into the local database, EventBus events and
 * system notifications. dispatch parses each frame into a BaseMsg and branches on its message
 * type. Types 2, 3, 5 and 6 are acknowledged back to the server and then handed to dispatchMsg.
 * Types 4 and 7 are the server's confirmations of messages sent from this device, and they update
 * the local row found by its flag. dispatchMsg chooses a handler by content type, and message
 * types 5 and 6 select the group variant. Text and voice handlers sync sender contacts through
 * ContactTimer before delivering, and most delivery steps post to EventBus when something
 * subscribes and otherwise save the data and raise a notification; the class keeps no state of its
 * own.
 */
package com.zaltanix.ship.websocket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltanix.ship.R;
import com.zaltanix.ship.model.db.DbNotifySetting;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupMessageStatus;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbOriginData;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;
import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.model.websocket.Confirmation;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.model.websocket.NewGroupReadReceipts;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.model.websocket.NewReadReceipts;
import com.zaltanix.ship.model.websocket.message.AreaAlert;
import com.zaltanix.ship.model.websocket.message.Communication;
import com.zaltanix.ship.model.websocket.message.CommunicationReceipt;
import com.zaltanix.ship.model.websocket.message.DownloadVoiceReport;
import com.zaltanix.ship.model.websocket.message.NotificationContent;
import com.zaltanix.ship.model.websocket.message.PortCall;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.AreaNotifyUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NotificationUtil;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.util.timer.ContactTimer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;

public class WebSocketDispatch {
    /**
     * Null or empty input is ignored, and so is a frame that GsonUtil does not turn into a
     * BaseMsg. Message types other than 2 to 7 fall through the switch with no effect.
     */
    public static void dispatch(String msg) {
        if (AndroidUtil.isNotEmpty(msg)) {
            BaseMsg baseMsg = GsonUtil.getObject(msg, BaseMsg.class);
            if (baseMsg != null) {
                switch (baseMsg.getMsgType()) {
                    // The acknowledgement is sent before any processing, so it goes out even if
                    // handling inside dispatchMsg later throws. It echoes the incoming msgId and
                    // tag, as built by getConfirmMessage.
                    case 2:
                        WebSocketClient.getInstance().sendMsg(GsonUtil.toJson(getConfirmMessage(baseMsg.getMsgId(),baseMsg.getTag()),true));
                        dispatchMsg(baseMsg);
                        break;
                    case 3:
                        WebSocketClient.getInstance().sendMsg(GsonUtil.toJson(getConfirmMessage(baseMsg.getMsgId(),baseMsg.getTag()),true));
                        dispatchMsg(baseMsg);
                        break;
                    // Confirmation of a private message: the tag equals the flag the pending
                    // DbMessage row was stored under, and the content type becomes the
                    // confirmation status. Tags starting with "01" give the row its server id,
                    // tags starting with "02" set is_update_read on the flagged rows, and any
                    // other prefix changes nothing.
                    case 4:
                        Confirmation confirmation = new Confirmation();
                        confirmation.setTag(baseMsg.getTag());
                        confirmation.setStatus(baseMsg.getContentType());
                        if (confirmation.getTag().startsWith("01")) {
                            try {
                                // A non-numeric msgId leaves the pending row untouched and posts
                                // no event.
                                if (AndroidUtil.isNumber(baseMsg.getMsgId())) {
                                    confirmation.setMsgId(Long.valueOf(baseMsg.getMsgId()));
                                    // Only the first row carrying this flag is replaced.
                                    DbMessage mes = DBHelper.getDbManager().selector(DbMessage.class).where("flag","=",confirmation.getTag()).findFirst();
                                    if (mes != null) {
                                        // The row is deleted and then inserted again with
                                        // saveBindingId, which stores it as a new row carrying the
                                        // server id, status 1 and the server send time and binds
                                        // the generated id back onto the object. Clearing the flag
                                        // means a repeated confirmation with the same tag finds no
                                        // row.
                                        DBHelper.getDbManager().delete(mes);
                                        mes.setMsgId(confirmation.getMsgId());
                                        mes.setStatus(1);
                                        // The server time is parsed as epoch milliseconds. A
                                        // non-numeric value keeps the send time the row already
                                        // had.
                                        if (AndroidUtil.isNumber(baseMsg.getTime())) {
                                            mes.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                                        }
                                        mes.setFlag(null);
                                        DBHelper.getDbManager().saveBindingId(mes);
                                        // The event carries the replaced row and is built only
                                        // when a subscriber for Confirmation exists.
                                        if (EventBus.getDefault().hasSubscriberForEvent(Confirmation.class)) {
                                            confirmation.setObject(mes);
                                            EventBus.getDefault().post(confirmation);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (confirmation.getTag().startsWith("02")) {
                            try {
                                // Every row whose flag equals the tag is updated, and this private
                                // branch posts no event.
                                DBHelper.getDbManager().update(DbMessage.class, WhereBuilder.b("flag","=",confirmation.getTag())
                                        , new KeyValue("is_update_read",true));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 5:
                        WebSocketClient.getInstance().sendMsg(GsonUtil.toJson(getConfirmMessage(baseMsg.getMsgId(),baseMsg.getTag()),true));
                        dispatchMsg(baseMsg);
                        break;
                    case 6:
                        WebSocketClient.getInstance().sendMsg(GsonUtil.toJson(getConfirmMessage(baseMsg.getMsgId(),baseMsg.getTag()),true));
                        dispatchMsg(baseMsg);
                        break;
                    // Group counterpart of case 4, working on DbGroupMessage rows. The posted
                    // confirmation is marked as a group confirmation.
                    case 7:
                        Confirmation confirmationGroup = new Confirmation();
                        confirmationGroup.setTag(baseMsg.getTag());
                        confirmationGroup.setStatus(baseMsg.getContentType());
                        if (confirmationGroup.getTag().startsWith("01")) {
                            try {
                                if (AndroidUtil.isNumber(baseMsg.getMsgId())) {
                                    confirmationGroup.setMsgId(Long.valueOf(baseMsg.getMsgId()));
                                    DbGroupMessage sm = DBHelper.getDbManager().selector(DbGroupMessage.class)
                                            .where("flag","=",confirmationGroup.getTag()).findFirst();
                                    if (sm != null) {
                                        // Same delete-and-reinsert replacement as the private
                                        // branch, with the flag cleared for the same reason.
                                        DBHelper.getDbManager().delete(sm);
                                        sm.setMsgId(confirmationGroup.getMsgId());
                                        sm.setStatus(1);
                                        if (AndroidUtil.isNumber(baseMsg.getTime())) {
                                            sm.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                                        }
                                        sm.setFlag(null);
                                        DBHelper.getDbManager().saveBindingId(sm);
                                        if (EventBus.getDefault().hasSubscriberForEvent(Confirmation.class)) {
                                            confirmationGroup.setObject(sm);
                                            confirmationGroup.setGroup(true);
                                            EventBus.getDefault().post(confirmationGroup);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (confirmationGroup.getTag().startsWith("02")) {
                            try {
                                DBHelper.getDbManager().update(DbGroupMessage.class, WhereBuilder.b("flag","=",confirmationGroup.getTag())
                                        , new KeyValue("is_update_read",true));
                                // Unlike the "01" branch, this event is posted without first
                                // checking for a subscriber.
                                EventBus.getDefault().post(confirmationGroup);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                }
            }
        }
    }

    /**
     * 处理消息类数据
     * @param baseMsg
     */
    private static void dispatchMsg(BaseMsg baseMsg) {
        Gson gson = new Gson();
        // Content types 0, 3 and 11 carry a JSON list and go to a private or group handler
        // depending on the message type. Types 4 to 7 all go to the port-call handler, which
        // parses the content itself. Type 10 goes to the area-alert handler, and other content
        // types are ignored.
        switch (baseMsg.getContentType()) {
            case 0:
                List<Communication> df = gson.fromJson(baseMsg.getContent(),new TypeToken<List<Communication>>(){}.getType());
                // A null or empty list skips the handler, so no contact sync or event happens.
                if (AndroidUtil.isNotEmpty(df)) {
                    if (baseMsg.getMsgType() == 5 || baseMsg.getMsgType() == 6) {
                        //群文字消息
                        newGroupMessageMsg(baseMsg,df);
                    } else {
                        newMessageMsg(baseMsg,df);
                    }
                }
                break;
            case 3:
                List<DownloadVoiceReport> voiceReports = gson.fromJson(baseMsg.getContent(), new TypeToken<List<DownloadVoiceReport>>() {}.getType());
                if (AndroidUtil.isNotEmpty(voiceReports)) {
                    if (baseMsg.getMsgType() == 5 || baseMsg.getMsgType() == 6) {
                        //群语音消息
                        newGroupVoiceMsg(baseMsg,voiceReports);
                    } else {
                        newVoiceMsg(baseMsg,voiceReports);
                    }
                }
                break;
            case 11:
                List<CommunicationReceipt> drs =  gson.fromJson(baseMsg.getContent(),new TypeToken<List<CommunicationReceipt>>(){}.getType());
                if (AndroidUtil.isNotEmpty(drs)) {
                    if (baseMsg.getMsgType() == 5 || baseMsg.getMsgType() == 6) {
                        //群已读回执
                        newGroupReceiptMsg(baseMsg,drs);
                    } else {
                        newReceiptMsg(drs);
                    }
                }
                break;
            case 4:
                newGroupPortCallMsg(baseMsg);
                break;
            case 5:
                newGroupPortCallMsg(baseMsg);
                break;
            case 6:
                newGroupPortCallMsg(baseMsg);
                break;
            case 7:
                newGroupPortCallMsg(baseMsg);
                break;
            case 10:
                List<AreaAlert> areaAlerts = gson.fromJson(baseMsg.getContent(), new TypeToken<List<AreaAlert>>() {}.getType());
                if(AndroidUtil.isNotEmpty(areaAlerts)){
                    newGroupNotifyAreaMsg(baseMsg,areaAlerts);
                }
                break;
        }
    }

    /**
     * 处理通知数据
     * @param msg
     */
    private static void dispatchNotification(BaseMsg msg) {
        msg.getContentType();
    }

    /**
     * Each Communication item becomes one unread DbMessage. All items share the frame's msgId,
     * sender, recipient, content type and send time, so only the text differs between them.
     * Because msgId and time come from the frame, a non-numeric value in either one skips every
     * item.
     */
    private static void newMessageMsg(BaseMsg baseMsg,List<Communication> list) {
        final List<DbMessage> dbMessageList = new ArrayList<>();
        // Sender ids go into a set, so each contact is synced once however many items it sent.
        Set<String> contactSn = new HashSet<>(16);
        for (Communication b:list) {
            DbMessage dbMessage = new DbMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            dbMessage.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            dbMessage.setFrom(baseMsg.getFromId());
            dbMessage.setTo(baseMsg.getToId());
            dbMessage.setRead(false);
            dbMessage.setUpdateRead(false);
            dbMessage.setType(baseMsg.getContentType());
            dbMessage.setTitle(null);
            dbMessage.setContent(b.getContent());
            dbMessage.setFooter(null);
            dbMessage.setMmsi(null);
            dbMessage.setImage(null);
            if (!AndroidUtil.isNumber(baseMsg.getTime())) {
                continue;
            }
            dbMessage.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
            // The update time is the local receive time, kept apart from the server's send time.
            dbMessage.setUpdateTime(new Date());
            dbMessageList.add(dbMessage);
            // An empty sender id is left out of the sync set, but its message is still delivered.
            if (AndroidUtil.isNotEmpty(dbMessage.getFrom())) {
                contactSn.add(dbMessage.getFrom());
            }
        }
        // Delivery waits for the contact sync to report back. onEnd and onError both deliver, so a
        // failed sync never drops the messages, while onStart and onResponse do nothing.
        ContactTimer.init().sync(new ArrayList<>(contactSn),
                new SyncListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onEnd() {
                        sendMessageMsg(dbMessageList);
                    }

                    @Override
                    public void onError(String msg) {
                        sendMessageMsg(dbMessageList);
                    }
                });
    }

    /**
     * When anything subscribes to NewMessages, the batch is only posted and nothing is saved or
     * notified here. Otherwise the batch is saved, and at most one notification is raised,
     * describing the last message in the list.
     */
    private static void sendMessageMsg(List<DbMessage> dbMessageList) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                NewMessages newMessages = new NewMessages(dbMessageList);
                EventBus.getDefault().post(newMessages);
            } else {
                DBHelper.getDbManager().save(dbMessageList);
                //判断是否发送通知
                DbMessage dbMessage = dbMessageList.get(dbMessageList.size() - 1);
                // The notification title is the sender's name from the User table. If no user
                // matches the sender, no notification is shown.
                User user = DBHelper.getDbManager().selector(User.class).where("user_id","=", dbMessageList.get(dbMessageList.size() - 1).getFrom()).findFirst();
                // Settings row 0 governs these notifications. With no row stored they are shown,
                // and with a stored row they are shown only while isOpen() returns true. For
                // example, a stored row that is closed suppresses the notification even when the
                // sender is known.
                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class).where("id","=",0).findFirst();

                if (setting != null) {
                    if (setting.isOpen()) {
                        if (user != null) {
                            NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                                    ,user.getName(),dbMessage.getContent(),dbMessage.getTo(),null);
                        }
                    }
                } else if (user != null) {
                    NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                            ,user.getName(),dbMessage.getContent(),dbMessage.getTo(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Voice counterpart of newMessageMsg. The content is a local file path joined from the
     * recording directory and the report's file name, so directory "/rec" and file "a.amr" give
     * "/rec/a.amr", and the download URL is stored separately. Unlike the text path, the sync and
     * delivery run only when at least one item survived.
     */
    private static void newVoiceMsg(BaseMsg baseMsg,List<DownloadVoiceReport> list) {
        final List<DbMessage> dbMessageList = new ArrayList<>();
        Set<String> contactSn = new HashSet<>();
        for (DownloadVoiceReport b : list) {
            DbMessage dbMessage = new DbMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            long msgId = Long.valueOf(baseMsg.getMsgId());
            dbMessage.setMsgId(msgId);
            dbMessage.setFrom(baseMsg.getFromId());
            dbMessage.setTo(baseMsg.getToId());
            dbMessage.setRead(false);
            dbMessage.setUpdateRead(false);
            dbMessage.setType(baseMsg.getContentType());
            dbMessage.setTitle(null);
            dbMessage.setContent(Utils.getRecordingPath(MyApplication.getContext()) + "/" + b.getFileName());
            dbMessage.setUrl(b.getUrl());
            dbMessage.setFooter(null);
            dbMessage.setMmsi(null);
            dbMessage.setImage(null);
            if (!AndroidUtil.isNumber(baseMsg.getTime())) {
                continue;
            }
            dbMessage.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
            dbMessage.setUpdateTime(new Date());
            dbMessageList.add(dbMessage);
            DbOriginData originData = new DbOriginData(msgId,baseMsg.getContent());
            if (AndroidUtil.isNotEmpty(dbMessage.getFrom())) {
                contactSn.add(dbMessage.getFrom());
            }
        }
        if (AndroidUtil.isNotEmpty(dbMessageList)) {
            ContactTimer.init().sync(new ArrayList<String>(contactSn),
                    new SyncListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResponse() {

                        }

                        @Override
                        public void onEnd() {
                            sendVoiceMsg(dbMessageList);
                        }

                        @Override
                        public void onError(String msg) {
                            sendVoiceMsg(dbMessageList);
                        }
                    });
        }

    }

    /**
     * Same post-or-save logic as sendMessageMsg, but the notification body is the voice label
     * string resource rather than the stored content, which here is a file path.
     */
    private static void sendVoiceMsg(List<DbMessage> dbMessageList) {
                try {
                    if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                        NewMessages newMessages = new NewMessages(dbMessageList);
                        EventBus.getDefault().post(newMessages);
                    } else {
                        DBHelper.getDbManager().save(dbMessageList);
                        //判断是否发送通知
                        DbMessage dbMessage = dbMessageList.get(dbMessageList.size() - 1);
                        User user = DBHelper.getDbManager().selector(User.class).where("user_id","=", dbMessageList.get(dbMessageList.size() - 1).getFrom()).findFirst();
                        DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class).where("id","=",0).findFirst();
                        if (setting != null) {
                            if (setting.isOpen()) {
                                if (user != null) {
                                    NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                                            ,user.getName(), MyApplication.getContext().getString(R.string.fragment_message_type_voice)
                                            ,dbMessage.getTo(),null);
                                }
                            }
                        } else if (user != null) {
                            NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                                    ,user.getName(),MyApplication.getContext().getString(R.string.fragment_message_type_voice),dbMessage.getTo(),null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }

    /**
     * Private read receipts: every numeric msgId marks the stored messages with that msg_id as
     * read and read-synced, whether or not anything subscribes. Non-numeric ids are skipped, and a
     * list with none left does nothing.
     */
    private static void newReceiptMsg(List<CommunicationReceipt> receipts) {
        List<Long> msgIdList = new ArrayList<>();
        for (CommunicationReceipt cr : receipts) {
            if (AndroidUtil.isNumber(cr.getMsgId())) {
                msgIdList.add(Long.valueOf(cr.getMsgId()));
            }
        }
        if (AndroidUtil.isNotEmpty(msgIdList)) {
            try {
                KeyValue kv = new KeyValue("is_read",true);
                KeyValue kv1 = new KeyValue("is_update_read",true);
                // One IN condition covers all the ids, so the batch is updated in a single call.
                WhereBuilder ww = WhereBuilder.b("msg_id","in",msgIdList);
                DBHelper.getDbManager().update(DbMessage.class,ww,kv,kv1);
                NewReadReceipts newReadReceipts = new NewReadReceipts(msgIdList);
                // The event is posted only after the database update has succeeded, and only to
                // existing subscribers.
                if (EventBus.getDefault().hasSubscriberForEvent(NewReadReceipts.class)) {
                    EventBus.getDefault().post(newReadReceipts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Group counterpart of newMessageMsg. Each item becomes an unread DbGroupMessage tagged with
     * the frame's group id, with the @ flag set only when isAt equals 1.
     */
    private static void newGroupMessageMsg(BaseMsg baseMsg,List<Communication> list) {
        final List<DbGroupMessage> dbMessageList = new ArrayList<>();
        // groupUsers maps a group id to its senders for syncGroupUser. Since both the group id and
        // the sender come from the frame, the map ends up with at most one key holding at most one
        // sender.
        Map<String,Set<String>> groupUsers = new HashMap<>(16);
        for(Communication b : list) {
            DbGroupMessage dbMessage = new DbGroupMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            dbMessage.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            dbMessage.setGroupId(baseMsg.getGroupId());
            dbMessage.setFrom(baseMsg.getFromId());
            dbMessage.setTo(baseMsg.getToId());
            dbMessage.setAt(baseMsg.getIsAt() == 1);
            dbMessage.setRead(false);
            dbMessage.setUpdateRead(false);
            dbMessage.setType(baseMsg.getContentType());
            dbMessage.setTitle(null);
            dbMessage.setContent(b.getContent());
            dbMessage.setFooter(null);
            dbMessage.setMmsi(null);
            dbMessage.setImage(null);
            if (!AndroidUtil.isNumber(baseMsg.getTime())) {
                continue;
            }
            dbMessage.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
            dbMessage.setUpdateTime(new Date());
            dbMessageList.add(dbMessage);
            if (AndroidUtil.isNotEmpty(dbMessage.getGroupId())) {
                Set<String> gu = groupUsers.get(dbMessage.getGroupId());
                // A missing or empty set is replaced by a new one registered under the group id.
                if (AndroidUtil.isEmpty(gu)) {
                    gu = new HashSet<>();
                    groupUsers.put(dbMessage.getGroupId(),gu);
                }
                if (AndroidUtil.isNotEmpty(dbMessage.getFrom())) {
                    gu.add(dbMessage.getFrom());
                }
            }

        }
        if (AndroidUtil.isNotEmpty(dbMessageList)) {
            // The sets are copied into lists, the shape syncGroupUser takes.
            Map<String, List<String>> gu = new HashMap<>(16);
            for (String key : groupUsers.keySet()) {
                gu.put(key, new ArrayList<String>(groupUsers.get(key)));
            }
            // As in the private path, delivery runs after the group sync whether it ends normally
            // or fails.
            ContactTimer.init().syncGroupUser(gu,
                    new SyncListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResponse() {

                        }

                        @Override
                        public void onEnd() {
                            sendGroupMessageMsg(dbMessageList,baseMsg.getGroupId());
                        }

                        @Override
                        public void onError(String msg) {
                            sendGroupMessageMsg(dbMessageList,baseMsg.getGroupId());
                        }
                    });
        }
    }

    /**
     * With a NewGroupMessages subscriber, the batch is posted with its group id and not saved
     * here. Otherwise the batch is saved and the last message decides the notification, which is
     * titled with the group name. With no stored DbGroup there is no notification, and settings
     * row 0 applies as in sendMessageMsg.
     */
    private static void sendGroupMessageMsg(List<DbGroupMessage> dbMessageList,String groupId) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                NewGroupMessages newMessages = new NewGroupMessages(dbMessageList);
                newMessages.setGroupId(groupId);
                EventBus.getDefault().post(newMessages);
            } else {
                DBHelper.getDbManager().save(dbMessageList);
                //判断是否发送通知
                DbGroupMessage dbMessage = dbMessageList.get(dbMessageList.size() - 1);
                DbGroup dbGroup = DBHelper.getDbManager().selector(DbGroup.class).where("group_id","=", groupId).findFirst();
                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class).where("id","=",0).findFirst();
                if (setting != null) {
                    if (setting.isOpen()) {
                        if (dbGroup != null) {
                            String content = dbMessage.getContent();
                            // For a message with the @ flag, the body becomes the
                            // notification_at_self text formatted with the sender's name, or with
                            // the phone number when the name is empty. For example, an empty name
                            // and phone "5550" produce the text with "5550". An unknown sender
                            // keeps the plain content.
                            if (dbMessage.isAt()) {
                                User user = DBHelper.getDbManager().selector(User.class).where("user_id","=",dbMessage.getFrom()).findFirst();
                                if (user != null) {
                                    String name = user.getName();
                                    if (!AndroidUtil.isNotEmpty(name)) {
                                        name = user.getPhone();
                                    }
                                    content = String.format(MyApplication.getContext().getString(R.string.notification_at_self),name);
                                }
                            }
                            NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                                    ,dbGroup.getGroupName(),content,dbMessage.getTo(),null);
                        }
                    }
                } else if (dbGroup != null) {
                    // Same body rules as the branch above, used when no settings row is stored.
                    String content = dbMessage.getContent();
                    if (dbMessage.isAt()) {
                        User user = DBHelper.getDbManager().selector(User.class).where("user_id","=",dbMessage.getFrom()).findFirst();
                        if (user != null) {
                            String name = user.getName();
                            if (!AndroidUtil.isNotEmpty(name)) {
                                name = user.getPhone();
                            }
                            content = String.format(MyApplication.getContext().getString(R.string.notification_at_self),name);
                        }
                    }
                    NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                            ,dbGroup.getGroupName(),content,dbMessage.getTo(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Group voice counterpart. The content is the local recording path built as in newVoiceMsg,
     * and the @ flag is not taken from the frame.
     */
    private static void newGroupVoiceMsg(BaseMsg baseMsg,List<DownloadVoiceReport> list) {
        final List<DbGroupMessage> dbMessageList = new ArrayList<>();
        Map<String,Set<String>> groupUsers = new HashMap<>(16);
        for(DownloadVoiceReport b : list) {
            DbGroupMessage dbMessage = new DbGroupMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            dbMessage.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            dbMessage.setGroupId(baseMsg.getGroupId());
            dbMessage.setFrom(baseMsg.getFromId());
            dbMessage.setTo(baseMsg.getToId());
            dbMessage.setRead(false);
            dbMessage.setUpdateRead(false);
            dbMessage.setType(baseMsg.getContentType());
            dbMessage.setTitle(null);
            dbMessage.setContent(Utils.getRecordingPath(MyApplication.getContext()) + "/" + b.getFileName());
            dbMessage.setUrl(b.getUrl());
            dbMessage.setFooter(null);
            dbMessage.setMmsi(null);
            dbMessage.setImage(null);
            if (!AndroidUtil.isNumber(baseMsg.getTime())) {
                continue;
            }
            dbMessage.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
            dbMessage.setUpdateTime(new Date());
            dbMessageList.add(dbMessage);
            if (AndroidUtil.isNotEmpty(dbMessage.getGroupId())) {
                Set<String> gu = groupUsers.get(dbMessage.getGroupId());
                if (AndroidUtil.isEmpty(gu)) {
                    gu = new HashSet<>();
                    groupUsers.put(dbMessage.getGroupId(),gu);
                }
                if (AndroidUtil.isNotEmpty(dbMessage.getFrom())) {
                    gu.add(dbMessage.getFrom());
                }
            }
        }
        if (AndroidUtil.isNotEmpty(dbMessageList)) {

            Map<String,List<String>> gu = new HashMap<>(16);
            for (String key : groupUsers.keySet()) {
                gu.put(key,new ArrayList<String>(groupUsers.get(key)));
            }
            ContactTimer.init().syncGroupUser(gu,
                    new SyncListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResponse() {

                        }

                        @Override
                        public void onEnd() {
                            // Group voice messages are delivered through their own routine, which
                            // shows the voice label in the notification.
                            sendGroupVoiceMsg(dbMessageList,baseMsg.getGroupId());
                        }

                        @Override
                        public void onError(String msg) {
                            sendGroupVoiceMsg(dbMessageList,baseMsg.getGroupId());
                        }
                    });
        }
    }

    /**
     * Like sendGroupMessageMsg, but the body is always the voice label, with no @ handling.
     */
    private static void sendGroupVoiceMsg(List<DbGroupMessage> dbMessageList,String groupId) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                NewGroupMessages newMessages = new NewGroupMessages(dbMessageList);
                newMessages.setGroupId(groupId);
                EventBus.getDefault().post(newMessages);
            } else {
                DBHelper.getDbManager().save(dbMessageList);
                //判断是否发送通知
                DbGroupMessage dbMessage = dbMessageList.get(dbMessageList.size() - 1);
                DbGroup dbGroup = DBHelper.getDbManager().selector(DbGroup.class).where("group_id","=", groupId).findFirst();
                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class).where("id","=",0).findFirst();
                if (setting != null) {
                    if (setting.isOpen()) {
                        if (dbGroup != null) {
                            NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                                    ,dbGroup.getGroupName(), MyApplication.getContext().getString(R.string.fragment_message_type_voice)
                                    ,dbMessage.getTo(),null);
                        }
                    }
                } else if (dbGroup != null) {
                    NotificationUtil.sendMessageNotification(MyApplication.getContext(),0
                            ,dbGroup.getGroupName(),MyApplication.getContext().getString(R.string.fragment_message_type_voice)
                            ,dbMessage.getTo(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group read receipts do not update the messages. Instead, each numeric msgId yields one
     * DbGroupMessageStatus recording that the frame's sender, stored in the to field, has read
     * that message, together with the frame's @ flag.
     */
    private static void newGroupReceiptMsg(BaseMsg msg,List<CommunicationReceipt> receipts) {
        try {
            List<Long> msgIdList = new ArrayList<>();
            List<DbGroupMessageStatus> statuses = new ArrayList<>();

            for (CommunicationReceipt receipt : receipts) {
                if (AndroidUtil.isNumber(receipt.getMsgId())) {
                    DbGroupMessageStatus status = new DbGroupMessageStatus();
                    status.setMsgId(Long.valueOf(receipt.getMsgId()));
                    status.setAt(msg.getIsAt() == 1);
                    status.setTo(msg.getFromId());
                    status.setRead(true);
                    statuses.add(status);
                    msgIdList.add(Long.valueOf(receipt.getMsgId()));
                }
            }
            // Statuses are stored with saveOrUpdate, so a receipt that arrives again updates the
            // existing status instead of adding a second one, assuming the key matches.
            if (AndroidUtil.isNotEmpty(msgIdList)) {
                DBHelper.getDbManager().saveOrUpdate(statuses);
                DBHelper.getDbManager().saveOrUpdate(statuses);
                NewGroupReadReceipts newReadReceipts = new NewGroupReadReceipts(statuses);
                if (EventBus.getDefault().hasSubscriberForEvent(NewGroupReadReceipts.class)) {
                    EventBus.getDefault().post(newReadReceipts);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles content types 4 to 7. Each PortCall becomes a DbGroupMessage whose update-read flag
     * is already true, unlike chat messages. The frame's raw content is kept per message in
     * DbOriginData, which is saved in both branches after the messages are posted or saved.
     */
    private static void newGroupPortCallMsg(BaseMsg baseMsg) {
        Gson gson = new Gson();
        List<PortCall> df = gson.fromJson(baseMsg.getContent(),new TypeToken<List<PortCall>>(){}.getType());
        if (AndroidUtil.isNotEmpty(df)) {
            List<DbGroupMessage> dbMessageList = new ArrayList<>();
            List<DbOriginData> dbOriginDatas = new ArrayList<>();
            for (PortCall pc : df) {
                DbGroupMessage dbMessage = new DbGroupMessage();
                if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                    continue;
                }
                long msgId = Long.valueOf(baseMsg.getMsgId());
                dbMessage.setMsgId(msgId);
                dbMessage.setGroupId(baseMsg.getGroupId());
                dbMessage.setFrom(baseMsg.getFromId());
                dbMessage.setTo(baseMsg.getToId());
                dbMessage.setRead(false);
                dbMessage.setUpdateRead(true);
                dbMessage.setType(baseMsg.getContentType());
                dbMessage.setTitle(null);
                dbMessage.setFooter(null);
                dbMessage.setMmsi(null);
                dbMessage.setImage(null);
                if (!AndroidUtil.isNumber(baseMsg.getTime())) {
                    continue;
                }
                dbMessage.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                // The place label is the first non-empty value among port name, parent port name,
                // berth, anchor and wharf, or an empty string when all of them are empty.
                String str = pc.getPortName();
                if (AndroidUtil.isEmpty(str)) {
                    str = pc.getPortParentName();
                }
                if (AndroidUtil.isEmpty(str)) {
                    str = pc.getBerthName();
                }

                if (AndroidUtil.isEmpty(str)) {
                    str =  pc.getAnchorName();
                }

                if (AndroidUtil.isEmpty(str)) {
                    str =  pc.getWharfName();
                }

                if (AndroidUtil.isEmpty(str)) {
                    str =  "";
                }
                // Content is "<place>~<send time in seconds>", and the integer division drops the
                // milliseconds. For example, berth "B3" as the only name with a send time of 5999
                // ms gives "B3~5". The send time has to be set first, because this line reads it
                // back.
                dbMessage.setContent(str + "~" + dbMessage.getSendTime().getTime() / 1000);
                dbMessage.setUpdateTime(new Date());
                dbMessageList.add(dbMessage);

                DbOriginData originData = new DbOriginData(msgId,baseMsg.getContent());
                dbOriginDatas.add(originData);
            }

            if (AndroidUtil.isNotEmpty(dbMessageList)) {
                try {
                    // With a subscriber, the batch is posted with its group id. Otherwise it is
                    // saved and an event notification is shown, whose title and body come from the
                    // frame's separate notify content rather than from the port call.
                    if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                        NewGroupMessages newMessages = new NewGroupMessages(dbMessageList);
                        newMessages.setGroupId(baseMsg.getGroupId());
                        EventBus.getDefault().post(newMessages);
                    } else {
                        DBHelper.getDbManager().save(dbMessageList);
                        NotificationContent nc = GsonUtil.getObject(baseMsg.getNotifyContent(),NotificationContent.class);
                        // Port calls use settings row 1 instead of row 0. With no row stored the
                        // notification is shown, with a stored row it is shown only when the row
                        // is open, and notify content that yields no object shows nothing.
                        DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class).where("id","=",1).findFirst();
                        if (setting != null) {
                            if (setting.isOpen()) {
                                if (nc != null) {
                                    String content;
                                    content = nc.getContent();
                                    NotificationUtil.sendEventNotification(MyApplication.getContext(),0
                                            , nc.getTitle(), content);
                                }
                            }
                        } else {
                            if (nc != null) {
                                String content;
                                content = nc.getContent();
                                NotificationUtil.sendEventNotification(MyApplication.getContext(),0
                                        , nc.getTitle(), content);
                            }
                        }

                    }
                    //保存原始数据
                    DBHelper.getDbManager().save(dbOriginDatas);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each AreaAlert with a non-empty MMSI and a numeric send time becomes an unread
     * ShipEventRecord keyed by the frame's msgId. Unlike chat messages, the event time comes from
     * the alert itself, not from the frame, and alerts that fail either check are skipped.
     */
    private static void newGroupNotifyAreaMsg(BaseMsg msg, List<AreaAlert> list) {
        List<ShipEventRecord> sers = new ArrayList<>();
        // Holds the content id of the last accepted alert, which selects the area used for the
        // notification.
        String areaId = "";
        for (AreaAlert an : list) {
            ShipEventRecord ser = new ShipEventRecord();
            if (!AndroidUtil.isNumber(msg.getMsgId())) {
                continue;
            }
            ser.setEventId(Long.valueOf(msg.getMsgId()));
            ser.setRead(false);
            ser.setEventType(msg.getContentType());
            ser.setTitle(null);
            ser.setFooter(null);
            if (AndroidUtil.isNotEmpty(an.getMmsi())) {
                ser.setMmsi(an.getMmsi());
                if (!AndroidUtil.isNumber(an.getSendTime())) {
                    continue;
                }
                ser.setEventTime(new Date(Long.valueOf(an.getSendTime())));
                areaId = an.getContentId();
                // Content is "<contentId>~<event time in seconds>", as for port calls. For example,
                // contentId "12" with time 1234567890123 gives "12~1234567890".
                ser.setContent(an.getContentId() + "~" + ser.getEventTime().getTime() / 1000);
                sers.add(ser);
            }
        }

        // Records are always saved first. A ShipEventRecord subscriber then receives only the last
        // record. Without a subscriber, the area row supplies the notification title, using the
        // Chinese name or else the English name, and the body, which is also passed to
        // AreaNotifyUtil.speak.
        if (AndroidUtil.isNotEmpty(sers)) {
            try {
                DBHelper.getDbManager().save(sers);
                if (EventBus.getDefault().hasSubscriberForEvent(ShipEventRecord.class)) {
                    EventBus.getDefault().post(sers.get(sers.size() - 1));
                } else {
                    // A content id that is not an integer makes Integer.valueOf throw. The records
                    // stay saved and the catch prints the error. An area id with no stored row
                    // shows nothing.
                    UserArea area = DBHelper.getDbManager().selector(UserArea.class).where("id", "=", Integer.valueOf(areaId)).findFirst();
                    if (area != null) {
                        String title = AndroidUtil.isNotEmpty(area.getNameZH()) ? area.getNameZH() : area.getNameEN();
                        String content = area.getContent();

                        NotificationUtil.sendReportNotification(MyApplication.getContext(),
                                title, content);
                        AreaNotifyUtil.speak(content);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the acknowledgement for incoming types 2, 3, 5 and 6. It has message type 4 and
     * content type 0 and echoes the incoming msgId and tag, which is the same type that dispatch
     * treats as a confirmation when it arrives from the server.
     */
    private static BaseMsg getConfirmMessage(String msgId,String tag) {
        BaseMsg cm = new BaseMsg();
        cm.setTag(tag);
        cm.setMsgId(msgId);
        cm.setMsgType(4);
        cm.setContentType(0);
        return cm;
    }

}

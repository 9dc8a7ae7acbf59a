/*
 * Turns text frames from the websocket into local database rows and EventBus events. dispatch
 * parses each frame into a BaseMsg and branches on its message type. Incoming types 2, 3, 5 and 6
 * are acknowledged over the open socket and then routed by content type through dispatchMsg, while
 * types 4 and 7 match confirmations to stored rows by their flag column. The content handlers copy
 * the shared header fields of the BaseMsg into one entity per item of its JSON content list. Chat
 * handlers wait for a ContactTimer sync and then either post an event when a subscriber is
 * registered or save the rows and, in some paths, raise a notification.
 */
package com.zaltanix.ship.communication.connection.websocket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupMessageStatus;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbNotifySetting;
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

/**
 * Stateless static utility with no fields; all state it touches lives in the database, the
 * EventBus or the shared socket held by WebSocketConnection.
 */
public class WebSocketParser {

    public static void parseMessage(byte[] msg){

    }

    /**
     * Entry point for text frames; all parsing and routing happens in dispatch.
     */
    public static void parseMessage(String msg){
        dispatch(msg);
    }

    /**
     * Input that is null or empty, or that GsonUtil maps to a null BaseMsg, is ignored without any
     * reply, and a message type outside the listed cases falls through the switch with no effect.
     */
    private static void dispatch(String msg){
        if (AndroidUtil.isNotEmpty(msg)) {
            BaseMsg message = GsonUtil.getObject(msg, BaseMsg.class);
            if (message != null) {
                switch (message.getMsgType()) {
                    // Incoming frames are acknowledged before their content is parsed, so the
                    // reply goes out even when the content later yields nothing. Example: a type 2
                    // frame with msgId "881" and tag "t" sends back a BaseMsg with msgType 4,
                    // contentType 0, msgId "881" and tag "t".
                    case 2:
                        sendConfirmMessage(message.getMsgId(), message.getTag());
                        dispatchMsg(message);
                        break;
                    case 3:
                        sendConfirmMessage(message.getMsgId(), message.getTag());
                        dispatchMsg(message);
                        break;
                    case 4:
                        // confirmation for a private message: "01" = sent, "02" = read
                        Confirmation c = new Confirmation();
                        // The status of the Confirmation is taken from the content type field of
                        // the frame, not from a separate status field.
                        c.setTag(message.getTag());
                        c.setStatus(message.getContentType());
                        // Sent case: the server's numeric msgId replaces the local placeholder;
                        // the pending row is found by its flag column equal to the tag, and only
                        // the first match is used. A non-numeric msgId skips the whole update.
                        if (c.getTag().startsWith("01")) {
                            try {
                                if (AndroidUtil.isNumber(message.getMsgId())) {
                                    // Long.valueOf is reached only after isNumber passes; any
                                    // exception in this block, database errors included, is caught
                                    // below and only printed.
                                    c.setMsgId(Long.valueOf(message.getMsgId()));
                                    DbMessage m = DBHelper.getDbManager()
                                            .selector(DbMessage.class)
                                            .where("flag", "=", c.getTag()).findFirst();
                                    if (m != null) {
                                        // The row is removed and then stored again with
                                        // saveBindingId after its msgId, status, send time and
                                        // flag change, so the new values are written by an insert
                                        // rather than an in-place update.
                                        DBHelper.getDbManager().delete(m);
                                        m.setMsgId(c.getMsgId());
                                        m.setStatus(1);
                                        // The frame's time is epoch milliseconds; a non-numeric
                                        // time keeps the send time already stored on the local
                                        // row.
                                        if (AndroidUtil.isNumber(message.getTime())) {
                                            m.setSendTime(new Date(Long.valueOf(message.getTime())));
                                        }
                                        // Clearing the flag means a later confirmation carrying
                                        // the same tag no longer finds this row.
                                        m.setFlag(null);
                                        DBHelper.getDbManager().saveBindingId(m);
                                        // The posted Confirmation carries the re-saved row; with
                                        // no subscriber only the database change remains.
                                        if (EventBus.getDefault().hasSubscriberForEvent(Confirmation.class)) {
                                            c.setObject(m);
                                            EventBus.getDefault().post(c);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (c.getTag().startsWith("02")) {
                            try {
                                DBHelper.getDbManager().update(DbMessage.class,
                                        WhereBuilder.b("flag", "=", c.getTag()),
                                        new KeyValue("is_update_read", true));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 5:
                        sendConfirmMessage(message.getMsgId(), message.getTag());
                        dispatchMsg(message);
                        break;
                    case 6:
                        sendConfirmMessage(message.getMsgId(), message.getTag());
                        dispatchMsg(message);
                        break;
                    // Same steps as case 4 but on DbGroupMessage rows; the posted Confirmation has
                    // group set to true so subscribers can tell group confirmations from private
                    // ones.
                    case 7:
                        // confirmation for a group message: "01" = sent, "02" = read
                        Confirmation cfm = new Confirmation();
                        cfm.setTag(message.getTag());
                        cfm.setStatus(message.getContentType());
                        if (cfm.getTag().startsWith("01")) {
                            try {
                                if (AndroidUtil.isNumber(message.getMsgId())) {
                                    cfm.setMsgId(Long.valueOf(message.getMsgId()));
                                    DbGroupMessage m = DBHelper.getDbManager()
                                            .selector(DbGroupMessage.class)
                                            .where("flag", "=", cfm.getTag()).findFirst();
                                    if (m != null) {
                                        DBHelper.getDbManager().delete(m);
                                        m.setMsgId(cfm.getMsgId());
                                        m.setStatus(1);
                                        if (AndroidUtil.isNumber(message.getTime())) {
                                            m.setSendTime(new Date(Long.valueOf(message.getTime())));
                                        }
                                        m.setFlag(null);
                                        DBHelper.getDbManager().saveBindingId(m);
                                        if (EventBus.getDefault().hasSubscriberForEvent(Confirmation.class)) {
                                            cfm.setObject(m);
                                            cfm.setGroup(true);
                                            EventBus.getDefault().post(cfm);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (cfm.getTag().startsWith("02")) {
                            try {
                                DBHelper.getDbManager().update(DbGroupMessage.class,
                                        WhereBuilder.b("flag", "=", cfm.getTag()),
                                        new KeyValue("is_update_read", true));
                                // Posted after the update with no subscriber check, carrying tag
                                // and status but no row object.
                                EventBus.getDefault().post(cfm);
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
     * Each content type is parsed as a JSON array of its own element type; the anonymous TypeToken
     * subclasses keep the generic list type for Gson. A null or empty list does nothing, and
     * content types not listed are ignored.
     */
    private static void dispatchMsg(BaseMsg message){

        Gson g = new Gson();
        // message types 5 and 6 are group messages
        switch (message.getContentType()) {
            case 0:
                @SuppressWarnings("all")
                List<Communication> tms = g.fromJson(
                        message.getContent(),
                        new TypeToken<List<Communication>>() {
                        }.getType());

                if (AndroidUtil.isNotEmpty(tms)) {
                    if (message.getMsgType() == 5
                            || message.getMsgType() == 6) {
                        // Group rows are built for message types 5 and 6; any other acknowledged
                        // type takes the private path.
                        newGroupMessageMsg(message, tms);
                    } else {
                        newMessageMsg(message, tms);
                    }
                }
                break;
            // Content type 3 carries voice file descriptors (file name and download url) instead
            // of text.
            case 3:
                @SuppressWarnings("all")
                List<DownloadVoiceReport> ctms = g.fromJson(
                        message.getContent(),
                        new TypeToken<List<DownloadVoiceReport>>() {
                        }.getType());

                if (AndroidUtil.isNotEmpty(ctms)) {
                    if (message.getMsgType() == 5
                            || message.getMsgType() == 6) {
                        newGroupVoiceMsg(message, ctms);
                    } else {
                        newVoiceMsg(message, ctms);
                    }
                }
                break;
            // Content types 4 through 7 all go to the port-call handler, which parses the content
            // itself and always builds group rows whatever the message type.
            case 4:
            case 5:
            case 6:
            case 7:
                newGroupPortCallMsg(message);
                break;
            // Group receipts create per-reader status rows, while private receipts flag existing
            // message rows as read.
            case 11:
                @SuppressWarnings("all")
                List<CommunicationReceipt> trs = g.fromJson(
                        message.getContent(),
                        new TypeToken<List<CommunicationReceipt>>() {
                        }.getType());
                if (AndroidUtil.isNotEmpty(trs)) {
                    if (message.getMsgType() == 5
                            || message.getMsgType() == 6) {
                        newGroupReceiptMsg(message, trs);
                    } else {
                        newReceiptMsg(trs);
                    }
                }
                break;
            // Area alerts are handled the same way for every message type that reaches
            // dispatchMsg.
            case 10:
                @SuppressWarnings("all")
                List<AreaAlert> alerts = g.fromJson(
                        message.getContent(),
                        new TypeToken<List<AreaAlert>>() {
                        }.getType());
                if (AndroidUtil.isNotEmpty(alerts)) {
                    newGroupNotifyAreaMsg(message, alerts);
                }
                break;
        }

    }

    private static void dispatchNotification(BaseMsg baseMsg){
        switch (baseMsg.getContentType()){

        }
    }

    /**
     * One DbMessage is built per Communication item; every item shares the frame's msgId, sender,
     * recipient and time and differs only in content. Because msgId and time come from the frame,
     * either every item is kept or none is. Sender ids go to ContactTimer.sync, and the list is
     * delivered only from onEnd or onError, so delivery waits until the contact sync finishes or
     * fails.
     */
    private static void newMessageMsg(BaseMsg baseMsg, List<Communication> communications) {
        final List<DbMessage> list = new ArrayList<>();
        // A set, so a sender repeated across items is passed to the sync only once.
        Set<String> users = new HashSet<>(16);
        for (Communication msg : communications) {
            DbMessage message = new DbMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            message.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            message.setFrom(baseMsg.getFromId());
            message.setTo(baseMsg.getToId());
            message.setRead(false);
            message.setUpdateRead(false);
            message.setType(baseMsg.getContentType());
            message.setTitle(null);
            message.setContent(msg.getContent());
            message.setFooter(null);
            message.setMmsi(null);
            message.setImage(null);
            // Rows are added to the list only inside this branch, so a non-numeric time drops a
            // row even though its other fields were filled.
            if (AndroidUtil.isNumber(baseMsg.getTime())) {
                message.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                message.setUpdateTime(new Date());
                list.add(message);
                if (AndroidUtil.isNotEmpty(message.getFrom())) {
                    users.add(message.getFrom());
                }
            }
        }

        // Both onError and onEnd deliver the list, so a failed contact sync still delivers the
        // messages; onResponse and onStart do nothing.
        ContactTimer.init().sync(new ArrayList<>(users), new SyncListener() {

            @Override
            public void onResponse() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onError(String e) {
                sendMessageMsg(list);
            }

            @Override
            public void onEnd() {
                sendMessageMsg(list);
            }
        });

    }

    /**
     * With a subscriber for NewMessages the rows are posted without being saved here; otherwise
     * they are saved, and the notification is built from the last row of the list. Any exception,
     * from the database or the list, is caught and printed.
     */
    private static void sendMessageMsg(List<DbMessage> list) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                NewMessages event = new NewMessages(list);
                EventBus.getDefault().post(event);
            } else {
                DBHelper.getDbManager().save(list);
                DbMessage lastMessage = list.get(list.size() - 1);

                User u = DBHelper.getDbManager().selector(User.class)
                        .where("user_id", "=", list.get(list.size() - 1).getFrom()).findFirst();
                // The notify setting row with id 0 gates chat notifications, and a missing row
                // counts as enabled.
                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class)
                        .where("id", "=", 0).findFirst();
                // A sender absent from the local User table gets no notification, because the
                // title is the user's name.
                if (u != null && (setting == null || setting.isOpen())) {
                    NotificationUtil.sendMessageNotification(MyApplication.getContext(), 0, u.getName(),
                            lastMessage.getContent(), lastMessage.getTo(), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as newMessageMsg, but the content holds a local file path made of the recording
     * directory, a slash and the file name, and url holds the download address. Example: directory
     * "/r" and file "a.amr" give content "/r/a.amr". Unlike the text path, the contact sync is
     * skipped when no row survives.
     */
    private static void newVoiceMsg(BaseMsg baseMsg, List<DownloadVoiceReport> voiceReports) {

        final List<DbMessage> list = new ArrayList<>();
        Set<String> users = new HashSet<>();
        for (DownloadVoiceReport vrm : voiceReports) {
            DbMessage m = new DbMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            m.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            m.setFrom(baseMsg.getFromId());
            m.setTo(baseMsg.getToId());
            m.setRead(false);
            m.setUpdateRead(false);
            m.setType(baseMsg.getContentType());
            m.setTitle(null);
            m.setContent(Utils.getRecordingPath(MyApplication.getContext()) + "/"
                    + vrm.getFileName());
            m.setUrl(vrm.getUrl());
            m.setFooter(null);
            m.setMmsi(null);
            m.setImage(null);
            if (AndroidUtil.isNumber(baseMsg.getTime())) {
                m.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                m.setUpdateTime(new Date());
                list.add(m);
                if (AndroidUtil.isNotEmpty(m.getFrom())) {
                    users.add(m.getFrom());
                }
            }
        }
        if (AndroidUtil.isNotEmpty(list)) {
            ContactTimer.init().sync(new ArrayList<>(users), new SyncListener() {

                @Override
                public void onResponse() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(String e) {
                    sendVoiceMsg(list);
                }

                @Override
                public void onEnd() {
                    sendVoiceMsg(list);
                }

            });
        }

    }

    /**
     * Same delivery as sendMessageMsg, except the notification body is the localized voice label
     * rather than the stored file path.
     */
    private static void sendVoiceMsg(List<DbMessage> list) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                NewMessages event = new NewMessages(list);
                EventBus.getDefault().post(event);
            } else {
                DBHelper.getDbManager().save(list);
                DbMessage lastMessage = list.get(list.size() - 1);

                User u = DBHelper.getDbManager().selector(User.class)
                        .where("user_id", "=", list.get(list.size() - 1).getFrom()).findFirst();

                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class)
                        .where("id", "=", 0).findFirst();
                if (u != null && (setting == null || setting.isOpen())) {
                    NotificationUtil.sendMessageNotification(MyApplication.getContext(), 0, u.getName(),
                            MyApplication.getContext().getString(R.string.fragment_message_type_voice), lastMessage.getTo(), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the numeric msgIds of the receipts and marks every matching DbMessage as read and
     * read-updated in one UPDATE using an IN clause. Non-numeric ids are skipped, and if none
     * remain the database is not touched. The id list is posted only when a subscriber exists.
     */
    private static void newReceiptMsg(List<CommunicationReceipt> trs) {

        List<Long> ids = new ArrayList<>();
        for (CommunicationReceipt tr : trs) {
            if (AndroidUtil.isNumber(tr.getMsgId())) {
                ids.add(Long.valueOf(tr.getMsgId()));
            }
        }
        if (AndroidUtil.isNotEmpty(ids)) {
            try {

                KeyValue kv1, kv2;
                kv1 = new KeyValue("is_read", true);
                kv2 = new KeyValue("is_update_read", true);
                WhereBuilder where = WhereBuilder.b("msg_id", "in", ids);
                DBHelper.getDbManager().update(DbMessage.class, where, kv1, kv2);
                NewReadReceipts ns = new NewReadReceipts(ids);
                if (EventBus.getDefault().hasSubscriberForEvent(NewReadReceipts.class)) {
                    EventBus.getDefault().post(ns);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Group counterpart of newMessageMsg that also copies the group id and sets the at flag when
     * isAt equals 1. Senders are collected per group id so ContactTimer.syncGroupUser can sync
     * members group by group; since every row takes the frame's group id, the map holds at most
     * one key. Delivery again waits for onEnd or onError.
     */
    private static void newGroupMessageMsg(BaseMsg baseMsg, List<Communication> communications) {
        final List<DbGroupMessage> list = new ArrayList<>();
        Map<String, Set<String>> groupUsers = new HashMap<>(16);
        for (Communication msg : communications) {
            DbGroupMessage message = new DbGroupMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            message.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            message.setGroupId(baseMsg.getGroupId());
            message.setFrom(baseMsg.getFromId());
            message.setTo(baseMsg.getToId());
            message.setAt(baseMsg.getIsAt() == 1);
            message.setRead(false);
            message.setUpdateRead(false);
            message.setType(baseMsg.getContentType());
            message.setTitle(null);
            message.setContent(msg.getContent());
            message.setFooter(null);
            message.setMmsi(null);
            message.setImage(null);
            if (AndroidUtil.isNumber(baseMsg.getTime())) {
                message.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                message.setUpdateTime(new Date());
                list.add(message);
                if (AndroidUtil.isNotEmpty(message.getGroupId())) {
                    Set<String> users = groupUsers.get(message.getGroupId());
                    // isEmpty covers both a missing set and an empty one, so either case stores a
                    // fresh set under the group id before the sender is added.
                    if (AndroidUtil.isEmpty(users)) {
                        users = new HashSet<>();
                        groupUsers.put(message.getGroupId(), users);
                    }
                    if (AndroidUtil.isNotEmpty(message.getFrom())) {
                        users.add(message.getFrom());
                    }
                }
            }
        }
        if (AndroidUtil.isNotEmpty(list)) {
            // The sets are copied into lists because syncGroupUser takes a map from group id to a
            // list of user ids.
            Map<String, List<String>> groupUserMap = new HashMap<>(16);
            for (String gid : groupUsers.keySet()) {
                groupUserMap.put(gid, new ArrayList<>(groupUsers.get(gid)));
            }

            ContactTimer.init().syncGroupUser(groupUserMap, new SyncListener() {

                @Override
                public void onResponse() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(String e) {
                    // The frame's group id is passed on, and it equals the group id of every row
                    // in the list.
                    sendGroupMessageMsg(list, baseMsg.getGroupId());
                }

                @Override
                public void onEnd() {
                    sendGroupMessageMsg(list, baseMsg.getGroupId());
                }

            });

        }
    }

    /**
     * With a NewGroupMessages subscriber the rows are posted tagged with the group id and not
     * saved here; otherwise they are saved, and the group, the notify setting with id 0 and the
     * last row are looked up.
     */
    private static void sendGroupMessageMsg(List<DbGroupMessage> list, String groupId) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                NewGroupMessages event = new NewGroupMessages(list);
                event.setGroupId(groupId);
                EventBus.getDefault().post(event);
            } else {
                DBHelper.getDbManager().save(list);
                DbGroupMessage lastMessage = list.get(list.size() - 1);

                DbGroup group = DBHelper.getDbManager().selector(DbGroup.class)
                        .where("group_id", "=", groupId).findFirst();
                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class)
                        .where("id", "=", 0).findFirst();

                if (setting == null || setting.isOpen() && group != null) {
                    String title = "", content = "";
                    // For a row with the at flag, the title is the sender's name, or the phone
                    // when the name is empty, and the content is the localized at-self text
                    // formatted with that title; if the sender is unknown, or the flag is off, the
                    // content is the message text.
                    if (lastMessage.isAt()) {
                        User u = DBHelper.getDbManager().selector(User.class)
                                .where("user_id", "=", lastMessage.getFrom()).findFirst();
                        if (u != null) {
                            title = u.getName();
                            if (!AndroidUtil.isNotEmpty(title)) {
                                title = u.getPhone();
                            }
                            content = String.format(
                                    MyApplication.getContext().getString(R.string.notification_at_self),
                                    title);
                        } else {
                            content = lastMessage.getContent();
                        }
                    } else {
                        content = lastMessage.getContent();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group counterpart of newVoiceMsg: each row holds the recording path as content and the
     * download url, senders are grouped by group id for syncGroupUser, and delivery goes through
     * sendGroupMessageMsg from onEnd or onError. Unlike the text group path, the at flag is not
     * set here.
     */
    private static void newGroupVoiceMsg(BaseMsg baseMsg, List<DownloadVoiceReport> voiceReports) {
        final List<DbGroupMessage> list = new ArrayList<>();
        Map<String, Set<String>> groupUsers = new HashMap<>(16);
        for (DownloadVoiceReport vrm : voiceReports) {
            DbGroupMessage m = new DbGroupMessage();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            m.setMsgId(Long.valueOf(baseMsg.getMsgId()));
            m.setGroupId(baseMsg.getGroupId());
            m.setFrom(baseMsg.getFromId());
            m.setTo(baseMsg.getToId());
            m.setRead(false);
            m.setUpdateRead(false);
            m.setType(baseMsg.getContentType());
            m.setTitle(null);
            m.setContent(Utils.getRecordingPath(MyApplication.getContext()) + "/"
                    + vrm.getFileName());
            m.setUrl(vrm.getUrl());
            m.setFooter(null);
            m.setMmsi(null);
            m.setImage(null);
            if (AndroidUtil.isNumber(baseMsg.getTime())) {
                m.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));
                m.setUpdateTime(new Date());
                list.add(m);
                if (AndroidUtil.isNotEmpty(m.getGroupId())) {
                    Set<String> users = groupUsers.get(m.getGroupId());
                    if (AndroidUtil.isEmpty(users)) {
                        users = new HashSet<>();
                        groupUsers.put(m.getGroupId(), users);
                    }
                    if (AndroidUtil.isNotEmpty(m.getFrom())) {
                        users.add(m.getFrom());
                    }
                }
            }
        }
        if (AndroidUtil.isNotEmpty(list)) {
            Map<String, List<String>> groupUserMap = new HashMap<>(16);
            for (String gid : groupUsers.keySet()) {
                groupUserMap.put(gid, new ArrayList<>(groupUsers.get(gid)));
            }

            ContactTimer.init().syncGroupUser(groupUserMap, new SyncListener() {

                @Override
                public void onResponse() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(String e) {
                    sendGroupMessageMsg(list, baseMsg.getGroupId());
                }

                @Override
                public void onEnd() {
                    sendGroupMessageMsg(list, baseMsg.getGroupId());
                }

            });

        }

    }

    private static void sendGroupVoiceMsg(List<DbGroupMessage> list, String groupId) {
        try {
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                NewGroupMessages event = new NewGroupMessages(list);
                event.setGroupId(groupId);
                EventBus.getDefault().post(event);
            } else {
                DBHelper.getDbManager().save(list);
                DbGroupMessage lastMessage = list.get(list.size() - 1);
                DbGroup group = DBHelper.getDbManager().selector(DbGroup.class)
                        .where("group_id", "=", groupId).findFirst();
                DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class)
                        .where("id", "=", 0).findFirst();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each numeric receipt id becomes a DbGroupMessageStatus recording that the frame's sender,
     * stored in the to field, has read message msgId, along with the frame's at flag. saveOrUpdate
     * writes these status rows, and the event carries the status list rather than bare ids. All of
     * it runs in one try, so a database failure also skips the event.
     */
    private static void newGroupReceiptMsg(BaseMsg baseMsg,
                                           List<CommunicationReceipt> trs) {
        try {
            List<Long> ids = new ArrayList<>();
            List<DbGroupMessageStatus> db = new ArrayList<>();
            for (CommunicationReceipt tr : trs) {
                if (AndroidUtil.isNumber(tr.getMsgId())) {
                    DbGroupMessageStatus status = new DbGroupMessageStatus();
                    status.setMsgId(Long.valueOf(tr.getMsgId()));
                    status.setAt(baseMsg.getIsAt() == 1);
                    status.setTo(baseMsg.getFromId());
                    status.setRead(true);

                    db.add(status);

                    ids.add(Long.valueOf(tr.getMsgId()));
                }
            }
            if (AndroidUtil.isNotEmpty(ids)) {

                DBHelper.getDbManager().saveOrUpdate(db);
                DBHelper.getDbManager().saveOrUpdate(db);
                NewGroupReadReceipts ns = new NewGroupReadReceipts(db);
                if (EventBus.getDefault().hasSubscriberForEvent(NewGroupReadReceipts.class)) {
                    EventBus.getDefault().post(ns);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts port-call records into group rows whose content is a place name and the send time
     * in seconds joined by "~". Rows are created with the read-updated flag already true, unlike
     * chat rows. No contact sync runs: rows go straight to a NewGroupMessages subscriber or are
     * saved.
     */
    private static void newGroupPortCallMsg(BaseMsg baseMsg) {
        Gson g = new Gson();
        List<PortCall> pcRecords = g.fromJson(baseMsg.getContent(), new TypeToken<List<PortCall>>() {
        }.getType());
        if (AndroidUtil.isNotEmpty(pcRecords)) {
            final List<DbGroupMessage> pcs = new ArrayList<>();
            for (PortCall pc : pcRecords) {
                DbGroupMessage message = new DbGroupMessage();
                if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                    continue;
                }
                message.setMsgId(Long.valueOf(baseMsg.getMsgId()));
                message.setGroupId(baseMsg.getGroupId());
                message.setFrom(baseMsg.getFromId());
                message.setTo(baseMsg.getToId());
                message.setRead(false);
                message.setUpdateRead(true);
                message.setType(baseMsg.getContentType());
                message.setTitle(null);
                message.setFooter(null);
                message.setMmsi(null);
                message.setImage(null);
                if (AndroidUtil.isNumber(baseMsg.getTime())) {
                    message.setSendTime(new Date(Long.valueOf(baseMsg.getTime())));

                    // The name falls back in order through port name, parent port name, berth,
                    // anchor and wharf, then to an empty string. Example: empty port and parent
                    // names with berth "B3" give "B3", and a send time of 1600000000500 ms yields
                    // content "B3~1600000000".
                    String name = pc.getPortName();
                    if (AndroidUtil.isEmpty(name)) {
                        name = pc.getPortParentName();
                    }
                    if (AndroidUtil.isEmpty(name)) {
                        name = pc.getBerthName();
                    }
                    if (AndroidUtil.isEmpty(name)) {
                        name = pc.getAnchorName();
                    }
                    if (AndroidUtil.isEmpty(name)) {
                        name = pc.getWharfName();
                    }

                    if (AndroidUtil.isEmpty(name)) {
                        name = "";
                    }

                    // Integer division drops the milliseconds of the send time.
                    message.setContent(name + "~" + message.getSendTime().getTime() / 1000);
                    message.setUpdateTime(new Date());
                    pcs.add(message);
                }
            }
            if (AndroidUtil.isNotEmpty(pcs)) {
                try {
                    if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                        NewGroupMessages event = new NewGroupMessages(pcs);
                        event.setGroupId(baseMsg.getGroupId());
                        EventBus.getDefault().post(event);
                    } else {
                        DBHelper.getDbManager().save(pcs);
                        NotificationContent message = GsonUtil.getObject(baseMsg.getNotifyContent(),
                                NotificationContent.class);
                        DbNotifySetting setting = DBHelper.getDbManager().selector(DbNotifySetting.class)
                                .where("id", "=", 1).findFirst();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one ShipEventRecord per alert that has an MMSI and a numeric send time. Event id and
     * type come from the frame, while content joins the alert's content id with the send time in
     * seconds. The records are saved, then the last one is posted, or, without a subscriber, the
     * matching area is looked up for a notification.
     */
    private static void newGroupNotifyAreaMsg(BaseMsg baseMsg, List<AreaAlert> alerts) {
        List<ShipEventRecord> al = new ArrayList<>();
        String areaId = "";
        for (AreaAlert a : alerts) {
            ShipEventRecord r = new ShipEventRecord();
            if (!AndroidUtil.isNumber(baseMsg.getMsgId())) {
                continue;
            }
            r.setEventId(Long.valueOf(baseMsg.getMsgId()));
            r.setRead(false);
            r.setEventType(baseMsg.getContentType());
            r.setTitle(null);
            r.setFooter(null);
            if (AndroidUtil.isNotEmpty(a.getMmsi())) {
                r.setMmsi(a.getMmsi());
                if (AndroidUtil.isNumber(a.getSendTime())) {
                    r.setEventTime(new Date(Long.valueOf(a.getSendTime())));
                    // Overwritten for every kept alert, so only the last kept alert decides which
                    // area is looked up.
                    areaId = a.getContentId();
                    // Seconds, as for port calls. Content id "12" at 1500000000123 ms gives
                    // "12~1500000000".
                    r.setContent(a.getContentId() + "~" + r.getEventTime().getTime() / 1000);
                    al.add(r);
                }
            }
        }
        if (AndroidUtil.isNotEmpty(al)) {
            try {
                // Unlike chat rows, the records are saved before any event is posted, and a
                // subscriber receives only the last record.
                DBHelper.getDbManager().save(al);
                if (EventBus.getDefault().hasSubscriberForEvent(ShipEventRecord.class)) {
                    EventBus.getDefault().post(al.get(al.size() - 1));
                } else {
                    String title = "";
                    String content = "";
                    // Integer.valueOf throws on a non-numeric content id; the catch below then
                    // skips the notification after the records are already saved.
                    UserArea area = DBHelper.getDbManager().selector(UserArea.class)
                            .where("id", "=",
                                    Integer.valueOf(areaId)).findFirst();

                    if (area != null) {
                        // The title prefers nameZH and falls back to nameEN when it is empty; the
                        // area's content is both shown in the report notification and passed to
                        // AreaNotifyUtil.speak.
                        if (AndroidUtil.isNotEmpty(area.getNameZH())) {
                            title = area.getNameZH();
                        } else {
                            title = area.getNameEN();
                        }
                        content = area.getContent();
                        NotificationUtil.sendReportNotification(MyApplication.getContext(), title, content);
                        AreaNotifyUtil.speak(content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply is sent only when WebSocketConnection holds a socket; otherwise it is dropped,
     * with no queue or retry.
     */
    private static void sendConfirmMessage(String messageId, String tag) {
        if (WebSocketConnection.webSocket != null) {
            WebSocketConnection.webSocket.send(GsonUtil.toJson(getConfirmMessage(messageId, tag), true));
        }
    }

    /**
     * Echoes the incoming msgId and tag with msgType 4, the same type that dispatch handles as a
     * confirmation, and content type 0.
     */
    private static BaseMsg getConfirmMessage(String messageId, String tag) {
        BaseMsg message = new BaseMsg();
        message.setTag(tag);
        message.setMsgId(messageId);
        message.setMsgType(4);
        message.setContentType(0);
        return message;
    }

}

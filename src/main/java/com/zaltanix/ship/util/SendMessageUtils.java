/*
 * Turns one-to-one and group chat records into queue entries and hands them to the shared
 * SendMessageQueue singleton. Text messages carry two encodings: a pipe-delimited string wrapped
 * in an InterfaceDataReport and set as the entry's bytes, and a BaseMsg JSON set as its string.
 * Voice messages carry the file's bytes inside an UpLoadVoiceReport. Only text sends save the
 * record before queuing. The resend methods reload records with status 7 and send those of type 3
 * down the voice path and all others down the text path.
 */
package com.zaltanix.ship.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.model.websocket.message.AtUser;
import com.zaltanix.ship.model.websocket.message.Communication;
import com.zaltanix.ship.model.websocket.message.UpLoadVoiceReport;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.xutils.ex.DbException;

public class SendMessageUtils {

    /**
     * Group voice send: the group id goes into the report as a string and the queue entry's third
     * argument is 3, matching the group text path; nothing is saved to the database here.
     */
    public static void sendVoiceMessage(DbGroupMessage message, File file) {
        UpLoadVoiceReport report = new UpLoadVoiceReport(message.getFrom(), message.getTo(), String.valueOf(message.getGroupId()), message.getFlag(), file.getName(), String.valueOf(message.getType()), AndroidUtil.fileToBytes(file));
        QueueMessage queueMessage = new QueueMessage(0, message.getSendTime().getTime(), 3, String.valueOf(message.getMsgId()));
        queueMessage.setBytes(GenerateByteUtil.getBytes(report));
        SendMessageQueue.getInstance().addMessage(queueMessage);
    }

    /**
     * Direct voice send: like the group version but with an empty group id and 1 as the queue
     * entry's third argument.
     */
    public static void sendVoiceMessage(DbMessage message, File file) {
        UpLoadVoiceReport report = new UpLoadVoiceReport(message.getFrom(), message.getTo(), "", message.getFlag(), file.getName(), String.valueOf(message.getType()), AndroidUtil.fileToBytes(file));
        QueueMessage queueMessage = new QueueMessage(0, message.getSendTime().getTime(), 1, String.valueOf(message.getMsgId()));
        queueMessage.setBytes(GenerateByteUtil.getBytes(report));
        SendMessageQueue.getInstance().addMessage(queueMessage);
    }

    public static void sendMessage(DbMessage message) {
        String content = "";
        try {
            // The report string below uses "|" as its field separator, so pipes in the content are
            // replaced first; if this throws, including on null content, content stays "" and the
            // message is still queued.
            content = message.getContent().replace("|", URLEncoder.encode("", "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Six fields in a fixed order: sender, receiver, type, escaped content, message id, send
        // time in milliseconds.
        String str = message.getFrom() + "|" + message.getTo() + "|" + message.getType() + "|" + content + "|" + message.getMsgId() + "|" + message.getSendTime().getTime();
        QueueMessage queueMessage = new QueueMessage(0, message.getSendTime().getTime(), 1, String.valueOf(message.getMsgId()));

        // The direct report uses code "000004", while the group path uses "000069".
        InterfaceDataReport report = new InterfaceDataReport(ByteUtil.hexStringToBytes("000004"), str, message.getMsgId());
        queueMessage.setBytes(GenerateByteUtil.getBytes(report));

        // The JSON form keeps the original content, not the pipe-escaped copy.
        Communication communication = new Communication();
        communication.setContent(message.getContent());
        BaseMsg baseMsg = new BaseMsg();
        baseMsg.setFromId(message.getFrom());
        baseMsg.setToId(message.getTo());
        baseMsg.setMsgType(2);
        baseMsg.setContentType(0);
        baseMsg.setTag(message.getFlag());
        baseMsg.setContent(GsonUtil.toJson(communication, true));
        queueMessage.setStr(GsonUtil.toJson(baseMsg, true));

        // The save happens before queuing; a database failure is only printed and the message is
        // still enqueued.
        try {
            DBHelper.getDbManager().saveOrUpdate(message);
        } catch (DbException e) {
            e.printStackTrace();
        }
        SendMessageQueue.getInstance().addMessage(queueMessage);
    }

    public static void sendMessage(DbGroupMessage message) {
        String content = "";
        try {
            content = message.getContent().replace("|", URLEncoder.encode("", "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For group messages getTo holds a JSON array of AtUser, parsed here so the report can
        // list only their ids.
        List<AtUser> list = new Gson().fromJson(message.getTo(), new TypeToken<List<AtUser>>() {
        }.getType());
        StringBuilder to = new StringBuilder();
        if (AndroidUtil.isNotEmpty(list)) {
            for (AtUser atUser : list) {
                to.append(atUser.getAtUserId()).append("~");
            }
            // Drops the trailing "~"; for ids a and b the loop builds "a~b~" and this leaves
            // "a~b". It runs only when the list is non-empty, so an empty list yields "".
            to.deleteCharAt(to.length() - 1);
        }

        // Unlike the direct format, the sixth field is the group id, not the send time.
        String str = message.getFrom() + "|" + to.toString() + "|" + message.getType() + "|" + content + "|" + message.getMsgId() + "|" + message.getGroupId();
        QueueMessage queueMessage = new QueueMessage(0, message.getSendTime().getTime(), 3, String.valueOf(message.getMsgId()));

        InterfaceDataReport report = new InterfaceDataReport(ByteUtil.hexStringToBytes("000069"), str, message.getMsgId());
        queueMessage.setBytes(GenerateByteUtil.getBytes(report));

        Communication communication = new Communication();
        communication.setContent(message.getContent());
        BaseMsg baseMsg = new BaseMsg();
        baseMsg.setFromId(message.getFrom());
        // The JSON keeps the raw at-user JSON as toId, not the joined id string.
        baseMsg.setToId(message.getTo());
        baseMsg.setMsgType(5);
        baseMsg.setContentType(0);
        baseMsg.setTag(message.getFlag());
        baseMsg.setGroupId(message.getGroupId());
        baseMsg.setContent(GsonUtil.toJson(communication, true));
        // Marked as an at-message whenever the to field is non-empty.
        baseMsg.setIsAt(AndroidUtil.isNotEmpty(message.getTo())? 1: 0);
        queueMessage.setStr(GsonUtil.toJson(baseMsg, true));

        try {
            // The sender's own group message is marked read before it is saved.
            message.setRead(true);
            DBHelper.getDbManager().saveOrUpdate(message);
        } catch (DbException e) {
            e.printStackTrace();
        }
        SendMessageQueue.getInstance().addMessage(queueMessage);
    }

    public static void resendGroupMessage() {
        try {
            // For type 3 records the content field holds the voice file path, which is why it is
            // wrapped in a File below.
            List<DbGroupMessage> list = DBHelper.getDbManager().selector(DbGroupMessage.class).where("status", "=", 7).findAll();
            if (list != null && list.size() != 0) {
                for (DbGroupMessage message : list) {
                    if (message.getType() == 3) {
                        sendVoiceMessage(message, new File(message.getContent()));
                    } else {
                        sendMessage(message);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void resendMessage() {
        try {
            List<DbMessage> list = DBHelper.getDbManager().selector(DbMessage.class).where("status", "=", 7).findAll();
            if (list != null && list.size() != 0) {
                for (DbMessage message : list) {
                    if (message.getType() == 3) {
                        sendVoiceMessage(message, new File(message.getContent()));
                    } else {
                        sendMessage(message);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}

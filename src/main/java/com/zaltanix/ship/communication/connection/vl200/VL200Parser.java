/*
 * Decodes binary reports from a VL200 link into direct and group messages, read receipts, ship
 * events, area alerts and voyage plan updates. parseDataReport dispatches on the first byte. Each
 * handler maps the bytes to a report object with ParseByteUtil and splits its text content on '|'
 * into fields. The message and ship event handlers look up the xUtils database for a row with the
 * same id, then post the new record on the default EventBus when a subscriber for that event type
 * is registered, or save it when none is. Fragment reports are stored until all pieces of one
 * message id are present, then joined and dispatched again through the same switch.
 */
package com.zaltanix.ship.communication.connection.vl200;

import android.util.Log;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.selfreport.CheckVoyage;
import com.zaltanix.ship.model.selfreport.CommunicationDataReport;
import com.zaltanix.ship.model.selfreport.CommunicationReceiptDataReport;
import com.zaltanix.ship.model.selfreport.EndVoyage;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.selfreport.NewPlan;
import com.zaltanix.ship.model.selfreport.PackageReport;
import com.zaltanix.ship.model.selfreport.SelfDataReport;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;
import com.zaltanix.ship.model.selfreport.StartVoyage;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.model.websocket.NewReadReceipts;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.AreaNotifyUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.NotificationUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;

/**
 * Report dispatch runs through static methods keyed by the first report byte, while the voyage
 * plan handlers are instance methods that read their text through SelfDataReport content split on
 * '|'.
 */
public class VL200Parser {

    /**
     * Log tag for the Log.i calls that report rejected message fields.
     */
    private static final String TAG = "VL200Parser";

    /**
     * Sets up no state; the static entry point needs no instance, while the voyage plan instance
     * methods do.
     */
    public VL200Parser() {

    }

    /**
     * Entry point for one raw report: the type is byte 0, and the same array is passed as both the
     * working bytes and the original so that fragment reassembly can carry the received packet
     * along. An empty array throws ArrayIndexOutOfBoundsException here.
     */
    public static void parseDataReport(byte[] bytes){
        byte reportType = bytes[0];
        parseReport(reportType, bytes, bytes);
    }

    // The first byte of a report selects its type
    private static void parseReport(byte reportType, byte[] bytes, byte[] original) {
        switch (reportType) {
            case 1:
                parseInterface(bytes);
                break;
            case 2:
                parseCommunication(bytes);
                break;
            case 10:
                parseGroupCommunication(bytes);
                break;
            case 3:
                parseCommunicationReceipt(bytes);
                break;
            case 8:
                parseShipEventRecord(bytes);
                break;
            case 9:
                parseSelfArea(bytes);
                break;
            // Java bytes are signed, so -1 matches a first byte of 0xFF, the fragment type that is
            // reassembled and dispatched again.
            case -1:
                parsePackageReport(bytes, original);
                break;
            // Unknown types are dropped without logging.
            default:
                break;
        }
    }



    /**
     * Decodes a direct message and stamps it with status 2 in place of the status field it
     * carried. It is dropped when a row with the same msg_id is already stored. A new message is
     * either handed to a NewMessages subscriber or, when none is registered, saved here; it is not
     * saved by this method in the subscriber case.
     */
    private static void parseCommunication(byte[] bytes){
        CommunicationDataReport communicationDataReport = ParseByteUtil.getObject(bytes, CommunicationDataReport.class);
        DbMessage message = getMessage(communicationDataReport.getContent());
        if (message != null) {
            message.setStatus(2);
            try {
                // Duplicate check by msg_id, so a resent report with an id already stored is
                // ignored.
                long countLong = DBHelper.getDbManager().selector(DbMessage.class).where("msg_id", "=", message.getMsgId()).count();
                if (countLong <= 0){
                    if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                        NewMessages newMessages = new NewMessages();
                        List<DbMessage> messageList = new ArrayList<>();
                        messageList.add(message);
                        newMessages.setMessages(messageList);
                        EventBus.getDefault().post(newMessages);
                    } else {
                        DBHelper.getDbManager().save(message);
                    }
                }
            } catch (Exception e) {
                // A database failure is printed, and the message is then neither posted nor saved.
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses the pipe-separated fields from, to, type, content, msg id, send time in milliseconds
     * and status. Example: 'A|B|1|hi|42|1000|0' yields type 1, msgId 42, sendTime Date(1000) and
     * status 0. A non-numeric type, id, time or status logs and returns null. Fewer than seven
     * fields also returns null, with no log.
     */
    private static DbMessage getMessage(String content){

        if(AndroidUtil.isNotEmpty(content)){

            // The -1 limit keeps trailing empty fields, so 'A|B|1|hi|42|1000|' still splits into
            // seven fields; the empty status field then fails the number check.
            String[] infos = content.split("\\|", -1);
            if(infos.length >= 7){
                DbMessage message = new DbMessage();
                message.setFrom(infos[0]);
                message.setTo(infos[1]);
                if (AndroidUtil.isNumber(infos[2])){
                    message.setType(Integer.valueOf(infos[2]));
                } else {
                    Log.i(TAG, "getMessage: 不合法的消息类型");
                    return null;
                }

                // Content is taken from field 3 as is; a '|' inside the text would shift every
                // later field by one.
                message.setContent(infos[3]);
                if (AndroidUtil.isNumber(infos[4])){
                    message.setMsgId(Long.valueOf(infos[4]));
                } else {
                    Log.i(TAG, "getMessage: 不合法的消息id");
                    return null;
                }
                if (AndroidUtil.isNumber(infos[5])){
                    message.setSendTime(new Date(Long.valueOf(infos[5])));
                } else {
                    Log.i(TAG, "getMessage: 不合法的发送时间");
                    return null;
                }
                if (AndroidUtil.isNumber(infos[6])){
                    message.setStatus(Integer.valueOf(infos[6]));
                } else {
                    Log.i(TAG, "getMessage: 不合法的发送时间");
                    return null;
                }
                // Both read flags start cleared for a newly received message.
                message.setRead(false);
                message.setUpdateRead(false);
                return message;
            }
        } else {
            Log.i(TAG, "getMessage: 消息内容为空");
        }
        return null;
    }

    /**
     * Same flow as parseCommunication but for the group table: status set to 2, duplicate check on
     * msg_id, then either posted as NewGroupMessages or saved.
     */
    private static void parseGroupCommunication(byte[] bytes){
        CommunicationDataReport communicationDataReport = ParseByteUtil.getObject(bytes, CommunicationDataReport.class);
        DbGroupMessage message = getGroupMessage(communicationDataReport.getContent());
        if (message != null) {
            message.setStatus(2);
            try {
                long countLong = DBHelper.getDbManager().selector(DbGroupMessage.class).where("msg_id", "=", message.getMsgId()).count();
                if (countLong <= 0){
                    if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                        NewGroupMessages newMessages = new NewGroupMessages();
                        List<DbGroupMessage> messageList = new ArrayList<>();
                        messageList.add(message);
                        newMessages.setMessages(messageList);
                        EventBus.getDefault().post(newMessages);
                    } else {
                        DBHelper.getDbManager().save(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes the same seven fields as getMessage plus a required eighth, the group id. Without the
     * -1 limit trailing empty fields are dropped, so 'A|B|1|hi|42|1000|0|' splits into seven
     * fields and is rejected for lacking a group id, while 'A|B|1|hi|42|1000|0|g1' is accepted
     * with group id 'g1'.
     */
    private static DbGroupMessage getGroupMessage(String content){

        if(AndroidUtil.isNotEmpty(content)){

            String[] infos = content.split("\\|");
            if(infos.length >= 7){
                DbGroupMessage message = new DbGroupMessage();
                message.setFrom(infos[0]);
                message.setTo(infos[1]);
                if (AndroidUtil.isNumber(infos[2])){
                    message.setType(Integer.valueOf(infos[2]));
                } else {
                    Log.i(TAG, "getMessage: 不合法的消息类型");
                    return null;
                }

                message.setContent(infos[3]);
                if (AndroidUtil.isNumber(infos[4])){
                    message.setMsgId(Long.valueOf(infos[4]));
                } else {
                    Log.i(TAG, "getMessage: 不合法的消息id");
                    return null;
                }
                if (AndroidUtil.isNumber(infos[5])){
                    message.setSendTime(new Date(Long.valueOf(infos[5])));
                } else {
                    Log.i(TAG, "getMessage: 不合法的发送时间");
                    return null;
                }
                if (AndroidUtil.isNumber(infos[6])){
                    message.setStatus(Integer.valueOf(infos[6]));
                } else {
                    Log.i(TAG, "getMessage: 不合法的发送时间");
                    return null;
                }
                // The length check guards index 7, since a seven-field message has already passed
                // the earlier test.
                if (infos.length > 7 && AndroidUtil.isNotEmpty(infos[7])){
                    message.setGroupId(infos[7]);
                } else {
                    Log.i(TAG, "getMessage: 群组id异常");
                    return null;
                }
                message.setRead(false);
                message.setUpdateRead(false);
                return message;
            }
        } else {
            Log.i(TAG, "getMessage: 消息内容为空");
        }
        return null;
    }

    /**
     * Content is a pipe-separated list of message ids. Non-numeric entries are skipped, so '3|x|5'
     * gives [3, 5].
     */
    private static void parseCommunicationReceipt(byte[] bytes){
        CommunicationReceiptDataReport communicationReceiptDataReport = ParseByteUtil.getObject(bytes, CommunicationReceiptDataReport.class);
        if (communicationReceiptDataReport != null && AndroidUtil.isNotEmpty(communicationReceiptDataReport.getContent())){
            String[] ids = communicationReceiptDataReport.getContent().split("\\|");

            List<Long> idList = new ArrayList<>();
            for (String id: ids) {
                if (AndroidUtil.isNumber(id)) {
                    idList.add(Long.valueOf(id));
                }
            }
            NewReadReceipts newReadReceipts = new NewReadReceipts(idList);

            try {
                KeyValue isReadKV = new KeyValue("is_read", true);
                KeyValue updateReadKV = new KeyValue("is_update_read", true);

                // Sets is_read and is_update_read on every stored direct message whose msg_id is
                // in the list, in one update, before any subscriber is told.
                WhereBuilder builder = WhereBuilder.b("msg_id", "in", idList);
                DBHelper.getDbManager().update(DbMessage.class, builder, isReadKV, updateReadKV);
                // Subscribers get the id list only after the update succeeds; with none registered
                // the update alone stands.
                if (EventBus.getDefault().hasSubscriberForEvent(NewReadReceipts.class)) {
                    EventBus.getDefault().post(newReadReceipts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Interface reports are not stored; the decoded object goes straight to EventBus.
     */
    private static void parseInterface(byte[] bytes){
        InterfaceDataReport interfaceDataReport = ParseByteUtil.getObject(bytes, InterfaceDataReport.class);

        EventBus.getDefault().post(interfaceDataReport);
    }

    /**
     * Handles one fragment of a larger report. The fragment is saved first, then every stored
     * fragment with its message id is read back. Once their number equals the count carried by
     * this fragment, their data are joined and dispatched by the first byte of the joined body.
     * Example: with count 3 and orders 0, 1 and 2, reassembly happens on whichever fragment is
     * stored third, in any arrival order.
     */
    private static void parsePackageReport(byte[] bytes, byte[] original){
        PackageReport packageReport = ParseByteUtil.getObject(bytes, PackageReport.class);
        if (packageReport != null) {
            try {
                DBHelper.getDbManager().save(packageReport);
                // orderBy(column, false) sorts ascending by 'order', which fixes the order in
                // which fragment data are joined.
                List<PackageReport> packageReports = DBHelper.getDbManager().selector(PackageReport.class).where("message_id", "=", packageReport.getMessageId()).orderBy("order", false).findAll();
                if (AndroidUtil.isNotEmpty(packageReports)){
                    if (packageReports.size() == packageReport.getCount()){
                        // Starts empty and grows by one fragment's data per concat.
                        byte[] body = new byte[]{};
                        for (PackageReport report: packageReports) {
                            body = ByteUtil.concat(body, report.getData());
                        }
                        if (AndroidUtil.isNotEmpty(body)){
                            byte reportType = body[0];
                            // The joined body is parsed while the received packet travels on as
                            // original. A body whose first byte is again -1 would be handled as
                            // another fragment.
                            parseReport(reportType, body, original);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds a group message from a ship event report and skips it when that msg_id is already in
     * the group table. A stored ship mmsi is copied in. The record is then posted as
     * NewGroupMessages if a subscriber is registered, otherwise saved.
     */
    private static void parseShipEventRecord(byte[] bytes){
        SelfDataReport selfDataReport = ParseByteUtil.getObject(bytes, SelfDataReport.class);

        if (selfDataReport != null && AndroidUtil.isNotEmpty(selfDataReport.getContent())){
            DbGroupMessage shipEventRecord = getShipEventRecord(selfDataReport.getContent());
            if (shipEventRecord != null){
                try {
                    DbGroupMessage messageDb = DBHelper.getDbManager().selector(DbGroupMessage.class).where("msg_id", "=", shipEventRecord.getMsgId()).findFirst();
                    if (messageDb == null) {
                        // With no stored mmsi the record keeps the null mmsi set by
                        // getShipEventRecord.
                        String ship_mmsi = SharedPreferencesUtils.getString(MyApplication.getContext(), "ship_mmsi", "");
                        if (AndroidUtil.isNotEmpty(ship_mmsi)){
                            shipEventRecord.setMmsi(ship_mmsi);
                            shipEventRecord.setRead(false);
                        }

                        if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                            List<DbGroupMessage> messageList = new ArrayList<>();
                            messageList.add(shipEventRecord);
                            NewGroupMessages newGroupMessages = new NewGroupMessages(messageList);
                            EventBus.getDefault().post(newGroupMessages);
                        }else {
                            DBHelper.getDbManager().save(shipEventRecord);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Field layout: 0 message id, 3 send time in milliseconds, 4 type, 5 and 6 content parts, 7
     * numeric group id; fields 1 and 2 are not read. Example: '7|a|b|1000|3|head|body|9' gives
     * msgId 7, sendTime Date(1000), type 3, content 'head~body' and groupId '9'. Any failed number
     * check returns null.
     */
    private static DbGroupMessage getShipEventRecord(String content){
        if (AndroidUtil.isNotEmpty(content)){
            String[] infos = content.split("\\|");
            if (infos.length >= 7){
                DbGroupMessage shipEventRecord = new DbGroupMessage();
                if (AndroidUtil.isNumber(infos[0])){
                    shipEventRecord.setMsgId(Long.valueOf(infos[0]));
                } else {
                    return null;
                }

                // Index 7 must exist and be numeric, so in effect eight fields are needed even
                // though seven pass the check above.
                if (infos.length > 7 && AndroidUtil.isNumber(infos[7])){
                    shipEventRecord.setGroupId(infos[7]);
                } else {
                    return null;
                }

                shipEventRecord.setRead(false);
                shipEventRecord.setUpdateRead(true);
                if (AndroidUtil.isNumber(infos[4])){
                    shipEventRecord.setType(Integer.valueOf(infos[4]));
                } else {
                    return null;
                }
                // Title, footer, image and mmsi are cleared here; parseShipEventRecord later fills
                // mmsi from preferences when one is stored.
                shipEventRecord.setTitle(null);
                shipEventRecord.setFooter(null);
                shipEventRecord.setMmsi(null);
                shipEventRecord.setImage(null);
                if (AndroidUtil.isNumber(infos[3])){
                    shipEventRecord.setSendTime(new Date(Long.valueOf(infos[3])));
                } else {
                    return null;
                }
                // An empty first part becomes '', so the content then starts with '~'.
                String s = infos[5];
                if (!AndroidUtil.isNotEmpty(s)){
                    s = "";
                }
                s = s + "~" + infos[6];
                shipEventRecord.setContent(s);
                // Update time is the local parse time, not a value from the report.
                shipEventRecord.setUpdateTime(new Date());
                return shipEventRecord;
            }
        }
        return null;
    }

    /**
     * A self-area record is saved only when no ShipEventRecord with the same id as its event id
     * exists yet. The event is posted only when a ship mmsi is stored and a subscriber is
     * registered; with no subscriber a known area is notified and spoken.
     */
    private static void parseSelfArea(byte[] bytes){
        SelfDataReport selfDataReport = ParseByteUtil.getObject(bytes, SelfDataReport.class);

        if (selfDataReport != null && AndroidUtil.isNotEmpty(selfDataReport.getContent())){
            ShipEventRecord selfArea = getSelfArea(selfDataReport.getContent());
            if (selfArea != null){
                try {
                    // Duplicate check: the incoming eventId is compared with the id column of
                    // stored ShipEventRecord rows.
                    ShipEventRecord shipEventRecord = DBHelper.getDbManager().selector(ShipEventRecord.class).where("id", "=", selfArea.getEventId()).findFirst();
                    if (shipEventRecord == null) {
                        DBHelper.getDbManager().save(selfArea);
                        String ship_mmsi = SharedPreferencesUtils.getString(MyApplication.getContext(), "ship_mmsi", "");
                        // Field 0 of the raw content is read as a UserArea id; that row supplies
                        // the notification title and text when no subscriber is registered.
                        String[] infos = selfDataReport.getContent().split("\\|");
                        if (AndroidUtil.isNumber(infos[0])){
                            UserArea userArea = DBHelper.getDbManager().selector(UserArea.class).where("id", "=", Integer.valueOf(infos[0])).findFirst();
                            if (AndroidUtil.isNotEmpty(ship_mmsi)){
                                selfArea.setMmsi(ship_mmsi);
                                selfArea.setInsertTime(new Date());
                                selfArea.setRead(false);
                                if (EventBus.getDefault().hasSubscriberForEvent(ShipEventRecord.class)) {
                                    EventBus.getDefault().post(selfArea);
                                } else if (userArea != null) {
                                    // The title is nameZH when non-empty, otherwise nameEN, and
                                    // the area content is both shown and spoken.
                                    NotificationUtil.sendReportNotification(MyApplication.getContext(),
                                            AndroidUtil.isNotEmpty(userArea.getNameZH()) ? userArea.getNameZH() : userArea.getNameEN(), userArea.getContent());
                                    AreaNotifyUtil.speak(userArea.getContent());
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs at least four fields: 1 is the event time in milliseconds and 3 an optional numeric
     * event id. The whole content is kept with every '|' turned into '~', and the event type is
     * 10. Example: '5|1000|x|77' gives content '5~1000~x~77', eventTime Date(1000) and eventId 77.
     * A non-numeric time returns null; a non-numeric event id leaves eventId unset.
     */
    private static ShipEventRecord getSelfArea(String content){
        if (AndroidUtil.isNotEmpty(content)){
            String[] infos = content.split("\\|");
            if (infos.length >= 4){
                ShipEventRecord shipEventRecord = new ShipEventRecord();
                shipEventRecord.setContent(content.replace("|", "~"));
                shipEventRecord.setEventType(10);
                if (AndroidUtil.isNumber(infos[1])){
                    shipEventRecord.setEventTime(new Date(Long.valueOf(infos[1])));
                } else {
                    return null;
                }
                if (AndroidUtil.isNumber(infos[3])) {
                    shipEventRecord.setEventId(Long.valueOf(infos[3]));
                }
                return shipEventRecord;
            }

        }
        return null;
    }

    /**
     * Creates a DbVoyagePlan from a new-plan report when none with its voyage id exists, with
     * status -1 and the weight stored as cargo mount. It then posts the NewPlan to subscribers if
     * any. An existing plan is left unchanged and nothing is posted.
     */
    private void parseNewPlan(byte[] bytes, byte[] original){
        SelfDataReport selfDataReport = ParseByteUtil.getObject(bytes, SelfDataReport.class);
        if (selfDataReport != null){
            try {
                NewPlan newPlan = getNewPlan(selfDataReport.getContent(), original);
                if (newPlan != null){
                    DbVoyagePlan voyagePlan = DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id", "=", newPlan.getVoyageId()).findFirst();
                    if (voyagePlan == null){
                        voyagePlan = new DbVoyagePlan();
                        voyagePlan.setVoyageId(newPlan.getVoyageId());
                        voyagePlan.setVoyageName(newPlan.getVoyageName());
                        voyagePlan.setDeparturePort(newPlan.getDeparturePort());
                        voyagePlan.setArrivalPort(newPlan.getArrivalPort());
                        voyagePlan.setCargoName(newPlan.getCargoName());
                        voyagePlan.setCargoType(newPlan.getCargoType());
                        voyagePlan.setCargoMount(newPlan.getWeight());
                        voyagePlan.setStatus(-1);
                        voyagePlan.setCreateTime(newPlan.getCreateTime());

                        DBHelper.getDbManager().save(voyagePlan);

                        if (EventBus.getDefault().hasSubscriberForEvent(NewPlan.class)){
                            EventBus.getDefault().post(newPlan);
                        }
                    }

                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs ten fields, with limit -1 so trailing empty ones count: 0 create time, 1 voyage id, 2
     * to 6 name, departure and arrival ports, cargo name and cargo type, 7 weight, 8 start time, 9
     * end time. Times are in seconds and scaled by 1000, so '2' becomes Date(2000). A non-numeric
     * create time falls back to now, and weight, start and end are left unset when not numeric.
     * Among the fields, only a non-numeric voyage id rejects the plan, with the original bytes
     * logged as hex.
     */
    private NewPlan getNewPlan(String content, byte[] original){
        if (AndroidUtil.isNotEmpty(content)){
            String[] infos = content.split("\\|", -1);
            if (infos.length >= 10){
                NewPlan newPlan = new NewPlan();
                if (AndroidUtil.isNumber(infos[0])){
                    newPlan.setCreateTime(new Date(Long.valueOf(infos[0])* 1000));
                } else {
                    newPlan.setCreateTime(new Date());
                }

                if (AndroidUtil.isNumber(infos[1])){
                    newPlan.setVoyageId(Long.valueOf(infos[1]));
                } else {
                    LogUtil.addLog("新航次，航次id为空-" + ByteUtil.bytesToHexString(original));
                    return null;
                }
                newPlan.setVoyageName(infos[2]);
                newPlan.setDeparturePort(infos[3]);
                newPlan.setArrivalPort(infos[4]);
                newPlan.setCargoName(infos[5]);
                newPlan.setCargoType(infos[6]);
                if (AndroidUtil.isNumber(infos[7])){
                    newPlan.setWeight(Float.valueOf(infos[7]));
                }
                if (AndroidUtil.isNumber(infos[8])){
                    newPlan.setStartTime(new Date(Long.valueOf(infos[8])* 1000));
                }
                if (AndroidUtil.isNumber(infos[9])){
                    newPlan.setEndTime(new Date(Long.valueOf(infos[9])* 1000));
                }
                return newPlan;
            }
        } else {
            LogUtil.addLog("未解析出数据-" + ByteUtil.bytesToHexString(original));
        }
        return null;
    }

    /**
     * Applies a review result to a plan still at status -1: result 0 moves it to -2 and result 1
     * keeps -1, and reviewer and opinion are stored either way. A plan in any other status is
     * untouched and no event is posted; a missing plan is logged.
     */
    private void parseCheckVoyage(byte[] bytes, byte[] original){
        SelfDataReport selfDataReport = ParseByteUtil.getObject(bytes, SelfDataReport.class);
        if (selfDataReport != null){
            CheckVoyage checkVoyage = getCheckVoyage(selfDataReport.getContent(), original);
            if (checkVoyage != null){
                try {
                    DbVoyagePlan voyagePlan = DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id", "=", checkVoyage.getVoyageId()).findFirst();
                    if (voyagePlan != null){
                        if (voyagePlan.getStatus() == -1){
                            voyagePlan.setReviewer(checkVoyage.getReviewer());
                            voyagePlan.setReviewOpinion(checkVoyage.getReviewOpinion());
                            if (checkVoyage.getReviewResult() == 0){
                                voyagePlan.setStatus(-2);
                            } else {
                                voyagePlan.setStatus(-1);
                            }
                            DBHelper.getDbManager().update(voyagePlan);

                            if (EventBus.getDefault().hasSubscriberForEvent(CheckVoyage.class)){
                                EventBus.getDefault().post(checkVoyage);
                            }
                        }
                    } else {
                        LogUtil.addLog("未查询到审核航次：" + checkVoyage.getVoyageId());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs four fields, with limit -1: 0 voyage id, 1 reviewer, 2 result, 3 opinion. The result
     * must parse and be 0 or 1; anything else logs the original bytes as hex and returns null, as
     * does a non-numeric voyage id. Example: '12|r1|0|ok' gives voyage 12, reviewer 'r1', result 0
     * and opinion 'ok'.
     */
    private CheckVoyage getCheckVoyage(String content, byte[] original){
        if (AndroidUtil.isNotEmpty(content)){
            String[] infos = content.split("\\|", -1);
            if (infos.length >= 4){
                CheckVoyage checkVoyage = new CheckVoyage();
                if (AndroidUtil.isNumber(infos[0])){
                    checkVoyage.setVoyageId(Long.valueOf(infos[0]));
                } else {
                    LogUtil.addLog("审核，航次id为空-" + ByteUtil.bytesToHexString(original));
                    return null;
                }
                checkVoyage.setReviewer(infos[1]);
                if (AndroidUtil.isNumber(infos[2])){
                    int result = Integer.valueOf(infos[2]);
                    if (result == 0 || 1 == result){
                        checkVoyage.setReviewResult(result);
                    } else {
                        LogUtil.addLog("审核，结果错误-" + ByteUtil.bytesToHexString(original));
                        return null;
                    }

                } else {
                    LogUtil.addLog("审核，结果异常-" + ByteUtil.bytesToHexString(original));
                    return null;
                }
                checkVoyage.setReviewOpinion(infos[3]);
                return checkVoyage;
            }
        } else {
            LogUtil.addLog("未解析出数据-" + ByteUtil.bytesToHexString(original));
        }
        return null;
    }

    /**
     * Moves a plan in status -1 or -2 to -1 and records its start time, then posts the StartVoyage
     * to subscribers if any. An unknown voyage id is logged.
     */
    private void parseStartVoyage(byte[] bytes, byte[] original){
        SelfDataReport selfDataReport = ParseByteUtil.getObject(bytes, SelfDataReport.class);
        if (selfDataReport != null){
            StartVoyage startVoyage = getStartVoyage(selfDataReport.getContent(), original);
            if (startVoyage != null){
                try {
                    DbVoyagePlan voyagePlan = DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id", "=", startVoyage.getVoyageId()).findFirst();
                    if (voyagePlan != null){
                        if (voyagePlan.getStatus() == -1 || voyagePlan.getStatus() == -2){
                            voyagePlan.setStatus(-1);
                            voyagePlan.setStartTime(startVoyage.getStartTime());
                            DBHelper.getDbManager().update(voyagePlan);

                            if (EventBus.getDefault().hasSubscriberForEvent(StartVoyage.class)){
                                EventBus.getDefault().post(startVoyage);
                            }
                        }
                    } else {
                        LogUtil.addLog("未查询到开始航次：" + startVoyage.getVoyageId());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private StartVoyage getStartVoyage(String content, byte[] original){
        return null;
    }

    /**
     * Moves a plan in status -1 or -2 to -2 and records its end time, then posts the EndVoyage to
     * subscribers if any. An unknown voyage id is logged.
     */
    private void parseEndVoyage(byte[] bytes, byte[] original){
        SelfDataReport selfDataReport = ParseByteUtil.getObject(bytes, SelfDataReport.class);
        if (selfDataReport != null){
            EndVoyage endVoyage = getEndVoyage(selfDataReport.getContent(), original);
            if (endVoyage != null){
                try {
                    DbVoyagePlan voyagePlan = DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id", "=", endVoyage.getVoyageId()).findFirst();
                    if (voyagePlan != null){
                        if (voyagePlan.getStatus() == -1 || voyagePlan.getStatus() == -2
                        || voyagePlan.getStatus() == -1){
                            voyagePlan.setStatus(-2);
                            voyagePlan.setEndTime(endVoyage.getEndTime());
                            DBHelper.getDbManager().update(voyagePlan);

                            if (EventBus.getDefault().hasSubscriberForEvent(EndVoyage.class)){
                                EventBus.getDefault().post(endVoyage);
                            }
                        }
                    } else {
                        LogUtil.addLog("未查询到审核航次：" + endVoyage.getVoyageId());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private EndVoyage getEndVoyage(String content, byte[] original){
        return null;
    }

}

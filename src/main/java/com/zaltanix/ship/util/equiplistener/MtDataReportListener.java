/*
 * Receives downlink data reports, either as raw bytes through receivedMessage or as
 * UnreadReportResponse events delivered by EventBus, and reads the first byte as a type code to
 * pick a parser. Each parser decodes a report object with ParseByteUtil, splits its text content
 * on '|' into positional fields, and checks the local database for duplicates. It then either
 * posts an event when some subscriber is registered for that event type, or stores the data and
 * raises a system notification. Package reports are stored fragment by fragment; once all
 * fragments for a message id are present, they are joined and fed back through the same type
 * switch. Voyage reports move one stored VoyagePlan through status and execution-status values:
 * 0/0 on new order, 1/1 on new plan, the plan status and 2 on start, "9"/5 on end. Later voyage
 * reports find no plan to update unless a new-order report has already created it.
 */
package com.zaltanix.ship.util.equiplistener;

import android.content.Context;
import android.util.Log;

import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.iridium.BaseReceipt;
import com.zaltanix.ship.model.iridium.mt.control.UnreadReportResponse;
import com.zaltanix.ship.model.iridium.mt.data.MtDataReport;
import com.zaltanix.ship.model.push.EndVoyage;
import com.zaltanix.ship.model.push.NewOrder;
import com.zaltanix.ship.model.push.NewPlan;
import com.zaltanix.ship.model.push.StartVoyage;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.model.selfreport.CommunicationDataReport;
import com.zaltanix.ship.model.selfreport.CommunicationReceiptDataReport;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.selfreport.PackageReport;
import com.zaltanix.ship.model.selfreport.SelfDataReport;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.model.websocket.NewMessages;
import com.zaltanix.ship.model.websocket.NewReadReceipts;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.NotificationUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Receipt handler that turns data reports into stored chat messages, voyage plan updates, event
 * records and notifications; all parsing runs inside this instance.
 */
public class MtDataReportListener extends BaseReceipt {

    private static final String TAG = "MtDataReportListener";


    /**
     * Used for preferences and notifications in the chat paths and in the start/end voyage paths;
     * the new-order, new-plan and area paths read MyApplication.getContext() instead.
     */
    private Context context;

    public MtDataReportListener(Context context) {
        this.context = context;
        // Registering here is what lets unreadMessage receive UnreadReportResponse events; every
        // instance constructed subscribes on its own.
        EventBus.getDefault().register(this);
    }

    @Override
    public byte getMessageType() {
        return 0;
    }

    @Override
    public void receivedMessage(byte[] receiptData) {

        // Logs the whole incoming frame as hex before any decoding, so malformed frames still
        // leave a trace.
        Log.i(TAG, "receivedMessage: " + ByteUtil.bytesToHexString(receiptData));
        dispatchMessage(receiptData);

    }

    /**
     * BACKGROUND mode keeps the database work below off the main thread: EventBus uses a
     * background thread when the event is posted from the main thread, and the posting thread
     * otherwise.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void unreadMessage(UnreadReportResponse receipt) {
        // As in dispatchMessage, the type byte stays inside the array handed on. There is no empty
        // check here, so the payload must hold at least one byte.
        parseReport(receipt.getPayload()[0], receipt.getPayload());
    }

    /**
     * 将报文转发
     *
     * @param data
     */
    private void dispatchMessage(byte[] data) {
        MtDataReport report = (MtDataReport) ParseByteUtil.getObject(data, MtDataReport.class);
        byte[] reportData = report.getData();
        // A null or empty data block ends processing silently, with no type byte to switch on.
        if (!AndroidUtil.isNotEmpty(reportData)) {
            return;
        }
        // The full data, type byte included, goes to the parser, so every report class decodes
        // from byte 0.
        parseReport(reportData[0], report.getData());
    }

    /**
     * 根据类型解析
     *
     * @param type
     * @param data
     */
    private void parseReport(byte type, byte[] data) {
        //根据类型区分
        switch (type) {
            // The cast is needed because 0xFF is the int 255, which a byte switch label cannot
            // hold; (byte) 0xFF equals -1. Type codes with no case label, such as 0x0B, fall out
            // of the switch and are dropped without a log.
            case (byte) 0xFF:
                //大包报文
                parsePackageReport(data);
                break;
            case 0x01:
                //接口报文
                parseInterface(data);
                break;
            case 0x02:
                //单次简短即时通讯报文
                parseCommunication(data);
                break;
            case 0x03:
                //回执报文
                parseCommunicationReceipt(data);
                break;
            case 0x04:
                //船舶执行计划新增报文
                parseNewOrder(data);
                break;
            case 0x05:
                //新计划报文
                parseNewPlan(data);
                break;
            case 0x06:
                //开始执行计划报文
                parseStartVoyage(data);
                break;
            case 0x07:
                //结束计划报文
                parseEndVoyage(data);
                break;
            case 0x08:
                //船舶事件记录报文
                parseShipEventRecord(data);
                break;
            case 0x09:
                //自定义区域事件报文
                parseSelfArea(data);
                break;
            case 0x0A:
                //群组简短即时通讯报文
                parseGroupCommunication(data);
                break;
        }

    }

    /**
     * 解析即时通讯
     */
    private void parseCommunication(byte[] data) {

        CommunicationDataReport report = (CommunicationDataReport)
                ParseByteUtil.getObject(data, CommunicationDataReport.class);
        // A null result means the content failed field validation, and the report is discarded.
        DbMessage dbMessage = getMessage(report.getContent());
        if (dbMessage == null) {
            return;
        }
        // Overwrites whatever status the content's seventh field supplied, so every received chat
        // message is held with status 2.
        dbMessage.setStatus(2);
        try {
            DbManager dbManager = DBHelper.getDbManager();
            // Any stored row with the same msg_id means this message was already received; the
            // repeat is dropped with no event and no notification.
            long msgCount = dbManager.selector(DbMessage.class)
                    .where("msg_id", "=", dbMessage.getMsgId())
                    .count();
            if (msgCount > 0) {
                return;
            }
            // When a subscriber is listening, the message is handed over in a one-element
            // NewMessages list and is not saved here. Otherwise it is saved and announced by a
            // notification.
            if (EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)) {
                NewMessages newMessages = new NewMessages();
                List<DbMessage> messages = new ArrayList<>();
                messages.add(dbMessage);
                newMessages.setMessages(messages);
                EventBus.getDefault().post(newMessages);
            } else {
                dbManager.save(dbMessage);
                // Looks up the sender to build the notification title: the name followed directly
                // by the user type with no separator. If no user row matches, the raw sender id is
                // used.
                User friend = (User)
                        dbManager.selector(User.class)
                                .where("user_id", "=", dbMessage.getFrom())
                                .findFirst();
                String content = dbMessage.getContent();
                String userId = (String)
                        SharedPreferencesUtils.getString(context, "user_id", null);
                // With no user_id stored in preferences, the message stays saved but no
                // notification is shown.
                if (AndroidUtil.isNotEmpty(userId)) {
                    NotificationUtil.sendMessageNotification(context, 0,
                            friend != null ? friend.getName() + friend.getUserType() : dbMessage.getFrom(),
                            content, userId, null);
                }
            }
        } catch (Exception e) {
            // Any failure, database or otherwise, is only printed, so the message may be neither
            // stored nor announced.
            e.printStackTrace();
        }

    }

    /**
     * 解析消息内容
     *
     * @param content 消息内容
     * @return
     */
    private DbMessage getMessage(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            Log.i(TAG, "getMessage: 消息内容为空");
            return null;
        }
        // The '|' is escaped because split takes a regex, where a bare '|' means alternation.
        // Expected layout: from|to|type|content|msgId|sendTime|status, for example
        // "u1|u2|1|hello|42|1000|0".
        String[] contents = content.split("\\|");
        // Extra fields beyond seven are ignored. String.split drops trailing empty strings, so
        // "u1|u2|1|hi|42|1000|" yields six fields and is rejected.
        if (contents.length < 7) {
            return null;
        }
        DbMessage message = new DbMessage();
        message.setFrom(contents[0]);
        message.setTo(contents[1]);
        if (AndroidUtil.isNumber(contents[2])) {
            message.setType(Integer.valueOf(contents[2]));
        } else {
            Log.i(TAG, "getMessage: 不合法的消息类型");
            return null;
        }
        // The text is taken from field 3 only, so a message body containing '|' shifts every later
        // field and usually fails the numeric checks that follow.
        message.setContent(contents[3]);
        if (AndroidUtil.isNumber(contents[4])) {
            message.setMsgId(Long.valueOf(contents[4]));
        } else {
            Log.i(TAG, "getMessage: 不合法的消息id");
            return null;
        }
        if (AndroidUtil.isNumber(contents[5])) {
            // The send time is read as milliseconds since the epoch: field "1000" becomes one
            // second after 1970-01-01 UTC.
            message.setSendTime(new Date(Long.valueOf(contents[5])));
        } else {
            Log.i(TAG, "getMessage: 不合法的发送时间");
            return null;
        }
        if (AndroidUtil.isNumber(contents[6])) {
            message.setStatus(Integer.valueOf(contents[6]));
        } else {
            Log.i(TAG, "getMessage: 不合法的发送时间");
            return null;
        }
        // New messages start unread, with their read state not yet synced back.
        message.setRead(false);
        message.setUpdateRead(false);
        return message;
    }

    /**
     * 群组简短即时通讯报文
     *
     * @param data
     */
    private void parseGroupCommunication(byte[] data) {
        CommunicationDataReport report = (CommunicationDataReport)
                ParseByteUtil.getObject(data, CommunicationDataReport.class);
        // The content follows the chat layout plus an eighth group-id field; a null result drops
        // the report.
        DbGroupMessage groupMessage = getGroupMessage(report.getContent());
        if (groupMessage == null) {
            return;
        }
        // As with one-to-one messages, the status parsed from the content is replaced with 2.
        groupMessage.setStatus(2);
        try {
            DbManager dbManager = DBHelper.getDbManager();
            // Duplicates are detected in the group-message table by msg_id, independently of the
            // one-to-one table.
            long msgCount = dbManager.selector(DbGroupMessage.class)
                    .where("msg_id", "=", groupMessage.getMsgId())
                    .count();
            if (msgCount > 0) {
                return;
            }
            // Same split as the one-to-one path: post a NewGroupMessages event if anyone listens;
            // otherwise save and notify, with the title built from the sender's user row.
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                NewGroupMessages newMessages = new NewGroupMessages();
                List<DbGroupMessage> messages = new ArrayList<>();
                messages.add(groupMessage);
                newMessages.setMessages(messages);
                EventBus.getDefault().post(newMessages);
            } else {
                dbManager.save(groupMessage);
                User friend = (User)
                        dbManager.selector(User.class)
                                .where("user_id", "=", groupMessage.getFrom())
                                .findFirst();
                String content = groupMessage.getContent();
                String userId = (String)
                        SharedPreferencesUtils.getString(context, "user_id", null);
                if (AndroidUtil.isNotEmpty(userId)) {
                    NotificationUtil.sendMessageNotification(context, 0,
                            friend != null ? friend.getName() + friend.getUserType() : groupMessage.getFrom(),
                            content, userId, null);
                }
            }
        } catch (Exception e) {
            // Failures are printed only, leaving the group message unstored.
            e.printStackTrace();
        }
    }

    /**
     * 解析群组消息内容
     *
     * @param content 消息内容
     * @return
     */
    private DbGroupMessage getGroupMessage(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            Log.i(TAG, "getMessage: 消息内容为空");
            return null;
        }
        // Layout: from|to|type|content|msgId|sendTime|status|groupId. The first seven fields are
        // validated exactly as in getMessage.
        String[] contents = content.split("\\|");
        if (contents.length < 7) {
            return null;
        }
        DbGroupMessage message = new DbGroupMessage();
        message.setFrom(contents[0]);
        message.setTo(contents[1]);
        if (AndroidUtil.isNumber(contents[2])) {
            message.setType(Integer.valueOf(contents[2]));
        } else {
            Log.i(TAG, "getMessage: 不合法的消息类型");
            return null;
        }
        message.setContent(contents[3]);
        if (AndroidUtil.isNumber(contents[4])) {
            message.setMsgId(Long.valueOf(contents[4]));
        } else {
            Log.i(TAG, "getMessage: 不合法的消息id");
            return null;
        }
        if (AndroidUtil.isNumber(contents[5])) {
            message.setSendTime(new Date(Long.valueOf(contents[5])));
        } else {
            Log.i(TAG, "getMessage: 不合法的发送时间");
            return null;
        }
        if (AndroidUtil.isNumber(contents[6])) {
            message.setStatus(Integer.valueOf(contents[6]));
        } else {
            Log.i(TAG, "getMessage: 不合法的发送时间");
            return null;
        }
        // The group id is required. Because trailing empty strings are dropped by split, "…|0|"
        // with an empty group id has only seven fields and is rejected as well.
        if (contents.length > 7 && AndroidUtil.isNotEmpty(contents[7])) {
            message.setGroupId(contents[7]);
        } else {
            Log.i(TAG, "getMessage: 群组id异常");
            return null;
        }
        // Group messages also start unread and not yet synced.
        message.setRead(false);
        message.setUpdateRead(false);
        return message;
    }

    /**
     * Read receipts: the content is a '|' list of message ids that the peer has read.
     */
    private void parseCommunicationReceipt(byte[] data) {

        CommunicationReceiptDataReport report = (CommunicationReceiptDataReport)
                ParseByteUtil.getObject(data, CommunicationReceiptDataReport.class);
        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        // Non-numeric entries are skipped rather than failing the whole receipt; "12|x|15" yields
        // the ids [12, 15].
        String[] contents = report.getContent().split("\\|");
        List<Long> ids = new ArrayList<>();
        for (String id : contents) {
            if (AndroidUtil.isNumber(id)) {
                ids.add(Long.valueOf(id));
            }
        }
        NewReadReceipts receipt = new NewReadReceipts(ids);
        try {
            // Both the read flag and the synced-read flag are set, so these messages are not
            // reported as read again.
            KeyValue found = new KeyValue("is_read", true);
            KeyValue updateRead = new KeyValue("is_update_read", true);
            WhereBuilder whereBuilder = WhereBuilder.b("msg_id", "in", ids);
            // Only one-to-one DbMessage rows are updated; group messages are not touched by
            // receipts.
            DBHelper.getDbManager().update(DbMessage.class, whereBuilder, found, updateRead);
            // The event is posted only after the update returns; if the update throws, the catch
            // skips the event.
            if (EventBus.getDefault().hasSubscriberForEvent(NewReadReceipts.class)) {
                EventBus.getDefault().post(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 接口报文，直接通过EventBus转发
     *
     * @param data
     */
    private void parseInterface(byte[] data) {

        // Interface reports are neither stored nor notified. The decoded object is posted as-is,
        // and subscribers to InterfaceDataReport own all handling.
        InterfaceDataReport report = (InterfaceDataReport)
                ParseByteUtil.getObject(data, InterfaceDataReport.class);
        EventBus.getDefault().post(report);
    }

    /**
     * 解析大包
     *
     * @param data
     */
    private void parsePackageReport(byte[] data) {

        // Each package report is one fragment of a larger message, identified by its message id,
        // position and total count.
        PackageReport report = (PackageReport)
                ParseByteUtil.getObject(data, PackageReport.class);
        if (report == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            // The fragment is saved before counting, so the query below includes it. The rows come
            // back in ascending "order", because false in orderBy means not descending.
            dbManager.save(report);
            //查询同一包数
            List<PackageReport> reports = dbManager.selector(PackageReport.class)
                    .where("message_id", "=", report.getMessageId())
                    .orderBy("order", false)
                    .findAll();
            if (AndroidUtil.isNotEmpty(reports)) {
                // Reassembles only when the stored fragment count equals the declared total. With
                // count 3, fragments 1 and 2 just wait; when the third arrives, the data of 1, 2
                // and 3 is concatenated in that order.
                if (reports.size() == report.getCount()) {
                    byte[] packageData = new byte[0];
                    for (PackageReport info : reports) {
                        packageData = ByteUtil.concat(packageData, info.getData());
                    }
                    if (AndroidUtil.isNotEmpty(packageData)) {
                        // The first byte of the joined data is the inner report's type, so the
                        // complete message re-enters parseReport as if it had arrived in one
                        // frame.
                        byte packageType = packageData[0];
                        parseReport(packageType, packageData);
                    }
                }
            }
        } catch (Exception e) {
            // A database failure here leaves the fragment unprocessed, and no reassembly is
            // attempted for this call.
            e.printStackTrace();
        }
    }

    /**
     * 船舶执行计划新增报文，通知有个新计划
     *
     * @param data
     */
    private void parseNewOrder(byte[] data) {
        SelfDataReport report = (SelfDataReport)
                ParseByteUtil.getObject(data, SelfDataReport.class);

        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        // The content must have at least ten fields; otherwise the order is dropped.
        NewOrder order = getNewOrder(report.getContent());
        if (order == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            // An existing plan with this voyage id is left untouched, so a repeated new-order
            // report does not reset a plan that later reports have advanced.
            VoyagePlan voyagePlan = (VoyagePlan)
                    dbManager.selector(VoyagePlan.class)
                            .where("voyage_id", "=", order.getVoyageId()).findFirst();
            if (voyagePlan == null) {
                voyagePlan = new VoyagePlan();
                // The voyage id is stored as text, while the order holds it as an Integer; later
                // lookups compare voyage_id against either form.
                voyagePlan.setVoyageId(String.valueOf(order.getVoyageId()));
                voyagePlan.setVoyageName(order.getVoyageNo());
                voyagePlan.setRoute(order.getRoute());
                voyagePlan.setOwner(order.getOwner());
                voyagePlan.setCargoType(order.getCargoType());
                voyagePlan.setWeight(order.getWeight());
                voyagePlan.setAgent(order.getAgent());
                voyagePlan.setAgentContact(order.getContact());
                // Status "0" and execution status 0 mark a freshly ordered voyage. parseNewPlan
                // later sets 1/1, parseStartVoyage sets the plan status and 2, and parseEndVoyage
                // sets "9"/5.
                voyagePlan.setStatus("0");
                voyagePlan.setExeStatus(0);
                // saveBindingId writes the row and binds the generated id back onto voyagePlan.
                dbManager.saveBindingId(voyagePlan);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // This runs even when the plan already existed or the database step failed above, because
        // the DbException is caught before this point.
        if (EventBus.getDefault().hasSubscriberForEvent(NewOrder.class)) {
            EventBus.getDefault().post(order);
        } else {
            // Takes the application context rather than the field; if it is null, the order is
            // neither posted nor announced.
            Context context = MyApplication.getContext();
            if (context != null) {
                // The new-plan reminder text is filled with the ship name and the voyage number.
                String remind = String.format(context.getString(R.string.notification_new_plan), order.getShipName(), order.getVoyageNo());
                NotificationUtil.sendReportNotification(context, context.getString(R.string.app_name), remind);
            }

        }

    }

    private NewOrder getNewOrder(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            return null;
        }
        // Layout: voyageId|voyageNo|mmsi|route|owner|cargoType|weight|agent|contact|shipName;
        // fields beyond the tenth are ignored.
        String[] array = content.split("\\|");
        if (array.length < 10) {
            return null;
        }
        NewOrder newOrder = new NewOrder();
        // A non-numeric voyage id or MMSI does not reject the order; the field is just left unset,
        // while the text fields are copied as given.
        if (AndroidUtil.isNumber(array[0])) {
            newOrder.setVoyageId(Integer.valueOf(array[0]));
        }
        newOrder.setVoyageNo(array[1]);
        if (AndroidUtil.isNumber(array[2])) {
            newOrder.setMmsi(Integer.valueOf(array[2]));
        }
        newOrder.setRoute(array[3]);
        newOrder.setOwner(array[4]);
        newOrder.setCargoType(array[5]);
        newOrder.setWeight(array[6]);
        newOrder.setAgent(array[7]);
        newOrder.setContact(array[8]);
        newOrder.setShipName(array[9]);
        return newOrder;
    }

    private void parseNewPlan(byte[] data) {
        SelfDataReport report = (SelfDataReport)
                ParseByteUtil.getObject(data, SelfDataReport.class);
        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        NewPlan plan = getNewPlan(report.getContent());
        if (plan == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            //更新相关信息
            VoyagePlan voyagePlan = (VoyagePlan)
                    dbManager.selector(VoyagePlan.class)
                            .where("voyage_id", "=", plan.getVoyageId()).findFirst();
            // Without a plan created earlier by a new-order report, the new plan is dropped
            // entirely, with no event and no notification.
            if (voyagePlan == null) {
                return;
            }
            voyagePlan.setTotalDistance(plan.getDistance());
            voyagePlan.setTotalTime(plan.getTime());
            voyagePlan.setArrivalPort(plan.getEap());
            voyagePlan.setArrivalTime(plan.getEta());
            // The plan status stored here is later copied into status by parseStartVoyage.
            voyagePlan.setPlanStatus(plan.getStatus());
            // The fuel and water remainders are stored as strings of the parsed floats, so a field
            // "12.5" is saved as "12.5".
            voyagePlan.setRemainFO(String.valueOf(plan.getFO()));
            voyagePlan.setRemainDO(String.valueOf(plan.getDO()));
            voyagePlan.setRemainFW(String.valueOf(plan.getFW()));
            voyagePlan.setStatus("1");
            voyagePlan.setExeStatus(1);
            dbManager.update(voyagePlan);
            // Unlike parseNewOrder, the event or notification happens only after the update
            // succeeds.
            if (EventBus.getDefault().hasSubscriberForEvent(NewPlan.class)) {
                EventBus.getDefault().post(plan);
            } else {
                Context context = MyApplication.getContext();
                if (context != null) {
                    // Reuses the new-plan text resource, with the voyage name from the stored plan
                    // rather than from the report.
                    String remind = String.format(context.getString(R.string.notification_new_plan), plan.getShipName(), voyagePlan.getVoyageName());
                    NotificationUtil.sendReportNotification(context, context.getString(R.string.app_name), remind);
                }

            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private NewPlan getNewPlan(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            return null;
        }
        // Layout: voyageId|distance|time|eap|eta|status|FO|DO|FW|shipName; at least ten fields are
        // required.
        String[] array = content.split("\\|");
        if (array.length < 10) {
            return null;
        }
        NewPlan plan = new NewPlan();
        if (AndroidUtil.isNumber(array[0])) {
            plan.setVoyageId(Integer.valueOf(array[0]));
        }
        plan.setDistance(array[1]);
        plan.setTime(array[2]);
        plan.setEap(array[3]);
        plan.setEta(array[4]);
        // A non-numeric status falls back to "2" instead of rejecting the plan.
        if (AndroidUtil.isNumber(array[5])) {
            plan.setStatus(array[5]);
        } else {
            plan.setStatus("2");
        }
        // Each of the three float fields is set only when numeric; otherwise it keeps the NewPlan
        // default.
        if (AndroidUtil.isNumber(array[6])) {
            plan.setFO(Float.valueOf(array[6]));
        }
        if (AndroidUtil.isNumber(array[7])) {
            plan.setDO(Float.valueOf(array[7]));
        }
        if (AndroidUtil.isNumber(array[8])) {
            plan.setFW(Float.valueOf(array[8]));
        }
        plan.setShipName(array[9]);

        return plan;
    }

    /**
     * 开始计划
     *
     * @param data
     */
    private void parseStartVoyage(byte[] data) {
        SelfDataReport report = (SelfDataReport)
                ParseByteUtil.getObject(data, SelfDataReport.class);
        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        StartVoyage startVoyage = getStartVoyage(report.getContent());
        if (startVoyage == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            //更新航次状态信息
            VoyagePlan voyagePlan = (VoyagePlan)
                    dbManager.selector(VoyagePlan.class)
                            .where("voyage_id", "=", startVoyage.getVoyageId())
                            .findFirst();
            // An unknown voyage id ends processing without event or notification.
            if (voyagePlan == null) {
                return;
            }
            // Starting a voyage promotes the stored plan status, set by parseNewPlan, into the
            // active status, and sets execution status 2.
            voyagePlan.setStatus(voyagePlan.getPlanStatus());
            voyagePlan.setExeStatus(2);
            dbManager.update(voyagePlan);
            if (EventBus.getDefault().hasSubscriberForEvent(StartVoyage.class)) {
                EventBus.getDefault().post(startVoyage);
            } else {
                // Uses the constructor's context field, not MyApplication.getContext(), and
                // formats the same new-plan text resource.
                String remind = String.format(context.getString(R.string.notification_new_plan), startVoyage.getShipName(), voyagePlan.getVoyageName());
                NotificationUtil.sendReportNotification(context, context.getString(R.string.app_name), remind);
            }

        } catch (Exception e) {
            // Any exception, including one from building the notification, is only printed.
            e.printStackTrace();
        }

    }

    private StartVoyage getStartVoyage(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            return null;
        }
        // Layout: voyageId|shipName. The voyage id stays a string and is not checked for being
        // numeric.
        String[] array = content.split("\\|");
        if (array.length < 2) {
            return null;
        }
        StartVoyage plan = new StartVoyage();
        plan.setVoyageId(array[0]);
        plan.setShipName(array[1]);
        return plan;
    }

    /**
     * 结束计划
     *
     * @param data
     */
    private void parseEndVoyage(byte[] data) {
        SelfDataReport report = (SelfDataReport)
                ParseByteUtil.getObject(data, SelfDataReport.class);
        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        EndVoyage endVoyage = getEndVoyage(report.getContent());
        if (endVoyage == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            //更新航次状态信息
            VoyagePlan voyagePlan = (VoyagePlan)
                    dbManager.selector(VoyagePlan.class)
                            .where("voyage_id", "=", endVoyage.getVoyageId())
                            .findFirst();
            if (voyagePlan == null) {
                return;
            }
            // Ending sets status "9" and execution status 5 regardless of the plan's previous
            // state, so an end report also closes a voyage that never started.
            voyagePlan.setStatus("9");
            voyagePlan.setExeStatus(5);
            dbManager.update(voyagePlan);

            // As in parseStartVoyage, the fallback notification uses the context field and the
            // new-plan text resource.
            if (EventBus.getDefault().hasSubscriberForEvent(EndVoyage.class)) {
                EventBus.getDefault().post(endVoyage);
            } else {
                String remind = String.format(context.getString(R.string.notification_new_plan), endVoyage.getShipName(), voyagePlan.getVoyageName());
                NotificationUtil.sendReportNotification(context, context.getString(R.string.app_name), remind);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private EndVoyage getEndVoyage(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            return null;
        }
        // Same two-field layout as getStartVoyage: voyageId|shipName.
        String[] array = content.split("\\|");
        if (array.length < 2) {
            return null;
        }
        EndVoyage plan = new EndVoyage();
        plan.setVoyageId(array[0]);
        plan.setShipName(array[1]);
        return plan;
    }

    private void parseShipEventRecord(byte[] data) {
        SelfDataReport report = (SelfDataReport)
                ParseByteUtil.getObject(data, SelfDataReport.class);
        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        // Ship event records are held as DbGroupMessage rows and share that table with group chat
        // messages.
        DbGroupMessage shipEventRecord = getShipEventRecord(report.getContent());
        if (shipEventRecord == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            // The duplicate check looks at msg_id in the shared group-message table, so an event
            // and a group chat message with the same id are treated as the same message.
            DbGroupMessage dbShipEventRecord = (DbGroupMessage) dbManager.selector(DbGroupMessage.class)
                    .where("msg_id", "=", shipEventRecord.getMsgId()).findFirst();
            if (dbShipEventRecord != null) {
                return;
            }

            // getShipEventRecord cleared the MMSI; it is filled from preferences only when
            // "ship_mmsi" is non-empty.
            String mmsi = SharedPreferencesUtils.getString(MyApplication.getContext(), "ship_mmsi", "");
            if (AndroidUtil.isNotEmpty(mmsi)) {
                shipEventRecord.setMmsi(mmsi);
                shipEventRecord.setRead(false);
            }

            // The record is posted as a NewGroupMessages event, the same type the group chat path
            // uses; with no subscriber it is saved silently, with no notification.
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                List<DbGroupMessage> messages = new ArrayList<>();
                messages.add(shipEventRecord);
                NewGroupMessages newSelfAreas = new NewGroupMessages(messages);
                EventBus.getDefault().post(newSelfAreas);
            } else {
                dbManager.save(shipEventRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private DbGroupMessage getShipEventRecord(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            return null;
        }
        // Layout: msgId|?|?|sendTime|type|sender|text|groupId. Fields 1 and 2 are not read. The
        // check below for more than seven fields means eight are needed in practice.
        String[] array = content.split("\\|");
        if (array.length < 7) {
            return null;
        }
        DbGroupMessage shipEventRecord = new DbGroupMessage();
        if (AndroidUtil.isNumber(array[0])) {
            shipEventRecord.setMsgId(Long.valueOf(array[0]));
        } else {
            return null;
        }
        if (array.length > 7 && AndroidUtil.isNumber(array[7])) {
            shipEventRecord.setGroupId(array[7]);
        } else {
            return null;
        }
        shipEventRecord.setRead(false);
        // Unlike chat messages, the read state counts as already synced, while the record itself
        // still starts unread.
        shipEventRecord.setUpdateRead(true);
        if (AndroidUtil.isNumber(array[4])) {
            shipEventRecord.setType(Integer.valueOf(array[4]));
        } else {
            return null;
        }
        shipEventRecord.setTitle(null);
        shipEventRecord.setFooter(null);
        shipEventRecord.setMmsi(null);
        shipEventRecord.setImage(null);
        if (AndroidUtil.isNumber(array[3])) {
            shipEventRecord.setSendTime(new Date(Long.valueOf(array[3])));
        } else {
            return null;
        }
        // The stored content joins sender and text with '~': "7|a|b|1000|3|s|hello|9" gives
        // content "s~hello", msgId 7, type 3, group "9" and a send time 1000 ms after the epoch.
        String from = array[5];
        if (!AndroidUtil.isNotEmpty(from)) {
            from = "";
        }
        shipEventRecord.setContent(from + "~" + array[6]);
        // The update time is the local receive time, not a value from the report.
        shipEventRecord.setUpdateTime(new Date());
        return shipEventRecord;
    }

    private void parseSelfArea(byte[] data) {
        SelfDataReport report = (SelfDataReport)
                ParseByteUtil.getObject(data, SelfDataReport.class);
        if (report == null || !AndroidUtil.isNotEmpty(report.getContent())) {
            return;
        }
        ShipEventRecord shipEventRecord = getSelfArea(report.getContent());
        if (shipEventRecord == null) {
            return;
        }
        try {
            DbManager dbManager = DBHelper.getDbManager();
            // Duplicates are found by comparing the report's event id with the table's "id"
            // column.
            ShipEventRecord dbShipEventRecord = (ShipEventRecord) dbManager.selector(ShipEventRecord.class)
                    .where("id", "=", shipEventRecord.getEventId()).findFirst();
            if (dbShipEventRecord != null) {
                return;
            }
            // The record is saved before the area and MMSI checks, so it stays stored even when a
            // later step returns early; saveBindingId binds the generated id back onto it.
            dbManager.saveBindingId(shipEventRecord);
            String mmsi = SharedPreferencesUtils.getString(MyApplication.getContext(), "ship_mmsi", "");
            /**
             * 获取本地的自定义区域
             */
            String[] selfAreaParams = report.getContent().split("\\|");
            // A non-numeric area id stops here, after the save, so no event or notification
            // follows.
            if (!AndroidUtil.isNumber(selfAreaParams[0])) {
                return;
            }
            UserArea selfArea = (UserArea)
                    dbManager.selector(UserArea.class).where("id", "=", Integer.valueOf(selfAreaParams[0])).findFirst();
            // Without a stored ship MMSI, nothing beyond the initial save happens.
            if (AndroidUtil.isNotEmpty(mmsi)) {
                shipEventRecord.setMmsi(mmsi);
                shipEventRecord.setInsertTime(new Date());
                shipEventRecord.setRead(false);
                // When a subscriber exists, the MMSI, insert time and read flag travel only in the
                // event and are not written to the database here. The else branch writes them with
                // update.
                if (EventBus.getDefault().hasSubscriberForEvent(ShipEventRecord.class)) {
                    EventBus.getDefault().post(shipEventRecord);
                } else {
                    dbManager.update(shipEventRecord);
                    Context context = MyApplication.getContext();
                    if (context != null) {
                        // The notification names the area by its Chinese name when the area is
                        // known locally, and falls back to the raw id from field 0.
                        String content = String.format(context.getString(R.string.notification_area_notify_content), selfArea != null ? selfArea.getNameZH() : selfAreaParams[0]);
                        NotificationUtil.sendEventNotification(context, 0,
                                context.getString(R.string.app_name), content);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ShipEventRecord getSelfArea(String content) {
        if (!AndroidUtil.isNotEmpty(content)) {
            return null;
        }
        // Layout: areaId|eventTime|?|eventId. Field 2 is not read here, and at least four fields
        // are required.
        String[] array = content.split("\\|");
        if (array.length < 4) {
            return null;
        }
        ShipEventRecord shipEventRecord = new ShipEventRecord();
        // The whole content is kept with every '|' replaced by '~' (a literal replace, not a
        // regex): "5|1000|x|77" becomes "5~1000~x~77".
        shipEventRecord.setContent(content.replace("|", "~"));
        // Custom-area events are always recorded with event type 10.
        shipEventRecord.setEventType(10);
        if (AndroidUtil.isNumber(array[1])) {
            shipEventRecord.setEventTime(new Date(Long.valueOf(array[1])));
        } else {
            return null;
        }
        // A non-numeric event id does not reject the record; the id is just left unset before the
        // duplicate lookup in parseSelfArea.
        if (AndroidUtil.isNumber(array[3])) {
            shipEventRecord.setEventId(Long.valueOf(array[3]));
        }
        return shipEventRecord;
    }
}

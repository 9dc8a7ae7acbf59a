/*
 * Decodes incoming binary data reports and routes each one by the first byte of its payload to a
 * handler for personal messages, read receipts, group messages, ship event records, area alerts,
 * control commands or fragments. Most handlers split a '|'-separated text content into fields,
 * skip records whose id is already in the local database, and then either post an EventBus event
 * when a subscriber is registered or save the record directly. Fragments (type -1) are stored
 * until every piece sharing a message id has arrived; they are then joined in order and sent back
 * through the same dispatcher. Apart from the database reached through DBHelper and the default
 * EventBus, the handlers share no state. Exceptions from database calls are printed and swallowed,
 * so a failing report is dropped without reaching the caller.
 */
package com.zaltanix.ship.communication.connection.conbox;

import android.util.Log;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.iridium.mt.data.MtDataReportConbox;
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
 * Conbox 和 Iridium通信，对接收到的数据进行解析，并做相应的处理
 */

public class ConboxParser {
	private static final String TAG="ConboxParser";
	/**
	 * Entry point for a raw report: ParseByteUtil decodes the bytes into an MtDataReportConbox,
	 * and a non-empty payload is dispatched on its first byte. The full raw bytes travel along
	 * because only the fragment branch needs them.
	 */
	public static void parseDataReport(byte[] conboxBytes) {
		MtDataReportConbox mtObj= ParseByteUtil.getObject(conboxBytes,MtDataReportConbox.class);
		byte[] data=mtObj.getData();
		if(AndroidUtil.isNotEmpty(data)){

			byte type=mtObj.getData()[0];
			parseReport(type,mtObj.getData(),conboxBytes);
		}

	}
	/**
	 * Chooses a handler from the type byte. Bytes are signed in Java, so a payload starting with
	 * 0xFF arrives as -1 and is treated as a fragment; one starting with 0x0A (10) is a group
	 * message. Any other type, such as 4, is ignored.
	 */
	private static void parseReport(byte type,byte[] data,byte[] conboxData){
		switch (type){
			case 1:
				parseInterface(data);
				break;
			case 2:
				//个人通信消息
				parseCommunication(data);
				break;
			case 3:
				//个人消息回执报告
				parseCommunicationReceipt(data);
				break;
			case 8:
				parseShipEventRecord(data);
				break;
			case 9:
				parseSelfArea(data);
				break;
			case 10:
				//群组消息
				parseGroupCommunication(data);
				break;
			case -1:
				parsePackageReport(data,conboxData);
				break;
			default:
				break;
		}
	}

	/**
	 * 解析个人消息
	 * @param data
	 */
	private static void parseCommunication(byte[] data) {
		CommunicationDataReport report=ParseByteUtil.getObject(data,CommunicationDataReport.class);
		DbMessage msg=getMessage(report.getContent());
		if(msg!=null){
			// Replaces the status parsed from field 6 with 2 for every received personal message.
			msg.setStatus(2);
			try {
				// A message whose msg_id is already stored is dropped, so a repeated delivery of
				// the same report has no effect.
				boolean exist=DBHelper.getDbManager().selector(DbMessage.class).where("msg_id","=",msg.getMsgId()).count()>0;
				if(!exist){
					// With a subscriber, the message is only posted and this method does not save
					// it; without one, it is saved so it can still be found later. The group and
					// ship-event handlers follow the same rule.
					if(EventBus.getDefault().hasSubscriberForEvent(NewMessages.class)){
						NewMessages event = new NewMessages();
						List<DbMessage> list = new ArrayList<>();
						list.add(msg);
						event.setMessages(list);
						EventBus.getDefault().post(event);
					}else{
						DBHelper.getDbManager().save(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 解析个人消息
	 * @param content
	 * @return
	 */
	private static DbMessage getMessage(String content) {
		DbMessage msg = null;
		if (AndroidUtil.isNotEmpty(content)) {
			// split takes a regex, so the bar must be escaped. The default split also drops
			// trailing empty fields, so content ending in empty fields can fall below the seven
			// required and yield null.
			String[] arr = content.split("\\|");
			// Expects from|to|type|content|msgId|sendTime|status. For example,
			// "a|b|1|hi|42|1700000000000|0" gives type 1, id 42 and a send time in epoch
			// milliseconds. Extra fields are ignored, and the content field itself cannot contain
			// a bar.
			if(arr.length>=7) {
				msg = new DbMessage();
				msg.setFrom(arr[0]);
				msg.setTo(arr[1]);
				if(AndroidUtil.isNumber(arr[2])){
					msg.setType(Integer.valueOf(arr[2]));
					msg.setContent(arr[3]);
					if(AndroidUtil.isNumber(arr[4])){
						msg.setMsgId(Long.valueOf(arr[4]));
					}else{
						Log.i(TAG, "getMessage: 不合法的消息id");
						return null;
					}
				}else{
					Log.i(TAG, "getMessage: 不合法的消息类型");
					return null;
				}

				if(AndroidUtil.isNumber(arr[5])){
					msg.setSendTime(new Date(Long.valueOf(arr[5])));
				}else{
					Log.i(TAG, "getMessage: 不合法的发送时间");
					return null;
				}

				if(AndroidUtil.isNumber(arr[6])){
					msg.setStatus(Integer.valueOf(arr[6]));
					msg.setRead(false);
					msg.setUpdateRead(false);
					return msg;
				}else {
					Log.i(TAG, "getMessage: 不合法的发送时间");
					return null;
				}
			}
		}else {
			Log.i(TAG, "getMessage: 消息内容为空");
			return null;
		}
		// Reached when there are fewer than seven fields; unlike the other failure paths, this one
		// logs nothing.
		return null;
	}

	/**
	 * 解析群组消息
	 * @param data
	 */
	private static void parseGroupCommunication(byte[] data) {

		CommunicationDataReport report=ParseByteUtil.getObject(data,CommunicationDataReport.class);
		DbGroupMessage msg=getGroupMessage(report.getContent());
		if(msg!=null){
			msg.setStatus(2);
			try {
				// Deduplicates against DbGroupMessage by msg_id, the same table that ship event
				// records are written to.
				boolean exist=DBHelper.getDbManager().selector(DbGroupMessage.class).where("msg_id","=",msg.getMsgId()).count()>0;
				if(!exist){
					if(EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)){
						NewGroupMessages event = new NewGroupMessages();
						List<DbGroupMessage> list = new ArrayList<>();
						list.add(msg);
						event.setMessages(list);
						EventBus.getDefault().post(event);
					}else{
						DBHelper.getDbManager().save(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 解析群组消息
	 * @param content
	 * @return
	 */
	private static DbGroupMessage getGroupMessage(String content) {
		DbGroupMessage msg = null;
		if (AndroidUtil.isNotEmpty(content)) {
			String[] arr = content.split("\\|");
			// Same layout as a personal message plus an eighth field, the group id. The group id
			// must be non-empty, otherwise the whole message is rejected.
			if(arr.length>=8) {
				msg = new DbGroupMessage();
				msg.setFrom(arr[0]);
				msg.setTo(arr[1]);
				if(AndroidUtil.isNumber(arr[2])){
					msg.setType(Integer.valueOf(arr[2]));
					msg.setContent(arr[3]);
					if(AndroidUtil.isNumber(arr[4])){
						msg.setMsgId(Long.valueOf(arr[4]));
					}else{
						Log.i(TAG, "getMessage: 不合法的消息id");
						return null;
					}
				}else{
					Log.i(TAG, "getMessage: 不合法的消息类型");
					return null;
				}

				if(AndroidUtil.isNumber(arr[5])){
					msg.setSendTime(new Date(Long.valueOf(arr[5])));
				}else{
					Log.i(TAG, "getMessage: 不合法的发送时间");
					return null;
				}

				if(AndroidUtil.isNumber(arr[6])){
					msg.setStatus(Integer.valueOf(arr[6]));
				}else {
					Log.i(TAG, "getMessage: 不合法的发送时间");
					return null;
				}

				if(AndroidUtil.isNotEmpty(arr[7])){
					msg.setGroupId(arr[7]);
					msg.setRead(false);
					msg.setUpdateRead(false);
					return msg;
				}else {
					Log.i(TAG, "getMessage: 群组id异常");
					return null;
				}
			}
		}else {
			Log.i(TAG, "getMessage: 消息内容为空");
			return null;
		}
		return null;
	}

	/**
	 * 解析个人消息回执回执报告
	 * @param data
	 */
	private static void parseCommunicationReceipt(byte[] data) {
		CommunicationReceiptDataReport report=ParseByteUtil.getObject(data,CommunicationReceiptDataReport.class);
		// The receipt content is a bar-separated list of message ids, for example "12|13|x";
		// non-numeric entries such as "x" are skipped, leaving ids 12 and 13.
		if(report!=null&&AndroidUtil.isNotEmpty(report.getContent())){
			String[] arr = report.getContent().split("\\|");

			List<Long> ids = new ArrayList<>();
			for (String a : arr) {
				if(AndroidUtil.isNumber(a)){
					ids.add(Long.valueOf(a));
				}

			}
			NewReadReceipts event = new NewReadReceipts(ids);
			try {
				KeyValue readValue = new KeyValue("is_read", true);
				KeyValue updateReadValue = new KeyValue("is_update_read", true);
				// Every stored personal message whose msg_id is in the list is marked both read
				// and read-synced. The event is posted only after this update, so subscribers see
				// rows that are already updated.
				WhereBuilder whereB = WhereBuilder.b("msg_id", "in", ids);
				DBHelper.getDbManager().update(DbMessage.class, whereB, readValue,
						updateReadValue);
				if (EventBus.getDefault().hasSubscriberForEvent(NewReadReceipts.class)) {
					EventBus.getDefault().post(event);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接口控制命令
	 *
	 * @param data
	 */
	private static void parseInterface(byte[] data) {
		InterfaceDataReport report = ParseByteUtil.getObject(data,InterfaceDataReport.class);
		// Posted without checking for a subscriber, unlike the other branches.
		EventBus.getDefault().post(report);
	}
	/**
	 * 解析数据包
	 *
	 * @param data
	 */
	private static void parsePackageReport(byte[] data,byte[] conboxData) {
		PackageReport report=ParseByteUtil.getObject(data,PackageReport.class);

		if(report!=null) {
			try {
				// The fragment is saved before the query so that the list below includes it.
				DBHelper.getDbManager().save(report);
				List<PackageReport> list = DBHelper.getDbManager().selector
						(PackageReport.class)
						.where("message_id", "=", report.getMessageId())
						.orderBy("order", false).findAll();
				// Reassembly happens only when the stored fragment count equals the total carried
				// by this fragment. With a total of 3, the first two arrivals find 1 and 2 rows
				// and do nothing; the third finds 3 and joins their data in ascending "order".
				if (AndroidUtil.isNotEmpty(list) && list.size() == report.getCount()) {
					byte[] bytes = new byte[0];
					for (PackageReport r : list) {
						bytes = ByteUtil.concat(bytes, r.getData());
					}
					if (AndroidUtil.isNotEmpty(bytes)) {
						// The joined payload is dispatched again on its own first byte, exactly as
						// if it had arrived in a single report.
						parseReport(bytes[0], bytes,conboxData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void parseShipEventRecord(byte[] data) {

		SelfDataReport report=ParseByteUtil.getObject(data,SelfDataReport.class);
		if(report!=null&&AndroidUtil.isNotEmpty(report.getContent())){
			DbGroupMessage msg=getShipEventRecord(report.getContent());
			if(msg!=null){
				try {
					DbGroupMessage dbGroupMessage = DBHelper.getDbManager().selector
							(DbGroupMessage.class).where("msg_id", "=", msg.getMsgId())
							.findFirst();
					if (dbGroupMessage == null) {
						// The ship MMSI comes from shared preferences. When it is empty, the
						// message keeps the null MMSI set during parsing.
						String mmsi = SharedPreferencesUtils.getString(MyApplication.getContext(),
								"ship_mmsi", "");
						if (AndroidUtil.isNotEmpty(mmsi)) {
							msg.setMmsi(mmsi);
							msg.setRead(false);
						}
						if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
							List<DbGroupMessage> list = new ArrayList<>();
							list.add(msg);
							NewGroupMessages event = new NewGroupMessages(list);
							EventBus.getDefault().post(event);
						} else {
							DBHelper.getDbManager().save(msg);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 解析船舶活动记录
	 * @param content
	 * @return
	 */
	private static DbGroupMessage getShipEventRecord(String content) {
		DbGroupMessage msg = null;
		if (AndroidUtil.isNotEmpty(content)) {
			String[] arr = content.split("\\|");
			// Requires at least eight fields, because the highest index read is RECORD_DEVICE_ID
			// (7). Fields 1 and 2 are not read.
			if(arr.length>RECORD_DEVICE_ID) {
				msg = new DbGroupMessage();
				if(AndroidUtil.isNumber(arr[RECORD_INDEX])){
					msg.setMsgId(Long.valueOf(arr[RECORD_INDEX]));
				}else{
					return null;
				}


				if(AndroidUtil.isNumber(arr[RECORD_DEVICE_ID])){//7
					msg.setGroupId(arr[RECORD_DEVICE_ID]);
					msg.setRead(false);
					// Unlike chat messages, the record is marked as already read-synced while
					// still unread.
					msg.setUpdateRead(true);
				}else{

					return null;
				}

				if(AndroidUtil.isNumber(arr[RECORD_EVENT_TYPE])){//4
					msg.setType(Integer.valueOf(arr[RECORD_EVENT_TYPE]));
					msg.setTitle(null);
					msg.setFooter(null);
					msg.setMmsi(null);
					msg.setImage(null);
				}else{

					return null;
				}
				if(AndroidUtil.isNumber(arr[RECORD_DATETIME])){//3
					msg.setSendTime(new Date(Long.valueOf(arr[RECORD_DATETIME])));
				}else{

					return null;
				}

				// Position and log are joined with '~'. For "5|x|y|1700000000000|2|pos|text|12"
				// the content is "pos~text", the id is 5, the type is 2 and the group id is "12".
				// An empty position gives "~text".
				String content_msg=arr[RECORD_POSITON];//5
				if(!AndroidUtil.isNotEmpty(content_msg)){
					content_msg="";
				}
				content_msg=content_msg+"~"+arr[RECORD_LOG];

				msg.setContent(content_msg);
				msg.setUpdateTime(new Date());
				return msg;
			}
		}
		return null;
	}
	/**
	 * Field positions within a ship event record's bar-separated content.
	 */
	private static final int RECORD_INDEX = 0;
	private static final int RECORD_DATETIME = 3;
	private static final int RECORD_EVENT_TYPE = 4;
	private static final int RECORD_POSITON = 5;
	private static final int RECORD_LOG = 6;
	private static final int RECORD_DEVICE_ID = 7;

	private static void parseSelfArea(byte[] data) {

		SelfDataReport report=ParseByteUtil.getObject(data,SelfDataReport.class);
		if(report!=null&&AndroidUtil.isNotEmpty(report.getContent())){

			ShipEventRecord record=getSelfArea(report.getContent());

			if(record!=null){
				try {
					// Deduplicates by comparing the record id column with the event id taken from
					// field 3.
					ShipEventRecord shipEventRecord = DBHelper.getDbManager().selector
							(ShipEventRecord.class).where("id", "=", record.getEventId())
							.findFirst();
					if (shipEventRecord == null) {
						// The record is saved before the MMSI check, so it is stored even when no
						// MMSI is configured.
						DBHelper.getDbManager().save(record);
						String mmsi = SharedPreferencesUtils.getString(MyApplication.getContext(),
								"ship_mmsi", "");
						String[] arr = report.getContent().split("\\|");
						// Field 0 is the area id, used to load the matching UserArea for the
						// notification text.
						if (AndroidUtil.isNumber(arr[SA_ID])) {
							UserArea userArea = DBHelper.getDbManager().selector(UserArea.class)
									.where("id", "=", Integer.valueOf(arr[SA_ID])).findFirst();
							if( AndroidUtil.isNotEmpty(mmsi)) {
								// These values are set after the save above, so this method does
								// not write them to the stored row; they only reach the posted
								// record.
								record.setMmsi(mmsi);
								record.setInsertTime(new Date());
								record.setRead(false);
								// A subscriber takes over handling. Otherwise, when the area
								// exists, a notification is shown, titled with the Chinese name or
								// the English name when the Chinese one is empty, and the area
								// content is spoken aloud.
								if(EventBus.getDefault().hasSubscriberForEvent(ShipEventRecord.class)){
									EventBus.getDefault().post(record);
								} else if (userArea != null) {
									NotificationUtil.sendReportNotification(MyApplication.getContext(),
											AndroidUtil.isNotEmpty(userArea.getNameZH()) ? userArea.getNameZH() : userArea.getNameEN(), userArea.getContent());
									AreaNotifyUtil.speak(userArea.getContent());
								}
							}


						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Field positions within an area alert's content: area id, event time in epoch milliseconds,
	 * and event id.
	 */
	private static final int SA_ID = 0;
	private static final int SA_DATETIME = 1;
	private static final int SA_EVENT_ID = 3;



	private static ShipEventRecord getSelfArea(String content) {
		if (AndroidUtil.isNotEmpty(content)) {
			String[] arr = content.split("\\|");
			// Needs at least four fields. The whole content is kept with each '|' turned into '~',
			// so "3|1700000000000|z|99" is stored as "3~1700000000000~z~99" with event id 99.
			if(arr.length>=4) {
				ShipEventRecord record = new ShipEventRecord();
				record.setContent(content.replace("|","~"));
				//自身区域防侵入事件
				record.setEventType(10);

				String datetime=arr[SA_DATETIME];
				if(AndroidUtil.isNumber(datetime)){
					record.setEventTime(new Date(Long.valueOf(datetime)));
				}else{

					return null;
				}
				// A non-numeric event id does not reject the record; it is returned with the event
				// id left unset.
				if(AndroidUtil.isNumber(arr[SA_EVENT_ID])){
					record.setEventId(Long.valueOf(arr[SA_EVENT_ID]));
				}
				return record;
			}
		}
		return null;
	}
	/**=================================暂时不用的==========================================*/

	/**
	 * 解析航线消息 ：航线申请
	 * @param data
	 * @param bytesString
	 */
	private void parseNewPlan(byte[] data,byte[] bytesString) {
		// Creates a local plan only when no plan with this voyage id exists, so repeated requests
		// do not overwrite a stored plan. A new plan starts with status -1.
		SelfDataReport report=ParseByteUtil.getObject(data,SelfDataReport.class);
		if(report!=null) {
			try {

				NewPlan voyage=getNewPlan(report.getContent(),bytesString);
				if(voyage!=null){
					DbVoyagePlan dbPlan=DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id","=",voyage.getVoyageId()).findFirst();
					if(dbPlan==null){
						dbPlan=new DbVoyagePlan();
						dbPlan.setVoyageId(voyage.getVoyageId());
						dbPlan.setVoyageName(voyage.getVoyageName());
						dbPlan.setDeparturePort(voyage.getDeparturePort());
						dbPlan.setArrivalPort(voyage.getArrivalPort());
						dbPlan.setCargoName(voyage.getCargoName());
						dbPlan.setCargoType(voyage.getCargoType());
						dbPlan.setCargoMount(voyage.getWeight());
						dbPlan.setStatus(-1);
						dbPlan.setCreateTime(voyage.getCreateTime());
						DBHelper.getDbManager().save(dbPlan);
						if (EventBus.getDefault().hasSubscriberForEvent(NewPlan.class)) {
							EventBus.getDefault().post(voyage);
						}
					}
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 内容转化成航线对象
	 * @param content
	 * @param bytes
	 * @return
	 */
	private NewPlan getNewPlan(String content, byte[] bytes){
		if(AndroidUtil.isNotEmpty(content)) {
			// The -1 limit keeps trailing empty strings, so empty optional fields still count
			// toward the ten required.
			String[] arr = content.split("\\|",-1);
			if (arr.length >= 10) {
				NewPlan voyage = new NewPlan();
				String value = arr[0];
				if(AndroidUtil.isNumber(value)){
					// Times in this message are in seconds and are multiplied by 1000 for Date;
					// for example, 1700000000 becomes 1700000000000 ms. A non-numeric creation
					// time falls back to the current time.
					voyage.setCreateTime(new Date(Long.valueOf(value)*1000));
				}else {
					voyage.setCreateTime(new Date());
				}

				value=arr[1];
				if(AndroidUtil.isNumber(value)) {
					voyage.setVoyageId(Long.valueOf(value));
					voyage.setVoyageName(arr[2]);
					voyage.setDeparturePort(arr[3]);
					voyage.setArrivalPort(arr[4]);
					voyage.setCargoName(arr[5]);
					voyage.setCargoType(arr[6]);
					value = arr[7];
					// Weight, start time and end time are optional; a non-numeric value leaves
					// that field unset instead of rejecting the plan.
					if (AndroidUtil.isNumber(value)) {
						voyage.setWeight(Float.valueOf(value));
					}

					value = arr[8];
					if (AndroidUtil.isNumber(value)) {
						voyage.setStartTime(new Date(Long.valueOf(value)*1000));
					}

					value = arr[9];
					if (AndroidUtil.isNumber(value)) {
						voyage.setEndTime(new Date(Long.valueOf(value)*1000));
					}
					return voyage;
				}else {
					// A non-numeric voyage id rejects the plan, and the raw report is logged as
					// hex to aid tracing.
					LogUtil.addLog("新航次，航次id为空-" + ByteUtil.bytesToHexString(bytes));
					return null;
				}
			}
		}else{
			LogUtil.addLog("未解析出数据-"+ByteUtil.bytesToHexString(bytes));
		}
		return null;
	}

	/**
	 * 解析航线消息：航线审批
	 * @param data
	 * @param bytes
	 */
	private void parseCheckVoyage(byte[] data,byte[] bytes) {
		SelfDataReport report=ParseByteUtil.getObject(data,SelfDataReport.class);
		if(report!=null) {
			CheckVoyage voyage=getCheckVoyage(report.getContent(),bytes);

			if(voyage!=null){
				try {
					DbVoyagePlan dbPlan=DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id","=",voyage.getVoyageId()).findFirst();
					if (dbPlan!=null) {
						// A review is applied only while the stored plan has status -1. A result
						// of 0 moves the plan to -2, while any other result (only 1 can pass
						// parsing) keeps it at -1.
						if(dbPlan.getStatus()==-1) {
							dbPlan.setReviewer(voyage.getReviewer());
							dbPlan.setReviewOpinion(voyage.getReviewOpinion());
							if(voyage.getReviewResult()==0){
								dbPlan.setStatus(-2);
							}else{
								dbPlan.setStatus(-1);
							}
							DBHelper.getDbManager().update(dbPlan);
							if (EventBus.getDefault().hasSubscriberForEvent(CheckVoyage.class)) {
								EventBus.getDefault().post(voyage);
							}
						}

					}else{
						LogUtil.addLog("未查询到审核航次："+voyage.getVoyageId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 内容转化成航线对象
	 * @param content
	 * @param bytes
	 * @return
	 */
	private CheckVoyage getCheckVoyage(String content, byte[] bytes) {
		if(AndroidUtil.isNotEmpty(content)) {
			String[] arr = content.split("\\|", -1);
			// Expects voyageId|reviewer|result|opinion. The result must be exactly 0 or 1;
			// anything else logs the raw bytes as hex and rejects the review.
			if (arr.length >= 4) {
				CheckVoyage voyage = new CheckVoyage();
				String value = arr[0];
				if(AndroidUtil.isNumber(value)) {
					voyage.setVoyageId(Long.valueOf(value));
					voyage.setReviewer(arr[1]);

					value = arr[2];
					if (AndroidUtil.isNumber(value)) {
						int result = Integer.valueOf(value);
						if (result == 0 || 1 == result) {
							voyage.setReviewResult(result);
						} else {
							LogUtil.addLog("审核，结果错误-" + ByteUtil.bytesToHexString(bytes));
							return null;
						}
					} else {
						LogUtil.addLog("审核，结果异常-" + ByteUtil.bytesToHexString(bytes));
						return null;
					}

					voyage.setReviewOpinion(arr[3]);
					return voyage;
				}else {
					LogUtil.addLog("审核，航次id为空-" + ByteUtil.bytesToHexString(bytes));
					return null;
				}
			}
		}else{
			LogUtil.addLog("未解析出数据-"+ByteUtil.bytesToHexString(bytes));
		}
		return null;
	}


	/**
	 * 解析航线消息 ：开始航次
	 * @param data
	 * @param bytes
	 */
	private void parseStartVoyage(byte[] data,byte[] bytes) {
		SelfDataReport report=ParseByteUtil.getObject(data,SelfDataReport.class);
		if(report!=null) {
			StartVoyage voyage=getStartVoyage(report.getContent(),bytes);

			if(voyage!=null){
				try {
					DbVoyagePlan dbPlan=DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id","=",voyage.getVoyageId()).findFirst();
					if (dbPlan!=null) {
						// Only a plan with status -1 or -2 accepts a start; it is set to -1 and
						// given the new start time.
						if(dbPlan.getStatus()==-1
								|| dbPlan.getStatus()==-2) {
							dbPlan.setStatus(-1);
							dbPlan.setStartTime(voyage.getStartTime());
							DBHelper.getDbManager().update(dbPlan);
							if (EventBus.getDefault().hasSubscriberForEvent(StartVoyage.class)) {
								EventBus.getDefault().post(voyage);
							}
						}

					}else{
						LogUtil.addLog("未查询到开始航次："+voyage.getVoyageId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private StartVoyage getStartVoyage(String content, byte[] bytes) {
		return null;
	}
	/**
	 * 解析航线消息：结束航次
	 * @param data
	 * @param bytes
	 */
	private void parseEndVoyage(byte[] data,byte[] bytes) {
		SelfDataReport report=ParseByteUtil.getObject(data,SelfDataReport.class);
		if(report!=null) {
			EndVoyage voyage=getEndVoyage(report.getContent(),bytes);

			if(voyage!=null){
				try {
					DbVoyagePlan dbPlan=DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id","=",voyage.getVoyageId()).findFirst();
					if (dbPlan!=null) {
						if(dbPlan.getStatus()==-1 || dbPlan.getStatus()==-2 || dbPlan.getStatus()==-1) {
							dbPlan.setStatus(-2);
							dbPlan.setEndTime(voyage.getEndTime());
							DBHelper.getDbManager().update(dbPlan);
							if (EventBus.getDefault().hasSubscriberForEvent(EndVoyage.class)) {
								EventBus.getDefault().post(voyage);
							}
						}

					}else{
						LogUtil.addLog("未查询到审核航次："+voyage.getVoyageId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private EndVoyage getEndVoyage(String  content,byte[] bytes) {
		return null;
	}
}

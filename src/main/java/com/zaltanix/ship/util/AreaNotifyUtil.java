/*
 * Shows one modal area-event dialog and reads its text aloud through VoiceUtil, and records area
 * events as read. The static fields dialog, voiceUtil, btnConfirm, speakContent and eventCallback
 * are the state shared by the dialog, the speech listener and the timer. showNotify builds the
 * dialog and calls speak. When speech finishes, the confirm button is enabled and, when
 * getAppStatus reports 1, countDownTimer replays speakContent 60 seconds later for as long as
 * voiceUtil stays set. Tapping confirm clears voiceUtil and dialog, which ends the replay.
 * setAreaDataRead keeps the newest unread type-10 record, deletes the older ones and reports every
 * id by satellite bytes or by HTTP.
 */
package com.zaltanix.ship.util;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.iridium.mo.data.MoDataReport;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.selfreport.PackageReport;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;
import com.zaltanix.ship.model.websocket.NewGroupMessages;
import com.zaltanix.ship.view.VoiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AreaNotifyUtil {

    private static final String TAG = "AreaNotifyUtil";

    /**
     * Non-null while a dialog is showing, and that blocks new dialogs. Only the confirm click sets
     * it back to null.
     */
    private static Dialog dialog;

    /**
     * Holds the speech instance. Timer replays happen only while it is non-null, so setting it to
     * null stops the repeat loop.
     */
    private static VoiceUtil voiceUtil;

    private static TextView btnConfirm;

    /**
     * Last text passed to speak, which countDownTimer reads when it replays.
     */
    private static String speakContent;

    private static AreaEventCallback eventCallback;

    /**
     * While a dialog is already open, the call does nothing, so the new content and callback are
     * dropped. The dialog keeps the Context given on the first call that built it.
     */
    public static void showNotify(Context context, int notifyId, String content, AreaEventCallback callback) {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = View.inflate(context, R.layout.layout_ship_area_event, null);
            dialog.setContentView(contentView);

            btnConfirm = (TextView) contentView.findViewById(R.id.dialog_area_confirm);
            btnConfirm.setEnabled(false);

            TextView txtTitle = (TextView) contentView.findViewById(R.id.dialog_area_content);
            txtTitle.setText(content);

            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
            dialog.setCancelable(false);
            dialog.show();
            // Saved only when a new dialog is built, so speech events always go to the callback of
            // the dialog on screen.
            eventCallback = callback;
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The callback runs before speech is stopped and before the statics are
                    // cleared.
                    eventCallback.onEventClose();
                    if (voiceUtil != null) {
                        voiceUtil.stop();
                    }
                    voiceUtil = null;
                    // Setting dialog to null lets the next showNotify build a fresh dialog.
                    dialog = null;
                }
            });

            // Starts speech only if no earlier speak call still holds voiceUtil.
            if (voiceUtil == null) {
                speak(content);
            }
        }
    }

    /**
     * Public and usable without a dialog. In that case btnConfirm may refer to an old button, and
     * eventCallback may be whatever was last stored.
     */
    public static void speak(String content) {
        voiceUtil = VoiceUtil.getInstance();
        speakContent = content;
        voiceUtil.speak(content, new SpeechSynthesizerListener() {
            @Override
            public void onSynthesizeStart(String s) {
                // Both onSynthesizeStart and onSpeechStart call onEventStart, so the callback can
                // get it twice for one utterance.
                if (eventCallback != null) {
                    eventCallback.onEventStart();
                }
            }

            @Override
            public void onSynthesizeDataArrived(String s, byte[] bytes, int i) {

            }

            @Override
            public void onSynthesizeFinish(String s) {

            }

            @Override
            public void onSpeechStart(String s) {
                if (eventCallback != null) {
                    eventCallback.onEventStart();
                }
            }

            @Override
            public void onSpeechProgressChanged(String s, int i) {

            }

            @Override
            public void onSpeechFinish(String s) {
                // The timer is armed only when getAppStatus returns 1 for this package. Otherwise
                // voiceUtil is set to null so nothing is replayed.
                if (1 == AndroidUtil.getAppStatus(MyApplication.getContext(),
                        "com.zaltanix.ship")) {
                    countDownTimer.start();
                } else {
                    if (voiceUtil != null) {
                        voiceUtil = null;
                    }
                }
                if (btnConfirm != null) {
                    btnConfirm.setEnabled(true);
                    // The button turns colorPrimary only here. On error it is enabled without the
                    // color change.
                    btnConfirm.setTextColor(MyApplication.getContext().getResources().getColor(R.color.colorPrimary));
                }
                if (eventCallback != null) {
                    // Sent after every utterance, including the replays the timer triggers every
                    // 60 seconds.
                    eventCallback.onEventEnd();
                }
            }

            @Override
            public void onError(String s, SpeechError speechError) {
                if (btnConfirm != null) {
                    btnConfirm.setEnabled(true);
                }
                if (eventCallback != null) {
                    eventCallback.onEventError(speechError);
                }
                // An error ends replay, because onFinish skips speak when voiceUtil is null.
                if (voiceUtil != null) {
                    voiceUtil = null;
                }

            }
        });
    }

    /**
     * Runs for 60 seconds with one-second ticks that do nothing. Only onFinish matters.
     */
    private static CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Cancels the timer before speak, so the next onSpeechFinish can start the timer again
            // from the beginning.
            countDownTimer.cancel();
            if (voiceUtil != null) {
                speak(speakContent);
            }
        }
    };

    /**
     * Marks the record read with the current time, then copies its content into a new group
     * message from the default group's user. Any exception is printed and swallowed, so a failed
     * update also skips the save and the post.
     */
    public static void updateNotifyStatus(ShipEventRecord record, DbGroup defaultGroup) {
        try {
            record.setRead(true);
            record.setReadTime(new Date());
            DBHelper.getDbManager().update(record);
            DbGroupMessage message = new DbGroupMessage();
            message.setFrom(defaultGroup.getUserId());
            message.setContent(record.getContent());
            message.setGroupId(String.valueOf(defaultGroup.getGroupId()));
            DBHelper.getDbManager().save(message);
            //有订阅者时才发送
            if (EventBus.getDefault().hasSubscriberForEvent(NewGroupMessages.class)) {
                NewGroupMessages newMessage = new NewGroupMessages();
                List<DbGroupMessage> messageList = new ArrayList<>();
                messageList.add(message);
                newMessage.setGroupId(String.valueOf(defaultGroup.getGroupId()));
                newMessage.setMessages(messageList);
                EventBus.getDefault().post(newMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swallows its own exceptions, so callers carry on even if the delete fails.
     */
    public static void delete(ShipEventRecord record) {
        try {
            DBHelper.getDbManager().delete(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, including one from a missing group for the stored user_id, is printed and
     * swallowed. Steps that already ran stay done.
     */
    public static void setAreaDataRead(Context context) {
        try {
            // The selector sorts ascending by send_time, so the last element is the most recent
            // unread record.
            List<ShipEventRecord> records = DBHelper.getDbManager().selector(ShipEventRecord.class).where("event_type", "=", 10)
                    .and("is_read", "=", false).orderBy("send_time").findAll();
            if (AndroidUtil.isNotEmpty(records)) {
                //只保留最后一条
                ShipEventRecord data = records.get(records.size() - 1);
                String userId = SharedPreferencesUtils.getString(MyApplication.getContext(), "user_id", "");
                DbGroup tempGroup = DBHelper.getDbManager().selector(DbGroup.class).where("user_id", "=", userId).findFirst();
                DbGroupMessage message = new DbGroupMessage();
                message.setMsgId(data.getEventId());
                message.setFrom(tempGroup.getUserId());
                // Type 10 matches the event_type of the records queried above. The message is
                // saved already read and with updateRead set.
                message.setType(10);
                message.setGroupId(tempGroup.getGroupId() + "");
                message.setRead(true);
                message.setUpdateRead(true);
                message.setContent(data.getContent());
                message.setSendTime(new Date());
                DBHelper.getDbManager().save(message);
                NewGroupMessages newMessage = new NewGroupMessages();
                newMessage.setMessages(new ArrayList<>());
                // Unlike updateNotifyStatus, this posts without checking for subscribers and sends
                // no group id and an empty message list.
                EventBus.getDefault().post(newMessage);
                // Marks the kept record read; the card saved above is its one group message.
                data.setRead(true);
                data.setReadTime(new Date());
                DBHelper.getDbManager().update(data);
                // Builds "groupId|userId|keptId", and the loop below adds "~id" for each older
                // record. For example, with unread records A, B and C in send_time order, C is
                // kept, A and B are deleted, and the string is "groupId|userId|C~A~B".
                StringBuilder eventBuilder = new StringBuilder().append(tempGroup.getGroupId()).append("|").append(SharedPreferencesUtils.getString(context, "user_id")).append("|").append(data.getEventId());
                if (records.size() > 1) {
                    for (int i = 0; i < records.size() - 1; i++) {
                        ShipEventRecord eventRecord = records.get(i);
                        // Each older record is deleted before its id is appended. Since delete
                        // swallows errors, the id is appended even if the delete failed.
                        delete(records.get(i));
                        eventBuilder.append("~").append(eventRecord.getEventId());
                    }
                }
                int netType = NetWorkUtil.getCurrentNetWork(context);
                if (netType == NetWorkUtil.SAT_CONBOX) {
                    long messageId = IdWorker.getId();
                    // The report holds the bytes of the hex string "000071", the event string and
                    // a new IdWorker message id.
                    byte[] sendBytes = GenerateByteUtil.getBytes(new InterfaceDataReport
                            (ByteUtil.hexStringToBytes("000071"), eventBuilder.toString(), messageId));
                    // Oversized payloads are split into PackageReports and queued on ReportQueue.
                    // Smaller ones are wrapped in a MoDataReport and posted as a ByteMessage on
                    // EventBus.
                    if (SplitPackUtil.needSplitPackage(sendBytes)) {
                        List<PackageReport> reportList = SplitPackUtil.splitMessage(sendBytes, IdWorker.getId());
                        if (AndroidUtil.isNotEmpty(reportList)) {
                            for (PackageReport report : reportList) {
                                ByteMessage byteMessage = new ByteMessage(null, GenerateByteUtil.getBytes(report));
                                ReportQueue.init().addReport(byteMessage);
                            }
                        }
                    } else {
                        MoDataReport dataReport = new MoDataReport(sendBytes);
                        EventBus.getDefault().post(new ByteMessage(null, GenerateByteUtil.getBytes(dataReport)));
                    }
                } else {
                    // All callbacks are empty, so the server's answer is not checked. Records are
                    // already marked read and deleted locally whatever the request returns.
                    String httpUrl = HttpConstant.getUrl("000071", eventBuilder.toString());
                    RequestParams params = new RequestParams(httpUrl);
                    x.http().get(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {

                        }

                        @Override
                        public void onCancelled(CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives speech life-cycle events from speak and the close event from the confirm button.
     */
    public interface AreaEventCallback {
        void onEventStart();

        void onEventEnd();

        void onEventError(SpeechError error);

        void onEventClose();
    }
}

/*
 * Binds a group chat's messages to list rows: getView picks a row builder by the message type
 * code, and each builder keeps the recycled view only when its tag already holds the matching
 * holder class. Otherwise it inflates a new layout with a holder created by reflection. showData
 * then fills the parts every row shares: content, copy on long press, sender avatar and name, time
 * label and, for own messages, the send status. State shared across rows lives in fields: the
 * time-label anchor, the single MediaPlayer with its play animation, and the satellite flag read
 * once in the constructor. Resend and read-status taps go out through listeners the owner sets,
 * and the public stopPlayVoice releases any voice that is playing.
 */
package com.zaltanix.ship.adapter.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.adapter.holder.messageholder.AlarmReportHolder;
import com.zaltanix.ship.adapter.holder.messageholder.AreaNotifyHolder;
import com.zaltanix.ship.adapter.holder.messageholder.BaseMessageHolder;
import com.zaltanix.ship.adapter.holder.messageholder.BaseSelfMessageHolder;
import com.zaltanix.ship.adapter.holder.messageholder.LocationReportHolder;
import com.zaltanix.ship.adapter.holder.messageholder.OtherStringHolder;
import com.zaltanix.ship.adapter.holder.messageholder.OtherVoiceHolder;
import com.zaltanix.ship.adapter.holder.messageholder.PortEventHolder;
import com.zaltanix.ship.adapter.holder.messageholder.SelfStringHolder;
import com.zaltanix.ship.adapter.holder.messageholder.SelfVoiceHolder;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GlideUtils;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The items are DbGroupMessage rows kept by MasterListAdapter in listItems; userId decides which
 * of them count as the current user's own messages.
 */
public class GroupCommunicationAdapter extends MasterListAdapter<DbGroupMessage> {
    private static final String TAG = "CommunicationAdapter";

    /**
     * Compared with each message's sender to pick self or other layouts and to hide the name on
     * own messages.
     */
    private String userId;
    /**
     * Queried by sender id on every bind, so it must be non-null; a sender missing from it gets
     * the default avatar.
     */
    private Map<String, DbGroupUser> userMap;                   //联系人列表
    private int headImgSize = 0;                                //头像显示尺寸

    /**
     * A single animation object, loaded in the constructor and started on the waiting icon of
     * every own message whose status is 7.
     */
    private Animation rotateAnim;
    /**
     * True when the network at construction time was one of the two satellite types; it hides the
     * read-status view and is never refreshed afterwards.
     */
    private boolean isSat = false;
    /**
     * The send time of the last label shown above the row being drawn. It is worked out from the
     * top row each time, so the labels shown do not depend on the order getView runs.
     */
    private long lastShowTime;                                  //最后显示时间
    private MediaPlayer mediaPlayer = null;                     //播放语音的媒体资源
    /**
     * Not cleared by stopPlayVoice, so OnVoicePlay also needs mediaPlayer to be non-null before it
     * treats a tap as stopping the clip that is playing.
     */
    private String playVideoTag;                                //播放的标记，相同时停止播放语音
    private AnimationDrawable animation = null;                 //播放语音的小动画
    /**
     * 300000 ms. A row shows its time only when it is at least this far after the last shown
     * label, and an earlier row becomes the new label anchor by the same test.
     */
    private static final int TIME_DIVIDER = 5 * 60 * 1000;      //五分钟显示一次时间

    /**
     * Both listeners are set by the owner; while they are null, confirming a resend only closes
     * the dialog and tapping the read status does nothing.
     */
    private OnResend onResendListener = null;
    private OnReadStatusClick onReadStatusClick = null;





    /*******************************************************************************************************/
    /**                Constructor                                                                        **/
    /*******************************************************************************************************/

    public GroupCommunicationAdapter(Activity context, String userId, Map<String, DbGroupUser> userMap, List<DbGroupMessage> messageList) {
        super(context);
        this.userId = userId;
        this.userMap = userMap;
        // addDataItems runs after super so the base class is set up before the list is filled.
        addDataItems(messageList);

        //初始化动画效果
        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_image_alawys);
        // A linear interpolator keeps the waiting icon turning at a constant speed instead of
        // easing in and out on each turn.
        rotateAnim.setInterpolator(new LinearInterpolator());

        //判断是否连接卫星
        int netType = NetWorkUtil.getCurrentNetWork(this.mContext);
        // Read once here, so switching networks while the adapter exists does not change which
        // status views are hidden.
        this.isSat = (netType == NetWorkUtil.SAT_VL200 || netType == NetWorkUtil.SAT_CONBOX);
    }








    /*******************************************************************************************************/
    /**                Method                                                                             **/
    /*******************************************************************************************************/

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The type code chooses the row builder. Codes 4 to 7 share the port-event layout and
        // differ only in their title string, and any code not listed, including 1 and 2, is drawn
        // as text.
        final DbGroupMessage message = getItem(i);
        int type = message.getType();
        View messageView;

        switch (type) {
            //文字消息
            case 0: {
                messageView = showString(message, view);
                break;
            }

            //语音消息
            case 3: {
                messageView = showVoice(message, view);
                break;
            }

            //泊位事件
            case 4: {
                String title = mContext.getString(R.string.text_event_berth_title);
                messageView = showPortEvent(message, view, title);
                break;
            }

            //锚泊事件
            case 5: {
                String title = mContext.getString(R.string.text_event_anchor_title);
                messageView = showPortEvent(message, view, title);
                break;
            }

            //停靠事件
            case 6: {
                String title = mContext.getString(R.string.text_event_stop_title);
                messageView = showPortEvent(message, view, title);
                break;
            }

            //离港事件
            case 7: {
                String title = mContext.getString(R.string.text_event_depart_title);
                messageView = showPortEvent(message, view, title);
                break;
            }

            //定位上报
            case 8: {
                messageView = showLocationReport(message, view);
                break;
            }

            //安全警告
            case 9: {
                messageView = showAlarmReport(message, view);
                break;
            }

            //区域通知
            case 10: {
                messageView = showAreaNotify(message, view);
                break;
            }

            //其他
            default: {
                messageView = showString(message, view);
                break;
            }
        }
        return messageView;
    }



    /**
     * 显示文字消息
     *
     * @param view
     * @return
     */
    private View showString(DbGroupMessage message, View view) {
        // A recycled view is kept only if its tag is the holder for this sender side. For example,
        // a convertView from another user's text row fails the SelfStringHolder test for an own
        // message, so a new self layout is inflated.
        if (view != null) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof SelfStringHolder)) {
                    view = createView(0, message.getFrom());
                }
            } else {
                if (!(view.getTag() instanceof OtherStringHolder)) {
                    view = createView(0, message.getFrom());
                }
            }
        } else {
            view = createView(0, message.getFrom());
        }
        // The cast relies on createView having tagged the view with a BaseMessageHolder.
        showData((BaseMessageHolder) view.getTag(), message);
        return view;
    }



    /**
     * 显示语音消息
     * @param message  消息实体
     * @param view      旧的view
     * @return
     */
    private View showVoice(DbGroupMessage message, View view) {
        if (view != null) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof SelfVoiceHolder)) {
                    view = createView(3, message.getFrom());
                }
            } else {
                if (!(view.getTag() instanceof OtherVoiceHolder)) {
                    view = createView(3, message.getFrom());
                }
            }
        } else {
            view = createView(3, message.getFrom());
        }

        //设置声音点击事件
        BaseMessageHolder holder = (BaseMessageHolder) view.getTag();
        // The click listener is replaced on every bind so a recycled row plays this message. The
        // content field serves as the local file path, the url as the remote source, and the first
        // child of contentDiv as the view that shows the play animation.
        holder.contentDiv.setOnClickListener(new OnVoicePlay(
                message.getContent(),
                message.getUrl(),
                holder.contentDiv.getChildAt(0)
        ));

        //显示数据
        showData(holder, message);
        return view;
    }



    /**
     * 显示数据
     *
     * @param messageHolder
     * @param message
     */
    private void showData(BaseMessageHolder messageHolder, DbGroupMessage message) {
        //显示内容
        messageHolder.setContent(message.getContent());

        //内容长按，复制文字
        messageHolder.contentDiv.setOnLongClickListener(new OnMessageLongClick(messageHolder.getContent()));

        // A sender missing from userMap gets the default avatar and no name.
        DbGroupUser sendUser = userMap.get(message.getFrom());
        // Name and avatar are reset on every bind, so a recycled row never keeps the previous
        // sender's name.
        if (sendUser == null) {
            GlideUtils.loadFilletForId(mContext, R.mipmap.ic_default_robot, 10,messageHolder.headImage);
            messageHolder.name.setVisibility(View.GONE);
        } else {
            // Own messages hide the name even when the sender is in userMap; the avatar still
            // comes from the map.
            if (message.getFrom().equals(userId)) {
                messageHolder.name.setVisibility(View.GONE);
            } else {
                messageHolder.name.setVisibility(View.VISIBLE);
                messageHolder.name.setText(sendUser.getUserName());
            }
            // Corner radius 10 is the same as in the default-avatar branch, so both cases are
            // drawn with the same rounded corners.
            GlideUtils.loadFilletImage(mContext,sendUser.getHeadImage(),10,messageHolder.headImage);
        }

        //显示发送时间
        showTime(messageHolder.time, message);

        //调整状态显示
        if (messageHolder instanceof BaseSelfMessageHolder) {
            // Status handling runs only for holders that extend BaseSelfMessageHolder, which carry
            // the status, failure and waiting views.
            showStatus((BaseSelfMessageHolder) messageHolder, message);
        }
    }



    /**
     * 显示港口事件
     *
     * @param message
     * @param view
     * @return
     */
    private View showPortEvent(DbGroupMessage message, View view, String title) {
        // Both sender branches require a PortEventHolder, so port-event rows use one layout
        // whoever sent them. The title is set before showData fills the shared parts.
        if (view != null) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof PortEventHolder)) {
                    view = createView(R.layout.item_ship_event_port,PortEventHolder.class);
                }
            } else {
                if (!(view.getTag() instanceof PortEventHolder)) {
                    view = createView(R.layout.item_ship_event_port, PortEventHolder.class);
                }
            }
        } else {
            view = createView(R.layout.item_ship_event_port, PortEventHolder.class);
        }

        //显示数据
        PortEventHolder holder = (PortEventHolder) view.getTag();
        holder.setTitle(title);
        showData(holder, message);
        return view;
    }



    /**
     * 显示位置上报
     *
     * @param message
     * @param view
     * @return
     */
    private View showLocationReport(DbGroupMessage message, View view) {
        // Same reuse rule as port events: one location layout for every sender, reused only when
        // the tag is a LocationReportHolder.
        if (view != null) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof LocationReportHolder)) {
                    view = createView(R.layout.item_ship_event_location, LocationReportHolder.class);
                }
            } else {
                if (!(view.getTag() instanceof LocationReportHolder)) {
                    view = createView(R.layout.item_ship_event_location, LocationReportHolder.class);
                }
            }
        } else {
            view = createView(R.layout.item_ship_event_location, LocationReportHolder.class);
        }

        //显示数据
        LocationReportHolder holder = (LocationReportHolder) view.getTag();
        showData(holder, message);
        return view;
    }



    /**
     * 显示警报信息
     *
     * @param message
     * @param view
     * @return
     */
    private View showAlarmReport(DbGroupMessage message, View view) {
        // Alarm rows reuse a view only when its tag is an AlarmReportHolder, whoever sent the
        // message.
        if (view != null) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof AlarmReportHolder)) {
                    view = createView(R.layout.item_ship_event_alarm, AlarmReportHolder.class);
                }
            } else {
                if (!(view.getTag() instanceof AlarmReportHolder)) {
                    view = createView(R.layout.item_ship_event_alarm, AlarmReportHolder.class);
                }
            }
        } else {
            view = createView(R.layout.item_ship_event_alarm, AlarmReportHolder.class);
        }

        //显示数据
        AlarmReportHolder holder = (AlarmReportHolder) view.getTag();
        showData(holder, message);
        return view;
    }



    /**
     * 显示区域通知
     *
     * @param message
     * @param view
     * @return
     */
    private View showAreaNotify(DbGroupMessage message, View view) {
        // Area notices inflate the same layout as alarms but with an AreaNotifyHolder, so a
        // recycled alarm row fails the tag test and is inflated again.
        if (view != null) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof AreaNotifyHolder)) {
                    view = createView(R.layout.item_ship_event_alarm, AreaNotifyHolder.class);
                }
            } else {
                if (!(view.getTag() instanceof AreaNotifyHolder)) {
                    view = createView(R.layout.item_ship_event_alarm, AreaNotifyHolder.class);
                }
            }
        } else {
            view = createView(R.layout.item_ship_event_alarm, AreaNotifyHolder.class);
        }

        //显示数据
        AreaNotifyHolder holder = (AreaNotifyHolder) view.getTag();
        showData(holder, message);
        return view;
    }


    /**
     * @param messageType
     * @param sendId
     * @return
     */
    private View createView(int messageType, String sendId) {
        // Types 0 and 3 get a self or other layout chosen by comparing the sender with userId. Any
        // other type gets the self text layout whatever the sender.
        boolean isSelf = sendId.equals(userId);
        switch (messageType) {
            //文字类型
            case 0: {
                return (isSelf) ?
                    createView(R.layout.item_message_self, SelfStringHolder.class) :
                    createView(R.layout.item_message_other, OtherStringHolder.class);
            }

            //语音类型
            case 3: {
                return (isSelf) ?
                    createView(R.layout.item_voice_self, SelfVoiceHolder.class) :
                    createView(R.layout.item_voice_other, OtherVoiceHolder.class);
            }

            //其他类型，统一当成文字
            default: {
                return createView(R.layout.item_message_self, SelfStringHolder.class);
            }
        }
    }



    /**
     * 生成View
     *
     * @param layoutId
     * @param holderClass
     * @return
     */
    private View createView(int layoutId, Class holderClass) {
        // newInstance builds the holder by reflection, so the class must be a BaseMessageHolder
        // with a public no-argument constructor. setView hands it the inflated layout, and the tag
        // ties it to the view for reuse.
        View view = View.inflate(mContext, layoutId, null);
        BaseMessageHolder messageHolder;

        try {
            messageHolder = (BaseMessageHolder) holderClass.newInstance();
            messageHolder.setView(view);
            view.setTag(messageHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }



    /**
     * Decides whether this row shows its send time by replaying the label rule over every earlier
     * row. Starting from 0, a row becomes the anchor when it is at least TIME_DIVIDER after the
     * current anchor, and this row shows its time when it clears the anchor the same way. For
     * example, with rows at 10:00, 10:03, 10:06 and 10:08: 10:00 shows, 10:03 is hidden (3 min),
     * 10:06 shows (6 min after 10:00) and 10:08 is hidden (2 min after 10:06). Each call walks all
     * earlier rows.
     */
    private void showTime(TextView timeText, final DbGroupMessage message) {
        // A null send time counts as 0, which is never at least TIME_DIVIDER after an anchor of 0
        // or later, so such a row never shows a time; earlier rows with a null time are skipped as
        // anchors.
        long currentTime = (message.getSendTime() == null ? 0 : message.getSendTime().getTime());
        lastShowTime = 0;
        // indexOf uses equals, so when entries are duplicated the first match's position is used.
        // A message not in the list gives -1, the loop does nothing and the anchor stays 0.
        int position = listItems.indexOf(message);
        for (int i = 0; i < position; i++) {
            Date time = listItems.get(i).getSendTime();
            if (time != null && time.getTime() - lastShowTime >= TIME_DIVIDER) {
                lastShowTime = time.getTime();
            }
        }
        if (currentTime - lastShowTime < TIME_DIVIDER) {
            timeText.setVisibility(View.GONE);
        } else {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(Utils.getCommunicateTime(mContext, new Date(currentTime)));
            lastShowTime = currentTime;
        }
    }

    /**
     * Sets an own message's failure, read-status and waiting views from its status code. Code 5
     * shows the retry icon, 7 shows the spinning waiting icon, and every other code shows the
     * read-status view, which calls onReadStatusClick when tapped.
     */
    private void showStatus(final BaseSelfMessageHolder messageHolder, final DbGroupMessage message) {
        // Layouts whose holder has no status view return here, leaving their failure and waiting
        // views as they were.
        if (messageHolder.status == null) return;
        // Hides the status view up front on satellite networks; the branch for codes other than 5
        // and 7 applies the same rule again when it sets visibility.
        if (isSat) messageHolder.status.setVisibility(View.GONE);

        //加载失败，单击加载按钮重试
        int messageStatus = message.getStatus();
        // The retry listener is set for every code, not only 5, so a recycled failure icon always
        // acts on this row's message.
        messageHolder.failureIcon.setOnClickListener(new OnResendClick(message));

        //发送失败，可以点击重试
        if (messageStatus == 5) {
            messageHolder.failureIcon.setVisibility(View.VISIBLE);
            messageHolder.status.setVisibility(View.GONE);
            // hideWaitingView acts only when the icon is visible, so on rows that never spun it
            // does nothing.
            hideWaitingView(messageHolder.waitingIcon);
        }

        //其他状态，显示已读功能
        else if (messageStatus != 7) {
            hideWaitingView(messageHolder.waitingIcon);
            messageHolder.failureIcon.setVisibility(View.GONE);
            messageHolder.status.setVisibility(isSat ? View.GONE : View.VISIBLE);

            //单击查看已读状态
            messageHolder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onReadStatusClick != null) {
                        onReadStatusClick.showStatus(message);
                    }
                }
            });
        }

        //文件发送处理完成，准备提交到服务器
        else {
            messageHolder.failureIcon.setVisibility(View.GONE);
            messageHolder.status.setVisibility(View.GONE);
            messageHolder.waitingIcon.setVisibility(View.VISIBLE);
            // rotateAnim is the one shared instance, so every waiting icon runs the same animation
            // object.
            messageHolder.waitingIcon.startAnimation(rotateAnim);
        }
    }


    /**
     * Clears the spin before hiding so no animation stays attached to a recycled icon; an icon
     * that is already gone or invisible is left as it is.
     */
    private void hideWaitingView(ImageView waitingIcon) {
        if (waitingIcon.getVisibility() == View.VISIBLE) {
            waitingIcon.clearAnimation();
            waitingIcon.setVisibility(View.GONE);
        }
    }







    /*******************************************************************************************************/
    /**                Listener and Call Back                                                             **/
    /*******************************************************************************************************/

    /**
     * 发送失败后，重新发送监听
     */
    public interface OnResend {
        /**
         * Called with the failed message after the user confirms in the resend dialog.
         */
        void onResend(DbGroupMessage message);
    }

    public void setOnResendListener(OnResend onResendListener) {
        this.onResendListener = onResendListener;
    }



    /**
     * 发送失败的消息监听
     */
    class OnResendClick implements View.OnClickListener {
        /**
         * The message captured when the row was bound; the send button passes this object to
         * onResendListener.
         */
        public DbGroupMessage message;

        OnResendClick(DbGroupMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            // A new title-less dialog is built from layout_message_resend, with its own
            // background, each time the failure icon is tapped.
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View dialogView = View.inflate(mContext, R.layout.layout_message_resend, null);
            dialog.setContentView(dialogView);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
            }

            //文字信息
            TextView textView = (TextView) dialogView.findViewById(R.id.alert_dialog_content);
            textView.setText(R.string.text_resend_message);

            TextView cancelText = (TextView) dialogView.findViewById(R.id.message_resend_cancel);
            TextView sendText = (TextView) dialogView.findViewById(R.id.message_resend_send);
            cancelText.setText(R.string.button_cancel);
            sendText.setText(R.string.button_send_message);
            dialog.show();

            //事件监听
            sendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (onResendListener != null) {
                        onResendListener.onResend(message);
                    }
                }
            });

            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }



    //已读的监听
    public interface OnReadStatusClick {
        /**
         * Receives the own message whose read-status view was tapped.
         */
        void showStatus(DbGroupMessage message);
    }

    public void setOnReadStatusClick(OnReadStatusClick onReadStatusClick) {
        this.onReadStatusClick = onReadStatusClick;
    }



    /**
     * 文字信息的文字内容长按监听
     */
    class OnMessageLongClick implements View.OnLongClickListener {
        /**
         * Taken from the holder after setContent, so it is the bound message's content.
         */
        private String text;

        OnMessageLongClick(String text) {
            this.text = text;
        }

        @Override
        public boolean onLongClick(View view) {
            // Empty text copies nothing and shows no toast; a missing clipboard service shows the
            // failure toast.
            if (AndroidUtil.isNotEmpty(text)) {
                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    ClipData clipData = ClipData.newPlainText("copy", text);
                    cmb.setPrimaryClip(clipData);
                    Toast.makeText(mContext, R.string.toast_copy_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_copy_fail, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false reports the long press to the view as not handled.
            return false;
        }
    }



    /**
     * 播放语音的监听
     */
    class OnVoicePlay implements View.OnClickListener {
        private String path;        //录音文件的地址
        private String url;         //远程录音的地址
        private View view;          //背景动画效果的视图

        OnVoicePlay(String path, String url, View view) {
            this.path = path;
            this.url = url;
            this.view = view;
        }

        /**
         * Toggles playback. A tap on the row that is playing stops it, and a tap on any other
         * voice stops the current one and starts this one through a new MediaPlayer prepared
         * asynchronously.
         */
        @Override
        public void onClick(View view) {
            //优先播放本地
            if (new File(path).exists()) {
                // Once the local file exists, url is overwritten with the path for this listener,
                // so this and later taps use the local path as both source and play tag.
                url = path;
            }

            //如果当前正在播放，停止播放
            if (mediaPlayer != null && url.equals(playVideoTag)) {
                stopPlayVoice();
                return;
            }

            //停止当前播放的语音
            stopPlayVoice();
            playVideoTag = url;
            try {
                // The background is switched to the animated drawable first, so getBackground can
                // be cast to AnimationDrawable.
                this.view.setBackgroundResource(R.drawable.anim_record_play);
                animation = (AnimationDrawable) this.view.getBackground();
                animation.start();

                //在路径中播放语音
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(url);
                // prepareAsync returns at once; playback starts in the prepared callback, which
                // reads the adapter's current mediaPlayer field rather than its mp argument.
                mediaPlayer.prepareAsync();

                //音频准备完成，启动播放
                mediaPlayer.setOnPreparedListener(mp -> {
                    getAdapter().mediaPlayer.start();
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    //播放完成，提示一下
                    Log.i(TAG, "onCompletion: 播放完成");
                    // stopPlayVoice releases the player and clears the shared fields, then the
                    // row's icon is set back to the static play image.
                    OnVoicePlay.this.getAdapter().stopPlayVoice();
                    this.view.setBackgroundResource(R.drawable.ic_record_play_v3);
                });

                //播放失败
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    // On an error, the player is stopped and released, a toast is shown and the
                    // icon is reset, as on completion.
                    Log.i(TAG, "onCompletion: 播放异常(" + what + "," + extra + ")");
                    getAdapter().stopPlayVoice();
                    Toast.makeText(getAdapter().mContext, R.string.communication_send_voice_play_error, Toast.LENGTH_SHORT).show();
                    this.view.setBackgroundResource(R.drawable.ic_record_play_v3);
                    return false;
                });
            } catch (Exception e) {
                // A failure during setup, such as setDataSource rejecting the source, releases the
                // partly built player and stops the animation so the shared fields are left empty.
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (animation != null) {
                    animation.stop();
                    animation = null;
                }
                this.view.setBackgroundResource(R.drawable.ic_record_play_v3);
                Toast.makeText(mContext, R.string.communication_send_voice_play_error, Toast.LENGTH_SHORT).show();
            }
        }

        private GroupCommunicationAdapter getAdapter() {
            return GroupCommunicationAdapter.this;
        }
    }



    /**
     * 停止播放语音
     */
    public void stopPlayVoice() {
        // Does nothing when no player exists, so repeated calls are allowed.
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player is in a state that does not
                // allow it; the exception is logged and the player is released anyway.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stopPlayVoice: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (animation != null) {
                // Frame 2 is selected before stopping, so the icon rests on that frame instead of
                // wherever the loop was; the animation is reset only when a player existed.
                animation.selectDrawable(2);
                animation.stop();
                animation = null;
            }
        }
    }
}

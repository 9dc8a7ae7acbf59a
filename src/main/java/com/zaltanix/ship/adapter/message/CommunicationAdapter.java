/*
 * Renders a chat conversation as list rows, one per DbMessage, choosing a text or voice layout and
 * an own-side or other-side layout by comparing each message's sender with userId. getView routes
 * each row to showString or showVoice. These reuse a recycled row only when its tag holds the
 * matching holder class, and otherwise inflate a new one through createView. Both then fill the
 * row through showData, which sets the content, the avatar, the time label and, for own messages,
 * the delivery status. Voice playback state (the player, its frame animation and the source being
 * played) lives on the adapter, so a new click stops whatever was playing before starting another
 * clip. Resend requests go out through the OnResend listener, and long-pressing a row copies its
 * text to the clipboard.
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.adapter.holder.messageholder.BaseMessageHolder;
import com.zaltanix.ship.adapter.holder.messageholder.BaseSelfMessageHolder;
import com.zaltanix.ship.adapter.holder.messageholder.OtherStringHolder;
import com.zaltanix.ship.adapter.holder.messageholder.OtherVoiceHolder;
import com.zaltanix.ship.adapter.holder.messageholder.SelfStringHolder;
import com.zaltanix.ship.adapter.holder.messageholder.SelfVoiceHolder;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GlideUtils;
import com.zaltanix.ship.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**     沟通适配
 * Description:文字、语音
 */
public class CommunicationAdapter extends MasterListAdapter<DbMessage> {
    private static final String TAG = "CommunicationAdapter";

    /**
     * Five minutes in milliseconds, 5 × 60 × 1000 = 300000; showTime hides a row's time when the
     * gap from the previous row does not exceed this.
     */
    private static final int TIME_DIVIDER = 5*60*1000;
    /**
     * Send time compared by showTime; each call sets it from the previous row, reads it and then
     * replaces it.
     */
    private long lastShowTime;
    private OnResend onResendListener = null;
    /**
     * Avatar URL shown on rows whose sender equals userId; otherHeadImage is used for every other
     * row.
     */
    private String headImage;//用户头像
    private String otherHeadImage;//用户头像
    /**
     * The local user's ID; each message's getFrom is compared against it to pick own-side or
     * other-side layouts and holders.
     */
    private String userId;//用户ID
    /**
     * Playback state shared by every voice row: the current player, the frame animation on the
     * playing row's icon, and the source string that started it. A click on the row whose source
     * equals playVideoTag stops playback instead of restarting it.
     */
    MediaPlayer mediaPlayer = null;
    AnimationDrawable animation = null;
    String playVideoTag;
    /**
     * One rotation animation instance shared by the waiting icons of all own-message rows.
     */
    private Animation rotateAnim;
    List<DbMessage> messageList1;

    private int headImgSize = 0;

    /**
     * Seeds the adapter with the initial messages and prepares the rotation for the sending
     * indicator; the linear interpolator keeps its speed constant.
     */
    public CommunicationAdapter(Activity activity, String userId, List<DbMessage> list,String headImage,String otherHeadImage) {
        super(activity);
        this.headImage=headImage;
        this.otherHeadImage = otherHeadImage;
        this.userId=userId;
        addDataItems(list);
        rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_image_alawys);
        rotateAnim.setInterpolator(new LinearInterpolator());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Type 0 is text and 3 is voice; any other type falls back to the text layout.
        DbMessage message = getItem(position);
        switch (message.getType()) {
            case 0:
                return showString(position, message, view);
            case 3:
                return showVoice(position, message, view);
            default:
                return showString(position, message, view);
        }
    }

    /**
     * 字符类
     *
     * @return 对应的ITEM
     */
    private View showString(int position, DbMessage message, View view) {
        // A recycled row is kept only if its holder class fits both the type and the sender side,
        // e.g. an own text row passed in for another user's message is replaced by a fresh
        // inflate.
        if (null != view) {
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

        // The tag is a holder either way: a kept row passed the instanceof check, and a new row
        // got its holder in createView.
        showData(position, (BaseMessageHolder) view.getTag(), message);
        return view;
    }

    /**
     * 语音类
     *
     * @return 对应的ITEM
     */

    private View showVoice(int position, DbMessage message, View view) {
        if (null != view) {
            if (message.getFrom().equals(userId)) {
                if (!(view.getTag() instanceof SelfVoiceHolder)) {
                    view = createView(3, message.getFrom());
                }
            } else {
                if (!(view.getTag() instanceof OtherVoiceHolder)) {
                    view = createView(3, message.getFrom());
                }
            }

        } else

        {
            view = createView(3, message.getFrom());
        }

        // The play listener is replaced on every bind because a recycled row may now show a
        // different clip; it gets the content as a local file path, the URL as fallback, and the
        // first child of contentDiv as the icon to animate.
        BaseMessageHolder communication = (BaseMessageHolder) view.getTag();

        communication.contentDiv.setOnClickListener(new OnVoicePlay(message.getContent(), message.getUrl(),
                communication.contentDiv.getChildAt(0)));
        showData(position, communication, message);
        return view;
    }

    /**
     * 创建ITEM
     *
     * @param type   类型 文字、语音
     * @param userId 消息发送者ID
     */
    private View createView(int type, String userId) {

        View view;
        BaseMessageHolder holder;
        // A sender equal to userId selects the self layouts; type 0 gets a text holder and any
        // other type a voice holder.
        if (this.userId.equals(userId)) {

            view = View.inflate(mContext, getViewId(type, true), null);
            if (type == 0) {
                holder = new SelfStringHolder();
            } else {
                holder = new SelfVoiceHolder();
            }

        } else {

            view = View.inflate(mContext, getViewId(type, false), null);
            if (type == 0) {
                holder = new OtherStringHolder();
            } else {
                holder = new OtherVoiceHolder();
            }

        }

        // Storing the holder as the tag is what showString and showVoice test when deciding
        // whether to reuse a row.
        holder.setView(view);
        view.setTag(holder);
        return view;
    }

    /**
     * 填充数据
     *
     * @param position 位置
     * @param holder   用户holder
     * @param message  消息
     */
    private void showData(int position, BaseMessageHolder holder, DbMessage message) {
        holder.setContent(message.getContent());

        // Own messages use headImage, every other sender otherHeadImage.
        String url = message.getFrom().equals(userId) ? headImage:otherHeadImage;
        GlideUtils.loadFilletImage(mContext,url,10,holder.headImage);

        showTime(position, holder.time, message);

        // Only own-side holders carry the delivery status views.
        if (holder instanceof BaseSelfMessageHolder) {
            showStatus((BaseSelfMessageHolder) holder, message);
        }
        // The copied text is whatever the holder returns after the setContent call above.
        holder.contentDiv.setOnLongClickListener(new OnMessageLongClick(holder.getContent()));
    }


    /**
     * 显示时间
     *
     * @param position 位置
     * @param tv       时间TV
     * @param message  消息
     */
    private void showTime(int position, TextView tv, DbMessage message) {
        // A missing send time counts as 0, both for the displayed date and for the gap check.
        long sendTime = 0;
        if (message.getSendTime() != null) sendTime = message.getSendTime().getTime();
        // The first row always shows its time. A later row shows it only when more than five
        // minutes have passed since the previous row: 10:00 then 10:06 shows, 10:00 then 10:04
        // does not.
        if (position > 0) {
            // The previous row's time is re-read here because rows bind in any order while
            // scrolling, so the value left by the last bind may belong to an unrelated row.
            lastShowTime = getItem(position - 1).getSendTime() != null ? getItem(position - 1).getSendTime().getTime() : 0;
        }
        if (position == 0 || sendTime - lastShowTime > TIME_DIVIDER) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Utils.getCommunicateTime(mContext, new Date(sendTime)));
        } else {
            tv.setVisibility(View.GONE);
        }

        lastShowTime = sendTime;
    }

    /**
     * 发送消息状态
     * 已发送、发送中、失败
     *
     * @param holder  用户holder
     * @param message 用户消息
     */
    private void showStatus(BaseSelfMessageHolder holder, DbMessage message) {
        int status = message.getStatus();
        // Holders whose layout has no status text skip the whole block, including the resend
        // click.
        if (holder.status == null) return;

        // Set on every bind so the failure icon resends the message now in this row, not one from
        // an earlier bind of a recycled view.
        holder.failureIcon.setOnClickListener(new OnResendClick(message));
        switch (status) {
            // Status 5 shows the failure icon, 7 shows the spinning waiting icon, and any other
            // value shows the read or unread label.
            case 5:
                hideWaitingView(holder.waitingIcon);
                holder.status.setVisibility(View.GONE);
                holder.failureIcon.setVisibility(View.VISIBLE);
                break;
            case 7:
                holder.failureIcon.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.waitingIcon.setVisibility(View.VISIBLE);
                holder.waitingIcon.startAnimation(rotateAnim);
                break;
            default:
                hideWaitingView(holder.waitingIcon);
                holder.failureIcon.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                if (message.isRead()) holder.status.setText(R.string.text_read);
                else holder.status.setText(R.string.text_unread);
                break;
        }
    }

    /**
     * 隐藏正在发送的图标
     *
     * @param waitingIcon 正在发送的ICON
     */
    private void hideWaitingView(ImageView waitingIcon) {
        // The animation is cleared only while the icon is visible; a hidden icon is left as it is.
        if (waitingIcon.getVisibility() == View.VISIBLE) {
            waitingIcon.clearAnimation();
            waitingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and with null the send
     * button only closes the dialog.
     */
    public void setOnResendListener(OnResend listener) {
        this.onResendListener = listener;
    }

    /**
     * 重新发送消息接口
     * 用户重发送消息
     */
    public interface OnResend {
        /**
         * 重新发送消息
         *
         * @param message 用户消息
         */
        void onResend(DbMessage message);
    }

    //重新发送
    class OnResendClick implements View.OnClickListener {
        public DbMessage message;

        OnResendClick(DbMessage message) {
            this.message = message;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Builds a new titleless confirmation dialog from layout_message_resend on each click;
            // the window background is set only when the dialog has a window.
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View mView = View.inflate(mContext, R.layout.layout_message_resend, null);
            dialog.setContentView(mView);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);

            TextView content = (TextView) mView.findViewById(R.id.alert_dialog_content);
            content.setText(R.string.text_resend_message);
            TextView cancelTV = (TextView) mView.findViewById(R.id.message_resend_cancel);
            TextView sendTV = (TextView) mView.findViewById(R.id.message_resend_send);
            cancelTV.setText(R.string.button_cancel);
            sendTV.setText(R.string.button_send_message);
            VdsAgent.showDialog(dialog);

            sendTV.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Dismisses before forwarding, so the resend handler runs with the dialog
                    // already closed.
                    dialog.dismiss();
                    if (onResendListener != null) {
                        onResendListener.onResend(message);
                    }
                }
            });

            cancelTV.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    dialog.dismiss();
                }
            });
        }
    }

    class OnMessageLongClick implements View.OnLongClickListener {
        private String text;

        OnMessageLongClick(String text) {
            this.text = text;
        }

        @Override
        public boolean onLongClick(View v) {
            // Copies the text captured at bind time under the label "copy"; if the clipboard
            // service is missing, the failure toast is shown instead.
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("copy", text));
                Toast toast=Toast.makeText(mContext,R.string.toast_copy_success,Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);

            } else {
                Toast toast=Toast.makeText(mContext,R.string.toast_copy_fail,Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);

            }
            // Returning false leaves the long press unconsumed, so on release the view may also
            // run its click listener, which for voice rows is OnVoicePlay.
            return false;
        }
    }

    /**
     * Click handler for one voice row: toggles playback of that clip and animates the given icon
     * while it plays.
     */
    class OnVoicePlay implements View.OnClickListener {
        private String path;
        private String url;
        private View view;

        OnVoicePlay(String path, String url, View view) {
            this.path = path;
            this.url = url;
            this.view = view;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // A local file at path takes priority over the remote URL; the swap is stored in the
            // field, so later clicks on this listener use the path too.
            File file = new File(path);
            if (file.exists()) {
                url = path;
            }

            // Clicking the clip that is playing stops it; clicking any other clip, or this one
            // after it has ended (mediaPlayer is then null), stops whatever plays and starts this
            // clip.
            if (null != mediaPlayer && url.equals(playVideoTag)) {
                stopPlayVoice();
            } else {
                stopPlayVoice();
                // Recorded so the next click can tell whether it targets the clip now playing.
                playVideoTag = url;
                try {
                    // The icon switches to the anim_record_play frame animation, whose drawable is
                    // kept in the shared field so stopPlayVoice can halt it.
                    view.setBackgroundResource(R.drawable.anim_record_play);
                    animation = (AnimationDrawable) view.getBackground();
                    animation.start();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(url);
                    // Preparation runs in the background, and onPrepared starts playback;
                    // exceptions thrown by setDataSource or prepareAsync land in the catch below.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.start();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    Log.i(TAG, "onCompletion: 播放完成");
                                    // Releases the player and resets the shared animation, then
                                    // restores the static play icon on this row.
                                    stopPlayVoice();
                                    view.setBackgroundResource(R.drawable.ic_record_play_v3);
                                }
                            }
                    );

                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.i(TAG, "onCompletion: 播放异常(" + what + "," + extra + ")");
                            stopPlayVoice();
                            Toast toast=Toast.makeText(mContext,R.string.communication_send_voice_play_error,Toast.LENGTH_SHORT);
                            VdsAgent.showToast(toast);

                            view.setBackgroundResource(R.drawable.ic_record_play_v3);
                            return false;
                        }
                    });
                } catch (Exception e) {
                    // Any exception while starting stops and releases the player and shows a
                    // toast.
                    e.printStackTrace();
                    stopPlayVoice();
                    Toast toast=Toast.makeText(mContext,R.string.communication_record_voice_failed,Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                }
            }
        }
    }

    private int getHeadImgSize() {
        if (headImgSize == 0) {
            headImgSize = AndroidUtil.dip2px(mContext, 20);
        }
        return headImgSize;
    }

    /**
     * Public so code outside the rows can end playback; it does nothing when no player exists, and
     * in that case the animation is left untouched too.
     */
    public void stopPlayVoice() {
        if (null != mediaPlayer) {
            // stop throws IllegalStateException when the player is in a state that does not allow
            // stopping; the warning is logged and release still runs.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stopPlayVoice: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (null != animation) {
                // Selects frame index 2 before stopping; nulling both fields is what lets
                // OnVoicePlay treat the next click as a new start.
                animation.selectDrawable(2);
                animation.stop();
                animation = null;
            }
        }
    }


    /**
     * Maps type and side to a row layout; types other than 0 and 3 give -1, but createView only
     * receives 0 or 3 from its callers.
     */
    private int getViewId(int type, boolean self) {
        switch (type) {
            case 0:
                return self ? R.layout.item_message_self : R.layout.item_message_other;
            case 3:
                return self ? R.layout.item_voice_self : R.layout.item_voice_other;
        }
        return -1;
    }
}

/*
 * Shows the voice-recording dialog and switches its icon, volume image and label between the
 * recording, about-to-cancel and too-short states. showRecordingDialog must run first, because it
 * creates the dialog and binds the three views. Every other method does nothing unless that dialog
 * exists and is showing. dimissDialog drops the dialog reference, so each recording needs a fresh
 * showRecordingDialog call.
 */
package com.zaltanix.ship.util.record;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zaltanix.ship.R;

public class DialogManager {
    private Context mContext;

    private Dialog mDialog;
    private ImageView mIcon;
    private ImageView mVoice;
    private TextView mLable;

    public DialogManager(Context context) {
        mContext = context;
    }

    public void showRecordingDialog() {
        // Each call builds a new dialog and replaces the stored reference without dismissing any
        // earlier one.
        mDialog = new Dialog(mContext, R.style.dialog_recording);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_recorder_dialog, null);
        mDialog.setContentView(view);

        mIcon = view.findViewById(R.id.id_recorder_dialog_icon);
        mVoice = view.findViewById(R.id.id_recorder_dialog_voice);
        mLable = view.findViewById(R.id.id_recorder_dialog_label);
        VdsAgent.showDialog(mDialog);
    }

    public void recording() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.VISIBLE);
            mLable.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.mipmap.ic_recording);
            mLable.setText(R.string.communication_send_voice_cancel_1);
        }
    }

    public void wantToCancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            // The volume image is hidden in the cancel and too-short states, so only the state
            // icon and label show.
            mVoice.setVisibility(View.GONE);
            mLable.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.mipmap.ic_recording_cancel);
            mLable.setText(R.string.communication_send_voice_cancel_2);
        }
    }

    public void tooShort() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            mLable.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.mipmap.ic_voice_too_short);
            mLable.setText(R.string.communication_send_voice_short);
        }
    }

    public void dimissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Clearing the reference turns later state calls into no-ops until the dialog is shown
            // again.
            mDialog = null;
        }
    }

    public void setLabel(String timerString) {
        if (mDialog != null && mDialog.isShowing()) {
            mLable.setText(timerString);
        }
    }

    public void updateVoiceLevel(int level) {
        if (mDialog != null && mDialog.isShowing()) {
            //获取音量等级图片的资源id
            int resId = mContext.getResources().getIdentifier("ic_recording_v" + level, "mipmap", mContext.getPackageName());
            mVoice.setImageResource(resId);
        }
    }
}

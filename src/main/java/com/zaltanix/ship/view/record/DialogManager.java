/*
 * Shows and updates the recording pop-up that RecordButton drives. showRecordingDialog inflates a
 * fresh dialog and keeps references to its icon, level image and label. Every other method changes
 * those views only while that dialog is showing, so calls made before it is shown or after
 * dimissDialog do nothing.
 */
package com.zaltanix.ship.view.record;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zaltanix.ship.R;

/**
 * 录音弹窗;
 */

public class DialogManager {
    private Context mContext;
    private ImageView mIcon;
    private ImageView mVoice;
    private TextView mLable;
    private Dialog mDialog;

    public DialogManager(Context context) {
        mContext = context;
    }

    /**
     * 显示对话框
     */
    public void showRecordingDialog() {
        // A new Dialog is created on each call, and the view fields below are rebound to it, so
        // later updates go to the newest dialog.
        mDialog = new Dialog(mContext, R.style.dialog_recording);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_recorder_dialog, null);
        mDialog.setContentView(view);
        mIcon = view.findViewById(R.id.id_recorder_dialog_icon);
        mVoice = view.findViewById(R.id.id_recorder_dialog_voice);
        mLable = view.findViewById(R.id.id_recorder_dialog_label);
        VdsAgent.showDialog(mDialog);
    }

    /**
     * 正在录音
     */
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
            // The level image is hidden while cancel is armed; recording makes it visible again.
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
            // Clearing the reference turns later state updates into no-ops until
            // showRecordingDialog runs again.
            mDialog = null;
        }
    }

    public void setLabel(String label) {
        if (mDialog != null && mDialog.isShowing()) {
            mLable.setText(label);
        }
    }

    public void updateVoiceLevel(int level) {
        if (mDialog != null && mDialog.isShowing()) {
            // Looks the image up by name, so level 3 resolves ic_recording_v3; getIdentifier
            // returns 0 when no mipmap of that name exists.
            int resId = mContext.getResources().getIdentifier("ic_recording_v" + level, "mipmap", mContext.getPackageName());
            mVoice.setImageResource(resId);
        }
    }
}

/*
 * Turns a text view into a press-and-hold voice recorder. Pressing starts recording with a dialog
 * and a 60-second countdown, and sliding outside the view's on-screen bounds arms cancellation.
 * Releasing inside stops and keeps the file; releasing outside, or a cancelled gesture, discards
 * it. Touch handling drives the small state machine in changeState, which calls DialogManager for
 * the dialog and AudioManager for capture. The optional RecordingEvent listener hears of start,
 * stop, cancel and missing permission, and the saved file is read through getFile.
 */
package com.zaltanix.ship.util.record;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.Utils;

import java.io.File;

public class RecordButton extends AppCompatTextView implements AudioManager.AudioStateListener {

    // 最大倒数时间
    public static final int MAX_RECORD_TIME = 60;

    private static final int RECORDING_READY = 0X0;// 录音准备
    private static final int RECORDING_NORMAL = 0X1;// 正常录音
    private static final int RECORDING_CANCELABLE = 0X2;// 可以取消录音
    private static final int RECORDING_CANCEL = 0X3;// 取消录音
    private static final int RECORDING_END = 0X4;// 录音结束

    private Context context;
    private DialogManager dialogManager;
    private AudioManager audioManager;
    private CountDownTimer countDownTimer;

    // 判断是否在button的范围内
    private RectF rectF;
    /**
     * Tracks whether the last pointer position was inside rectF; it starts true, so a fresh press
     * counts as inside.
     */
    private boolean inner = true;
    /**
     * Set only after changeState has done setup and cleared on release or cancel; changeState
     * reads it to tell a new recording from a return inside the bounds.
     */
    private boolean isRecording = false;
    private RecordingEvent recordingEvent = null;
    private File recordFile;

    public RecordButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        dialogManager = new DialogManager(context);
        audioManager = new AudioManager(Utils.getRecordingPath(context));
        audioManager.setOnAudioStateListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When NetWorkUtil reports SAT_CONBOX, recording is refused with a long toast and
                // no state changes.
                if (NetWorkUtil.getCurrentNetWork(context) == NetWorkUtil.SAT_CONBOX) {
                    Toast toast = Toast.makeText(context, R.string.communication_send_voice_sat, Toast.LENGTH_LONG);
                    VdsAgent.showToast(toast);
                } else {
                    if (hasRecordPermission(context.getPackageManager())) {
                        // Bounds are taken in screen coordinates at press time, which matches the
                        // raw event coordinates compared on move.
                        getCurrentRectF();
                        inner = true;
                        // isRecording is still false at this point, so this call shows the dialog,
                        // prepares audio and starts the countdown; setting the flag first would
                        // skip all of that.
                        changeState(RECORDING_NORMAL);
                        isRecording = true;
                        if (recordingEvent != null) {
                            recordingEvent.start();
                        }
                    } else {
                        if (recordingEvent != null) {
                            recordingEvent.nonePermission();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRecording) {
                    if (rectF.contains(event.getRawX(), event.getRawY())) {
                        // The inner flag makes state changes fire only when the pointer crosses
                        // the boundary, not on every move event.
                        if (!inner) {
                            changeState(RECORDING_NORMAL);
                            inner = true;
                        }
                    } else {
                        if (inner) {
                            changeState(RECORDING_CANCELABLE);
                            inner = false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isRecording) {
                    if (inner) {
                        // endRecord stores the file from audioManager.stop before the listener's
                        // stop runs, so getFile already returns it there.
                        changeState(RECORDING_END);
                        if (recordingEvent != null) {
                            recordingEvent.stop();
                        }
                    } else {
                        changeState(RECORDING_CANCEL);
                        if (recordingEvent != null) {
                            recordingEvent.cancel();
                        }
                    }

                    isRecording = false;
                }
                break;
            // A gesture cancelled by the system always discards the recording, even if the pointer
            // was inside.
            case MotionEvent.ACTION_CANCEL:
                if (isRecording) {
                    changeState(RECORDING_CANCEL);
                    if (recordingEvent != null) {
                        recordingEvent.cancel();
                    }
                    isRecording = false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void getCurrentRectF() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        rectF = new RectF(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }

    private void changeState(int status) {
        switch (status) {
            case RECORDING_READY:
                setBackgroundResource(R.drawable.bg_input_voice);
                setText(R.string.communication_send_voice_start);
                break;
            case RECORDING_NORMAL:
                // Returning inside while recording only restores the dialog and text; setup runs
                // only for a fresh press.
                if (!isRecording) {
                    setBackgroundResource(R.drawable.bg_input_voice_active);
                    dialogManager.showRecordingDialog();// 显示对话框
                    audioManager.prepareAudio();// 准备录音
                    startCountDown();
                }
                dialogManager.recording();
                setText(R.string.communication_send_voice_end);
                break;
            case RECORDING_CANCELABLE:
                if (isRecording) {
                    dialogManager.wantToCancel();
                }
                setText(R.string.communication_send_voice_cancel_2);
                break;
            case RECORDING_CANCEL:
                // Teardown runs only for an active recording. The timer is stopped either way, and
                // the button goes back to its idle look.
                if (isRecording) {
                    dialogManager.dimissDialog();
                    audioManager.cancel();
                }
                if (countDownTimer != null) { // 关闭计时器
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                changeState(RECORDING_READY);
                break;
            case RECORDING_END:
                endRecord();
                break;
        }
    }

    /**
     * 释放录音文件引用
     */
    public void release() {
        // Only the reference held here is cleared; nothing is done to the file itself.
        if (recordFile != null) {
            recordFile = null;
        }
    }

    /**
     * 录音结束
     */
    public void endRecord() {
        // Reached both on release and from the countdown's onFinish; the file is saved only while
        // isRecording is true.
        if (isRecording) {
            dialogManager.dimissDialog();
            recordFile = audioManager.stop();
        }
        if (countDownTimer != null) { // 关闭计时器
            countDownTimer.cancel();
            countDownTimer = null;
        }
        changeState(RECORDING_READY);
    }

    /**
     * 倒计时
     */
    private void startCountDown() {
        if (countDownTimer == null) {
            // Runs MAX_RECORD_TIME seconds, which is 60000 ms, ticking every 1000 ms; the null
            // check above keeps a single timer at a time.
            countDownTimer = new CountDownTimer(MAX_RECORD_TIME * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {// 计时过程
                    Log.i("RecordButton", "onTick: " + millisUntilFinished);
                    // Each tick, the level from getVoiceLevel(7) selects the dialog's volume
                    // image.
                    int level = audioManager.getVoiceLevel(7);
                    Log.i("RecordButton", "当前等级: " + level);
                    dialogManager.updateVoiceLevel(level);
                    int remain = (int) (millisUntilFinished / 1000);
                    // The label becomes a countdown only in the last ten seconds; for example,
                    // 9500 ms left gives remain 9 through integer division.
                    if (remain <= 10) {
                        String timerString = String.format(context.getString(R.string.communication_record_voice_time), String.valueOf(remain));
                        dialogManager.setLabel(timerString);
                    }
                }

                @Override
                public void onFinish() {// 计时完毕时触发
                    // Reaching the limit saves the recording through endRecord, and RecordingEvent
                    // is not notified from here.
                    endRecord();
                }
            };
            countDownTimer.start();
        }
    }

    public File getFile() {
        return recordFile;
    }

    public boolean hasRecordPermission(PackageManager pm) {
        // Checks RECORD_AUDIO for this app's package through PackageManager and returns true only
        // when it is granted.
        return (pm.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    public void addEvent(RecordingEvent e) {
        // Only one listener is kept: a later call replaces it, and null turns notifications off.
        recordingEvent = e;
    }

    /**
     * The prepared callback from AudioManager is not acted on, since setup already happened in
     * changeState.
     */
    @Override
    public void wellPrepared() {

    }

    public interface RecordingEvent {
        void start();

        void stop();

        void cancel();

        void nonePermission();
    }
}

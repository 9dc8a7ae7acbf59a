/*
 * Turns press-and-hold on a text button into a voice recording. A touch down starts the
 * AudioManager recording, the DialogManager pop-up and a 60-second CountDownTimer. Its 1-second
 * ticks count voiceTime and refresh the level image. Sliding out of the button's screen rectangle
 * arms cancellation, and lifting or cancelling the touch keeps, discards or rejects the clip as
 * too short. changeState applies each transition, RecordingEvent tells the owner, and isRecording
 * and voiceTime are shared by the touch handler, the timer and a delayed reset.
 */
package com.zaltanix.ship.view.record;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.Utils;

import java.io.File;

public class RecordButton extends AppCompatTextView implements AudioManager.AudioStateListener {
    //最短时间
    public static final int MIN_RECORD_TIME = 1;
    //最长时间
    public static final int MAX_RECORD_TIME = 60;
    // 当前语音时长；
    private int voiceTime = 0;
    // 定义手势
    private static final int RECORDING_READY = 0;
    private static final int RECORDING_NORMAL = 1;
    private static final int RECORDING_CANCELABLE = 2;
    private static final int RECORDING_CANCEL = 3;
    private static final int RECORDING_END = 4;
    /**
     * Clip returned by audioManager.stop in endRecord; it is set only when a recording was
     * running.
     */
    private File recordFile;
    // 长按录音
    private DialogManager dialogManager;
    private AudioManager audioManager;
    private Context context;
    // 按钮区域
    private RectF rectF;
    /**
     * Non-null only from startCountDown until the next end or cancel; startCountDown does nothing
     * while one exists.
     */
    private CountDownTimer countDownTimer;
    // 是否在区域内
    private boolean inner = true;
    // 判断是开始录音
    private boolean isRecording = false;

    private RecordingEvent recordingEvent = null;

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

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        dialogManager = new DialogManager(context);
        audioManager = new AudioManager(Utils.getRecordingPath(context));
        audioManager.setOnAudioStateListener(this);
    }

    @Override
    public void wellPrepared() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:// 按下
                // A too-short recording is still being closed; ignore this gesture.
                if (isRecording) {
                    // Returning false on the down event means the view receives no further events
                    // of this gesture.
                    return false;
                }
                if (NetWorkUtil.isSatNetwork(context)) {
                    // 使用卫通时，语音无效;
                    VdsAgent.showToast(Toast.makeText(context, R.string.communication_send_voice_sat, Toast.LENGTH_LONG));
                    // Leaves before anything starts, so the matching up event finds isRecording
                    // false and is ignored.
                    break;
                }
                if (hasRecordPermission(context.getPackageManager())) {
                    //当前区域
                    getCurrentRectF();
                    inner = true;
                    // changeState runs before isRecording is set, so its !isRecording branch does
                    // the one-time setup: active background, dialog, prepareAudio and the timer.
                    changeState(RECORDING_NORMAL);
                    isRecording = true;
                    if (recordingEvent != null)
                        recordingEvent.start();
                } else if (recordingEvent != null) {
                    // Without the permission nothing is recorded; only the owner is notified.
                    recordingEvent.nonePermission();
                }
                break;
            case MotionEvent.ACTION_UP:// 抬起
                if (isRecording) {
                    if (inner) {
                        // voiceTime counts timer ticks, so a clip is kept only after at least two
                        // ticks; after one tick, 1 > 1 is false and the clip counts as too short.
                        // With no RecordingEvent registered, this branch is never taken.
                        if (recordingEvent != null && voiceTime > MIN_RECORD_TIME) {
                            changeState(RECORDING_END);
                            recordingEvent.stop();
                            voiceTime = 0;
                            isRecording = false;
                        } else {
                            // 录音过短
                            dialogManager.tooShort();
                            // isRecording stays true for this second, so new presses are ignored
                            // and endRecord, reached through RECORDING_END, still dismisses the
                            // dialog and stops the recorder; the clip is never reported through
                            // stop.
                            new Handler().postDelayed(() -> {
                                RecordButton.this.changeState(RECORDING_END);
                                voiceTime = 0;
                                isRecording = false;
                            }, 1000);
                        }
                    } else {
                        // Must run before isRecording is cleared, because the RECORDING_CANCEL
                        // branch tears down only while it is still true.
                        changeState(RECORDING_CANCEL);
                        if (recordingEvent != null)
                            recordingEvent.cancel();
                        voiceTime = 0;
                        isRecording = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:// 移动
                if (isRecording) {
                    // 判断已经滑出录音按钮
                    if (rectF.contains(event.getRawX(), event.getRawY())) {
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
            case MotionEvent.ACTION_CANCEL:// 取消
                if (isRecording) {
                    if (inner) {
                        if (recordingEvent != null && voiceTime > MIN_RECORD_TIME) {
                            changeState(RECORDING_END);
                            recordingEvent.stop();
                            voiceTime = 0;
                            isRecording = false;
                        } else {
                            // 录音过短
                            dialogManager.tooShort();
                            new Handler().postDelayed(() -> {
                                RecordButton.this.changeState(RECORDING_END);
                                voiceTime = 0;
                                isRecording = false;
                            }, 1000);
                        }
                    } else {
                        changeState(RECORDING_CANCEL);
                        if (recordingEvent != null)
                            recordingEvent.cancel();
                        voiceTime = 0;
                        isRecording = false;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 获取按钮在屏幕上的区域
     */
    private void getCurrentRectF() {
        //按钮在屏幕的位置  左，上
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        // 左，上，右，下；
        rectF = new RectF(location[0], location[1], location[0] + this.getWidth(), location[1] + this.getHeight());
    }

    /**
     * 录音状态--默认0,录音进行时-1，2--手指移动，3--录音取消，4-录音结束
     */
    private void changeState(int state) {
        switch (state) {
            case RECORDING_READY:
                setBackgroundResource(R.drawable.bg_input_voice);
                setText(R.string.communication_send_voice_start);
                break;
            case RECORDING_NORMAL:
                // Setup happens only on the first switch to NORMAL in a press; sliding back inside
                // only refreshes the dialog and the text.
                if (!isRecording) {
                    setBackgroundResource(R.drawable.bg_input_voice_active);
                    dialogManager.showRecordingDialog();
                    audioManager.prepareAudio();
                    startCountDown();
                }
                dialogManager.recording();
                this.setText(R.string.communication_send_voice_end);
                break;
            case RECORDING_CANCELABLE:
                if (isRecording) {
                    dialogManager.wantToCancel();
                }
                this.setText(R.string.communication_send_voice_cancel_2);
                break;
            case RECORDING_CANCEL:
                if (isRecording) {
                    dialogManager.dimissDialog();
                    audioManager.cancel();
                    // Relies on startCountDown having run when the press began, since the timer is
                    // used here without a null check.
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                // Falls through to READY to restore the idle background and text.
                changeState(RECORDING_READY);
                break;
            case RECORDING_END:
                endRecord();
                break;
        }
    }

    public void release() {
        if (recordFile != null)
            recordFile = null;
    }

    public void endRecord() {
        // Stopping and dismissing happen only while a recording is running, so calling endRecord
        // when idle just clears the timer and resets the look.
        if (isRecording) {
            dialogManager.dimissDialog();
            recordFile = audioManager.stop();
        }
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        changeState(RECORDING_READY);
    }

    /**
     * 时间 计时器 参数一：总可用时间  参数二：每间隔时间 ；
     */
    private void startCountDown() {
        if (countDownTimer == null) {
            // Runs for 60000 ms in 1000 ms steps, matching the 60-second limit.
            countDownTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    int level = audioManager.getVoiceLevel(7);
                    dialogManager.updateVoiceLevel(level);
                    // Whole seconds left, truncated: 9800 ms gives 9. From 10 seconds down, the
                    // label switches to a countdown.
                    int resendTime = (int) (millisUntilFinished / 1000);
                    if (resendTime <= 10) {
                        String label = String.format(context.getString(R.string.communication_record_voice_time), String.valueOf(resendTime));
                        dialogManager.setLabel(label);
                    }
                    voiceTime++;
                }

                public void onFinish() {
                    // Reached when the full time runs out while the button is still held; the clip
                    // is saved and reported if it is long enough, and the later up event is
                    // ignored because isRecording is now false.
                    if (isRecording) {
                        changeState(RECORDING_END);
                        if (recordingEvent != null && voiceTime > MIN_RECORD_TIME) {
                            recordingEvent.stop();
                        }
                        voiceTime = 0;
                        isRecording = false;
                    }
                }
            }.start();
        }
    }

    public File getFile() {
        return recordFile;
    }

    /**
     * 检查是否有录音权限
     */
    public boolean hasRecordPermission(PackageManager pm) {
        // Asks the PackageManager whether this app's own package holds RECORD_AUDIO.
        return pm.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public void addEvent(RecordingEvent event) {
        this.recordingEvent = event;
    }

    /**
     * Callbacks for the owner: start on a permitted press, stop when a long-enough clip has been
     * saved and getFile can read it, cancel when the finger is lifted outside the button, and
     * nonePermission when the recording permission is missing.
     */
    public interface RecordingEvent {
        void start();

        void stop();

        void cancel();

        void nonePermission();
    }
}

/*
 * Runs a fixed startup sync chain of contacts, then messages, then reports, then notice areas, and
 * finally opens MainActivity. Each stage's listener starts the next stage from both onEnd and
 * onError, so a failing stage still lets the chain reach MainActivity. Every callback reports
 * through setProgressBar, which stores the current stage index and percentage in shared fields. A
 * CountDownTimer reads those same fields to step the bar forward one percent at a time.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.util.NoticeAreaUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.timer.ContactTimer;
import com.zaltanix.ship.util.timer.MessageTimer;
import com.zaltanix.ship.util.timer.ReportTimer;
import com.zaltanix.ship.view.VoiceUtil;

import org.xutils.view.annotation.ViewInject;

public class SyncDataActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.sync_data_test)
    private TextView txtProgress;
    @ViewInject(R.id.sync_data_progress)
    private ProgressBar progressBar;
    /**
     * Percentage milestones indexed by stage step: each stage uses two entries, one on its first
     * response and one on its end or error, so contacts use 10/20 and notice areas use 90/100.
     */
    private int progress[] = {10, 20, 30, 50, 60, 80, 90, 100};
    private String userId;
    private String mmsi;
    /**
     * Last percentage shown on the bar; the timer raises it by one per tick until it reaches
     * progress[currentLevel].
     */
    private int currentProgress = 0;
    private int currentLevel = 0;

    @Override
    protected void initLayout() {
        // Starts at level 0 with 0 percent, which leaves a gap of 10 below progress[0] for the
        // timer to fill.
        setProgressBar(0, 0);
    }

    @Override
    protected void initData() {
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        VoiceUtil.getInstance();
        // The timer must start before the first stage so the bar moves while the contact sync is
        // still running.
        startCount();
        syncContact();
    }

    @Override
    protected int getView() {
        return R.layout.activity_sync_data;
    }

    /**
     * sync the address book.
     */
    private void syncContact() {
        try {
            ContactTimer.init().sync(new SyncListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResponse() {
                    setProgressBar(0, progress[0]);
                }

                // End and error take the same path, so a contact failure still moves on to message
                // sync at 20 percent.
                @Override
                public void onEnd() {
                    setProgressBar(1, progress[1]);
                    syncMessage();
                }

                @Override
                public void onError(String msg) {
                    setProgressBar(1, progress[1]);
                    syncMessage();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sync message
     */
    private void syncMessage() {
        try {
            MessageTimer.init().syncMessage(new SyncListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResponse() {
                    setProgressBar(2, progress[2]);
                }

                @Override
                public void onEnd() {
                    setProgressBar(3, progress[3]);
                    syncReport();
                }

                @Override
                public void onError(String msg) {
                    setProgressBar(3, progress[3]);
                    syncReport();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sync reports
     */
    private void syncReport() {
        // Unlike the first two stages, this call has no try/catch, so an exception thrown here is
        // not caught in this class.
        ReportTimer.init().sync(new SyncListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse() {
                setProgressBar(4, progress[4]);
            }

            @Override
            public void onEnd() {
                setProgressBar(5, progress[5]);
                syncArea();
            }

            @Override
            public void onError(String msg) {
                setProgressBar(5, progress[5]);
                syncArea();
            }
        });
    }

    /**
     * sync the notice areas
     */
    private void syncArea() {
        // Last stage: both of its completion callbacks set 100 percent and leave for MainActivity.
        NoticeAreaUtil.update(userId, 0, new SyncListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse() {
                setProgressBar(6, progress[6]);
            }

            @Override
            public void onEnd() {
                setProgressBar(7, progress[7]);
                toMain();
            }

            @Override
            public void onError(String msg) {
                setProgressBar(7, progress[7]);
                toMain();
            }
        });
    }

    /**
     * start countDown
     */
    private void startCount() {
        // Ticks every 800 ms; from level 0 at 0 percent it reaches 10 percent after ten ticks,
        // about eight seconds, unless a stage callback sets the bar first.
        CountDownTimer countDownTimer = new CountDownTimer(10000000, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each stage callback sets the value exactly to progress[key], which matches the
                // threshold, so the timer adds nothing after such a call.
                if (currentProgress < progress[currentLevel]) {
                    currentProgress++;
                    setProgressBar(currentLevel, currentProgress);
                    // The timer cancels itself once the bar reaches 99.
                    if (currentProgress == 99) {
                        cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    /**
     * Finishing removes this screen, so going back from MainActivity does not return to the sync
     * screen.
     */
    private void toMain() {
        startActivity(new Intent(SyncDataActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Key is an index into progress and value a percentage, which fills the sync_data_title
     * template, for example 50 becomes "50%".
     */
    private void setProgressBar(int key, int value) {
        currentLevel = key;
        currentProgress = value;
        progressBar.setProgress(value);
        txtProgress.setText(String.format(getString(R.string.sync_data_title), value + "%"));
    }

}

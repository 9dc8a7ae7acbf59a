/*
 * Shows log entries one per line as the time in "yy-MM-dd HH:mm:ss", a dash and the message.
 * initData copies LogUtil's entries, onStart renders the whole list, and between onStart and
 * onStop the activity is registered on the default EventBus so each posted LogModel is appended on
 * the main thread to both the list and the text.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.log.LogModel;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;

/**
 * 日志界面
 */
public class LogActivity extends BaseAppCompatActivity {


    @ViewInject(R.id.log_txt)
    private TextView txtLog;
    /**
     * A copy of LogUtil's list, so entries appended here do not change the source collection.
     */
    private LinkedList<LogModel> logModelList = new LinkedList<>();


    @Override
    protected int getView() {
        return R.layout.activity_log;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
        logModelList = new LinkedList<>(LogUtil.getLogModels());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rendered before registering, so the list and the text start in step.
        showLog();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register call in onStart; EventBus throws if an already-registered
        // subscriber registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void receivedNetworkChange(NetworkStatus nw) {
        super.receivedNetworkChange(nw);
    }

    private void showLog() {
        txtLog.setText("");
        if (AndroidUtil.isNotEmpty(logModelList)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (LogModel logModel : logModelList) {
                stringBuilder.append(DateUtil.DateToFormatStr(logModel.getTime(), "yy-MM-dd HH:mm:ss"));
                stringBuilder.append("-");
                stringBuilder.append(logModel.getLog());
                stringBuilder.append("\n");
            }
            txtLog.setText(stringBuilder.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addLog(LogModel logModel) {
        logModelList.add(logModel);
        // Appends one line to the current text instead of rebuilding it from the list.
        String oldStr = txtLog.getText() + DateUtil.DateToFormatStr(logModel.getTime(), "yy-MM-dd HH:mm:ss") + "-" + logModel.getLog() + "\n";
        txtLog.setText(oldStr);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
        }
    }
}

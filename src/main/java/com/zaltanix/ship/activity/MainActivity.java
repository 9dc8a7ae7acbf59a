/*
 * Hosts the workbench, message and personal tabs as fragments that are all added once and then
 * switched by showing one and hiding the others. Tab text views and fragments sit in two arrays
 * with matching indexes, so one index selects both. While the activity is started, it listens on
 * EventBus for area event records. For each record it looks up the area by the id at the front of
 * the record content and shows an area notice, which marks the area data read when it is closed.
 */
package com.zaltanix.ship.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.baidu.tts.client.SpeechError;
import com.zaltanix.ship.R;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.fragment.MessageFragment;
import com.zaltanix.ship.fragment.PersonalFragment;
import com.zaltanix.ship.fragment.WorkbenchFragment;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.selfreport.ShipEventRecord;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.AreaNotifyUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;

/**
 * 主页：工作台、消息、我的三个页签
 */
public class MainActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.main_tab_workbench)
    private TextView workbenchTab;

    @ViewInject(R.id.main_tab_message)
    private TextView messageTab;

    @ViewInject(R.id.main_tab_personal)
    private TextView personalTab;

    /**
     * Same order as fragments: 0 workbench, 1 message, 2 personal. showTab relies on the two
     * arrays lining up by index.
     */
    private TextView[] tabs;

    private Fragment[] fragments;

    @Override
    protected int getView() {
        return R.layout.activity_main;
    }

    @Override
    protected void initLayout() {
        tabs = new TextView[]{workbenchTab, messageTab, personalTab};
        fragments = new Fragment[]{new WorkbenchFragment(), new MessageFragment(), new PersonalFragment()};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.add(R.id.main_content, fragment);
        }
        // commitNow applies the adds at once, so the fragments are already in the manager when
        // showTab's own transaction hides all but the first.
        transaction.commitNow();
        showTab(0);
    }

    @Override
    protected void initData() {
        //接收消息
        ConnectionClient.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so area events are handled only while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 区域报警：弹窗并播报区域内容，确认后上报已读；记录内容以区域ID开头
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedAreaEvent(ShipEventRecord record) {
        try {
            // Content such as "12~..." gives area id "12". A non-numeric prefix finds no area, so
            // nothing is shown. A null content throws and is caught below.
            String areaId = record.getContent().split("~")[0];
            UserArea area = AndroidUtil.isNumber(areaId) ? DBHelper.getDbManager().selector(UserArea.class)
                    .where("id", "=", Integer.valueOf(areaId)).findFirst() : null;
            if (area != null) {
                AreaNotifyUtil.showNotify(this, 0, area.getContent(), new AreaNotifyUtil.AreaEventCallback() {
                    @Override
                    public void onEventStart() {
                    }

                    @Override
                    public void onEventEnd() {
                    }

                    @Override
                    public void onEventError(SpeechError error) {
                    }

                    @Override
                    public void onEventClose() {
                        AreaNotifyUtil.setAreaDataRead(MainActivity.this);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_tab_workbench:
                showTab(0);
                break;
            case R.id.main_tab_message:
                showTab(1);
                break;
            case R.id.main_tab_personal:
                showTab(2);
                break;
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each tab is shown or hidden, marked selected and coloured in one pass. For example,
        // showTab(1) shows the message fragment and colours only messageTab with the primary
        // colour.
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            tabs[i].setSelected(i == index);
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.colorPrimary : R.color.color_light_gray));
        }
        transaction.commit();
    }
}

/*
 * Shows a tappable location field that opens a LocationDialog and displays the chosen position as
 * "lat lon". Values confirmed in the dialog or restored through setValue are held in lonStr and
 * latStr. setLonName and setLatName record the item ids; getValue pairs each string with its id,
 * and setValue uses them to decide which string an incoming value replaces. check requires only
 * that both strings are non-empty.
 */
package com.zaltanix.ship.view.report;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LocationView extends AbstractReportView {


    private String name;
    private boolean enable = true;
    private String lonStr;
    private String latStr;
    /**
     * Created on the first tap and then reused, so the dialog's fields keep their text between
     * openings.
     */
    private LocationDialog dialog = null;
    private String condition;
    private int length;
    private boolean required;
    private int latId;
    private int lonId;

    /**
     * Filled by the xUtils injection in createView; it is null before then.
     */
    @ViewInject(R.id.parent)
    private View parent;

    @ViewInject(R.id.content)
    private TextView edit;
    private Context mContext;

    public LocationView(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public LocationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public LocationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        createView();
    }

    private void createView() {
        // The layout params -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_report_location, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        addView(view);
        x.view().inject(this, view);

        // 设置点击事件
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                showDialog();
            }
        });
    }


    /**
     * 展示选择框 经纬度
     */
    private void showDialog() {
        // After setEditable(false), a tap does nothing.
        if (enable) {
            if(dialog == null){
                dialog = new LocationDialog(mContext);
                dialog.setOnConfirmListener(new LocationDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(String lon, String lat) {
                        lonStr = lon;
                        latStr = lat;
                        String str =lat + " " + lon;
                        edit.setText(str);
                    }
                });
            }
            VdsAgent.showDialog(dialog);
        }
    }

    @Override
    public String getValue() {
        // Example: lonId 3, lonStr "120°30′E", latId 4, latStr "30°15′N" give
        // "3,120°30′E,4,30°15′N". A string that was never set is written as "null".
        return lonId + "," + lonStr + ","+ latId+"," + latStr;
    }

    @Override
    public boolean check() {
        //条件要求 不能为空
        boolean flag = true;

        if (AndroidUtil.isNotEmpty(lonStr) && AndroidUtil.isNotEmpty(latStr)) {
            flag = true;
        } else {
            flag = false;
            Toast toast = Toast.makeText(mContext, R.string.write_report_error_location, Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
        }
        return flag;
    }

    @Override
    public void setEditable(boolean isEnable) {
        enable = isEnable;
    }

    @Override
    public void setCondition(int length,boolean required,String condition){
    }

    @Override
    public void setValue(String content,int id) {
        // Empty content is ignored. Any id other than lonId goes to latitude, so setLonName must
        // run first. Until both halves are set, the missing half shows as "null".
        if (AndroidUtil.isNotEmpty(content)) {
            if (lonId == id){
                lonStr = content;
            }else {
                latStr = content;
            }

            String str = latStr + " " + lonStr;
            edit.setText(str);
        }
    }

    /**
     * Only the id is stored; both name arguments are ignored.
     */
    public void setLatName(String latName,String name,int id) {
        latId = id;
    }

    public void setLonName(String lonName,String name,int id) {
        lonId = id;
    }
}

/*
 * Shows an area notification from a '~'-separated record holding an area id and epoch seconds. The
 * id is looked up through AdapterDataConstant.getArea to get the area's name and content. setView
 * binds the views before setContent fills them. getContent copies the shown area name and text
 * into the copy_area_notify template and leaves the time out.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.AdapterDataConstant;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.Date;

import org.xutils.view.annotation.ViewInject;

/**
 * 区域通知
 */

public class AreaNotifyHolder extends BaseMessageHolder{
    @ViewInject(R.id.event_area)
    private TextView area;
    @ViewInject(R.id.event_content)
    private TextView areaText;
    @ViewInject(R.id.event_area_time)
    private TextView readTime;


    @Override
    public void setView(View v) {
        super.setView(v);
        this.area = (TextView)v.findViewById(R.id.event_area);
        this.areaText = (TextView)v.findViewById(R.id.event_content);
        this.readTime = (TextView)v.findViewById(R.id.event_area_time);
    }

    @Override
    public void setContent(String data) {
        if (AndroidUtil.isNotEmpty(data)) {
            String[] ds = data.split("~");
            // At least two parts and a numeric id are required; otherwise every view keeps its
            // earlier text.
            if (ds.length>=2 && AndroidUtil.isNumber(ds[0])) {
                UserArea userArea = AdapterDataConstant.getArea(Integer.valueOf(ds[0]));
                // An unknown id leaves the name and content views unchanged, but the time below is
                // still written.
                if (userArea != null) {
                    this.area.setText(userArea.getNameZH());
                    this.areaText.setText(userArea.getContent());
                }
                if (AndroidUtil.isNumber(ds[1])) {
                    // The seconds are turned into milliseconds and shown as month-day hour:minute
                    // inside the text_event_area_time template.
                    this.readTime.setText(String.format(MyApplication.getContext().getString(R.string.text_event_area_time),
                            DateUtil.DateToFormatStr(new Date(Long.valueOf(ds[1]) * 1000L), "MM-dd HH:mm")));
                }
            }
        }
    }


    @Override
    public String getContent() {
        return String.format(MyApplication.getContext().getString(R.string.copy_area_notify), area.getText().toString(), areaText.getText().toString());
    }
}

/*
 * Fills an alarm row from a '~'-separated record and rebuilds its text for copying. setView must
 * run before setContent or getContent, because it binds the base views and the four event views.
 * setContent writes into the event views only the parts that parse. getContent reads back whatever
 * those views hold, so a part that is skipped keeps the row's earlier text.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.Utils;

import java.util.Date;

import org.xutils.view.annotation.ViewInject;

public class AlarmReportHolder extends BaseSelfMessageHolder{
    @ViewInject(R.id.event_type)
    private TextView type;
    @ViewInject(R.id.event_latlon)
    private TextView latLng;
    @ViewInject(R.id.event_content)
    private TextView text;
    @ViewInject(R.id.event_time)
    private TextView eventTime;

    @Override
    public void setView(View v) {
        super.setView(v);
        this.type = (TextView)v.findViewById(R.id.event_type);
        this.latLng = (TextView)v.findViewById(R.id.event_latlon);
        this.text = (TextView)v.findViewById(R.id.event_content);
        this.eventTime = (TextView)v.findViewById(R.id.event_time);
    }

    @Override
    public void setContent(String mes) {
        if (AndroidUtil.isNotEmpty(mes)) {
            String latLng = "";
            String[] ss = mes.split("~");
            // The parts are type, latitude, longitude, description and epoch seconds; with fewer
            // than five parts nothing is written. split without a limit drops trailing empty
            // parts, so a record that ends in empty fields can fall under this count.
            if (ss.length >= 5) {
                Context context = MyApplication.getContext();
                //1. 类型
                if (AndroidUtil.isNumber(ss[0])) {
                    // The code is shifted by one, so code 0 shows the array's second entry; e.g.
                    // code 2 with a six-entry array shows types[3], and any code at or past the
                    // end shows the last entry.
                    int type = Integer.valueOf(ss[0]) + 1;
                    String[] types = context.getResources().getStringArray(R.array.item_alarm_type);
                    String data = type < types.length ? types[type] : types[types.length-1];
                    this.type.setText(data);
                }
                //2. 位置
                if (AndroidUtil.isNumber(ss[1]))
                    latLng += Utils.getLatLngStr(Double.valueOf(ss[1]), 1);
                // Latitude goes through getLatLngStr with mode 1 and longitude with mode 0; the
                // slash is added only with a numeric longitude, so a non-numeric latitude gives
                // text that starts with '/'.
                if (AndroidUtil.isNumber(ss[2]))
                    latLng += "/" + Utils.getLatLngStr(Double.valueOf(ss[2]), 0);
                // The position text is always set once five parts exist, even when both
                // coordinates fail to parse and it is empty.
                this.latLng.setText(latLng);
                // 3. 描述
                if (AndroidUtil.isNotEmpty(ss[3]))
                    this.text.setText(ss[3]);
                // 4. 时间
                if (AndroidUtil.isNumber(ss[4]))
                    this.eventTime.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(ss[4])*1000), "yyyy-MM-dd HH:mm"));
            }
        }
    }

    @Override
    public String getContent() {
        // The copy_location_emergency template takes the shown texts in order: type, position,
        // description, time.
        return String.format(MyApplication.getContext().getString(R.string.copy_location_emergency),type.getText().toString(), latLng.getText().toString(), text.getText().toString(),eventTime.getText().toString());
    }
}

/*
 * Shows a position report from a '~'-separated record of latitude, longitude, speed, course,
 * remark, an optional epoch-seconds time and an optional position status code. setView binds the
 * views, and setContent writes each part only when it parses or is non-empty. getContent rebuilds
 * the copy_location_notify text from what the views hold, in order: position, status,
 * speed/course, remark, time.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.Utils;

import java.util.Date;

import org.xutils.view.annotation.ViewInject;

public class LocationReportHolder extends BaseSelfMessageHolder{
    @ViewInject(R.id.event_latlon)
    private TextView latLng;
    @ViewInject(R.id.event_status)
    private TextView type;
    @ViewInject(R.id.event_speed_course)
    private TextView speedCourse;
    @ViewInject(R.id.event_remark)
    private TextView remark;
    @ViewInject(R.id.event_time)
    private TextView eventTime;

    @Override
    public void setView(View v) {
        super.setView(v);
        this.latLng = (TextView)v.findViewById(R.id.event_latlon);
        this.type = (TextView)v.findViewById(R.id.event_status);
        this.speedCourse = (TextView)v.findViewById(R.id.event_speed_course);
        this.remark = (TextView)v.findViewById(R.id.event_remark);
        this.eventTime = (TextView)v.findViewById(R.id.event_time);
    }

    @Override
    public void setContent(String data) {
        if (AndroidUtil.isNotEmpty(data)) {
            String[] ds = data.split("~");
            // Five parts are required. The time needs a sixth part, and the status is written only
            // when there are exactly seven.
            if (ds.length >= 5) {
                String latLngStr = "";
                String speedCourseStr = "";
                if (AndroidUtil.isNumber(ds[0])) {
                    latLngStr += Utils.getLatLngStr(Double.valueOf(ds[0]), 1);
                }
                if (AndroidUtil.isNumber(ds[1])) {
                    // The slash is added only with a numeric longitude, e.g. parts 30.5 and 120.1
                    // give the latitude text, then '/', then the longitude text.
                    latLngStr += "/" + Utils.getLatLngStr(Double.valueOf(ds[1]), 0);
                }
                this.latLng.setText(latLngStr);

                if (AndroidUtil.isNumber(ds[2])) {
                    // Speed keeps its text as received with a 'kn' suffix and course gets a degree
                    // sign, e.g. parts 12.5 and 90 give '12.5kn/90°'.
                    speedCourseStr += ds[2] + "kn";
                }
                if (AndroidUtil.isNumber(ds[3])) {
                    speedCourseStr += "/" + ds[3] + "°";
                }
                this.speedCourse.setText(speedCourseStr);
                if (AndroidUtil.isNotEmpty(ds[4])) {
                    this.remark.setText(ds[4]);
                }
                // The length check comes before indexing, so a five-part record skips the time
                // instead of throwing.
                if (ds.length >= 6 && AndroidUtil.isNumber(ds[5])) {
                    this.eventTime.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(ds[5])*1000), "yyyy-MM-dd HH:mm"));
                }
                //7: 位置状态，2、3、6、7 依次对应 item_position_status
                if (ds.length == 7 && AndroidUtil.isNumber(ds[6])) {
                    int sta = Integer.valueOf(ds[6]);
                    Context context = MyApplication.getContext();
                    String[] pos = context.getResources().getStringArray(R.array.item_position_status);
                    if (AndroidUtil.isNotEmpty(pos)) {
                        // Status codes 2, 3, 6 and 7 map in turn to the first four entries of
                        // item_position_status, so the array needs at least four entries; e.g.
                        // code 6 shows pos[2]. Any other code makes get return null, and the
                        // TextView then shows empty text.
                        SparseArray<String> posArray = new SparseArray<>();
                        posArray.put(2, pos[0]);
                        posArray.put(3, pos[1]);
                        posArray.put(6, pos[2]);
                        posArray.put(7, pos[3]);
                        String status = posArray.get(sta);
                        this.type.setText(status);
                    }
                }
            }
        }
    }



    @Override
    public String getContent() {
        return String.format(MyApplication.getContext().getString(R.string.copy_location_notify),
                latLng.getText().toString(),type.getText().toString(),speedCourse.getText().toString(),remark.getText().toString(),eventTime.getText().toString());
    }
}

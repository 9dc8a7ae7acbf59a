/*
 * Shows a port event whose title comes from setTitle. setContent reads the dynamic text and epoch
 * seconds from a '~'-separated record, and it clears both views when the input is empty.
 * getContent fills copy_port_event with the title, the dynamic text and the base row's time view,
 * not the event time.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.Date;

import org.xutils.view.annotation.ViewInject;

public class PortEventHolder extends BaseMessageHolder{
    @ViewInject(R.id.event_title)
    public TextView title;

    @ViewInject(R.id.event_port_dynamic)
    public TextView dynamic;

    @ViewInject(R.id.event_time)
    public TextView eventTime;

    @Override
    public void setView(View v) {
        super.setView(v);
        this.title = (TextView) v.findViewById(R.id.event_title);
        this.dynamic = (TextView)v.findViewById(R.id.event_port_dynamic);
        this.eventTime = (TextView)v.findViewById(R.id.event_time);
    }

    @Override
    public void setContent(String data) {
        if (AndroidUtil.isNotEmpty(data)) {
            // The -1 limit keeps trailing empty parts, so 'text~' gives two parts and still shows
            // the text. A record with no '~' writes nothing and leaves the earlier text.
            String[] ds = data.split("~", -1);
            if(ds.length > 1) {
                dynamic.setText(ds[0]);
            }
            // Only emptiness is checked here, so the second part must parse as a long, or
            // Long.valueOf throws.
            if (ds.length > 1 && AndroidUtil.isNotEmpty(ds[1]))
                this.eventTime.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(ds[1])*1000), "yyyy-MM-dd HH:mm"));
        } else {
            dynamic.setText("");
            eventTime.setText("");
        }
    }


    @Override
    public String getContent() {
        return String.format(MyApplication.getContext().getString(R.string.copy_port_event),title.getText().toString(),dynamic.getText().toString(),time.getText().toString());
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}

/*
 * Base for the message row holders shown here. It binds the time, avatar image, name and content
 * container views that these rows share. Filling and copying the content through MessageContent
 * are left to the subclasses.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.holder.messageholder.interfaces.MessageContent;
import com.zaltanix.ship.adapter.holder.messageholder.interfaces.MessageView;

import org.xutils.view.annotation.ViewInject;

public abstract class BaseMessageHolder implements MessageContent,MessageView{
    @ViewInject(R.id.item_message_title_time)
    public TextView time;

    @ViewInject(R.id.item_message_image)
    public ImageView headImage;

    @ViewInject(R.id.item_message_name)
    public TextView name;

    @ViewInject(R.id.item_message_content_div)
    public LinearLayout contentDiv;

    @Override
    public void setView(View v) {
        this.time = (TextView)v.findViewById(R.id.item_message_title_time);
        this.headImage = (ImageView)v.findViewById(R.id.item_message_image);
        this.name = (TextView) v.findViewById(R.id.item_message_name);
        this.contentDiv = (LinearLayout) v.findViewById(R.id.item_message_content_div);
    }
}

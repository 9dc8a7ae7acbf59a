/*
 * Adds a status text view and failure and waiting icons to the shared message views, for rows that
 * show them. Its setView binds the base views first and then these three, and subclasses build on
 * it in the same way.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltanix.ship.R;

import org.xutils.view.annotation.ViewInject;

public abstract class BaseSelfMessageHolder extends BaseMessageHolder{
    @ViewInject(R.id.item_message_status)
    public TextView status;

    @ViewInject(R.id.item_message_fail)
    public ImageView failureIcon;

    @ViewInject(R.id.item_message_wait)
    public ImageView waitingIcon;


    @Override
    public void setView(View v) {
        super.setView(v);
        status = (TextView) v.findViewById(R.id.item_message_status);
        failureIcon = (ImageView) v.findViewById(R.id.item_message_fail);
        waitingIcon = (ImageView) v.findViewById(R.id.item_message_wait);
    }
}

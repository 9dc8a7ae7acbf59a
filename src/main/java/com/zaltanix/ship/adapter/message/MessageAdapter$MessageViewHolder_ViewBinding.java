/*
 * Wires a MessageViewHolder's five view fields to views found by id under a source view, and later
 * clears them. The constructor fills the head image, name, latest message, unread count and time
 * fields. unbind nulls those same fields and drops the stored target, so each binding can be
 * unbound once.
 */
package com.zaltanix.ship.adapter.message;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltanix.ship.R;

public class MessageAdapter$MessageViewHolder_ViewBinding implements Unbinder {

    private MessageAdapter.MessageViewHolder target;

    @UiThread
    public MessageAdapter$MessageViewHolder_ViewBinding(MessageAdapter.MessageViewHolder target
            ,View source){

        this.target = target;

        // Each lookup throws if the id is not found or the view is not of the requested type; the
        // quoted field name is used in that error.
        target.headImage  = Utils.findRequiredViewAsType(source,R.id.fragment_event_head_image
                ,"field 'headImage'", ImageView.class);
        target.userName = Utils.findRequiredViewAsType(source,R.id.fragment_event_name
                ,"field 'userName'",TextView.class);
        target.latestMessage = Utils.findRequiredViewAsType(source,R.id.fragment_event_message
                , "field 'latestMessage'",TextView.class);
        target.unreadMessageCount = Utils.findRequiredViewAsType(source,R.id.fragment_event_count
                ,"field 'unreadMessageCount'",TextView.class);
        target.time = Utils.findRequiredViewAsType(source,R.id.fragment_event_time
                , "field 'time'",TextView.class);

    }

    @CallSuper
    @Override
    public void unbind() {
        MessageAdapter.MessageViewHolder view = target;
        // A null target means unbind has already run, so a second call fails here instead of doing
        // nothing.
        if (view == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // The binding drops its holder before the fields are cleared; the fields are still reached
        // through the local copy.
        this.target = null;

        view.headImage = null;
        view.userName = null;
        view.latestMessage = null;
        view.unreadMessageCount = null;
        view.time = null;
    }
}

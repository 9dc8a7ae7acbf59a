/*
 * Text message row with the status and icon views: setContent puts the message straight into the
 * content view, and getContent returns the shown text for copying.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;

import org.xutils.view.annotation.ViewInject;

public class SelfStringHolder extends BaseSelfMessageHolder{

    @ViewInject(R.id.item_message_content)
    public TextView content;

    @Override
    public void setView(View v) {
        super.setView(v);
        this.content = (TextView)v.findViewById(R.id.item_message_content);
    }


    @Override
    public void setContent(String mes) {
        this.content.setText(mes);
    }

    @Override
    public String getContent() {
        return this.content.getText().toString();
    }
}

/*
 * Plain text message row without status views: setContent puts the message straight into the
 * content view, and getContent returns that text, so copying gives exactly what is shown.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;
import android.widget.TextView;

import com.zaltanix.ship.R;

import org.xutils.view.annotation.ViewInject;

public class OtherStringHolder extends BaseMessageHolder{
    @ViewInject(R.id.item_message_content)
    public TextView content;

    @Override
    public void setView(View v) {
        super.setView(v);
        this.content = (TextView)v.findViewById(R.id.item_message_content);
    }

    @Override
    public void setContent(String mes) {
        // A null message shows as empty text, because TextView treats null as an empty string.
        this.content.setText(mes);
    }

    @Override
    public String getContent() {
        return this.content.getText().toString();
    }
}

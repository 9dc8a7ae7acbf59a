/*
 * Voice message row that binds only the voice view on top of the shared views. setContent ignores
 * its input, and getContent returns null, so callers that copy message text must handle a null
 * result.
 */
package com.zaltanix.ship.adapter.holder.messageholder;

import android.view.View;

import com.zaltanix.ship.R;

import org.xutils.view.annotation.ViewInject;

public class OtherVoiceHolder extends BaseMessageHolder{
    @ViewInject(R.id.item_message_voice)
    public View content;

    @Override
    public void setView(View v) {
        super.setView(v);
        this.content = v.findViewById(R.id.item_message_voice);
    }


    @Override
    public void setContent(String mes) {
    }

    @Override
    public String getContent() {
        return null;
    }
}

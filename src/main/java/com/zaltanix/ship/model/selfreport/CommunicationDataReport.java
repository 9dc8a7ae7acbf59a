/*
 * Carries a text body that follows the shared header at offset 8, with message type 2.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;

public class CommunicationDataReport extends BaseSelfDataReport{


    @GenerateByte(order = 4)
    @ParseByte(start = 8,length = 0)
    private  String content;

    public CommunicationDataReport() {
    }

    /**
     * Adds the body's byte count in the platform default charset to the default length, so "hi"
     * gives 8 + 2 = 10; a null content throws NullPointerException.
     */
    public CommunicationDataReport(String content) {
        this.content = content;
        this.setLength(this.getLength() + content.getBytes().length);
        this.setMessageType((byte) 2);
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

/*
 * Carries a receipt's text body after the shared header at offset 8; it is laid out like the
 * communication report but sets message type 3.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;

public class CommunicationReceiptDataReport extends BaseSelfDataReport{

    @GenerateByte(order = 4)
    @ParseByte(start = 8,length = 0)
    private String content;

    public CommunicationReceiptDataReport() {
    }

    /**
     * Length becomes 8 plus the body's default-charset byte count; calling setContent later leaves
     * length unchanged, so update both together.
     */
    public CommunicationReceiptDataReport(String content) {
        this.content = content;
        this.setLength(this.getLength() + content.getBytes().length);
        this.setMessageType((byte) 3);
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

/*
 * Carries a three-byte interface name followed by a text body, so the body starts at offset 11
 * instead of 8; message type is 1.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;

public class InterfaceDataReport extends BaseSelfDataReport{

    @GenerateByte(order = 4,size = 3)
    @ParseByte(start = 8,length = 3)
    private  byte[] interfaceName;


    @GenerateByte(order = 5)
    @ParseByte(start = 11,length = 0)
    private  String content;

    public InterfaceDataReport() {
    }

    /**
     * With body "ok" the length is 8 + 3 + 2 = 13; the 3 is added whatever interfaceName's actual
     * array length is. Unlike the other report constructors here, this one also sets the message
     * id.
     */
    public InterfaceDataReport(byte[] interfaceName, String content, long messageId) {
        this.interfaceName = interfaceName;
        this.content = content;
        this.setMessageId(messageId);
        // 接口名固定占3个字节
        this.setLength(this.getLength() + 3 + content.getBytes().length);
        this.setMessageType((byte) 1);
    }

    public byte[] getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(byte[] interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

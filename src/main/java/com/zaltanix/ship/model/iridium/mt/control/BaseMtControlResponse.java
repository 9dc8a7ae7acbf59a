/*
 * Base for parsed MT control replies: ParseByte copies the byte at offset 5 into messageType, and
 * subclasses add fields read from offset 8 on.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;
import com.zaltanix.ship.model.iridium.BaseIridiumReport;

/**
 * MT控制报文：[5]控制类型，[6-7]负载长度，负载从8开始
 */
public class BaseMtControlResponse extends BaseIridiumReport {

    @ParseByte(start = 5)
    private byte messageType;

    public byte getMessageType() {
        return messageType;
    }
}

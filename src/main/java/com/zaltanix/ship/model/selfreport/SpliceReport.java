/*
 * Builds a splice message from messages that are already encoded. The constructor stores the count
 * and the joined bytes and sets the splice type on the base class.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.SelfMessageConstant;

/**
 * 拼接报文：[0]0xFE，[1]版本，[2]报文个数，[3..]依次拼接的报文
 */
public class SpliceReport extends BaseSelfReport {

    @GenerateByte(order = 2)
    private int count;

    @GenerateByte(order = 3)
    private byte[] data;

    public SpliceReport(int count, byte[] data) {
        this.count = count;
        this.data = data;
        // Without this call the type byte would stay 0, the default of the base field.
        setMessageType(SelfMessageConstant.MessageType.SPLICE);
    }
}

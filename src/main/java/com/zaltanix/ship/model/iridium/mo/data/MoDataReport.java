/*
 * Builds an outgoing MO data frame. The constructor fills the header and grows both length fields
 * by the data size. The GenerateByte orders 4 to 7 place the IEI, payload length, sendId and data
 * in that sequence.
 */
package com.zaltanix.ship.model.iridium.mo.data;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.model.iridium.BaseIridiumReport;

/**
 * MO数据报文：EB 90 LEN 85 01 PL PL | sendId(4) | data
 */
public class MoDataReport extends BaseIridiumReport {

    @GenerateByte(order = 4)
    private byte messageIEI = 0x01;

    /**
     * 3 + 4 + data长度
     */
    @GenerateByte(order = 5, size = 2)
    private int payloadLength = 7;

    /**
     * 发送Id
     */
    @GenerateByte(order = 6, size = 4)
    private int sendId;

    @GenerateByte(order = 7)
    private byte[] data;

    public MoDataReport(byte[] data) {
        setMessageFlag1(IridiumConstant.MessageFlag.IEI1);
        setMessageFlag2(IridiumConstant.MessageFlag.IEI2);
        setHeadIEI(IridiumConstant.MessageMoIEI.DATA);
        this.data = data;
        // With 10 data bytes, payloadLength becomes 7 + 10 = 17; null data throws a
        // NullPointerException here.
        payloadLength += data.length;
        // Must follow the line above, because the frame length grows by the full payload, for
        // example by 17 for 10 data bytes.
        setMessageLength(getMessageLength() + payloadLength);
    }

    public void setSendId(int sendId) {
        this.sendId = sendId;
    }
}

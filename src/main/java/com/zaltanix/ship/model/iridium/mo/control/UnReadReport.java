/*
 * Control report asking for unread messages for an equipment number. Its fields are written by
 * GenerateByte order, not declaration order: the IEI at order 4, the payload length at 5, the no
 * byte at 6, then the two-byte equipNo at 7. The constructor sets messageLength to 5 + 6 = 11.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;

public class UnReadReport extends BaseMoControlReport {
    /**
     * 消息域
     * ―消息ID
     * ―负载长度（2个字节）
     * ―消息包种类
     * ―设备编号（2个字节）
     */

    @GenerateByte(order = 5, size = 2)
    private int payloadLength = 6;
    /**
     * Stays 0 unless changed through setNo, and is written as a single byte.
     */
    @GenerateByte(order = 6)
    private byte no = 0;
    @GenerateByte(order = 4)
    private byte messageIEI = IridiumConstant.MessageMoQueryIEI.UNREAD_MESSAGE;
    @GenerateByte(order = 7, size = 2)
    private int equipNo;

    /**
     * The length is set before equipNo, but the order does not matter, since the sum uses only
     * payloadLength, already 6 from its initializer.
     */
    public UnReadReport(int equipNo) {
        setMessageLength(getMessageLength() + payloadLength);
        this.equipNo = equipNo;
    }

    public byte getMessageIEI() {
        return messageIEI;
    }

    public void setMessageIEI(byte messageIEI) {
        this.messageIEI = messageIEI;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public byte getNo() {
        return no;
    }

    public void setNo(byte no) {
        this.no = no;
    }

    public int getEquipNo() {
        return equipNo;
    }

    public void setEquipNo(int equipNo) {
        this.equipNo = equipNo;
    }

}

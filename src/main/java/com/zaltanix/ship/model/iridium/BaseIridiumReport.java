/*
 * Common five-byte header shared by the Iridium report models: two flag bytes, a two-byte length,
 * and a header IEI. GenerateByte order fixes the position when writing, and ParseByte start and
 * length give the byte offsets when reading, so both annotations describe the same layout.
 * Subclasses add their payload size to messageLength in their constructors.
 */
package com.zaltanix.ship.model.iridium;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;

public abstract class BaseIridiumReport {

    @GenerateByte(order = 0)
    @ParseByte(start = 0)
    private byte messageFlag1;
    @GenerateByte(order = 1)
    @ParseByte(start = 1)
    private byte messageFlag2;
    @GenerateByte(order = 2, size = 2)
    @ParseByte(start = 2, length = 2)
    private int messageLength = 5;
    @GenerateByte(order = 3)
    @ParseByte(start = 4)
    private byte headIEI;

    public byte getMessageFlag1() {
        return messageFlag1;
    }

    public void setMessageFlag1(byte messageFlag1) {
        this.messageFlag1 = messageFlag1;
    }

    public byte getMessageFlag2() {
        return messageFlag2;
    }

    public void setMessageFlag2(byte messageFlag2) {
        this.messageFlag2 = messageFlag2;
    }

    public int getMessageLength() {
        return messageLength;
    }

    public void setMessageLength(int messageLength) {
        this.messageLength = messageLength;
    }

    public byte getHeadIEI() {
        return headIEI;
    }

    public void setHeadIEI(byte headIEI) {
        this.headIEI = headIEI;
    }
}

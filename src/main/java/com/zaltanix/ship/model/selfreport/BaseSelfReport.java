/*
 * Holds the type and version bytes shared by every self-defined message subclass.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;
import com.zaltanix.ship.constant.SelfMessageConstant;

/**
 * 自定义报文基类：[0]报文类型，[1]版本
 */
public abstract class BaseSelfReport {

    @GenerateByte(order = 0)
    @ParseByte(start = 0)
    private byte messageType;

    /**
     * Defaults to SelfMessageConstant.VERSION, so subclasses never set it. messageType has no
     * default and must be set, as SpliceReport does in its constructor.
     */
    @GenerateByte(order = 1)
    @ParseByte(start = 1)
    private byte version = SelfMessageConstant.VERSION;

    public void setMessageType(byte messageType) {
        this.messageType = messageType;
    }
}

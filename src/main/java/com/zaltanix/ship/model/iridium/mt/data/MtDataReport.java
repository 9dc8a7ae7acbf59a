/*
 * Parsed MT data frame, with msgNo read from bytes 8 and 9 and data read from offset 10.
 */
package com.zaltanix.ship.model.iridium.mt.data;

import com.zaltanix.ship.annotation.ParseByte;
import com.zaltanix.ship.model.iridium.BaseIridiumReport;

/**
 * MT数据报文：EB 90 LEN 05 01 PL PL | msgNo(2) | data
 */
public class MtDataReport extends BaseIridiumReport {

    /**
     * 未读区消息序号，0表示无更多消息
     */
    @ParseByte(start = 8, length = 2)
    private int msgNo;

    /**
     * 自定义报文，data[0]为报文类型
     */
    @ParseByte(start = 10, length = 0)
    private byte[] data;

    public int getMsgNo() {
        return msgNo;
    }

    /**
     * Returns the parsed array itself, so a caller that changes it also changes this report.
     */
    public byte[] getData() {
        return data;
    }
}

/*
 * Adds nothing to MoDataReport; the constructor passes data straight through, so the lengths are
 * computed the same way.
 */
package com.zaltanix.ship.model.iridium.mo.data;

/**
 * Conbox MO数据报文，格式同MoDataReport（sendId为0）
 */
public class MoDataReportConbox extends MoDataReport {

    public MoDataReportConbox(byte[] data) {
        super(data);
    }
}

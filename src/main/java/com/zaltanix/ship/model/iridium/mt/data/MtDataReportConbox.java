package com.zaltanix.ship.model.iridium.mt.data;

/**
 * Conbox MT数据报文，格式同MtDataReport（msgNo为0）
 */
public class MtDataReportConbox extends MtDataReport {
}

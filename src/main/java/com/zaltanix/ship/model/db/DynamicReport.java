package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Table;

/**
 * 与report.DynamicReport同表（位置/报警报告使用）
 */
@Table(name = "ts_dynamic_report")
public class DynamicReport extends com.zaltanix.ship.model.report.DynamicReport {
}

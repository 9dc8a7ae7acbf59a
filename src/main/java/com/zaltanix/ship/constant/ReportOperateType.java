/*
 * Integer codes for report create, update and delete operations.
 */
package com.zaltanix.ship.constant;

public class ReportOperateType {

    public static final int CREATE = 2;

    public static final int UPDATE = 3;

    public static final int DELETE = 4;
}

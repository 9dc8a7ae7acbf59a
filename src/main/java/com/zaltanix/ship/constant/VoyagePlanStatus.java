/*
 * Two parallel sets of voyage-plan status codes: integer EXE_* values 0 to 5, and string codes "0"
 * to "9" that match by text.
 */
package com.zaltanix.ship.constant;

public class VoyagePlanStatus {

    public static final int EXE_ORDER = 0;

    public static final int EXE_PLAN = 1;

    public static final int EXE_EXECUTED = 2;

    public static final int EXE_STARTING = 3;

    public static final int EXE_ENDING = 4;

    public static final int EXE_ENDED = 5;

    /**
     * String codes must be compared with equals, not ==.
     */
    public static final String ORDER = "0";//已指派待报告

    public static final String PLAN = "1";//已报计划待报告

    public static final String EMPTY = "2";//已报空载待报告

    public static final String FULL = "3";//已报重载待报告

    public static final String ANCHOR = "4";//已报抛锚待报告

    public static final String BERTH = "5";//已报靠泊待报告

    public static final String LOAD = "6";//已报装货待报告

    public static final String UNLOAD = "7";//已报卸货待报告

    public static final String EXECUTE = "8";//已报开航待报告

    public static final String END = "9";//已结束
}

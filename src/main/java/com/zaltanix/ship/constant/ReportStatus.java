/*
 * Report lifecycle codes 1 to 6: draft, sending, sent, failed, deleting and deleted.
 */
package com.zaltanix.ship.constant;

public class ReportStatus {
    public static final int DRAFT = 1;
    public static final int SENDING = 2;
    public static final int SENT = 3;
    public static final int FAIL = 4;
    public static final int DELETING = 5;
    public static final int DELETE = 6;
}

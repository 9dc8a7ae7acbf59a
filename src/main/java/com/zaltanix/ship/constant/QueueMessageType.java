/*
 * Codes 1 to 10 name the kind of queued item: direct and group messages with their receipts,
 * report sends, edits and deletes, and voyage start and end.
 */
package com.zaltanix.ship.constant;

public class QueueMessageType {
    public static final int MESSAGE = 1;
    public static final int MESSAGE_RECEIPT = 2;
    public static final int GROUP_MESSAGE = 3;
    public static final int GROUP_MESSAGE_RECEIPT = 4;
    public static final int NORMAL_REPORT = 5;
    public static final int NEW_REPORT = 6;
    public static final int MODIFY_REPORT = 7;
    public static final int DELETE_REPORT = 8;
    public static final int START_VOYAGE = 9;
    public static final int END_VOYAGE = 10;
}

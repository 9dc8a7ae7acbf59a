/*
 * Voyage status codes held as int values of -1 or -2.
 */
package com.zaltanix.ship.constant;

public class VoyageStatus {
    public static final int READY = -2;
    public static final int SENDING = -2;
    public static final int CHECK = -1;
    public static final int EXECUTING = -1;
    public static final int DRAFT = -1;
    public static final int REJECT = -1;
    public static final int END = -2;
}

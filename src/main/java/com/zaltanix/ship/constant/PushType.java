/*
 * Integer codes for push notification types.
 */
package com.zaltanix.ship.constant;

public class PushType {

    public static final int MESSAGE = 0;

    public static final int NEW_ORDER = 2;

    public static final int NEW_PLAN = 3;

    public static final int START_VOYAGE = 4;

    public static final int END_VOYAGE = 5;

    /**
     * Has the value 5, like END_VOYAGE, so a switch can't list both as separate cases.
     */
    public static final int VOYAGE_PLAN = 5;

    public static final int SHIP_EVENT = 6;

    public static final int AREA_EVENT = 10;
}

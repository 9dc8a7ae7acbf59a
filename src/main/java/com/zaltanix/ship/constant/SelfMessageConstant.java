/*
 * Protocol version 1 and one-byte type codes for the app's own message format.
 */
package com.zaltanix.ship.constant;

public class SelfMessageConstant {
    public static final byte VERSION = 1;
    public static class MessageType{
        /**
         * SPLIT and SPLICE take the top values 0xFF and 0xFE, apart from the content types that
         * count up from 0x00. As bytes they read back as -1 and -2.
         */
        public static final byte SPLIT = (byte)0xFF;
        public static final byte SPLICE = (byte)0xFE;
        public static final byte NORMAL = (byte)0x00;
        public static final byte INTERFACE = (byte)0x01;
        public static final byte COMMUNICATION = (byte)0x02;
        public static final byte COMMUNICATION_RECEIPT = (byte)0x03;
        public static final byte NEW_ORDER = (byte)0x04;
        public static final byte START_VOYAGE = (byte)0x06;
        public static final byte END_VOYAGE = (byte)0x07;
        public static final byte SHIP_EVENT = (byte)0x08;
        public static final byte SHIP_SELF_AREA = (byte) 0x09;
        public static final byte GROUP_COMMUNICATION = (byte) 0x0A;
        public static final byte CHECK_VOYAGE = (byte) 0x0B;
    }
}

/*
 * Byte codes for framing messages with an Iridium satellite terminal: a two-byte flag, element
 * identifiers for mobile-originated (MO) and mobile-terminated (MT) data and control, and the
 * control and query element codes for each direction.
 */
package com.zaltanix.ship.constant;

public class IridiumConstant {

    //最大MO消息大小
    public static final int MAX_MO_MESSAGE_SIZE = 260; 


    public static class MessageFlag{
        /**
         * Values above 0x7F need the byte cast and are stored as negative bytes. Compare them as
         * bytes, not against the int literal 0xEB.
         */
        public static final byte IEI1 = (byte) 0xEB;
        public static final byte IEI2 = (byte) 0x90;
    }

    /*MOIEI
    * IEI_DATA:0x85
    * IEI_CONTROL:0x86*/
    public static class MessageMoIEI {
        /**
         * Each MO identifier is its MT counterpart with the high bit set: 0x85 and 0x05, 0x86 and
         * 0x06.
         */
        public static final byte DATA = (byte) 0x85;
        public static final byte CONTROL = (byte) 0x86;
    }

    /*MTIEI
     * IEI_DATA:0x05
     * IEI_CONTROL:0x06*/
    public static class MessageMtIEI {
        public static final byte DATA = (byte) 0x05;
        public static final byte CONTROL = (byte) 0x06;
    }
    
    /*MO消息IEI类型*/
    public static class MessageMoControlIEI{
        public static final byte SOS_INTERVAL = (byte) 0x20;
        public static final byte TRACKING_INTERVAL = (byte) 0x22;
        public static final byte UNREAD_MESSAGE_CONFIRM = (byte) 0x16;
        public static final byte APPLY_DATA_CHANNEL = (byte) 0x27;


    }
    public static class MessageMoQueryIEI{
        public static final byte UNREAD_MESSAGE = (byte) 0x10;
        public static final byte RECEIPT = (byte) 0x08;
        public static final byte EQUIP_STATUS = (byte) 0x07;
        public static final byte GPS_INFO = (byte) 0x12;
        public static final byte SOS = (byte) 0x14;
        public static final byte RESET_MVS = (byte) 0x21;
        public static final byte IS_EQUIP_FREE = (byte) 0x23;

    }
    public static class MessageMtControlIEI{
        /**
         * Several replies are the matching MO code plus one, for example UNREAD_MESSAGE 0x10 to
         * 0x11, SOS 0x14 to 0x15 and IS_EQUIP_FREE 0x23 to 0x24.
         */
        public static final byte SOS = (byte)0x15;
        public static final byte EQUIP_STATUS = (byte)0x08;
        public static final byte NEW_MESSAGE = (byte)0x39;
        public static final byte RECEIPT = (byte)0x17;
        public static final byte NONE_UNREAD_MESSAGE = (byte)0x18;
        public static final byte DATA_MESSAGE_STATUS = (byte)0x04;
        public static final byte APPLY_DATA_CHANNEL = (byte) 0x28;
        public static final byte UNREAD_MESSAGE = (byte) 0x11;
        public static final byte IS_EQUIP_FREE = (byte) 0x24;
        public static final byte GPS_INFO = (byte) 0x09;

    }

}

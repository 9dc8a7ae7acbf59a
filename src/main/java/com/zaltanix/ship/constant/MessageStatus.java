/*
 * Message delivery and read states as int codes 0 to 7; the trailing comments give the meaning of
 * most codes.
 */
package com.zaltanix.ship.constant;

public class MessageStatus {
    public static final int SEND = 0;//消息已发送,消息状态为未读(正在发消息、收消息时的状态也是消息未读)
    public static final int UNREAD = 1;//无未读消息
    public static final int UNREAD_MESSAGE = 2;//有未读消息
    public static final int READ = 3;//消息已读
    public static final int READ_MESSAGE = 4;//收到已读消息
    public static final int SEND_FAIL = 5;
    public static final int RE_SEND = 6;//重发消息
    public static final int QUEUE = 7;//消息列队中
}

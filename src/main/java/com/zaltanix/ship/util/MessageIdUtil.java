/*
 * Returns the current Unix time in whole seconds as an int, so two calls within the same second
 * give the same id.
 */
package com.zaltanix.ship.util;

public class MessageIdUtil {

    /**
     * getMessageId:生成一个消息id
     */
    public static int getMessageId() {
        return (int) (System.currentTimeMillis() / 1000);
    }

}

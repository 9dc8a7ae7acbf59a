/*
 * Contract for holders that store and return a message's text content.
 */
package com.zaltanix.ship.adapter.holder.messageholder.interfaces;

public interface MessageContent {
    /**
     * 设置内容
     */
    void setContent(String content);

    /**
     * 获取内容
     */
    String getContent();
}

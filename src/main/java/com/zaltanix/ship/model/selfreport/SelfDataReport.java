/*
 * Incoming self-defined data message; its text content is marked for parsing from byte offset 8,
 * and the class exposes only a getter for it.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.ParseByte;

/**
 * 下行自定义数据报文，内容为"|"分隔的文本
 */
public class SelfDataReport extends BaseSelfDataReport {

    @ParseByte(start = 8, length = 0)
    private String content;

    public String getContent() {
        return content;
    }
}

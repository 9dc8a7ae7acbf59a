/*
 * Holds a parsed GPS status reply as raw integers taken from offsets 8, 12 and 16.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

/**
 * GPS状态回复（0x09），经纬度单位1/600000度
 */
public class GpsStatusResponse extends BaseMtControlResponse {

    /**
     * 纬度，有符号4字节
     */
    @ParseByte(start = 8, length = 4)
    private int lat;

    /**
     * 经度，有符号4字节
     */
    @ParseByte(start = 12, length = 4)
    private int lon;

    /**
     * 定位时间（秒），无符号4字节
     */
    @ParseByte(start = 16, length = 4)
    private long time;

    /**
     * Raw units, so 18000000 is 30 degrees; divide by 600000.0 to get degrees.
     */
    public int getLat() {
        return lat;
    }

    public int getLon() {
        return lon;
    }

    /**
     * A long, so the unsigned 4-byte value fits without turning negative.
     */
    public long getTime() {
        return time;
    }
}

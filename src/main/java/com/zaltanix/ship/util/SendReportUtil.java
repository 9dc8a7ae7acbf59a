/*
 * Splits a buffer of back-to-back frames into separate arrays, reading each frame's total length
 * from its bytes at offsets 2 and 3.
 */
package com.zaltanix.ship.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 发送报文工具类
 */

public class SendReportUtil {
    private static final String TAG = "SendReportUtil";

    public static List<byte[]> splitMessage(byte[] data) {
        List<byte[]> list = new ArrayList<>();
        if (data == null || data.length < 4) {
            return list;
        }
        // The first frame's length comes from bytes 2 and 3, which is why inputs shorter than 4
        // bytes return an empty list.
        int position = ByteUtil.getInt(new byte[]{data[2], data[3]});//报文长度
        boolean split = true;
        int postitionBefore = 0;
        while (split) {
            // Stops on a length that is zero or below, or that runs past the buffer, so a
            // truncated last frame is dropped; with 10 bytes left and a length of 12, nothing more
            // is added.
            if (position <= 0 || position > data.length - postitionBefore) {
                break;
            }
            int postitionAfter = postitionBefore + position;//当前位置
            list.add(Arrays.copyOfRange(data, postitionBefore, postitionAfter));//data截取的起始位置，data截取的结束位置
            // The next length sits at bytes 2 and 3 of the following frame; if fewer than 4 bytes
            // remain, splitting ends and those bytes are ignored.
            int postitionAfter2 = postitionAfter + 3;//从当前往后第三位
            if (postitionAfter2 < data.length) {
                position = ByteUtil.getInt(new byte[]{data[postitionAfter + 2], data[postitionAfter2]});
                postitionBefore = postitionAfter;
            } else {
                split = false;
            }
        }
        return list;
    }


}

/*
 * Cuts a byte array into 260-byte PackageReports numbered from 1. Every piece carries the total
 * count and one shared message id, and the last piece holds the remainder.
 */
package com.zaltanix.ship.util;

import com.zaltanix.ship.model.selfreport.PackageReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分包工具类
 */
public class SplitPackUtil {
    /**
     * 分包
     */
    public static List<PackageReport> splitMessage(byte[] filePack, long packId){
        // Ceiling division: 600 bytes give 2 full pieces plus a remainder, so count is 3 and the
        // pieces hold 260, 260 and 80 bytes.
        int count = filePack.length/260;// 分割包的数量
        if(filePack.length % 260 != 0) count +=1;
        List<PackageReport> list = new ArrayList<>();
        int order = 1;// 序号从1开始
        // A new id is drawn on every call but used only when packId is 0.
        long id = IdWorker.getId();
        // Fills every piece except the last. An empty array gives a count of 0 and an empty list;
        // exactly 260 bytes skips this loop and becomes a single last piece.
        while(order < count){
            PackageReport packageReport = new PackageReport();
            packageReport.setCount(count);
            packageReport.setOrder(order);
            packageReport.setMessageId(packId==0 ? id : packId);
            packageReport.setData(Arrays.copyOfRange(filePack, (order-1)*260, order*260));
            list.add(packageReport);
            order++;
        }
        // 最后一包
        int begin = (order-1)*260;
        if(begin < filePack.length){
            PackageReport packageReport = new PackageReport();
            packageReport.setCount(count);
            packageReport.setOrder(order);
            packageReport.setMessageId(packId==0 ? id : packId);
            packageReport.setData(Arrays.copyOfRange(filePack, begin, filePack.length));
            list.add(packageReport);
        }
        return list;
    }

    /**
     * 判断是否需要进行分包
     */
    public static boolean needSplitPackage(byte[] bytes) {
        // Uses the same 260-byte piece size, so an array of exactly 260 bytes needs no split.
        return bytes != null && bytes.length > 260;
    }
}

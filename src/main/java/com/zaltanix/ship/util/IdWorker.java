/*
 * Generates 64-bit ids from three parts: the current millisecond, a 4-bit node number and a 10-bit
 * counter within each millisecond. nextId is synchronized because it reads and updates the shared
 * sequence and lastTimestamp fields. getId routes every caller through one static worker.
 */
package com.zaltanix.ship.util;

/**
 * 分布式唯一ID生成器（采用Snowflake的思想）
 * 一个long共64位，分三部分：
 * 1. 时间戳部分：当前毫秒数与起始时间戳的差值，左移14位
 * 2. 节点ID：共4位
 * 3. 序列ID：共10位，同一毫秒内递增，用完后程序会阻塞到下一毫秒
 */

public class IdWorker {

    private final long workerId; // 获取不同的节点--需要保证不同节点之间的id不一致

    /* 起始时间戳（毫秒） */
    private static final long twepoch = 1288834974657L;
    private static final long workerIdBits = 4L;

    //设置节点的最大值为15
    public static final long maxWorkerId = -1L ^ (-1L << workerIdBits);
    private static final long sequenceBits = 10L;
    //移动10位，中间填充10个0
    private static final long workerIdShift = sequenceBits;
    //移动14位，中间填充14个0
    private static final long timestampLeftShift = sequenceBits + workerIdBits;
    public final long sequenceMask = -1L ^ (-1L << sequenceBits);

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    /**
     * 根据节点的ID创建生成器
     * @param workerId 节点ID，范围0~15
     */
    public IdWorker(long workerId) {
        //设置节点id--特定id范围
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(
                    String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
        }
        this.workerId = workerId;
    }

    //用于生成唯一的ID
    public synchronized long nextId() {
        long timestamp = timeGen();

        // Within one millisecond the counter runs 0 to 1023. The next increment wraps to (1023 +
        // 1) & 1023 = 0, which forces a wait for the next millisecond, where the counter stays 0.
        if (this.lastTimestamp == timestamp) {
            //同一毫秒内，更新sequence--每生成一个新的值就+1
            sequence = (sequence + 1) & sequenceMask;
            //序列用完-->尝试生成新的timestamp
            if (sequence == 0) {
                //阻塞到系统时间戳-->通过不断访问当前系统的时间，直到变化返回新的时间
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L; //新的毫秒，序列从0开始
        }

        // 如果当前时间小于上一次ID生成的时间戳，说明系统时钟回退过，记录异常
        if (timestamp < lastTimestamp) {
            try {
                throw new Exception(
                        String.format("Clock moved backwards. Refusing to generate id for %d milliseconds",
                                (lastTimestamp - timestamp)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        lastTimestamp = timestamp;

        // Example: 1000 ms past twepoch, node 2 and sequence 5 give (1000 << 14) | (2 << 10) | 5 =
        // 16384000 + 2048 + 5 = 16386053.
        return ((timestamp - twepoch) << timestampLeftShift) | (workerId << workerIdShift) | sequence;
    }

    // 阻塞到下一个毫秒，直到获得新的时间戳
    private long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        // Busy-waits by polling the clock and returns the first reading strictly later than
        // lastTimestamp.
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    // 返回当前系统的时间
    private long timeGen() {
        return System.currentTimeMillis();
    }

    private static final IdWorker defaultWorker = new IdWorker(2);

    /**
     * Each call uses one shared worker fixed at node 2, so sequence and lastTimestamp state carries
     * between calls.
     */
    public static long getId(){
        return defaultWorker.nextId();
    }

}

/*
 * Builds thread pools whose threads are named by formatting a counter into a pattern.
 */
package com.zaltanix.ship.communication.connection;

import android.support.annotation.NonNull;

import com.zaltanix.ship.util.log.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {
    public static ThreadPoolExecutor newNamedThreadPool(int corePoolSize, int maximumPoolSize, final String name) {

        // With an unbounded queue, the pool never grows past corePoolSize. Extra tasks wait in the
        // queue, and the 60-second keep-alive applies only to threads above the core count.
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(@NonNull Runnable r) {
                // The pattern takes the counter through String.format, so "thread-connection-%d"
                // yields thread-connection-0, then thread-connection-1, and so on.
                String threadName = String.format(name, count);
                LogUtil.addLog("创建线程：" + threadName);
                Thread t = new Thread(r);
                t.setName(threadName);
                count++;
                return t;
            }
        });
    }
}

/*
 * Plain TCP client that connects on a pooled worker thread and reads length-framed messages on
 * that same thread until the stream ends or fails. After each session ends, it closes its
 * resources and schedules a new attempt two seconds later. Sends go through the same two-thread
 * pool. Every outcome is reported through SocketConnectionListener. The isConnectionAvailable flag
 * is shared across threads and gates sending. disconnect() shuts the pool down, which is what ends
 * the reconnect cycle.
 */
package com.zaltanix.ship.communication.connection;

import android.os.Handler;

import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.local_log.LocalLogUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketConnection {

    private static final String TAG = "SocketConnection";

    private String ip;

    private int port;

    private volatile Socket socket = null;

    private OutputStream out;

    private InputStream in;

    private SocketConnectionListener listener;

    /**
     * Bound to the Looper of the thread that constructs this object, so that thread must have one.
     * Reconnect attempts are posted to it.
     */
    private Handler handler = new Handler();

    private long RECONNECT_DELAY = TimeUnit.SECONDS.toMillis(2); // 连接失败重连延时

    /**
     * Written by the connection and close paths and read by sendData on caller threads, hence
     * volatile.
     */
    private volatile boolean isConnectionAvailable = false;

    // 连接与发送消息线程
    private ThreadPoolExecutor thread;

    // 守护线程
    private ScheduledExecutorService daemon;

    /**
     * Largest accepted frame, header included; it is also the size of the read buffer.
     */
    private static final int MAX_LENGTH = 512;

    private static final int HEADER_LENGTH = 4;

    public SocketConnection(String ip, int port, SocketConnectionListener listener) {
        this.listener = listener;
        this.ip = ip;
        this.port = port;
        this.thread = ThreadPoolUtil.newNamedThreadPool(2, 2, "thread-connection-%d");
        connect();
    }

    /**
     * Does nothing once the pool is shut down, so reconnects scheduled after disconnect() are
     * dropped. A session that ends normally and one that fails both fall through to close() and a
     * delayed retry.
     */
    private void connect() {
        if (thread != null && !thread.isShutdown()) {
            thread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle();
                    } catch (Throwable e) {
                        isConnectionAvailable = false;
                        e.printStackTrace();
                        LogUtil.addLog("SocketConnection-connect:连接失败");
                        listener.connectFailed(null);
                    }
                    close();
                    delayConnect();
                }

                private void handle() throws Exception {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(ip, port), 3000);
                    // The listener hears of the connection before the streams are assigned and the
                    // flag is set, so a sendData call made straight from this callback is rejected
                    // as a failure.
                    listener.connect();
                    SocketConnection.this.out = socket.getOutputStream();
                    SocketConnection.this.in = socket.getInputStream();
                    isConnectionAvailable = true;
                    LogUtil.addLog("SocketConnection-connect:连接建立");
                    // Blocks this pool thread for the whole session.
                    readMessage();
                    LogUtil.addLog("SocketConnection-connect:连接关闭");
                }
            });
        }
    }

    private void delayConnect() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, RECONNECT_DELAY);
    }


    /**
     * Frame layout: bytes 2 and 3 carry the big-endian total length, header included. For example,
     * 0x00 0x1A gives 26 bytes in total, so 22 body bytes are read after the 4-byte header. The
     * loop ends on end of stream, a bad length or an IOException. Any of these returns control to
     * connect(), which then reconnects.
     */
    private void readMessage() {
        int headerLen;
        int bodyLen;
        int totalLen;
        byte[] buffer = new byte[MAX_LENGTH];
        while (true) {
            try {
                headerLen = readFully(buffer, 0, HEADER_LENGTH);
                if (-1 == headerLen) {
                    LogUtil.addLog("SocketConnection-readHeader failed, need " + HEADER_LENGTH + " bytes at least.");
                    break;
                }
                totalLen = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                // The range check keeps the body inside the 512-byte buffer; a length of 4 means
                // an empty body.
                if (totalLen < HEADER_LENGTH || totalLen > MAX_LENGTH) {
                    LogUtil.addLog("SocketConnection-readHeader failed, invalid length " + totalLen + ".");
                    break;
                }
                bodyLen = totalLen - HEADER_LENGTH;
                // The body is read straight after the header, at offset 4.
                int readBodyLen = readFully(buffer, headerLen, bodyLen);
                if (-1 == readBodyLen) {
                    LogUtil.addLog("SocketConnection-readHeader failed, need " + HEADER_LENGTH + " bytes at least.");
                    break;
                }
                // The buffer is reused for the next frame, so the listener gets its own copy
                // trimmed to the frame length.
                byte[] resp = Arrays.copyOfRange(buffer, 0, totalLen);
                LogUtil.addLog("SocketConnection-readMessage: " + ByteUtil.bytesToHexString(resp));
                listener.receiveData(resp);
            } catch (IOException e) {
                LogUtil.addLog("SocketConnection-readMessage:读取消息异常. You need re-connect." + e.getMessage());
                break;
            }
        }
    }


    /**
     * A single read may return fewer bytes than asked for, so this loops until len bytes arrive.
     * It returns -1 if the stream ends partway, even after some bytes were read.
     */
    private int readFully(byte[] buffer, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = in.read(buffer, off + read, len - read);
            if (n == -1) return -1;
            read += n;
        }
        return read;
    }

    /**
     * Sends one urgent byte every 5 seconds, starting 5 seconds after it begins. A failed send
     * counts as a dropped link: resources are closed, the listener is told and a reconnect is
     * scheduled.
     */
    private void startDaemonThread() {
        if (daemon == null || daemon.isShutdown()) {
            daemon = Executors.newSingleThreadScheduledExecutor();
            daemon.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.sendUrgentData(0xFF);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.addLog("SocketConnection-startDaemonThread:发送心跳失败");
                        close();
                        listener.disConnect();
                        delayConnect();
                    }
                    if (!AndroidUtil.isFastUpdateNet()) {
                        LocalLogUtil.setWrite("loongshiplog", AndroidUtil.getNowTime() + ".txt", "QL ：time: " + AndroidUtil.getNowTime2() + "\nsize: " + SendMessageQueue.getMessageSize());
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);
        }
    }


    /**
     * Fails synchronously when there is no live connection. Otherwise the write is queued and
     * waits 500 ms first. While the read loop holds one of the two pool threads, queued sends run
     * one after another on the other.
     */
    public void sendData(final byte[] data) {
        if (!isConnectionAvailable) {
            listener.sendFail(data);
            return;
        }
        thread.execute(() -> {
            try {
                //发送数据
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.addLog("SocketConnection-sendData: " + ByteUtil.bytesToHexString(data));
                out.write(data);
                out.flush();
                listener.sendSuccess(data);
            } catch (IOException e) {
                e.printStackTrace();
                listener.sendFail(data);
            }
        });
    }

    /**
     * Closing the socket makes the blocked read fail, so the read loop ends. Its follow-up
     * reconnect then finds the pool shut down and does nothing.
     */
    public void disconnect() {
        LogUtil.addLog("SocketConnection-disconnect:主动断开连接");
        close();
        if (daemon != null && !daemon.isShutdown()) {
            daemon.shutdownNow();
        }

        if (thread != null && !thread.isShutdown()) {
            thread.shutdownNow();
        }
    }


    /**
     * Null entries are skipped. A failing close is logged, and the remaining resources are still
     * closed.
     */
    private void close(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    LogUtil.addLog("SocketConnection " + "May lead to resource leak " + closeable);
                }
            }
        }
    }

    private void close() {
        LogUtil.addLog("SocketConnection-close:关闭资源");
        try {
            // The flag is cleared before anything is closed, so new sendData calls fail at once
            // instead of queueing.
            isConnectionAvailable = false;
            close(in, out, socket);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public boolean isConnectionAvailable() {
        return isConnectionAvailable;
    }

    public interface SocketConnectionListener {

        void connect();

        void connectFailed(Exception e);

        void receiveData(final byte[] data);

        void sendSuccess(final byte[] data);

        void sendFail(final byte[] data);

        void disConnect();
    }

}

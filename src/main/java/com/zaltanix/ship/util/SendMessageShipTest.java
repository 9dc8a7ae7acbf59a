/*
 * Sends one fixed 10-byte request frame over TCP to the configured host and port, and returns
 * everything the peer sends until it closes the stream. createSocket is synchronized on the class
 * and opens a socket only when none is open. doRequest closes the socket after a normal read, so
 * each such call connects afresh.
 */
package com.zaltanix.ship.util;

import com.zaltanix.ship.constant.Constant;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class SendMessageShipTest {
    private final static String TAG = "SendMessageShipTest";

    /**
     * 创建网络连接实例
     */
    private static Socket socket = null;

    //发起一个请求，获取返回值
    public static byte[] doRequest() throws Exception {
        // The socket is reused across calls while it is open. If creation fails, createSocket
        // throws with the underlying error.
        createSocket();
        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());//Socket类中的getOutputStream()方法
        //将要写入管道的内容
        byte[] header = new byte[]{(byte) 0xEB, (byte) 0x90, 0x00, 0x0A, (byte) 0x86, 0x22, 0x00, 0x05, 0x00, 0x0F};
        // The frame goes out in one write and is flushed before the code blocks on the reply.
        dos.write(header);
        dos.flush();
        InputStream inputStream = socket.getInputStream();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int len = 0;
        byte data[] = new byte[1000];
        //将从管道中读取到的返回值放入到ByteArrayOutputStream中
        while ((len = inputStream.read(data)) != -1) {
            message.write(data, 0, len);
            message.flush();
        }
        socket.close();
        // An empty reply yields null rather than an empty array.
        if (message.size() > 0) {
            Log.i(TAG, ByteUtil.bytesToHexString(message.toByteArray()));
            return message.toByteArray();
        } else {
            Log.i(TAG, "未查询到数据");
            return null;
        }
    }

    private synchronized static void createSocket() {
        if (socket == null || socket.isClosed()) {
            try {
                // The IOException is rethrown unchecked, so doRequest fails instead of going on
                // with a null socket.
                socket = new Socket(Constant.address(Constant.IP_ADDRESS_CONBOX), Constant.PORT_CONBOX);

            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }
}

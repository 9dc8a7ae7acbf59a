/*
 * Converts between byte arrays and lowercase hex text, and reads big-endian unsigned values from
 * byte arrays.
 */
package com.zaltanix.ship.util;

/**
 * 字节工具（大端）
 */
public class ByteUtil {

    /**
     * 字节数组转十六进制小写字符串，空数组返回null
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0–255, so {0x0A, (byte) 0xFF} becomes
            // "0aff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        // Each byte takes two characters; an odd length drops the last character, so "abc" gives
        // the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 无符号大端
     */
    public static int getInt(byte[] bytes) {
        // Only the low 32 bits survive: {0x01, 0x02} gives 258, but four 0xFF bytes give -1.
        return (int) getLong(bytes);
    }

    public static long getLong(byte[] bytes) {
        long v = 0;
        for (byte b : bytes) {
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            a = new byte[0];
        }
        if (b == null) {
            b = new byte[0];
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}

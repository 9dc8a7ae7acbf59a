/*
 * Computes MD5 digests of byte arrays and files as 32-character lowercase hex strings, through a
 * lazily created singleton. getMD5 hashes a buffer in one call. getBigFileMd5 streams a file
 * through the digest and formats the result with the bytesToHex helpers. Every failure becomes a
 * null result rather than an exception.
 */
package com.zaltanix.ship.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class MD5Util {
	private char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static volatile MD5Util instance = null;

	/**
	 * 构造器
	 */
	private MD5Util() {
	};

	/**
	 * 获取实例
	 */
	public static MD5Util getInstance() {
		// Double-checked locking: the volatile field makes the fully built instance visible to
		// threads that skip the synchronized block.
		if (instance == null) {
			synchronized (MD5Util.class) {
				if (instance == null) {
					instance = new MD5Util();
				}
			}
		}
		return instance;
	}

	/**
	 * 计算字节数组的md5
	 * 
	 * @param buffer
	 * @return 计算结果
	 */
	public String getMD5(byte[] buffer) {
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(buffer);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to int, but masking with 0xf after the shift still
				// yields the high nibble. Byte 0xAB gives 0xFFFFFFAB >>> 4 & 0xf = 0xA, so 'a' and
				// then 'b' are written.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * 计算大文件的md5,获取效率高
	 * 
	 * @param file
	 * @return 计算结果
	 */
	public String getBigFileMd5(File file) {
		if (file == null) {
			return null;
		}

		FileInputStream in = null;
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte buffer[] = new byte[8192];
			int len;
			// Reading in 8192-byte chunks keeps memory use fixed regardless of file size.
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return bytesToHex(digest.digest());
		} catch (Exception e) {
			// A missing or unreadable file yields null; the stream is still closed in finally.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 计算大文件的md5,获取效率高
	 * 
	 * @param path
	 * @return 计算结果
	 */
	public String getBigFileMd5(String path) {
		File file = new File(path);
		return getBigFileMd5(file);
	}

	private  String bytesToHex(final byte[] hash) {
		return bytesToHexRange(hash, 0, hash.length);
	}

	private  String bytesToHexRange(final byte[] hash, int startPos, int numBytes) {
		StringBuffer hexString = new StringBuffer(2 * numBytes);
		final int endIndex = startPos + numBytes;
		for (int idx = startPos; idx < endIndex; idx++) {
			appendHexByte(hash[idx], hexString);
		}
		return hexString.toString();
	}

	private  void appendHexByte(final byte byteVal, final StringBuffer buf) {
		// Masking with 0xf0 first discards the sign bits, so byte 0xAB gives 0xA0 >> 4 = 0xA, the
		// same digits getMD5 produces.
		final char upperNibble = hexDigits[(byteVal & 0xf0) >> 4];
		final char lowerNibble = hexDigits[byteVal & 0x0f];
		buf.append(upperNibble).append(lowerNibble);
	}

}

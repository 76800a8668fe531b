/*
 * Computes MD5 digests with MessageDigest and turns the 16-byte result into 32 lowercase hex
 * characters. A file is read in 8 KB chunks, so it is never loaded whole.
 */
package com.soltevio.myshare.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file or of bytes as lowercase hex; the result goes into mobIDs.
 */
public class MD5Method {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md = getDigest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return toHex(md.digest());
	}

	public static String getMD5String(byte[] bytes) {
		return toHex(getDigest().digest(bytes));
	}

	/**
	 * Java platforms are required to provide MD5, so the checked exception is rethrown unchecked.
	 */
	private static MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift drops the sign bits: byte 0xA5 (-91) gives high nibble 10,
			// 'a', and low nibble 5, '5', so "a5".
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}

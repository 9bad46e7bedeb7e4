/*
 * Computes MD5 digests of strings as lowercase hex text. The varargs form joins its arguments
 * first, and both forms return null if MD5 is unavailable.
 */
package com.altero.pugpig.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for hash-related functions.
 */
public final class HashUtils {

	public static String MD5(String... strings) {
		StringBuilder sb = new StringBuilder();
		for (String s : strings) {
			sb.append(s);
		}
		return MD5(sb.toString());
	}

	public static String MD5(String s) {
		MessageDigest digest;
		String calculated = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			byte[] hash = digest.digest(s.getBytes());
			calculated = toHex(hash);
		} catch (NoSuchAlgorithmException e) {
			Log.w("HashUtils", "MD5 MessageDigest not available!");
		}
		return calculated;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder buf = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			// Each byte gives two hex digits, high nibble first, so 0x3A becomes "3a". The masks
			// stop negative bytes from being sign-extended.
			buf.append(Character.forDigit((bytes[i] & 0xF0) >> 4, 16));
			buf.append(Character.forDigit((bytes[i] & 0x0F), 16));
		}

		return buf.toString();
	}
}

/*
 * Digests the text's UTF-8 bytes and turns them into hex with toHex, which MD5Checksum also uses
 * for file digests.
 */
package uk.co.priraro.util.md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text as 32 lower-case hex digits.
 */
public class MD5Util {

	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] digest) {
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Each byte gives two digits, high nibble first. Masking with 0xf drops the sign
			// extension of negative bytes, so byte -1 gives "ff".
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}

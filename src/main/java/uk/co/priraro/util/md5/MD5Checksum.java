package uk.co.priraro.util.md5;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a file's content as lower-case hex, or null when the file cannot be read.
 */
public class MD5Checksum {

	public static String getMD5Checksum(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					md.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder(32);
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

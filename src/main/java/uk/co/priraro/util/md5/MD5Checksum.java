/*
 * Streams the file through an MD5 digest in 8 KB chunks, so memory use does not grow with the
 * file's size. It then renders the 16-byte result as hex through MD5Util.toHex.
 */
package uk.co.priraro.util.md5;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's content as 32 lower-case hex digits.
 */
public class MD5Checksum {

	public static String getMD5Checksum(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return MD5Util.toHex(md.digest());
	}
}

package com.altero.pugpig.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Whole-file reads and writes of byte arrays. Reads return null and writes false on failure.
 */
public class DataUtils
{
	/**
	 * Reads file URLs (also under /android_asset/) and remote URLs.
	 */
	public static byte[] dataWithContentsOfURL(URL url)
	{
		if (url == null) return null;
		InputStream in = FileManager.inputStreamWithURL(url);
		if (in == null) return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[0x4000];
			int length;
			while ((length = in.read(buf)) != -1) out.write(buf, 0, length);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try { in.close(); } catch (IOException e) { /* ignore */ }
		}
	}

	public static byte[] dataWithContentsOfFile(String path)
	{
		if (path == null) return null;
		if (!path.startsWith(FileManager.bundlePath()) && !FileManager.isFileAtPath(path)) return null;
		return dataWithContentsOfURL(URLUtils.fileURLWithPath(path));
	}

	/**
	 * Writes through a temporary file and renames it, so a reader never sees half a file.
	 */
	public static boolean writeToFile(byte[] data, String path)
	{
		if (data == null || path == null) return false;
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		try
		{
			FileOutputStream out = new FileOutputStream(tmp);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			tmp.delete();
			return false;
		}
		return tmp.renameTo(file) || (file.delete() && tmp.renameTo(file));
	}

	public static boolean writeToURL(byte[] data, URL url)
	{
		return URLUtils.isFileURL(url) && writeToFile(data, URLUtils.filePathFromURL(url));
	}

	public static byte[] dataWithFloat(float value)
	{
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	/**
	 * 0 when the data is missing or too short.
	 */
	public static float floatFromData(byte[] data)
	{
		return data == null || data.length < 4 ? 0 : ByteBuffer.wrap(data).getFloat();
	}

	public static byte[] SHA256Digest(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

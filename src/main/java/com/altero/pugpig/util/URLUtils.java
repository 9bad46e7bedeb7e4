package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * URL helpers. File URLs carry the plain (unescaped) file path, as FileManager expects.
 */
public class URLUtils
{
	/**
	 * Null for a null or malformed string.
	 */
	public static URL URLWithString(String s)
	{
		return URLWithString(s, null);
	}

	public static URL URLWithString(String s, URL base)
	{
		if (s == null) return null;
		try
		{
			return base == null ? new URL(s) : new URL(base, s);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public static URL fileURLWithPath(String path)
	{
		if (path == null) return null;
		try
		{
			return new URL("file", "", path);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public static boolean isFileURL(URL url)
	{
		return url != null && "file".equalsIgnoreCase(url.getProtocol());
	}

	public static String filePathFromURL(URL url)
	{
		return isFileURL(url) ? url.getPath() : null;
	}

	public static String URLPathExtension(URL url)
	{
		return url == null ? null : StringUtils.stringPathExtension(url.getPath());
	}

	public static String URLLastPathComponent(URL url)
	{
		return url == null ? null : StringUtils.stringLastPathComponent(url.getPath());
	}

	/**
	 * Compares the string forms, so no host lookup takes place (unlike URL.equals).
	 */
	public static boolean URLIsEqualToURL(URL a, URL b)
	{
		return a == null ? b == null : b != null && a.toString().equals(b.toString());
	}

	public static URL URLByAppendingPathComponent(URL url, String component)
	{
		if (url == null || component == null) return url;
		String s = url.toString();
		return URLWithString(s.endsWith("/") ? s + component : s + "/" + component);
	}

	/**
	 * Drops the last path component; the result ends with "/", ready to append to.
	 */
	public static URL URLByDeletingLastPathComponent(URL url)
	{
		if (url == null) return null;
		return URLWithString(url.getPath().endsWith("/") ? ".." : ".", url);
	}

	public static String decode(String s)
	{
		if (s == null) return null;
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}
}

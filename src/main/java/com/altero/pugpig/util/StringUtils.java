/*
 * Gathers string helpers for the util package: fixed-locale formatting, localised lookups,
 * slash-separated path editing, parsing of leading numbers, unescaping of script results, charset
 * conversion, MD5 hex and measuring wrapped text. The static localizedOverrides map is shared
 * state, read by getLocalizedString here and directly by PPStringUtils, and is consulted before
 * the app's string resources. All text measuring goes through stringSizeWithPaint:
 * stringSizeWithFont builds a paint from a Font, and stringSizeWithLabel takes the label's padding
 * off the bounds before measuring and adds it back after.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * String helpers: formatting, localised strings, path components, encodings and text measuring.
 */
public class StringUtils
{
	/**
	 * Strings from the active dynamic bundle; they win over the app's string resources.
	 */
	public static Map<String, String> localizedOverrides = null;

	/**
	 * Formats with a fixed locale, for URLs, keys and log lines.
	 */
	public static String machineFormat(String format, Object ... args)
	{
		// Locale.US keeps digits and separators fixed whatever the device locale, e.g. "%.1f" of
		// 1.5 gives "1.5", never "1,5".
		return String.format(Locale.US, format, args);
	}

	/**
	 * The override, else the string resource of that name, else the given default.
	 */
	public static String getLocalizedString(String name, String defaultValue)
	{
		// Reading the field once means containsKey and get below use the same map even if the
		// field is reassigned meanwhile; a key mapped to null still wins and returns null.
		Map<String, String> overrides = localizedOverrides;
		if (overrides != null && overrides.containsKey(name)) return overrides.get(name);
		Context context = Application.context();
		if (context != null && name != null)
		{
			// getIdentifier gives 0 when the package has no string of that name, which falls
			// through to the default.
			int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
			if (id != 0) return context.getString(id);
		}
		return defaultValue;
	}

	public static String getLocalisableQuantityString(int pluralsId, int quantity, Object ... args)
	{
		return Application.context().getResources().getQuantityString(pluralsId, quantity, args);
	}

	public static String stringByAppendingPathComponent(String path, String component)
	{
		if (path == null || path.length() == 0) return component;
		if (component == null || component.length() == 0) return path;
		// Keeps exactly one slash at the join: "a/" + "/b", "a" + "b" and "a" + "/b" all give
		// "a/b".
		if (path.endsWith("/")) return component.startsWith("/") ? path + component.substring(1) : path + component;
		return component.startsWith("/") ? path + component : path + "/" + component;
	}

	public static String stringByAppendingPathExtension(String path, String extension)
	{
		return path + "." + extension;
	}

	public static String stringByDeletingLastPathComponent(String path)
	{
		// One trailing slash is dropped first so "a/b/" behaves like "a/b" and gives "a"; "/a"
		// gives the root "/", and "a" with no slash gives "".
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		int i = p.lastIndexOf('/');
		if (i < 0) return "";
		return i == 0 ? "/" : p.substring(0, i);
	}

	public static String stringLastPathComponent(String path)
	{
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		// "a/b/" gives "b"; a path with no slash is returned whole.
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * The text after the last dot of the last component, without the dot; "" when there is none.
	 */
	public static String stringPathExtension(String path)
	{
		String last = stringLastPathComponent(path);
		// Only the last component is searched, so a dot in a directory name is ignored: "x.d/file"
		// gives "".
		int i = last.lastIndexOf('.');
		return i < 0 ? "" : last.substring(i + 1);
	}

	public static String stringByTrimmingWhitespaceCharacters(String s)
	{
		return s == null ? null : s.trim();
	}

	public static String stringWithNormalisedWhitespace(String s)
	{
		return s.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Drops tags and decodes entities, leaving the visible text.
	 */
	public static String stringByStrippingHTML(String html)
	{
		// Tags become a space before fromHtml so words on either side of a tag stay apart; the
		// optional ">" also removes an unclosed tag at the end, and whitespace runs then collapse
		// to one space.
		return android.text.Html.fromHtml(html.replaceAll("<[^>]*>?", " ")).toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * Undoes the escapes of a string returned by a WebView script (JSON string escapes).
	 */
	public static String stringWithNativeUnescapedString(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash that is the last character has nothing to escape and is copied as is.
			if (c != '\\' || i + 1 >= s.length())
			{
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n)
			{
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (i + 4 < s.length())
				{
					try
					{
						sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					}
					catch (NumberFormatException e)
					{
						// keep as is
					}
				}
				sb.append('\\').append(n);
				break;
			// Other escapes such as \", \\ and \/ yield the escaped character itself.
			default: sb.append(n); break;
			}
		}
		return sb.toString();
	}

	public static ArrayList<String> componentsSeparatedByString(String s, String separator)
	{
		ArrayList<String> result = new ArrayList<String>();
		int start = 0, i;
		// Unlike String.split, the separator is literal text and empty pieces are kept: "a,,b,"
		// split by "," gives "a", "", "b", "".
		while ((i = s.indexOf(separator, start)) >= 0)
		{
			result.add(s.substring(start, i));
			start = i + separator.length();
		}
		result.add(s.substring(start));
		return result;
	}

	public static ArrayList<String> componentsSeparatedByNewlineCharacters(String s)
	{
		ArrayList<String> result = new ArrayList<String>();
		// Limit -1 keeps trailing empty lines, and "\r\n" is tried first so it counts as one break
		// rather than two.
		for (String line : s.split("\r\n|\r|\n", -1)) result.add(line);
		return result;
	}

	public static String componentsJoinedByString(Collection<?> components, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : components)
		{
			if (sb.length() > 0) sb.append(separator);
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * The leading integer of the string (after white space), 0 when there is none.
	 */
	public static int stringIntegerValue(String s)
	{
		if (s == null) return 0;
		// Optional sign then digits after leading white space: "12abc" gives 12, "abc" gives 0.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([+-]?\\d+)").matcher(s);
		if (!m.find()) return 0;
		try
		{
			return Integer.parseInt(m.group(1));
		}
		catch (NumberFormatException e)
		{
			// Digits too large for an int clamp by sign, e.g. "99999999999" gives
			// Integer.MAX_VALUE.
			return m.group(1).startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		}
	}

	/**
	 * The leading decimal number of the string (after white space), 0 when there is none.
	 */
	public static float stringFloatValue(String s)
	{
		if (s == null) return 0;
		// Accepts forms like "3.", ".5" and "1e3"; " 2.5px" gives 2.5.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)").matcher(s);
		return m.find() ? Float.parseFloat(m.group(1)) : 0;
	}

	public static String stringWithData(byte[] data, String encoding)
	{
		return data == null ? null : stringWithData(data, 0, data.length, encoding);
	}

	public static String stringWithData(byte[] data, int offset, int length, String encoding)
	{
		// Charset.forName throws for an unknown encoding name, whereas stringDataUsingEncoding
		// returns null for one.
		return data == null ? null : new String(data, offset, length, Charset.forName(encoding));
	}

	public static byte[] stringDataUsingEncoding(String s, String encoding)
	{
		try
		{
			return s.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	public static String stringWithContentsOfURL(URL url)
	{
		// Null data from the fetch passes through stringWithData as a null string.
		return stringWithData(DataUtils.dataWithContentsOfURL(url), "UTF-8");
	}

	public static StringBuilder mutableStringWithContentsOfURL(URL url)
	{
		String s = stringWithContentsOfURL(url);
		return s == null ? null : new StringBuilder(s);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String MD5DigestString(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff turns the signed byte into 0 to 255, so -1 prints "ff"; %02x pads
			// each byte to two digits, 32 characters in all.
			for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The size the text takes when wrapped to the width of bounds, no taller than bounds.
	 */
	public static Size stringSizeWithPaint(CharSequence text, Paint paint, Size bounds)
	{
		// StaticLayout needs a TextPaint, so a plain Paint is copied into one.
		TextPaint textPaint = paint instanceof TextPaint ? (TextPaint)paint : new TextPaint(paint);
		int width = Math.max(0, (int)bounds.width);
		StaticLayout layout = new StaticLayout(text == null ? "" : text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		float lineWidth = 0;
		// The widest line is used rather than the layout width, so short text reports its own
		// width; it is rounded up and capped by bounds, as is the height.
		for (int i = 0; i < layout.getLineCount(); i++) lineWidth = Math.max(lineWidth, layout.getLineWidth(i));
		return new Size((float)Math.ceil(Math.min(lineWidth, bounds.width)), Math.min((float)layout.getHeight(), bounds.height));
	}

	public static Size stringSizeWithFont(CharSequence text, Font font, Size bounds)
	{
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(font.typeface);
		paint.setTextSize(font.size);
		return stringSizeWithPaint(text, paint, bounds);
	}

	public static Size stringSizeWithLabel(CharSequence text, TextView label, Size bounds)
	{
		// Padding is measured around: with bounds 200 wide and padding 10 on each side, text wraps
		// in 180 and the result is the text width plus 20.
		Size size = stringSizeWithPaint(text, label.getPaint(), new Size(bounds.width - label.getPaddingLeft() - label.getPaddingRight(), bounds.height));
		return new Size(size.width + label.getPaddingLeft() + label.getPaddingRight(), Math.min(bounds.height, size.height + label.getPaddingTop() + label.getPaddingBottom()));
	}
}

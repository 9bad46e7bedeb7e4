package com.altero.pugpig.util;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Size;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Resource strings (with dynamic-bundle overrides by resource name), HTML text, durations and
 * small parsing helpers.
 */
public class PPStringUtils
{
	private static final Pattern htmlPattern = Pattern.compile("<[a-zA-Z/][^>]*>|&#?\\w+;");

	private static Context context()
	{
		return Application.context();
	}

	/**
	 * The entry name of a string resource, e.g. "pugpig_button_filter_downloaded".
	 */
	public static String stringName(int resId)
	{
		return context().getResources().getResourceEntryName(resId);
	}

	public static String get(int resId)
	{
		return StringUtils.getLocalizedString(stringName(resId), context().getString(resId));
	}

	/**
	 * Like get, but keeps the styling of the resource text.
	 */
	public static CharSequence getCharSequence(int resId)
	{
		String name = stringName(resId);
		if (StringUtils.localizedOverrides != null && StringUtils.localizedOverrides.containsKey(name)) return StringUtils.localizedOverrides.get(name);
		return context().getText(resId);
	}

	/**
	 * The text for a string resource name, or null when there is none.
	 */
	public static CharSequence getLocalizedCharSequence(String name)
	{
		return getLocalizedCharSequence(name, null);
	}

	public static CharSequence getLocalizedCharSequence(String name, CharSequence defaultValue)
	{
		if (StringUtils.localizedOverrides != null && StringUtils.localizedOverrides.containsKey(name)) return StringUtils.localizedOverrides.get(name);
		int id = name == null ? 0 : context().getResources().getIdentifier(name, "string", context().getPackageName());
		return id != 0 ? context().getText(id) : defaultValue;
	}

	/**
	 * The string named "<resource name>_<index>", or null when there is none.
	 */
	public static String getLocalizedStringIndexed(int resId, int index)
	{
		return getLocalizedStringIndexed(resId, String.valueOf(index));
	}

	public static String getLocalizedStringIndexed(int resId, String index)
	{
		return StringUtils.getLocalizedString(StringUtils.machineFormat("%s_%s", stringName(resId), index), null);
	}

	/**
	 * Formats for display, in the user's locale.
	 */
	public static String userFormat(String format, Object ... args)
	{
		return String.format(Locale.getDefault(), format, args);
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static int intFromString(String s, int defaultValue)
	{
		try
		{
			return s == null ? defaultValue : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static long longFromString(String s, long defaultValue)
	{
		try
		{
			return s == null ? defaultValue : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static String stringByRemovingFileExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
	}

	/**
	 * Compares dotted version strings part by part as numbers ("1.10" > "1.9"); a missing part
	 * counts as 0. Negative, zero or positive like compareTo.
	 */
	public static int versionCompare(String a, String b)
	{
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			int va = i < pa.length ? StringUtils.stringIntegerValue(pa[i]) : 0;
			int vb = i < pb.length ? StringUtils.stringIntegerValue(pb[i]) : 0;
			if (va != vb) return va < vb ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Parses "key=value,key,key=value" (as in feed attributes and "openlink(...)" icon names).
	 * A key without a value maps to "", so its presence can be tested. Never null.
	 */
	public static Dictionary dictionaryFromPugpigPropertyString(String s)
	{
		Dictionary d = new Dictionary();
		if (s == null) return d;
		for (String part : s.split(","))
		{
			int eq = part.indexOf('=');
			String key = (eq < 0 ? part : part.substring(0, eq)).trim();
			if (key.length() > 0) d.setObject(eq < 0 ? "" : part.substring(eq + 1).trim(), key);
		}
		return d;
	}

	public static String JSONStringFromDictionary(Dictionary d)
	{
		return PPJSONSerialization.serialize(d);
	}

	/**
	 * Text that contains tags or entities is rendered as HTML; plain text is returned as is.
	 */
	public static CharSequence processIfHTML(String s)
	{
		return s != null && htmlPattern.matcher(s).find() ? Html.fromHtml(s) : s;
	}

	public static void setHTML(TextView view, CharSequence html)
	{
		view.setText(html == null ? null : processIfHTML(html.toString()));
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static void setHTML(int resId, TextView view)
	{
		setHTML(view, get(resId));
	}

	/**
	 * Sets the text named by a string resource name, as HTML; returns the view.
	 */
	public static TextView setLocalizedHTML(String name, TextView view)
	{
		setLocalizedHTML(getLocalizedCharSequence(name), view);
		return view;
	}

	public static void setLocalizedHTML(CharSequence text, TextView view)
	{
		setHTML(view, text);
	}

	public static void setTextView(int resId, TextView view)
	{
		view.setText(get(resId));
	}

	/**
	 * A whole number of years, months, weeks or days, e.g. "30 days" or "1 year".
	 */
	public static String getDurationString(long milliseconds)
	{
		long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
		MeasureFormat format = MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.WIDE);
		if (days >= 365 && days % 365 == 0) return format.format(new Measure(days / 365, MeasureUnit.YEAR));
		if (days >= 30 && days % 30 == 0) return format.format(new Measure(days / 30, MeasureUnit.MONTH));
		if (days >= 7 && days % 7 == 0) return format.format(new Measure(days / 7, MeasureUnit.WEEK));
		return format.format(new Measure(days, MeasureUnit.DAY));
	}

	/**
	 * The time since the given moment in its largest whole unit, narrow, e.g. "5m", "3h", "2d".
	 */
	public static String getShortDurationString(long time)
	{
		long elapsed = Math.max(0, System.currentTimeMillis() - time);
		MeasureFormat format = MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.NARROW);
		if (elapsed >= TimeUnit.DAYS.toMillis(1)) return format.format(new Measure(TimeUnit.MILLISECONDS.toDays(elapsed), MeasureUnit.DAY));
		if (elapsed >= TimeUnit.HOURS.toMillis(1)) return format.format(new Measure(TimeUnit.MILLISECONDS.toHours(elapsed), MeasureUnit.HOUR));
		return format.format(new Measure(TimeUnit.MILLISECONDS.toMinutes(elapsed), MeasureUnit.MINUTE));
	}

	/**
	 * E.g. "5 minutes ago".
	 */
	public static String getRelativeStringSince(Date date)
	{
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static Size stringSizeWithLabel(CharSequence text, TextView label, Size bounds)
	{
		return StringUtils.stringSizeWithLabel(text, label, bounds);
	}

	public static Size stringSizeWithFont(CharSequence text, com.altero.pugpig.ui.Font font, Size bounds)
	{
		return StringUtils.stringSizeWithFont(text, font, bounds);
	}
}

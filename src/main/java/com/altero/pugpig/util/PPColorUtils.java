package com.altero.pugpig.util;

import android.graphics.Color;

/**
 * Colours from theme strings and derived state colours. Readable text colours come from
 * ColorUtils.
 */
public class PPColorUtils
{
	/**
	 * "#RGB", "#RRGGBB", "#AARRGGBB" or a colour name ("clear" is transparent). Anything else,
	 * or null, gives ColorUtils.NO_COLOR_PROVIDED.
	 */
	public static int colorFromString(String s)
	{
		if (s == null) return ColorUtils.NO_COLOR_PROVIDED;
		s = s.trim();
		if (s.equalsIgnoreCase("clear")) return Color.TRANSPARENT;
		if (s.length() == 4 && s.charAt(0) == '#')
			s = new String(new char[] { '#', s.charAt(1), s.charAt(1), s.charAt(2), s.charAt(2), s.charAt(3), s.charAt(3) });
		try
		{
			return Color.parseColor(s);
		}
		catch (IllegalArgumentException e)
		{
			return ColorUtils.NO_COLOR_PROVIDED;
		}
	}

	public static int textColorForBackgroundColor(int backgroundColor)
	{
		return ColorUtils.textColorForBackgroundColor(backgroundColor);
	}

	/**
	 * Components from 0 to 1.
	 */
	public static int colorWith(float red, float green, float blue, float alpha)
	{
		return Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
	}

	public static int colorWithAlpha(int color, int alpha)
	{
		return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha);
	}

	/**
	 * The pressed colour: a dark colour is lightened, a light one darkened, by a quarter.
	 */
	public static int highlightColorForColor(int color)
	{
		int toward = ColorUtils.textColorForBackgroundColor(color) == Color.WHITE ? Color.WHITE : Color.BLACK;
		return colorWithAlpha(androidx.core.graphics.ColorUtils.blendARGB(color, toward, 0.25f), Color.alpha(color));
	}

	/**
	 * The disabled colour: the same colour at half its opacity.
	 */
	public static int disabledColorForColor(int color)
	{
		return colorWithAlpha(color, Color.alpha(color) / 2);
	}
}

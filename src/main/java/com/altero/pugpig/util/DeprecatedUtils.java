/*
 * Wraps platform calls whose form changed between API levels, so callers use one signature.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One place for calls whose platform form changed between API levels.
 */
public class DeprecatedUtils
{
	public static Drawable getDrawable(Context context, int resourceId)
	{
		// ContextCompat picks the call that suits the running API level.
		return ContextCompat.getDrawable(context, resourceId);
	}

	public static Drawable getDrawable(Resources resources, int resourceId, Resources.Theme theme)
	{
		return ResourcesCompat.getDrawable(resources, resourceId, theme);
	}

	/**
	 * Form encoding in UTF-8; null stays null.
	 */
	public static String urlEncode(String s)
	{
		if (s == null) return null;
		try
		{
			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20"; UTF-8 is
			// always supported, so the catch should not run.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		// Callers must pass the same listener object that was added.
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
}

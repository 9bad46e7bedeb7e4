package com.altero.pugpig.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Static display helpers on top of the older uk.co.priraro.util.image.DisplayUtils.
 */
public class DisplayUtils {

	/**
	 * "portrait", "landscape", "square" or "undefined".
	 */
	public static String getOrientation(final Context context) {
		switch (new uk.co.priraro.util.image.DisplayUtils().getOrientation(context)) {
		case Configuration.ORIENTATION_PORTRAIT:
			return "portrait";
		case Configuration.ORIENTATION_LANDSCAPE:
			return "landscape";
		case Configuration.ORIENTATION_SQUARE:
			return "square";
		default:
			return "undefined";
		}
	}

	/**
	 * Whole pixels for a size in dp, with the context's display metrics.
	 */
	public static int dpToPixels(final Context context, final int dps) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
	}
}

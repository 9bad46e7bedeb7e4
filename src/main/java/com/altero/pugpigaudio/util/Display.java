/*
 * Converts density-independent pixels to pixels using the system display metrics, dropping any
 * fraction.
 */
package com.altero.pugpigaudio.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class Display {

    public static int dpToPixels(final int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, Resources.getSystem().getDisplayMetrics());
    }
}

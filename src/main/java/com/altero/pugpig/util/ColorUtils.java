/*
 * Chooses black or white text for a background colour by comparing contrast ratios.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Sentinel value for "no colour"; callers compare against it.
     */
    public static final int NO_COLOR_PROVIDED = 0x10101;

    public static int textColorForBackgroundColor(int bg) {
        // A transparent background or the sentinel always gets black text.
        if (bg == Color.TRANSPARENT || bg == ColorUtils.NO_COLOR_PROVIDED) {
            return Color.BLACK;
        }
        // Compare against the fully opaque background colour
        int opaqueBg = androidx.core.graphics.ColorUtils.setAlphaComponent(bg, 255);
        double contrastRatioWithWhite = androidx.core.graphics.ColorUtils.calculateContrast(Color.WHITE,opaqueBg);
        double contrastRatioWithBlack = androidx.core.graphics.ColorUtils.calculateContrast(Color.BLACK,opaqueBg);
        // Ties go to black.
        return	contrastRatioWithBlack >= contrastRatioWithWhite ?
                Color.BLACK : Color.WHITE;
    }
}

package com.altero.pugpig;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's bundled typefaces, chosen by the font_index attribute of EcoTextView, EcoButton and
 * EcoEditText. Index 1 is the first file below; 0 means the default font and is never passed in.
 * Typefaces are loaded from the assets once and then reused.
 */
public class Fonts {

    private static final String[] FONT_FILES = {
            "fonts/EcoNewRg.otf",
            "fonts/EcoNewBd.ttf",
            "fonts/ofsnbk__.ttf",
            "fonts/ofsnbd__.ttf",
            "fonts/ofsnbdi_.ttf",
            "fonts/ofsnbki_.ttf",
            "fonts/ofsnmd__.ttf",
    };

    private static final Typeface[] typefaces = new Typeface[FONT_FILES.length];

    /**
     * An index outside 1..7 leaves the view's typeface as it is.
     */
    public static void applyFont(TextView view, int index, int style) {
        if (index < 1 || index > FONT_FILES.length) {
            return;
        }
        Typeface typeface;
        synchronized (typefaces) {
            typeface = typefaces[index - 1];
            if (typeface == null) {
                typeface = Typeface.createFromAsset(view.getContext().getAssets(), FONT_FILES[index - 1]);
                typefaces[index - 1] = typeface;
            }
        }
        view.setTypeface(typeface, style);
    }
}

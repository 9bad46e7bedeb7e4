package com.altero.pugpig.ui;

import android.graphics.Typeface;

/**
 * Mimic ios UIFont: a typeface and a size in pixels
 */
public class Font {
    public Typeface typeface;
    public float size;

    public Font(String family, int style, float size) {
        this(Typeface.create(family, style), size);
    }

    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }
}

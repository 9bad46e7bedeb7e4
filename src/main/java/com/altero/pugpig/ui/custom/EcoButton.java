/*
 * Button that can take a custom font from its layout: a font index read from its own styleable
 * attribute is passed to Fonts.applyFont after construction.
 */
package com.altero.pugpig.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.altero.pugpig.Fonts;

import com.altero.pugpig.products.lib.R;

public class EcoButton extends AppCompatButton
{
    public EcoButton(Context context)
    {
        this(context, null);
    }

    public EcoButton(Context context, AttributeSet attrs)
    {
        // The AppCompat button style is the default style attribute, so without a style the view
        // is themed as a normal button.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public EcoButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        int fontIndex = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EcoButton);
            fontIndex = a.getInt(0, 0);
            a.recycle();
        }

        // Index 0, the default when the attribute or the whole attribute set is missing, keeps the
        // theme's font.
        if (fontIndex > 0) Fonts.applyFont(this, fontIndex, 0);
    }
}

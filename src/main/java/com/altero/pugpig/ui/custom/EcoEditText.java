/*
 * Edit text that applies a custom font chosen by an index attribute in its layout, read and
 * applied the same way as in the button and text view of this package.
 */
package com.altero.pugpig.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.altero.pugpig.Fonts;

import com.altero.pugpig.products.lib.R;

public class EcoEditText extends AppCompatEditText
{
	public EcoEditText(Context context) {
		this(context, null);
	}

	public EcoEditText(Context context, AttributeSet attrs) {
		// The platform edit text style is the default style attribute when none is given.
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public EcoEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		int fontIndex = 0;
		if (attrs != null) {
			// Only a positive index applies a font; a null attribute set leaves it at 0.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EcoEditText);
			fontIndex = a.getInt(0, 0);
			a.recycle();
		}

		if (fontIndex > 0) {
			Fonts.applyFont(this, fontIndex, 0);
		}
	}
}

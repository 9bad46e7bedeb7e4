/*
 * A ToggleButton that applies the app's bold sans typeface in each constructor; the two-argument
 * form passes -1 as the default style to the three-argument one.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import uk.co.priraro.application.EconomistApplication;

public class AudioTabItem extends ToggleButton {

    public AudioTabItem(Context context) {
        super(context);
        setTypeface(EconomistApplication.getSansBold());
    }

    public AudioTabItem(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AudioTabItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansBold());
    }

}

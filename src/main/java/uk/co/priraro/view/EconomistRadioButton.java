/*
 * A RadioButton that sets the app's regular sans typeface in each of its three constructors; its
 * two-argument form calls RadioButton's own two-argument constructor, so it keeps that class's
 * default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import uk.co.priraro.application.EconomistApplication;

public class EconomistRadioButton extends RadioButton {

    public EconomistRadioButton(Context context) {
        super(context);
        setTypeface(EconomistApplication.getSansRegular());
    }

    public EconomistRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(EconomistApplication.getSansRegular());
    }

    public EconomistRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansRegular());
    }
}

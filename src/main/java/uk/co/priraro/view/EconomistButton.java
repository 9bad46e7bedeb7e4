/*
 * A Button that sets the app's bold sans typeface in every constructor; the two-argument form
 * delegates to the three-argument one with -1 as the default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import uk.co.priraro.application.EconomistApplication;

public class EconomistButton extends Button {

    public EconomistButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EconomistButton(Context context) {
        super(context);
        setTypeface(EconomistApplication.getSansBold());
    }

    public EconomistButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansBold());
    }

}

/*
 * A Button that takes the app's bold sans typeface in its two- and three-argument constructors;
 * the two-argument form passes -1 as the default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import uk.co.priraro.application.EconomistApplication;

public class EcoBoldButton extends Button {

    public EcoBoldButton(Context context) {
        super(context, null, -1);
    }

    public EcoBoldButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EcoBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansBold());
    }

}

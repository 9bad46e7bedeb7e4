/*
 * A TextView with the app's regular sans typeface, set in the three-argument constructor; the
 * two-argument constructor used by XML inflation delegates there with -1 as the default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.co.priraro.application.EconomistApplication;

public class EcoRegularText extends TextView {

    public EcoRegularText(Context context) {
        super(context, null, -1);
    }

    public EcoRegularText(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EcoRegularText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansRegular());
    }

}

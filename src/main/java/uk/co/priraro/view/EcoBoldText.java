/*
 * A TextView that sets the app's bold sans typeface in its three-argument constructor, which the
 * two-argument form used by XML inflation reaches with -1 as the default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.co.priraro.application.EconomistApplication;

public class EcoBoldText extends TextView {

    public EcoBoldText(Context context) {
        super(context, null, -1);
    }

    public EcoBoldText(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EcoBoldText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansBold());
    }

}

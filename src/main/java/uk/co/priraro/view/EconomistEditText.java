/*
 * An EditText using the app's regular sans typeface, set in the three-argument constructor, which
 * the two-argument constructor reaches with -1 as the default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import uk.co.priraro.application.EconomistApplication;

public class EconomistEditText extends EditText {

    public EconomistEditText(Context context) {
        super(context, null, -1);
    }

    public EconomistEditText(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EconomistEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansRegular());
    }

}

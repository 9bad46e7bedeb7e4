/*
 * A CheckedTextView that takes the app's bold sans typeface when built through its two- or
 * three-argument constructor, the first of which passes -1 as the default style.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import uk.co.priraro.application.EconomistApplication;

public class EcoBoldCheckedText extends CheckedTextView {

    public EcoBoldCheckedText(Context context) {
        super(context, null, -1);
    }

    public EcoBoldCheckedText(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EcoBoldCheckedText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(EconomistApplication.getSansBold());
    }

}

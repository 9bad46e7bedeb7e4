package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView with a foreground drawable, such as a ripple, drawn over the image. The
 * foreground follows the pressed state and the touch position.
 */
public class RippleImageView extends AppCompatImageView {

    public RippleImageView(Context context) {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForegroundResource(int resId) {
        setForeground(resId != 0 ? getContext().getDrawable(resId) : null);
    }
}

package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout whose size is the one it is given: its children are placed at their frames
 * but do not make it grow, so it can serve as the fixed-size content of a ScrollView or cover.
 */
public class FixedAbsoluteLayout extends AbsoluteLayout {

    public FixedAbsoluteLayout(Context context) {
        super(context);
    }

    public FixedAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}

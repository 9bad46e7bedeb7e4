/*
 * Toolbar with a back navigation icon and a blank logo. setLogo ignores the requested resource and
 * uses empty_logo. onLayout sets the back icon again after every layout, so no other navigation
 * icon stays.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.priraro.R;

public final class NoLogoToolbar extends PPToolbar {

    public NoLogoToolbar(Context context) {
        super(context);
    }

    public NoLogoToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoLogoToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setNavigationIcon(R.drawable.back);
    }

    @Override
    public void setLogo(int resId) {
        super.setLogo(R.drawable.empty_logo);
    }

}

/*
 * Toolbar that hides both title and logo and shows a back navigation icon. setTitle always passes
 * an empty string, and setLogo swaps any resource for empty_logo. The back icon is set again on
 * every layout pass, replacing any navigation icon set elsewhere.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.priraro.R;

public class NoLogoAndTitleToolbar extends PPToolbar {

    public NoLogoAndTitleToolbar(Context context) {
        super(context);
    }

    public NoLogoAndTitleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoLogoAndTitleToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setNavigationIcon(R.drawable.back);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle("");
    }

    @Override
    public void setLogo(int resId) {
        super.setLogo(R.drawable.empty_logo);
    }

}

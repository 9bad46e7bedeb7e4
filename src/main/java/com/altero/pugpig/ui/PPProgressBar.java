/*
 * Progress bar styled from the app theme that can swap its animated indeterminate spinner for a
 * fixed, theme-tinted image; in development mode this swap is scheduled once after creation, and
 * during automated testing it happens on every visibility change.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPDispatchUtils;

public class PPProgressBar extends ProgressBar {
    public PPProgressBar(Context context) {
        super(context);
        init(this,context, null);
    }

    private void init(View view, Context context, AttributeSet attributeSet) {
        PPTheme.styleViewFromAttributeSet(view, context, attributeSet);
        if (PPConfig.isDevelopmentMode()) {
            // Schedules stopSpinner by its method name after a delay of 10.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "stopSpinner", null, 10);
        }

    }

    private void stopSpinner() {
        if (isIndeterminate()) {
            // Only indeterminate bars change: the moving drawable becomes transparent and a static
            // image, tinted with the theme's PrimaryColor, is drawn as the background instead.
            super.setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT));
            Drawable drawable = DeprecatedUtils.getDrawable(this.getResources(), R.drawable.spinner_stopped, null);
            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(PPTheme.currentTheme().colorForKey("PrimaryColor"), BlendModeCompat.SRC_ATOP));
            setBackground(drawable);
        }
    }

    @Override public void setVisibility(int visibility) {
        // Runs before the visibility changes, so a bar shown during automated tests does not
        // animate.
        if (AppDelegate.isAutomatedTesting) {
            stopSpinner();
        }
        super.setVisibility(visibility);
    }

    public PPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this,context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this,context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(this,context, attrs);
    }
}

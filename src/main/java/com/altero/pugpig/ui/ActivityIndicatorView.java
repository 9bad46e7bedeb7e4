/*
 * A layout that shows one large, centred, spinning progress indicator. Every constructor runs
 * init, which centres children and builds the spinner for a black colour. setStyleForColor can be
 * called again later to swap the spinner for one whose style suits a different colour.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * View to display on background as activity indicator
 *
 */

public class ActivityIndicatorView extends RelativeLayout {
    private ProgressBar progressView;

    // ********************************************************************************* ActivityIndicatorView (public)
    public ActivityIndicatorView(Context context) {
        super(context);
        this.init();
    }

    // ********************************************************************************* ActivityIndicatorView (public)
    public ActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    // ********************************************************************************* ActivityIndicatorView (public)
    public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    // ********************************************************************************* init (private)
    private void init() {
        this.setGravity(Gravity.CENTER);
        this.setStyleForColor(Color.BLACK);
    }

    // ********************************************************************************* setStyleForColor (public)
    public void setStyleForColor(int color) {
        // Color.colorToHSV fills hue, saturation and value; only hsv[2], the value (0 to 1), is
        // used below.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Fixed 40-unit square scaled by ViewUtils.screenDensity(), e.g. 80 pixels when that
        // returns 2.0.
        int dimension = (int) (ViewUtils.screenDensity() * 40);
        // Only a colour at full value (1.0) picks the inverse style, e.g. white; black has value 0
        // and gets progressBarStyleLarge.
        int style = hsv[2] < 1.0 ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleLargeInverse;

        // Removes the previous spinner so repeated calls replace it rather than stacking several
        // in the layout.
        if (progressView != null) {
            removeViewInLayout(progressView);
        }
        // A ProgressBar's style is fixed when it is constructed, so a style change needs a new
        // instance.
        progressView = new ProgressBar(getContext(), null, style);
        addView(progressView, new RelativeLayout.LayoutParams(dimension, dimension));
    }

}

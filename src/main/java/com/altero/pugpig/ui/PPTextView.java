/*
 * A themed text view that can limit its line count to fit its laid-out height, or hide itself when
 * not even one line fits. While auto-fit is on, onLayout posts the height inside the padding to
 * autoFitToHeight after each layout, and that method sets the maximum lines or the visibility.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class PPTextView extends AppCompatTextView {
    private boolean autoFitMaxLines = false;
    private int autoFitMaxLinesHeight = 0;

    public PPTextView(Context context) {
        super(context);
        PPTheme.styleViewFromAttributeSet(this, context, null);
    }

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    public PPTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    /*
    Utility methods
     */

    private void autoFitToHeight(int height) {
        // Caching the last height stops repeated layouts at the same size from resetting lines and
        // visibility; a 100 pixel height with 24 pixel lines gives 4 lines, while 20 gives 0 and
        // hides the view.
        if (autoFitMaxLinesHeight != height) {
            autoFitMaxLinesHeight = height;

            int maxLines = height / getLineHeight();
            if (maxLines > 0) {
                setMaxLines(maxLines);
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    public void autoFit(boolean truncateToFitElseHide) {
        autoFitMaxLines = truncateToFitElseHide;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (autoFitMaxLines) {
            final int height = bottom - top - getPaddingTop() - getPaddingBottom();
            // Posting defers the change until after the current layout pass, since setMaxLines
            // asks for a new layout.
            post(new Runnable() {
                @Override
                public void run() {
                    PPTextView.this.autoFitToHeight(height);
                }
            });
        }
    }

    public void setFont (Font font) {
        setTypeface(font.typeface);
        setFontSize(font.size);
    }

    public void setFontSize(float fontSize) {
        // The size is taken in raw pixels, not scaled units.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
}

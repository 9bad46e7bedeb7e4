/*
 * Helper that positions an Android view inside an AbsoluteLayout by replacing its layout params.
 */
package com.altero.pugpig.panemanagement;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.ui.Rect;

class ViewUtils {

    // Position the view at the given frame, only updating the layout params when they change
    static void setViewFrame(View view, Rect frame) {
        // The casts truncate any fraction, so a width of 767.9 becomes 767 before the comparison
        // below.
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                (int) frame.size.width, (int) frame.size.height,
                (int) frame.origin.x, (int) frame.origin.y
        );

        AbsoluteLayout.LayoutParams existingLayoutParams = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // Skipping setLayoutParams when nothing changed avoids the layout request it triggers.
        // Missing params are always replaced.
        if ((existingLayoutParams == null) ||
                (layoutParams.x != existingLayoutParams.x) ||
                (layoutParams.y != existingLayoutParams.y) ||
                (layoutParams.width != existingLayoutParams.width) ||
                (layoutParams.height != existingLayoutParams.height)) {
            view.setLayoutParams(layoutParams);
        }
    }
}

package com.altero.pugpig.ui;

import android.widget.FrameLayout;

/**
 * Lets a PPPopover show, hide, resize or destroy itself through its manager.
 */
public interface PPPopoverDelegate {
    void destroy();

    void hide();

    void show();

    void setLayoutParams(FrameLayout.LayoutParams layoutParams);
}

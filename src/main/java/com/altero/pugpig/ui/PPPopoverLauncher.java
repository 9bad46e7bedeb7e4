/*
 * Lets callers show a fragment as a popover at a layout position, then hide or destroy it by the
 * returned id.
 */
package com.altero.pugpig.ui;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public interface PPPopoverLauncher {
    String presentPopover(@NonNull Fragment popover, FrameLayout.LayoutParams position, String presentationStyle);
    void destroyPopover(String popoverId);
    void hidePopover(String popoverId);
}

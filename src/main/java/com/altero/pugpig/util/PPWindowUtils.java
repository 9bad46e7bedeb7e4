/*
 * Window helpers that act on the application's top activity. They read status and navigation bar
 * heights from the app's dimension resources, hide the soft keyboard, pad a content view for the
 * system bars by orientation, and switch the system UI visibility flags. The padding and flag
 * changes are both gated by the static toggleSystemBars switch and do nothing while it is false.
 * Methods that need a top activity return 0 or do nothing when there is none.
 */
package com.altero.pugpig.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

public class PPWindowUtils {
    /**
     * Shared switch for resizeContainerForSystemBars and showSystemBars; while it is false, both
     * return at once.
     */
    private static boolean toggleSystemBars = false;

    public static int getNavigationBarHeight() {
        Activity topAcivity = Application.topActivity();
        if (topAcivity == null)
            return 0;

        int navigationBarID = R.dimen.navigation_bar_height;
        // A non-positive resource id yields 0 instead of a resource lookup.
        return ((navigationBarID > 0) ? topAcivity.getResources().getDimensionPixelSize(navigationBarID) : 0);
    }

    private static int getStatusBarHeight() {
        Activity topAcivity = Application.topActivity();
        if (topAcivity == null)
            return 0;

        int statusBarID = R.dimen.status_bar_height;
        return ((statusBarID > 0) ? topAcivity.getResources().getDimensionPixelSize(statusBarID) : 0);
    }

    public static void hideKeyboard(Activity topLevelActivity) {
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Records whether the first attempt hid the keyboard, so the fallback below runs only when
        // it did not.
        boolean hidden = false;

        if (topLevelActivity != null) {
            View currentFocus = topLevelActivity.getCurrentFocus();
            if (currentFocus != null)
                hidden = imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // Fall back to whichever view has focus in the top view controller.
        if (!hidden && Application.topViewController() != null) {
            // The top view controller is cast to Activity, so it must be one for this path to
            // work.
            View currentFocus = ((Activity)Application.topViewController()).getCurrentFocus();
            if (currentFocus != null)
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    public static void resizeContainerForSystemBars(View contentView, int toInterfaceOrientation) {
        if (!toggleSystemBars)
            return;

        // Landscape leaves the bottom padding at 0, while portrait also reserves the navigation
        // bar height at the bottom.
        if (toInterfaceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // no padding for the navigation bar
            contentView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
        else {
            contentView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
        }
    }

    @SuppressLint("InlinedApi")
    private static void setSystemUiFlagsPerApi(boolean fadeIn, Activity topActivity) {
        // Hiding sets immersive fullscreen, so the status bar disappears while content stays laid
        // out behind it. Fading in keeps the stable fullscreen layout but clears the hide flags,
        // so the bars return without the content moving.
        if (!fadeIn) {
            topActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            topActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public static void showSystemBars(boolean fadeIn) {
        if (!toggleSystemBars)
            return;

        Activity topActivity = Application.topActivity();
        if (topActivity == null)
            return;

        setSystemUiFlagsPerApi(fadeIn, topActivity);
    }

}

/*
 * Toolbar icon that is always visible and opens HelpActivity with a slide-in-from-right transition
 * when clicked. Each click also flips a selected flag, mirrors it on the toolbar icon, and shows
 * or hides an optional custom popover view.
 */
package com.altero.pugpig.ui.toolbar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.altero.pugpig.activity.HelpActivity;

import java.util.Map;

import uk.co.priraro.R;

public class HelpToolbarIcon extends AbstractToolbarIcon {
    private boolean selected = false;
    private View customPopoverView = null;

    @Override
    public int iconResourceID(String iconName) {
        if (iconName!=null && iconName.startsWith("helptoolbaricon"))
            return android.R.drawable.ic_menu_help;
        return 0;
    }

    @Override
    public boolean handleClick(String iconName) {
        // FLAG_ACTIVITY_NEW_TASK lets the launch go through the toolbar's context.
        toolbar.getContext().startActivity(new Intent(toolbar.getContext(), HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ((Activity)toolbar.getContext()).overridePendingTransition(R.anim.entry_slide_in_right, R.anim.entry_slide_out_left);
        // Toggles rather than sets, so the state alternates with each click: true on the first,
        // false on the second.
        selected = !selected;
        toolbar.setIconSelectedState(iconName, selected);
        showPopover(selected);
        return true;
    }

    @Override
    public int iconAction(String iconName) {
        return PPToolbarIconsHelper.iconAction(iconName);
    }

    private void showPopover(boolean show) {
        // Without a custom view the selection change only affects the icon state.
        if (customPopoverView!=null)
            customPopoverView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean iconVisible(String iconName) {
        return true;
    }

    @Override
    public int selectedIconResourceID(String iconName) {
        return android.R.drawable.ic_menu_help;
    }

    @Override
    public int textResourceID(String iconName) {
        return R.string.help;
    }

    @Override
    public boolean updateWithContext(String iconName, Map context) {
        return false;
    }

}

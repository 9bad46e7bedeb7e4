/*
 * Configures an activity's action bar so that a view inflated from a layout takes the place of the
 * built-in title. The variants that take a title write that text into the view's text field. The
 * home-up variants run the matching title setup and then turn on the up affordance. The welcome
 * setup uses its own layout and also hides the home icon. Each method assumes the activity already
 * has an action bar.
 */
package uk.co.priraro.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import uk.co.priraro.R;

public class ActionBarUtil {

    public static void setupCustomTitle(final Activity activity) {
        final ActionBar actionBar = activity.getActionBar();
        // Both steps are needed: the built-in title is hidden, and custom display is enabled so
        // that the inflated view appears in its place.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(activity.getLayoutInflater().inflate(R.layout.actionbar_custom_title, null));
    }

    public static void setupCustomTitleWithHomeUpEnabled(final Activity activity) {
        setupCustomTitle(activity);
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void setupCustomTitle(final Activity activity, final String title) {
        final ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // The view is inflated without a parent and filled in before it is attached. The layout
        // must contain the text field id used below, or the lookup and cast fail.
        View customView = activity.getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
        TextView customTextView = (TextView) customView.findViewById(R.id.actionbar_custom_font);
        customTextView.setText(title);
        actionBar.setCustomView(customView);
    }

    public static void setupCustomTitleWithHomeUpEnabled(final Activity activity, final String title) {
        setupCustomTitle(activity, title);
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void setupWelcomeTitle(final Activity activity) {
        final ActionBar actionBar = activity.getActionBar();
        // Unlike the title setups, the welcome bar also hides the home icon, so only the custom
        // view is shown.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(activity.getLayoutInflater().inflate(R.layout.actionbar_custom_welcome, null));
    }
}

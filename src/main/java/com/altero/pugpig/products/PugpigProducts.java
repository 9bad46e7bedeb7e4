/*
 * Static helpers that forward content font size, night mode and internal URI routing to the
 * current app delegate, returning 0 or false when there is no delegate. Night mode is read
 * straight from user defaults under KGNightMode, and external URLs go to the browser helper.
 */
package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

public class PugpigProducts {

    private static AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    public static int contentFontSize() {
        return appDelegate() != null ? appDelegate().contentFontSize() : 0;
    }

    public static boolean contentNightMode() {
        // Read from user defaults rather than the delegate, so it works even with no delegate.
        return new UserDefaults().boolForKey("KGNightMode");
    }

    public static boolean handleURI(Uri uri) {
        return (appDelegate() != null) && appDelegate().routeInternalAppUri(uri);
    }

    public static boolean openURL(URL url) {
        return PPBrowserHelper.openURL(url);
    }

    public static boolean  setContentFontSize(int fontSize) {
        return appDelegate() != null ? appDelegate().setContentFontSize(fontSize) : false;
    }

    public static boolean setContentNightMode(boolean nightMode) {
        return appDelegate() != null ? appDelegate().setNightMode(nightMode) : false;
    }
}

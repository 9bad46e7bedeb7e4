/*
 * Looks up app resources through the context held by PugpigAudioPlayer, so code without a context
 * of its own can reach them. A lookup by name gives id 0 when no context is set or the name does
 * not exist in the app package; the string and drawable lookups then return null.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class ResourceUtil {

    private static int getIdentifier(final String name, final String defType) {
        Context context = PugpigAudioPlayer.getContext();

        int id = 0;

        if (context != null) {
            // Searches the app's own package, so names must match resources packaged with the
            // application.
            id = context.getResources().getIdentifier(name, defType, context.getPackageName());
        }

        return id;
    }

    public static int getId(final String resName) {
        return getIdentifier(resName, "id");
    }

    public static int getLayoutId(final String resName) {
        return getIdentifier(resName, "layout");
    }

    public static Resources getResources() {
        return PugpigAudioPlayer.getContext() != null ? PugpigAudioPlayer.getContext().getResources() : null;
    }

    public static String getString(final int resId) {
        String string = null;

        Context context = PugpigAudioPlayer.getContext();
        if (context != null) {
            // With a context present, an unknown resource id throws Resources.NotFoundException
            // rather than returning null.
            string = context.getResources().getString(resId);
        }

        return string;
    }

    public static Drawable getDrawable(final String resName) {
        Drawable drawable = null;
        int id = getIdentifier(resName, "drawable");
        // An id of zero means no context or no such name, so the drawable stays null.
        if (id != 0) {
            Resources resources = PugpigAudioPlayer.getContext().getResources();
            // A fresh theme has no style applied, so theme attributes inside the drawable are not
            // resolved against the activity theme.
            drawable = ResourcesCompat.getDrawable(resources, id, resources.newTheme());
        }
        return drawable;
    }
}

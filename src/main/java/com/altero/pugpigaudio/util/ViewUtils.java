/*
 * Opens the system share chooser with an item's user-defined URL as plain text and its title as
 * the subject.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpigaudio.domain.AudioItem;

public class ViewUtils {

    public static void shareAudio(final Context context, final AudioItem item) {
        if (context != null && item != null) {
            String url = item.getUserDefineUrl();

            // Empty or file: URLs stop here without showing anything, as does a null context or
            // item.
            if (!UriUtil.isShareable(url))
                return;

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
            share.putExtra(Intent.EXTRA_TEXT, url);

            context.startActivity(Intent.createChooser(share, null));
        }
    }
}

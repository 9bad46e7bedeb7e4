/*
 * Tells file: URIs apart from others; a string counts as shareable only when it is non-empty and
 * not a file: URI.
 */
package com.altero.pugpigaudio.util;

import android.net.Uri;
import android.text.TextUtils;

public class UriUtil {

    public static boolean isLocalFile(Uri uri) {
        // The scheme comparison is case-sensitive, and a URI without a scheme is not a local file.
        return uri != null && uri.getScheme() != null && uri.getScheme().equals("file");
    }

    public static boolean isShareable(final String uriString) {
        return !TextUtils.isEmpty(uriString) && !isLocalFile(Uri.parse(uriString));
    }

}

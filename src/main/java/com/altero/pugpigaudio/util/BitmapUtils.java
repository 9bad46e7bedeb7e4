/*
 * Turns Base64 text into a Bitmap, returning null for null or empty input.
 */
package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

public class BitmapUtils {

    public static Bitmap decodeBitmapFromString(final String imageString) {
        Bitmap bitmap;

        if (TextUtils.isEmpty(imageString)) {
            return null;
        }

        // Flag 0 is Base64.DEFAULT; BitmapFactory returns null when the bytes are not a decodable
        // image.
        final byte[] decodedByte = Base64.decode(imageString, 0);
        bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

        return bitmap;
    }
}

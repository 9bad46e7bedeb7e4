package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;

import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Writes the bitmap to the stream as a lossless PNG. Returns false when it cannot be written.
     */
    public static boolean compress(final Bitmap bitmap, final OutputStream outputStream) {
        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    }
}

/*
 * Wraps Android bitmap creation, decoding, scaling, drawing and compression so that an
 * OutOfMemoryError gives a null result instead of a crash. The create, scale and decode wrappers
 * also log the error and ask the top activity to release memory. Size-limited loading uses two
 * passes: a bounds-only decode reads the dimensions, then calculateInSampleSize picks a
 * power-of-two downsampling factor for the real decode. preferredConfig is shared static state
 * that applies to decodeFile and loadScaledBitmap.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Mutable and shared, so a change affects every later decodeFile and loadScaledBitmap call;
     * RGB_565 stores no alpha channel.
     */
    public static Bitmap.Config	preferredConfig = Bitmap.Config.RGB_565;

    /**
     * Needs options.outWidth and outHeight from a bounds-only decode. It doubles the factor only
     * while both half-dimensions divided by it still exceed the target, so both decoded dimensions
     * stay larger than the target. Example: 4000x3000 toward 1000x750 has halves 2000x1500; at
     * factor 1, 2000 > 1000 and 1500 > 750, so the factor becomes 2; at 2, 1000 > 1000 fails, so 2
     * is returned and the image decodes to 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {

        // Raw height and width of image
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits in both dimensions is decoded at full size.
        if (imageHeight <= height && imageWidth <= width)
            return inSampleSize;

        final int halfHeight = imageHeight / 2;
        final int halfWidth = imageWidth / 2;

        while ((halfHeight / (inSampleSize)) > height && (halfWidth / (inSampleSize)) > width)
            inSampleSize *= 2;

        return inSampleSize;
    }

    /**
     * Float sizes are truncated toward zero, so 99.9 becomes 99. Both OutOfMemoryError and
     * NullPointerException are logged, trigger the low-memory notice and return null.
     */
    public static Bitmap createBitmap(float width, float height, Bitmap.Config config) {
        int w = (int)width, h = (int)height;
        try {
            return Bitmap.createBitmap(w, h, config);
        }
        catch (OutOfMemoryError e) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", e);
            outOfMemory();
            return null;
        }
        catch (NullPointerException e) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", e);
            outOfMemory();
            return null;
        }
    }

    /**
     * Uses bilinear filtering and truncates the target size like createBitmap does.
     */
    public static Bitmap createScaledBitmap(Bitmap srcImage, Size toSize) {
        try {
            return Bitmap.createScaledBitmap(srcImage,(int)toSize.width,(int)toSize.height,true);
        } catch (OutOfMemoryError e) {
            Helper.Log("Exception in Bitmap.createScaledBitmap: %s", e);
            outOfMemory();
            return null;
        }
    }

    /**
     * Null data returns null without logging; only an OutOfMemoryError triggers the low-memory
     * notice.
     */
    public static Bitmap decodeByteArray(final byte[] data) {
        if (data == null)
            return null;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", e);
            outOfMemory();
            return null;
        }
    }

    public static Bitmap decodeByteArrayWithSizeLimit(final byte[] data, final int maxW, int maxH) {
        if (data == null)
            return null;

        // Try to sample the incoming data
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads just the header and allocates no pixels, which is why it sits
        // outside the try.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data,0,data.length,options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // With maxW=1000 and maxH=750, a 4000x3000 image gets factor 2. An image within both
        // limits decodes at factor 1.
        if (imageHeight > maxH || imageWidth > maxW)
            options.inSampleSize = calculateInSampleSize(options,maxW,maxH);
        else
            options.inSampleSize = 1;

        // Has to be reset; otherwise the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", e);
            outOfMemory();
            return null;
        }
    }

    /**
     * Decodes at full size in preferredConfig, with no downsampling.
     */
    public static Bitmap decodeFile(String pathName) {
        try {
            BitmapFactory.Options 	options = new BitmapFactory.Options();
            options.inPreferredConfig = preferredConfig;
            return BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError e) {
            Helper.Log("Exception in BitmapFactory.decodeFile: %s", e);
            outOfMemory();
            return null;
        }
    }

    /**
     * Stretches the whole image to fill rect, whose float edges are truncated to ints, and draws
     * it with no Paint.
     */
    public static void drawInRect(Bitmap image, Rect rect, Canvas canvas) {
        canvas.drawBitmap(image, new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight()),
                new android.graphics.Rect((int)rect.origin.x,(int)rect.origin.y,(int)(rect.origin.x + rect.size.width),(int)(rect.origin.y + rect.size.height)),null);
    }

    /**
     * A width or height of -1 means load at full size. Bounds are read by path, but the pixels
     * come from the already opened stream's descriptor. Any Exception or Error, including
     * OutOfMemoryError, gives null. Unlike the other decoders, this one doesn't call outOfMemory.
     */
    public static Bitmap loadScaledBitmap(String path, Size toSize) {
        FileInputStream is = null;
        Bitmap b = null;
        try {
            is = new FileInputStream(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = preferredConfig;

            if (toSize.width != -1 && toSize.height != -1) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path,options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options, (int)toSize.width, (int)toSize.height);
                b = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
            }
            else {
                // Just Load the bitmap directly
                b = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
            }
        } catch (Exception |Error e3) {
            // Catching exceptions (e.g. FileNotFoundException) and errors (e.g. OutOfMemoryError)
            b = null;
        } finally {
            // Closes the stream whether or not decoding succeeded; a failure to close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        return b;
    }

    /**
     * Posts to the main queue because the failing call may be on any thread, and onLowMemory is an
     * Activity callback. Nothing is posted when there is no top activity.
     */
    private static void outOfMemory() {
        final Activity activity = Application.topActivity();
        if (activity != null) {
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    activity.onLowMemory();
                } });
        }
    }

    /**
     * Returns compress's own result, or false for null arguments or an I/O error; compress is
     * quality 0–100 for lossy formats.
     */
    public static boolean writeToFile(Bitmap image, String fileName, Bitmap.CompressFormat pngFormat, int compress) {
        if (image == null || fileName == null)
            return false;

        try {
            FileOutputStream bitmapFileHandle = new FileOutputStream(fileName);
            boolean res = image.compress(pngFormat,compress,bitmapFileHandle);
            bitmapFileHandle.close();
            return res;
        } catch (IOException e) {
            return false;
        }
    }
}

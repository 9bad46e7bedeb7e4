/*
 * Decodes bitmaps from app assets or any stream at a power-of-two sample size, chosen so the
 * result stays at least as large as a requested size. The order of calls is
 * optimalAssetInSampleSize, which reads only the image bounds, then loadScaledAssetBitmap with the
 * value it returned. Each of these opens and closes its own asset stream, because a bounds-only
 * decode consumes the stream. Every method catches exceptions and Errors, such as
 * OutOfMemoryError, and then returns null or a sample size of 1.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

public class PPBitmapUtils {
    /**
     * Keeps doubling the sample size while half the image, divided by it, still leaves both sides
     * at or above the target. Example: 4000x3000 to 1000x750 gives halves 2000x1500. Sizes 1 and 2
     * pass (1000 and 750 still meet the target), 4 fails (500), so the result is 4 and the decode
     * is 1000x750. comparisonScale scales the target first.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight, float comparisonScale) {
        int comparisonHeight = (int) (reqHeight * comparisonScale);
        int comparisonWidth = (int) (reqWidth * comparisonScale);

        // A non-positive target would never end the halving loop below
        if (comparisonHeight <= 0 || comparisonWidth <= 0) {
            return 1;
        }

        int inSampleSize = 1;

        // If either side already fits within the target, the image is decoded at full size.
        if (height > comparisonHeight && width > comparisonWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= comparisonHeight
                    && (halfWidth / inSampleSize) >= comparisonWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap loadScaledAssetBitmap(String filename, int inSampleSize) {
        InputStream istr = null;
        Bitmap b = null;

        try {
            istr = Application.assets().open(filename);
            b = PPBitmapUtils.loadScaledBitmap(istr, inSampleSize);
        } catch (Exception e) {

        } catch (java.lang.Error e) {

        }
        finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }

        // Null when the asset is missing, cannot be decoded, or runs out of memory while decoding.
        return b;
    }

    public static Bitmap loadScaledBitmap(@NonNull InputStream istr, int inSampleSize) {
        Bitmap b = null;

        try {
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The pixel format comes from a shared setting in BitmapUtils.
            options.inPreferredConfig = BitmapUtils.preferredConfig;
            options.inSampleSize = inSampleSize;
            b = BitmapFactory.decodeStream(istr, null, options);
        } catch (Exception e) {

        } catch (java.lang.Error e) {

        }
        return b;
    }

    public static int optimalAssetInSampleSize(String filename, int width, int height) {
        InputStream istr = null;
        int inSampleSize = 1;

        try {
            istr = Application.assets().open(filename);
            inSampleSize = optimalBitmapInSampleSize(istr, width, height);
        } catch (Exception e) {

        } catch (Error e) {

        }
        finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }

        // Stays 1 when the asset cannot be opened or measured.
        return inSampleSize;
    }

    public static int optimalBitmapInSampleSize(@NonNull InputStream istr, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads only the header: no pixel memory is allocated and no bitmap is returned.
            BitmapFactory.decodeStream(istr, null, options);

            // Calculate inSampleSize
            int width = options.outWidth;
            // These are -1 when the header cannot be read, which makes calculateInSampleSize
            // return 1.
            int height = options.outHeight;
            PPLog.Log("Bitmap dimensions: %s x %s", width, height);
            inSampleSize = PPBitmapUtils.calculateInSampleSize(width, height, reqWidth, reqHeight, 1.0f);
        } catch (Exception e) {

        } catch (java.lang.Error e) {

        }

        return inSampleSize;
    }

}

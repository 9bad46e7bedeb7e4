/*
 * Caches decoded bitmaps read through the content resolver, keyed by URI string. Small covers are
 * scaled to a fixed 135 by 180 density-independent size and held through soft references, so the
 * collector can reclaim them; full bitmaps are held strongly until cleanImageCache. The full-image
 * map is locked only around lookups and inserts, so decoding runs outside the lock. Screen density
 * is read once in the constructor.
 */
package uk.co.priraro.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import uk.co.priraro.util.Log;

/**
 * Cache of images so they can be reused
 */
public class ImageCache {

  /**
   * An entry can remain after its bitmap has been reclaimed, so lookups must check the referenced
   * value as well as the key.
   */
  private final Map<String, SoftReference<Bitmap>> smallcoverCache = new HashMap<String, SoftReference<Bitmap>>();

  private final Map<String, Bitmap> imagecache = new HashMap<String, Bitmap>();

  private final DisplayUtils display;

  /**
   * Pixels per density-independent unit, multiplied into the small cover size.
   */
  private final float density;

  /**
   * Reads the screen density on creation so it is not looked up when used
   */
  public ImageCache(final Context context) {
    display = new DisplayUtils();
    DisplayMetrics dm = display.getDisplayMetrics(context);
    this.density = dm.density;
  }

  public final Bitmap getSmallCover(final Context context, final  String uri) {
    if (context == null) {
      return null;
    }

    // A key whose bitmap was reclaimed falls through and is decoded again.
    if (smallcoverCache.containsKey(uri)) {
      Bitmap b = smallcoverCache.get(uri).get();
      if (b != null) {
        return b;
      }
    }

    try {
      // decodeStream returns null when the data is not a decodable image, and nothing is cached
      // then.
      Bitmap unscaled = BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(Uri.parse(uri)));
      if (unscaled == null) {
        return null;
      }

      // At density 2.0 this gives a 270 by 360 pixel bitmap; the unscaled source is recycled once
      // the copy exists.
      Bitmap scaled = Bitmap.createScaledBitmap(unscaled, (int) (135 * density), (int) (180 * density), true/* filter */);
      unscaled.recycle();
      smallcoverCache.put(uri, new SoftReference<Bitmap>(scaled));
      return scaled;
    }
    catch (FileNotFoundException e) {
      Log.e("Problem getting front Cover Image", e);
      return null;
    }
  }

  public final Bitmap getBitmap(final Context context, final Uri uri) {
    String uriStr = uri.toString();
    Bitmap result;
    // Two threads missing at once can both decode the same URI, and the later put wins.
    synchronized (imagecache) {
      if (imagecache.containsKey(uriStr)) {
        result = imagecache.get(uriStr);
        return result;
      }
    }

    try {
      result = BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(uri));
      // Only non-null results are stored here, so a failed decode is retried on the next call.
      if (result != null) {
        synchronized (imagecache) {
          imagecache.put(uriStr, result);
          return result;
        }
      }
    }
    catch (FileNotFoundException e) {
      Log.e("Problem getting front Cover Image", e);
    }
    return null;

  }

  /**
   * Get unscaled bitmap for the uri from the cache, decoding and caching it if not present
   *
   * @param context
   * @param uri
   * @return the bitmap for the uri, or null if it could not be read
   */
  public final Bitmap getUnscaledBitmap(final Context context, final Uri uri) {
    String uriStr = uri.toString();
    synchronized (imagecache) {
      if (imagecache.containsKey(uriStr)) {
        return imagecache.get(uriStr);
      }
    }
    Bitmap result = null;

    try {
      result = BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(uri));
      // Unlike getBitmap, a null result is stored, so later calls for that URI return null from
      // the map without trying again.
      synchronized (imagecache) {
        imagecache.put(uriStr, result);
      }
    }
    catch (FileNotFoundException e) {
      Log.e("Problem getting front Cover Image", e);
    }
    return result;
  }

  /**
   * Clears both maps so bitmaps are no longer held by this cache; nothing is recycled here.
   */
  public void cleanImageCache() {
    imagecache.clear();
    smallcoverCache.clear();
  }

}

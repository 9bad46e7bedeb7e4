/*
 * Wraps one playable audio source together with a JSON metadata object, and derives everything
 * else from that metadata. Construction decodes the optional encoded image into a Bitmap and
 * copies a fixed set of metadata keys into the analytics map. Both are computed once, so later
 * edits to the JSONObject returned by getMetadata change what the text getters return but not the
 * image or the analytics map. Title, subtitle, duration, image URI and user URL are read from the
 * metadata on each call, and optString gives an empty string for a missing key.
 */
package com.altero.pugpigaudio.domain;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpigaudio.util.BitmapUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class AudioItem {

    public static final String METADATA_ENCODED_IMAGE = "encoded_image";
    public static final String METADATA_USER_DEFINED_URL = "url_source";
    public static final String METADATA_TITLE = "title";
    public static final String METADATA_SUBTITLE = "subtitle";
    public static final String METADATA_DURATION = "length";
    public static final String METADATA_IMAGE_URI = "image_uri";

    /**
     * Returned by getDuration when the length key is absent, empty or not a whole number.
     */
    public static final long NO_DURATION = -1;

    private final HashMap<String, String> analyticDimensions;

    private Bitmap image;

    private final String id;
    private final Uri sourceUri;

    private final JSONObject metadata;
    /**
     * Gives the item a fresh random UUID string as its id, so two items built from the same source
     * and metadata have different ids.
     */
    public AudioItem(@NonNull final Uri audioUri, @NonNull final JSONObject metadata) {
        this(UUID.randomUUID().toString(), audioUri, metadata);
    }

    public AudioItem(@NonNull final String id, @NonNull final Uri audioUri, @NonNull final JSONObject metadata) {
        analyticDimensions = new HashMap<>();
        
        this.id = id;
        this.sourceUri = audioUri;
        this.metadata = metadata;

        // Both updates read the metadata, so they must run after it is assigned above.
        updateBitmapFromMetadata();
        updateAnalyticDimensionsFromMetadata();
    }

    /**
     * @return a copy of the current audio item.
     */
    public AudioItem copy() {
        // The copy shares the same Uri and JSONObject instances but gets a new random id, and it
        // recomputes its image and analytics map from the metadata.
        return new AudioItem(sourceUri, metadata);
    }

    /**
     * @return the analytics data related with this audio item.
     */
    public HashMap<String, String> getAnalyticDimensions() {
        return analyticDimensions;
    }

    /**
     * @return duration of the item, in seconds. Returns {@value #NO_DURATION} if unable to parse the duration
     */
    public long getDuration() {
        final String length = metadata.optString(METADATA_DURATION);
        if (!TextUtils.isEmpty(length)) {
            try {
                // A value such as "95" parses to 95, while "1:35" or "95.5" throws and falls
                // through to NO_DURATION.
                return Long.parseLong(length);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return NO_DURATION;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * @return the image {@link Uri} if provided with the audio item metadata, null otherwise.
     */
    public Uri getImageUri() {
        final String imageUri = metadata.optString(METADATA_IMAGE_URI);
        // An empty or missing key yields null rather than an empty Uri.
        return !TextUtils.isEmpty(imageUri) ? Uri.parse(imageUri) : null;
    }

    @NonNull
    public JSONObject getMetadata() {
        return metadata;
    }

    @NonNull
    public Uri getSourceUri() {
        return sourceUri;
    }

    public String getSubtitle() {
        return metadata.optString(METADATA_SUBTITLE);
    }

    @NonNull
    public String getTitle() {
        return metadata.optString(METADATA_TITLE);
    }

    public String getUserDefineUrl() {
        return metadata.optString(METADATA_USER_DEFINED_URL);
    }

    public void setImage(final Bitmap image) {
        this.image = image;
    }

    /**
     * Populate the analytic dimensions hashmap with the metadata of the item.
     */
    private void updateAnalyticDimensionsFromMetadata() {
        // The map is emptied first so that only keys present in the current metadata remain.
        analyticDimensions.clear();

        Iterator<String> iterator = metadata.keys();
        while (iterator.hasNext()) {
            final String method = iterator.next();
            // Only these five keys are kept, each stored as its optString text; the encoded image
            // and any other key are skipped.
            switch (method) {
                case METADATA_TITLE:
                case METADATA_SUBTITLE:
                case METADATA_DURATION:
                case METADATA_IMAGE_URI:
                case METADATA_USER_DEFINED_URL:
                    analyticDimensions.put(method, metadata.optString(method));
            }
        }
    }

    /**
     * Update the bitmap of the item based on the encoded image in the metadata.
     */
    private void updateBitmapFromMetadata() {
        // A missing key passes an empty string to the decoder; the result can be replaced later
        // through setImage.
        image = BitmapUtils.decodeBitmapFromString(metadata.optString(METADATA_ENCODED_IMAGE));
    }
}

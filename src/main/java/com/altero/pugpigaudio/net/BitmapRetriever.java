/*
 * Downloads an image from a URL on a background thread and passes the decoded bitmap, with its
 * URI, to a callback on the main thread. doInBackground fetches and decodes the image, and
 * onPostExecute delivers the result. A null bitmap reaches the callback when the URI is empty, the
 * connection fails or the data can't be decoded.
 */
package com.altero.pugpigaudio.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpigaudio.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapRetriever extends AsyncTask<Object, Object, Bitmap> {
    public interface OnMetadataRetrieved {
        void run(String bitmapUri, Bitmap bitmap);
    }

    private String bitmapUri;
    private OnMetadataRetrieved onMetadataRetrieved;

    public BitmapRetriever(@NonNull String bitmapUri, @NonNull OnMetadataRetrieved onMetadataRetrieved) {
        this.bitmapUri = bitmapUri;
        this.onMetadataRetrieved = onMetadataRetrieved;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // Checking cancellation first skips the network request for a task already cancelled;
        // TextUtils.isEmpty also treats a null URI as empty.
        if (!isCancelled() && !TextUtils.isEmpty(bitmapUri)) {
            Bitmap tempResult = null;

            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream inputStream = new URL(bitmapUri).openConnection().getInputStream()) {
                tempResult = BitmapFactory.decodeStream(inputStream);

                if (tempResult != null) {
                    BitmapUtil.compress(tempResult, new ByteArrayOutputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return tempResult;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The callback is skipped for a cancelled task.
        if (!isCancelled()) {
            onMetadataRetrieved.run(bitmapUri, bitmap);
        }
    }
}

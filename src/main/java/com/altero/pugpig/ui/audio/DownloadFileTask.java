/*
 * Downloads a URL to a local file on a background thread and reports back through a Listener.
 * doInBackground takes the source URL and the target path as its first two parameters. It reads
 * the body in 1024-byte chunks, publishes fractional progress, and returns the path on success or
 * null on any failure. AsyncTask then hands progress to onProgressUpdate and the result to
 * onPostExecute on the UI thread, which turn a non-null path into onDownloaded and null into
 * onDownloadFailed.
 */
package com.altero.pugpig.ui.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.altero.pugpig.util.FileManager;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Very simple AsyncTask for downloading an audio file from network address to a specific path.
 */
public class DownloadFileTask extends AsyncTask<String, Float, String> {

    public interface Listener {
        void onDownloadProgress(float percentage);
        void onDownloaded();
        void onDownloadFailed();
    }

    public static final String TAG = "DownloadFileTask";

    // report progress when this much (expressed as a ratio of 1.0) bytes were downloaded
    public static final float PROGRESS_TRASHOLD = 0.1f;

    /**
     * Called without a null check in onProgressUpdate and onPostExecute, so it must be non-null.
     */
    private Listener listener;

    /**
     * Initialize the DownloadFileTask
     * @param listener listener with download callbacks
     */
    public DownloadFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;

        // With fewer than two parameters nothing is downloaded and null is returned, so the
        // listener receives onDownloadFailed.
        if (params != null && params.length >= 2) {
            OutputStream output = null;
            InputStream input = null;
            try {
                URL url = new URL(params[0]);

                String path = params[1];

                URLConnection connection = url.openConnection();
                connection.connect();

                // Content length reported by the connection, used as the denominator of the
                // progress ratio below.
                int size = connection.getContentLength();

                // Creates the parent directory of the target first; a path without a slash makes
                // substring throw, which the catch below turns into a failed download.
                FileManager.createDirectoryAtPath(path.substring(0, path.lastIndexOf("/")), true);

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(path);

                byte[] data = new byte[1024];
                long total = 0;
                int count;

                // progress threshold - the amount of progress which needs to be reached to trigger
                // the next progress update
                float threshold = PROGRESS_TRASHOLD;

                // The threshold rises by 0.1 each time progress is published, so updates come
                // about every tenth of the file: with size 10000, the first publish happens once
                // total passes 1000 and the threshold becomes 0.2.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    float progress = (float)total / size;
                    if (progress > threshold) {
                        threshold += PROGRESS_TRASHOLD;
                        publishProgress(progress);
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // The path is set only after the whole body is written and both streams are
                // closed, so any exception earlier leaves result null.
                result = path;
                
            } catch (Exception e) {
                Log.e(TAG, "Could not download Audio file!", e);
            } finally {
                // Closing again here covers the failure paths, where the streams may still be
                // open.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not close output stream", e);
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not close input stream", e);
                }
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // Only the first value is forwarded, since doInBackground publishes one value per call.
        listener.onDownloadProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String s) {
        if (s != null) {
            listener.onDownloaded();
        } else {
            listener.onDownloadFailed();
        }
    }
}

/*
 * Keys each request by URL and size, then shows the stored bitmap, decodes an existing local file
 * at once, or queues the image for download into the document's cache.
 * loadImageViewFromMemoryCache tags the view with that key so late results can be matched to it.
 * startNextLoad drains the queue with at most four cache downloads in flight, and each completion
 * decodes its file and pulls the next entry. itemBitmaps, pendingDownloads and activeDownloadCount
 * are shared by the public method and the download callbacks.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

// Loads scaled bitmaps into image views, keeping them in memory and limiting the number of concurrent downloads.
public class PPImageViewBitmapLoader {

    /**
     * Decodes a scaled bitmap off the main thread. The store and view are held weakly, so a
     * pending decode does not keep them alive.
     */
    private static class AsyncLoader extends AsyncTask<Void, Void, Bitmap> {
        private final String tag;
        private final WeakReference<HashMap<String, Bitmap>> imageStoreWeakReference;
        private final String path;
        private final Size size;
        private final WeakReference<ImageView> imageViewWeakReference;

        public AsyncLoader(String inTag, HashMap<String, Bitmap> inImageStore, String inPath, Size inSize, ImageView inImageView) {
            tag = inTag;
            imageStoreWeakReference = new WeakReference<HashMap<String, Bitmap>> (inImageStore);
            path = inPath;
            size = inSize;
            imageViewWeakReference = new WeakReference<ImageView> (inImageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Thread.currentThread().setName("PPImageViewBitmapLoader: " + path);
            return BitmapUtils.loadScaledBitmap(path, size);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView imageView = imageViewWeakReference.get();
            // The view may have been reused for a different image since the load began, so the
            // bitmap is set only if the view's tag still equals this key.
            if (imageView != null && result != null && tag.equals(imageView.getTag())) {
                imageView.setImageBitmap(result);
            }

            HashMap<String, Bitmap> imageStore = imageStoreWeakReference.get();
            if (imageStore != null) {
                // A null result is stored as well, so later requests find the key and show a blank
                // image without trying again.
                imageStore.put(tag, result);
            }
        }
    }

    private static class PendingLoad {
        private final Document document;
        private final String key;
        private final URL url;
        private final String path;
        private final Size size;
        private final WeakReference<ImageView> imageView;

        /**
         * Rechecked when the entry is dequeued, because an earlier download may already have
         * fetched the same file.
         */
        private boolean isDownloaded() {
            return URLUtils.isFileURL(url) && FileManager.fileExistsAtPath(path);
        }

        private URL remoteImageUrl() {
            URL baseURL = URLUtils.URLWithString(document.sourceURL().getProtocol() + "://" + document.sourceURL().getHost() + '/');
            String baseCachePath = document.cache().cacheURLForURL(baseURL).getPath();
            return URLUtils.URLWithString(url.getPath().substring(baseCachePath.length()), baseURL);
        }

        private PendingLoad(Document inDocument, String inKey, URL inUrl, String inPath, Size inSize, ImageView inImageView) {
            document = inDocument;
            key = inKey;
            url = inUrl;
            path = inPath;
            size = inSize;
            imageView = new WeakReference<ImageView> (inImageView);
        }
    }

    private final HashMap<String, Bitmap> itemBitmaps;
    private final ArrayList<PendingLoad> pendingDownloads;
    private int activeDownloadCount;

    private void startNextLoad() {
        // Only cache downloads count toward the limit of four; decodes of files already on disk
        // start immediately.
        while (!pendingDownloads.isEmpty() && activeDownloadCount < 4) {
            final PendingLoad pending = pendingDownloads.get(0);
            pendingDownloads.remove(0);

            // Entries whose view has been collected are dropped without loading.
            if (pending.imageView.get() != null) {
                if (pending.isDownloaded()) {
                    new AsyncLoader(pending.key, itemBitmaps, pending.path, pending.size, pending.imageView.get()).execute();
                } else {
                    ++activeDownloadCount;
                    pending.document.cache().downloadURL(pending.remoteImageUrl(), new RunnableWith<Boolean>() {
                        @Override
                        public void run(Boolean success) {
                            if (success && pending.imageView.get() != null) {
                                new AsyncLoader(pending.key, itemBitmaps, pending.path, pending.size, pending.imageView.get()).execute();
                            }
                            // Frees a download slot and refills from the queue, whether or not the
                            // download succeeded.
                            --activeDownloadCount;
                            startNextLoad();
                        }
                    });
                }
            }
        }
    }

    public PPImageViewBitmapLoader() {
        itemBitmaps = new HashMap<String, Bitmap> ();
        pendingDownloads = new ArrayList<PendingLoad> ();
        activeDownloadCount = 0;
    }

    public void loadImageViewFromMemoryCache(Document document, ImageView inImageView, URL imageUrl, Size size) {
        // The key combines URL and size, for example "file:/x/a.jpg - 100x80", so the same image
        // at another size gets its own entry.
        String tag = StringUtils.machineFormat("%s - %sx%s", imageUrl, size.width, size.height);

        // The tag must be set before any decode starts, because AsyncLoader compares against it
        // when the decode finishes.
        inImageView.setTag(tag);
        if (itemBitmaps.containsKey(tag)) {
            Bitmap bitmap = itemBitmaps.get(tag);
            if (bitmap != null) {
                inImageView.setImageBitmap(bitmap);
            } else {
                inImageView.setImageBitmap(null);
            }

        } else {
            // Clears any old image on a reused view while the new one loads; a null URL leaves it
            // blank with nothing queued.
            inImageView.setImageBitmap(null);

            if (imageUrl != null) {
                String path = imageUrl.getPath();
                try {
                    // The URI path decodes escapes such as "%20" into a space, which the
                    // file-existence check needs; if the URL is not a valid URI, the raw path is
                    // kept.
                    path = imageUrl.toURI().getPath();
                } catch (URISyntaxException e) {
                }

                if (URLUtils.isFileURL(imageUrl) && FileManager.fileExistsAtPath(path)) {
                    new AsyncLoader(tag, itemBitmaps, path, size, inImageView).execute();
                } else {
                    pendingDownloads.add(new PendingLoad(document, tag, imageUrl, path, size, inImageView));
                    startNextLoad();
                }
            }
        }
    }
}

/*
 * Lays web views out side by side, one page-width apart, and caches bitmap snapshots of them in a
 * DocumentImageStore keyed by page number and orientation string. takeSnapshotsForWebView reads
 * the page number from the view's tag and checks it against the data source and the current
 * orientation. scheduleSnapshotForPageNumber then hands a packed parameter list to Dispatch for
 * takeSnapshotWithParms. Each pass reports through the progress callback, and the completion
 * callback runs once nothing further is scheduled. imageStore must be set before any snapshot or
 * image query, since the field starts null.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Arrays;

public class SinglePanePartitioning {
    protected DocumentDataSource dataSource;
    protected DocumentImageStore imageStore;

    /**
     * Compares Application.orientation() with the requested value: app 2 with request 1 gives
     * true, and app 1 with request 2 gives true. App 1 with 1, or 2 with 2, gives false, and app 3
     * gives true for any request.
     */
    private boolean interfaceOrientationMatchesOrientation(int inOrientation) {
        int orientation = Application.orientation();
        return ( (orientation==2) && (inOrientation==1) ) ||
               ( (orientation==1) && (inOrientation==2) ) ||
               ( (orientation==3) );
    }

    /**
     * Schedules work only when the store has no image for this page and orientation, reporting
     * progress false first. It returns whether anything was scheduled, so callers know whether to
     * run completion themselves.
     */
    private boolean scheduleSnapshotForPageNumber(int pageNumber, WebView inWebView, int inOrientation, SnapshotProgressCallback progressEventCallback, SnapshotCompletionCallback completionCallback) {
        if (!imageStore.hasImageForPageNumber(pageNumber, Integer.toString(inOrientation))) {
            progressEventCallback.run(false);
            // This order must match the indexes takeSnapshotWithParms reads back: view,
            // orientation, page, progress callback, completion callback.
            ArrayList parms = new ArrayList<>(Arrays.asList(inWebView, inOrientation, pageNumber, progressEventCallback, completionCallback));
            // Dispatch receives the target method as the string "takeSnapshotWithParms", so that
            // string must keep matching the method's name.
            Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", parms, 0);
            return true;
        }
        return false;
    }

    private void takeSnapshotWithParms(ArrayList parms) {
        WebView webView = (WebView)parms.get(0);
        int inOrientation = ((Number)parms.get(1)).intValue();
        int pageNumber = ((Number)parms.get(2)).intValue();
        SnapshotProgressCallback progressEventCallback = (SnapshotProgressCallback)parms.get(3);
        SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback)parms.get(4);

        // Check the display page number hasn't changed in the meantime.
        boolean snapshotTaken = false;
        // A tag no longer equal to pageNumber, or an orientation that no longer matches, skips the
        // save and falls through to completion.
        int tag = ((Number) webView.getTag()).intValue();
        if (tag == pageNumber) {
            if (interfaceOrientationMatchesOrientation(inOrientation)) {
                Bitmap snapshotImage = webView.getImageFromView();
                imageStore.saveImage(snapshotImage, pageNumber, Integer.toString(inOrientation));
                progressEventCallback.run(true);
                // Asks again for the same page. Another pass is scheduled only if the store still
                // reports no image; otherwise completion runs below.
                snapshotTaken = scheduleSnapshotForPageNumber(pageNumber, webView, inOrientation, progressEventCallback, completionCallback);
            }
        }

        // If we haven't scheduled anything deeper in the loop, we're done
        if (!snapshotTaken) {
            completionCallback.run(webView);
        }
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void displayWebView(WebView webView, int pageNumber, Size size, int orientation) {
        // Pages sit side by side horizontally: page 3 at width 768 starts at x = 2304.
        Rect frame = new Rect(pageNumber*size.width, 0, size.width, size.height);
        ViewUtils.setViewFrame(webView, frame);
    }

    public boolean hasSnapshotsForPageNumber(int pageNumber, int inOrientation) {
        return imageStore.hasImageForPageNumber(pageNumber, Integer.toString(inOrientation));
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public int numberOfPages() {
        return (dataSource != null ? dataSource.numberOfPages() : 0);
    }

    public void setDataSource(DocumentDataSource inDataSource) {
        // Drops requests queued through Dispatch for this object, such as pending snapshot passes,
        // before the data source changes.
        Dispatch.cancelPreviousPerformRequest(this);
        dataSource = inDataSource;
    }

    public void setImageStore(DocumentImageStore inImageStore) {
        imageStore = inImageStore;
    }

    public Bitmap snapshotForPageNumber(int pageNumber, int inOrientation, int options) {
        return imageStore.imageForPageNumber(pageNumber, Integer.toString(inOrientation), options);
    }

    public void takeSnapshotsForWebView(WebView webView, Size size, int inOrientation, SnapshotProgressCallback progressEventCallback, SnapshotCompletionCallback completionCallback) {
        boolean snapshotTaken = false;
        if (dataSource!=null) {
            int pageNumber = ((Number)webView.getTag()).intValue();
            // Tags outside 0..numberOfPages-1 take no snapshot and go straight to completion.
            if (pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) {
                if (interfaceOrientationMatchesOrientation(inOrientation)) {
                    snapshotTaken = scheduleSnapshotForPageNumber(pageNumber, webView, inOrientation, progressEventCallback, completionCallback);
                }
            }
        }

        // If we haven't scheduled anything deeper in the loop, we're done
        if (!snapshotTaken) {
            completionCallback.run(webView);
        }
    }
}

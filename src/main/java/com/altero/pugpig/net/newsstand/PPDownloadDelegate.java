package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;

import java.util.ArrayList;

/**
 * The app's download hooks, found by name by DocumentManager.setDownloadDelegate: the assets of
 * the issue being read are fetched first, and a download the user is cancelling reports no error.
 */
public class PPDownloadDelegate {
    public void willScheduleDownloadFromQueue(ArrayList downloadQueue) {
        Issue reading = Library.sharedLibrary().currentlyReadingIssue();
        if (reading != null) {
            ArrayList<Object> first = new ArrayList<Object>();
            for (Object item : downloadQueue) {
                AssetDownload asset = ((AssetURLConnection) item).newsstandAssetDownload();
                if (asset != null && asset.issue() == reading) {
                    first.add(item);
                }
            }
            downloadQueue.removeAll(first);
            downloadQueue.addAll(0, first);
        }
    }

    public boolean shouldDisplayError(Exception error, String title, String message) {
        Object delegate = Application.delegate();
        return !(delegate instanceof AppDelegate) || ((AppDelegate) delegate).documentBeingCancelled.get() == null;
    }
}

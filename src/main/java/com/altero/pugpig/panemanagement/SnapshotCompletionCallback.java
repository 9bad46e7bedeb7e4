package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.WebView;

/**
 * Told when the snapshots of a web view are done.
 */
public interface SnapshotCompletionCallback {
    void run(WebView webView);
}

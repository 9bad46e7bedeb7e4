package com.altero.pugpig.panemanagement;

/**
 * Told while a page is snapshotted: wantUpdate is true once a new image was saved.
 */
public interface SnapshotProgressCallback {
    void run(boolean wantUpdate);
}

/*
 * A single-method callback that receives a Cursor of sections.
 */
package uk.co.priraro.activity;

import android.database.Cursor;

public interface SectionsCallback {
    void sectionsReceived(Cursor sections);
}

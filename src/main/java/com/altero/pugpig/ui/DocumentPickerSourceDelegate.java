/*
 * Reports the same four events as DocumentPickerDelegate, but from a DocumentPickerSource rather
 * than a picker. Unlike that interface, the remove callback returns nothing, so it cannot stop the
 * removal.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerSourceDelegate {
    void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View view);

    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View view);

    void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document document, View view);

    void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View view);
}

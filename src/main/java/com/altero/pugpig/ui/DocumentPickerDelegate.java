/*
 * Callbacks a document picker makes to its delegate as it adds controls for a document, removes or
 * refreshes it, or is about to render it. Each call passes the picker, the document and the view
 * concerned.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerDelegate {
    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View controlsView);

    /**
     * Returns true when the picker should still remove the view.
     */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View controlsView);

    void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View documentView);

    void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View documentView, float verticalOffset);
}

package com.altero.pugpig.ui;

import java.util.ArrayList;

/**
 * A view that shows the documents of a picker; passed to its DocumentPickerDelegate.
 */
public interface AbstractDocumentPicker {
    ArrayList documents();
}

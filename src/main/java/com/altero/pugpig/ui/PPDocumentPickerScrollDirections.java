/*
 * The two axes along which a document picker can scroll.
 */
package com.altero.pugpig.ui;

public enum PPDocumentPickerScrollDirections {
    Horizontal,
    Vertical
}

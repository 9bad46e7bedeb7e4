/*
 * Lets a table of contents control add controls per item type, size each row by page number and
 * width, and adjust a row before it renders.
 */
package com.altero.pugpig.ui;

import android.view.View;

public interface TableOfContentsDelegate {
    void contentsDidAddControlsForItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, View view);

    float contentsHeightForItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, int pageNumber, float width);

    void contentsWillRenderItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, int pageNumber, View view);
}

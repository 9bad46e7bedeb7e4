package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A view that shows the pages of a PagedDocControl (thumbnails) and lets the user move between
 * them. It sends control event 2 when the user picks a page.
 */
public interface PagedDocControlNavigator extends Control {
    DocumentImageStore dataSource();

    void setDataSource(DocumentImageStore dataSource);

    int numberOfPages();

    void setNumberOfPages(int numberOfPages);

    int pageNumber();

    void setPageNumber(int pageNumber);

    int pageOrientation();

    void setPageOrientation(int pageOrientation);

    float fractionalPageNumber();

    void setFractionalPageNumber(float fractionalPageNumber);

    /**
     * A new snapshot of the page exists for the orientation.
     */
    void newImageForPageNumber(int pageNumber, int orientation);
}

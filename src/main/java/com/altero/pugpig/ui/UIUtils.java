package com.altero.pugpig.ui;

/**
 * Reads state of ui controls that only this package can see.
 */
public class UIUtils {

    /**
     * The number of results the last search found.
     */
    public static int searchResults(SearchControl searchControl) {
        return searchControl.searchResults == null ? 0 : searchControl.searchResults.size();
    }
}

package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, in reading order. Page numbers start at 0; pageNumberForURL gives -1
 * for a URL that is not a page of the document.
 */
public interface DocumentDataSource {
    int numberOfPages();

    int pageNumberForURL(URL url);

    URL urlForPageNumber(int pageNumber);
}

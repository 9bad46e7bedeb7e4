/*
 * Adds per-page metadata lookups to the page list. Every method takes the same 0-based page number
 * as urlForPageNumber, so a caller holding a URL maps it with pageNumberForURL first and then asks
 * for its details.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A data source that also describes each page: its title, summary, author, date, section, type,
 * links and properties.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {
    String authorForPageNumber(int pageNumber);

    Date dateForPageNumber(int pageNumber);

    URL externalURLForPageNumber(int pageNumber);

    URL linkForPageNumber(int pageNumber, String type);

    ArrayList<URL> linksForPageNumber(int pageNumber, String type);

    String pageTypeForPageNumber(int pageNumber);

    Dictionary propertiesForPageNumber(int pageNumber);

    /**
     * Unlike the other overload, this one takes a scheme and returns an untyped list, so the
     * element type is up to the implementation.
     */
    ArrayList propertiesForPageNumber(int pageNumber, String scheme);

    Dictionary relatedLinksForPageNumber(int pageNumber);

    String sectionForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    String titleForPageNumber(int pageNumber);

    String uniqueIdForPageNumber(int pageNumber);
}

/*
 * Holds one match of a Search: its 0-based page in the search's data source, its order within that
 * page, a snippet and the match positions inside the snippet. highlightResultInDocument maps the
 * page through its URL onto whatever document the given paged control shows. It then lets the
 * search record the result as highlighted and turns the control to that page if it is not already
 * there.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControlEx;

import java.util.ArrayList;

public class SearchResult {
    protected Search search;
    protected boolean emptyResult;
    protected int indexInPage;  // 0 based index of the search result within this page
    protected int pageNumber;   // 0 based page number in which the search result is found
    /**
     * Flat pairs of start offset and length into snippet.
     */
    protected ArrayList<Integer> snippetMatchRanges;
    protected String snippet;
    protected String fragment;
    protected String title;

    public SearchResult(final Search activeSearch) {
        search = activeSearch;
    }

    public String fragment() { return fragment; }

    public void highlightResultInDocument(PagedDocControlEx pagedDoc) {
        // -1 stands for a page the control's document does not contain; in that case nothing is
        // highlighted and the page does not change.
        int pageNumberInDocument = -1;

        if (isEmptyResult()) {
            // An empty result stays on the control's current page.
            pageNumberInDocument = pagedDoc.pageNumber();
        }
        else {
            // Page numbers can differ between the two data sources, so the match is located by its
            // page URL.
            pageNumberInDocument = pagedDoc.dataSource().pageNumberForURL(search.dataSource.urlForPageNumber(pageNumber));
        }

        if (pageNumberInDocument != -1) {
            search.highlightResult(this, pagedDoc);

            if (pagedDoc.pageNumber() != pageNumberInDocument)
                pagedDoc.setPageNumber(pageNumberInDocument, true);
        }
    }

    public int indexInPage() { return indexInPage; }

    public boolean isEmptyResult() { return emptyResult; }

    public int pageNumber() { return pageNumber; }

    public void setEmptyResult(boolean _emptyResult) { emptyResult = _emptyResult; }

    void setIndexInPage(int _indexInPage) { indexInPage = _indexInPage; }

    void setPageNumber(int _pageNumber) { pageNumber = _pageNumber; }

    void setSnippet(String _snippet) { snippet = _snippet; }

    public String snippet() { return snippet; }

    public ArrayList<Integer> snippetMatchRanges() { return snippetMatchRanges; }

    public String title() { return title; }
}

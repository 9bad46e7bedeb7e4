/*
 * Searches a document one page at a time and hands back matches one by one through
 * nextSearchResult. Each page's markup is loaded from the URL the data source gives for it and
 * matched with MarkupSearcher. Each match becomes a SearchResult with a plain-text snippet and the
 * term's positions inside that snippet. nextPageNumber and nextIndexInPage form a cursor, so
 * results are produced lazily in page order and earlier pages are not searched again. Observers
 * are handled by an ObservationManager, and setIsReady notifies them before and after isReady
 * changes.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.util.ArrayList;

public class Search implements Observable {
    private final Observable.ObservationManager observationManager = new Observable.ObservationManager(this);

    protected PagedDocControlEx activeControl;
    protected ArrayList<SearchResult> activePageResults;
    protected SearchResult activeResult;
    protected DocumentDataSource dataSource;
    /**
     * A value of 0 or less means no limit on matches collected from one page.
     */
    public int maxResultsPerPage;
    protected int nextIndexInPage;
    protected int nextPageNumber;
    protected String searchTerm;
    protected String status;
    protected boolean isReady;

    public Search(String term, DocumentDataSource ds) {
        searchTerm = term;
        dataSource = ds;
        // Starts as the localized no-results message.
        status = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
        isReady = true;
    }

    /**
     * Runs when the active control fires the registered event. Given a snapshot view it
     * unsubscribes, so the subscription lasts until one snapshot is delivered.
     */
    void actionsWhenSnapshotFinished(WebView snapshotView) {
        if (snapshotView != null)
            removePageControlEvents();
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observationManager.addObserver(observer, keyPath, options, context);
    }

    void addPageControlEvents() {
        // The handler is registered by its method name, so renaming actionsWhenSnapshotFinished
        // breaks the registration here and in removePageControlEvents.
        if (activeControl != null)
            activeControl.addActionForControlEvents(this, "actionsWhenSnapshotFinished", 33554432);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observationManager.didChangeValueForKey(key);
    }

    void highlightResult(SearchResult result, PagedDocControlEx pagedDocControl) {
        // The subscription moves to the new control only when both the control and the result
        // differ from the current ones.
        if ((activeControl != pagedDocControl) && (result != activeResult)) {
            removePageControlEvents();
            activeControl = pagedDocControl;
            addPageControlEvents();
        }

        // An empty result never becomes activeResult.
        if (!result.isEmptyResult()) {
            activeResult = result;
            actionsWhenSnapshotFinished(null);
        }
    }

    public boolean isReady() { return isReady; }

    public SearchResult nextSearchResult() {
        SearchResult result;
        while (true) {
            if (activePageResults == null) {
                // When the current page is used up, pages are searched in order from
                // nextPageNumber until one has results. Example: with three pages, where page 0
                // has no matches and page 1 has two, the first call returns page 1's first result
                // and the second call its second. The third call drops page 1 and moves on to page
                // 2.
                nextIndexInPage = 0;
                while ((nextPageNumber < dataSource.numberOfPages()) && (activePageResults = searchResultsForPageNumber(nextPageNumber++)).size() == 0);
                // Still null once every page has been searched
                if (activePageResults == null)
                    return null;
            }

            if (nextIndexInPage < activePageResults.size()) {
                result = activePageResults.get(nextIndexInPage++);
                break;
            }
            // Clearing the list sends the next pass of the loop on to the following page.
            activePageResults = null;
        }
        return result;
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observationManager.removeObserver(observer, keyPath);
    }

    void removePageControlEvents() {
        if (activeControl != null)
            activeControl.removeActionForControlEvents(this, "actionsWhenSnapshotFinished", 33554432);
    }

    ArrayList<SearchResult> searchResultsForPageNumber(int pageNumber) {
        ArrayList<SearchResult> results = new ArrayList<>();
        // A page whose markup is missing or empty yields an empty list.
        String markup = textDataForPageNumber(pageNumber);
        if (markup != null && markup.length() > 0) {
            MarkupSearcher searcher = (MarkupSearcher)(new MarkupSearcher().initWithNeedle(searchTerm, markup));
            ArrayList ranges;
            int index = 0;

            while (true) {
                if ((ranges = searcher.nextMatch()) == null)
                    break;

                SearchResult result = new SearchResult(this);
                result.setPageNumber(pageNumber);
                // Results are numbered from 0 within the page, in match order.
                result.setIndexInPage(index++);
                result.setSnippet(snippetFromMarkupString(markup, ranges));
                // Match ranges are recomputed on the snippet text, because markup offsets no
                // longer apply once the HTML has been stripped.
                result.snippetMatchRanges = snippetRangesFromString(result.snippet);
                results.add(result);
                if (maxResultsPerPage > 0 && index >= maxResultsPerPage)
                    break;
            };
        }

        return results;
    }

    public String searchTerm() {
        return searchTerm;
    }

    public void setIsReady(boolean _isReady) {
        willChangeValueForKey("isReady");
        isReady = _isReady;
        didChangeValueForKey("isReady");
    }

    String snippetFromMarkupString(String markup, ArrayList ranges) {
        int range[] = (int[])ranges.get(0);
        int rangePadding = 50; // number of characters to expand the potential snippet range by, on each side

        // The end of the snippet is taken from the last range.
        if (ranges.size() != 0)
            range = (int[])ranges.get(ranges.size()-1);

        // The snippet runs from the start of the first match to 500 characters past the end of the
        // last, capped at the markup length. For example, a first match at 120, a last match
        // ending at 130 and markup 400 long give 120 to 400.
        int snippetRange[] = { ((int[])ranges.get(0))[0], Math.min(range[1] + rangePadding * 10, markup.length()) };
        try {
            String rawSnippet = markup.substring(snippetRange[0], snippetRange[1]);
            String strippedSnippet = StringUtils.stringByStrippingHTML(rawSnippet);

            // The stripped text is cut to at most 100 characters.
            if (strippedSnippet.length() > 100)
                strippedSnippet = strippedSnippet.substring(0, 100);

            return strippedSnippet;
        } catch (java.lang.IndexOutOfBoundsException e) {
            // Offsets outside the markup give this placeholder snippet.
            return "FAILED";
        }
    }

    ArrayList<Integer> snippetRangesFromString(String snippetString) {
        if (snippetString == null)
            return null;

        // Lowercasing both texts makes the matching ignore case.
        String normalisedString = snippetString.toLowerCase();
        String normalisedTerm = searchTerm.toLowerCase();

        ArrayList<Integer> array = new ArrayList<>();
        int index = 0;
        int length = normalisedTerm.length();

        while (true) {
            index = normalisedString.indexOf(normalisedTerm, index);
            if (index == -1)
                break;

            // Stores flat pairs of start and length; for example, term ab in AbXab gives [0, 2, 3,
            // 2]. Matches never overlap, because the search resumes after each one.
            array.add(index);
            array.add(length);
            index += length;
        }

        return array;
    }

    public String status() { return status; }

    String textDataForPageNumber(int pageNumber) {
        return StringUtils.stringWithContentsOfURL(dataSource.urlForPageNumber(pageNumber));
    }

    @Override
    public void willChangeValueForKey(String key) {
        observationManager.willChangeValueForKey(key);
    }
}

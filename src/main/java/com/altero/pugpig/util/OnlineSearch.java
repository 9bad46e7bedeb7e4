/*
 * Runs a search term against a remote endpoint and turns the returned Atom feed into SearchResult
 * entries for pages of the document being read. The constructor calls search(), which fills the
 * endpoint template with the URL-encoded term and starts an asynchronous download. When the
 * download completes, the handler maps each feed entry to a local page number, strips match
 * markers from its snippet and stores the list in activePageResults, then marks the search ready.
 * Callers pull results through nextSearchResult. When a page snapshot finishes, a result that
 * carries a URL fragment is highlighted in the web view through JavaScript.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class OnlineSearch extends Search {
    /**
     * Holds the download started by the latest search() call.
     */
    protected AsynchronousDownloader searchQuery;
    /**
     * Format string whose single %s receives the URL-encoded search term.
     */
    protected String endpointTemplate;

    public OnlineSearch(String term, DocumentDataSource newDataSource, String endpointTemplate) {
        super(term, newDataSource);

        // Must be assigned before search() runs, because search() reads it to build the request
        // URL.
        this.endpointTemplate = endpointTemplate;

        search();
    }

    @Override
    void actionsWhenSnapshotFinished(WebView webView) {
        super.actionsWhenSnapshotFinished(webView);

        // Hacking in fragment selection here
        if (webView != null && activeResult != null) {
            // The fragment is selected only when the web view shows the result's own page and the
            // result has a fragment.
            if (activeControl.pageNumber() == activeResult.pageNumber && activeResult.fragment != null) {
                webView.evaluateJavascript(
                        StringUtils.machineFormat("pugpigSelectFragment('%s')", javaScriptStringContent(activeResult.fragment)),null);
            }
        }
    }

    private static String javaScriptStringContent(String value) {
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                escaped.append(c);
            } else {
                escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return escaped.toString();
    }

    @Override
    public SearchResult nextSearchResult() {
        // Hands out results in feed order. Returns null before any feed has arrived and once the
        // list is used up.
        if (activePageResults != null && nextIndexInPage < activePageResults.size())
            return activePageResults.get(nextIndexInPage++);

        return null;
    }

    protected void search() {
        // When offline, the search ends at once with a localized status and is marked ready so
        // waiting callers stop waiting, and no request is made.
        if (!NetworkReachability.isNetworkReachable()) {
            this.status = StringUtils.getLocalizedString("pugpig_label_search_offline", "No internet connection available. You must be online to search.");
            this.setIsReady(true);
            return;
        }

        this.setIsReady(false);
        // Resets iteration so nextSearchResult starts at the first result of this search.
        nextIndexInPage = 0;

        try {
            // With a template ending "q=%s", the term "a b" becomes "q=a+b", because URLEncoder
            // writes a space as '+'.
            final URL endpointUrl = URLUtils.URLWithString(StringUtils.machineFormat(endpointTemplate, URLEncoder.encode(searchTerm, "UTF-8")));
            URLRequest req = new URLRequest(endpointUrl);
            // Captured before the download, so the handler maps URLs through the cache that was
            // current when the search started.
            DocumentCache activeCache = DocumentManager.sharedManager().currentlyReadingDocument().cache();

            searchQuery = new AsynchronousDownloader(req, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    if (error == null && data != null) {
                        final AtomFeed feed = new AtomFeed(data);
                        feed.setBaseURL(endpointUrl);

                        final AtomFeedDataSource source = (AtomFeedDataSource) new AtomFeedDataSource().initWithFeed(feed);
                        final ArrayList<SearchResult> list = new ArrayList<>();

                        for (int i=0; i<source.numberOfPages(); i++) {
                            final URL url = source.urlForPageNumber(i);
                            final String fragment = url.getRef();
                            final URL cacheUrl = activeCache.cacheURLForURL(url);
                            // The data source knows pages by their cache URL, so each entry link
                            // is converted first. A result of -1 means the page is not in this
                            // document.
                            int pageNumber = dataSource.pageNumberForURL(cacheUrl);

                            // Can really only search the pages we're actually currently downloading!
                            if (pageNumber != -1) {
                                final SearchResult result = new SearchResult(OnlineSearch.this);

                                result.pageNumber = pageNumber;
                                // Each feed entry yields one result, so the index within the page
                                // is always 0.
                                result.indexInPage = 0;
                                result.title = source.titleForPageNumber(i);
                                result.snippet = source.summaryForPageNumber(i);
                                result.fragment = fragment;

                                selectSnippetMatches(result);

                                list.add(result);
                            }
                        }

                        // Replaced only on success, so a failed search leaves the previous list in
                        // place.
                        activePageResults = list;
                    }
                    else {
                        Log.log("Search failed: %s\r\n(error %s)", endpointUrl.toExternalForm(), error != null ? error.getLocalizedMessage() : "blank data");
                    }

                    // Runs after both success and failure, so the search leaves the not-ready
                    // state whenever the download reports back.
                    setIsReady(true);
                }
            });
        }
        catch (UnsupportedEncodingException ex) {
            Log.log("Search failed: malformed template URL %s / keyword %s", endpointTemplate, searchTerm);
        }
    }

    /**
     * Strips the "*!*" markers from the snippet and records each match as a (start, length) pair
     * into the stripped text. For example, "a *!*cat*!* b" becomes "a cat b" with ranges [2, 3]. A
     * null snippet is left untouched.
     */
    protected void selectSnippetMatches(SearchResult result) {
        if (result.snippet != null) {
            final ArrayList<Integer> list = new ArrayList<>();
            final StringBuilder stripped = new StringBuilder();

            int index = 0;
            int matchStart;

            // Matches are enclosed in "*!*" markers; strip them and record (location, length) pairs
            matchStart = result.snippet.indexOf("*!*", index);

            while (matchStart != -1) {
                stripped.append(result.snippet.substring(index, matchStart));
                // The start is measured in the stripped text, which lags the raw snippet by 3
                // chars for each marker already removed.
                final int location = stripped.length();

                index = matchStart + 3;
                int index2 = result.snippet.indexOf("*!*", index);

                if (index2 != -1) {
                    stripped.append(result.snippet.substring(index, index2));
                    list.add(location);
                    list.add(index2 - matchStart - 3);

                    index = index2 + 3;
                } else {
                    // An opening marker with no closing one ends the scan. That marker is dropped,
                    // the rest is copied as plain text, and no range is recorded.
                    break;
                }
                matchStart = result.snippet.indexOf("*!*", index);
            }

            // Copies whatever follows the last closing marker, or the whole snippet if there were
            // no markers.
            stripped.append(result.snippet.substring(index));

            result.snippetMatchRanges = list;
            result.snippet = stripped.toString();
        }
    }

}

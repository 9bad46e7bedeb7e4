/*
 * Builds a search screen whose single SearchControl reads from an AllIssuesDataSource that lays
 * the chosen issues' pages end to end. configureWithFeed refills a static id list on each feed
 * change. searchableDocuments turns those ids into downloaded documents that have a data source.
 * viewDidLoad wraps these documents in the combined source, which maps each global page number
 * back to one issue and a local page in it. When the control reports a result,
 * searchSelectionChanged uses the same mapping to open that issue at the matching URL. The id list
 * is static and guarded by the class lock, so it lasts longer than any one screen.
 */
package com.altero.pugpig.ui;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.SearchResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * "Search all issues": one SearchControl over the pages of every downloaded issue of the current
 * feed, in feed order, searched page by page like a single issue. Pages the reader would not show
 * (hidden, shuffle, private while not purchased) are left out. A result opens its issue at that
 * page.
 */
public class GlobalSearchViewController extends AppCompatViewController {

    // Unique ids of the current feed's entries, in feed order (configureWithFeed).
    private static final ArrayList<String> feedDocumentIds = new ArrayList<>();

    private SearchControl searchControl;
    /**
     * Built only in viewDidLoad, from the issues that are searchable at that moment. Issues
     * downloaded while the screen is open are not added.
     */
    private AllIssuesDataSource dataSource;

    public GlobalSearchViewController() {
        super(R.layout.plainview);
    }

    /**
     * Called on every OPDS change: the issues the search covers are those of this feed.
     */
    public static synchronized void configureWithFeed(OPDSFeed feed) {
        // The list is cleared first, so a null feed leaves nothing to search and
        // canPerformGlobalSearch returns false.
        feedDocumentIds.clear();
        if (feed != null) {
            for (int i = 0; i < feed.numberOfEntries(); i++) {
                String id = feed.entryAtIndex(i).uniqueId();
                // Entries without a unique id are skipped, since searchableDocuments looks
                // documents up by this id.
                if (id != null) {
                    feedDocumentIds.add(id);
                }
            }
        }
    }

    /**
     * Search is enabled in the config and the feed has at least one downloaded issue.
     */
    public static boolean canPerformGlobalSearch() {
        // enableSearch is tested first, so the document lookup is skipped when search is off.
        return PPConfig.sharedConfig().enableSearch() && !searchableDocuments().isEmpty();
    }

    /**
     * Synchronized on the class, like configureWithFeed, so the id list is never read while it is
     * being refilled.
     */
    private static synchronized ArrayList<Document> searchableDocuments() {
        ArrayList<Document> documents = new ArrayList<>();
        for (String id : feedDocumentIds) {
            Document document = DocumentManager.sharedManager().documentWithUuid(id);
            // An issue counts only if the manager knows it, it is downloaded and it has a data
            // source. The data-source check matters because AllIssuesDataSource wraps
            // document.dataSource().
            if (document != null && PPDocumentUtils.isDownloaded(document) && document.dataSource() != null) {
                documents.add(document);
            }
        }
        return documents;
    }

    @Override
    public void init() {
        super.init();
        PPTheme.currentTheme().setOrientation(this, "Picker.GlobalSearch.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPTheme theme = PPTheme.currentTheme();
        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        root.setBackgroundColor(theme.colorForKey("Picker.GlobalSearch.BackgroundColor"));

        searchControl = new SearchControl(getContext());
        // With at most one result per page, a result stands for a single page, and
        // searchSelectionChanged needs only its page number.
        searchControl.maxResultsPerPage = 1;
        searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        searchControl.setShowSearchBar(true);
        theme.styleSearchControl(searchControl, "Picker.GlobalSearch");
        root.addView(searchControl, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dataSource = new AllIssuesDataSource(searchableDocuments());
        searchControl.setDataSource(dataSource);
        // The action is registered by method name, so this string must match
        // searchSelectionChanged. The same name and event 2 are passed when the action is removed
        // in viewDidUnload.
        searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    @Override
    public void viewDidUnload() {
        // searchControl stays null if viewDidLoad never ran, so the removal is guarded.
        if (searchControl != null) {
            searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
        super.viewDidUnload();
    }

    /**
     * Called by the control on a new search (empty result) and on a tapped result.
     */
    @SuppressWarnings("unused")
    private void searchSelectionChanged() {
        SearchResult result = searchControl.currentResult();
        if (result == null) {
            return;
        }
        // An empty result only sends an analytics event for the search; nothing is opened.
        if (result.isEmptyResult()) {
            KGAnalyticsManager.sharedInstance().trackSearchPerformed(searchControl);
            return;
        }
        int pageNumber = result.pageNumber();
        // The document and the URL both come from the same global page number, so the issue opened
        // and the page in it agree. A page outside every issue gives null, and nothing opens.
        Document document = dataSource.documentForPageNumber(pageNumber);
        if (document != null) {
            PPDocumentUtils.open(document, dataSource.urlForPageNumber(pageNumber));
        }
    }

    /**
     * The issues' filtered pages back to back. Page n belongs to the issue whose range holds it;
     * titles carry the issue name.
     */
    private static class AllIssuesDataSource implements DocumentExtendedDataSource {
        private final ArrayList<Document> documents = new ArrayList<>();
        private final ArrayList<DocumentExtendedDataSource> sources = new ArrayList<>();

        AllIssuesDataSource(ArrayList<Document> issues) {
            for (Document document : issues) {
                // An issue is unlocked if it needs no authorisation, is marked purchased, or the
                // purchases manager holds a purchase for it. This flag is handed to the page
                // filter.
                boolean unlocked = !document.requiresAuthorisation() || document.isPurchased()
                        || PPPurchasesManager.sharedManager().hasPurchasedDocument(document);
                documents.add(document);
                // Each issue's pages are filtered once here, and every page count below comes from
                // these filtered sources. documents and sources are filled together, so they share
                // indexes.
                sources.add(PPDataSource.dataSourceWithPredicate(document.dataSource(), null, null, null, unlocked));
            }
        }

        // Index of the issue holding global page n, or -1.
        private int issueIndex(int pageNumber) {
            // Walks the issues and keeps a running first page. With counts 3, 5 and 2, pages 0–2
            // map to issue 0, pages 3–7 to issue 1 and pages 8–9 to issue 2. Page 10, or any
            // negative page, gives -1. An issue with zero pages never matches.
            int first = 0;
            for (int i = 0; i < sources.size(); i++) {
                int count = sources.get(i).numberOfPages();
                if (pageNumber >= first && pageNumber < first + count) {
                    return i;
                }
                first += count;
            }
            return -1;
        }

        /**
         * Sums the page counts of the issues before issueIndex. With counts 3, 5 and 2,
         * firstPage(2) is 8. Passing sources.size() gives the total, which numberOfPages uses.
         */
        private int firstPage(int issueIndex) {
            int first = 0;
            for (int i = 0; i < issueIndex; i++) {
                first += sources.get(i).numberOfPages();
            }
            return first;
        }

        private DocumentExtendedDataSource sourceFor(int pageNumber) {
            int index = issueIndex(pageNumber);
            return index == -1 ? null : sources.get(index);
        }

        /**
         * Valid only for pages that issueIndex finds. For -1, firstPage sums nothing and the page
         * comes back unchanged, so callers check sourceFor first. With counts 3, 5 and 2, page 9
         * gives 9 − 8 = 1.
         */
        private int localPage(int pageNumber) {
            return pageNumber - firstPage(issueIndex(pageNumber));
        }

        Document documentForPageNumber(int pageNumber) {
            int index = issueIndex(pageNumber);
            return index == -1 ? null : documents.get(index);
        }

        @Override
        public int numberOfPages() {
            return firstPage(sources.size());
        }

        @Override
        public int pageNumberForURL(URL url) {
            // The first issue whose filtered source knows the URL wins. Its local page is shifted
            // by the pages before it, so local page 4 of issue 1 (counts 3, 5, 2) becomes global
            // page 7.
            for (int i = 0; i < sources.size(); i++) {
                int page = sources.get(i).pageNumberForURL(url);
                if (page != -1) {
                    return firstPage(i) + page;
                }
            }
            return -1;
        }

        @Override
        public URL urlForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.urlForPageNumber(localPage(pageNumber));
        }

        @Override
        public String titleForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            if (source == null) {
                return null;
            }
            String title = source.titleForPageNumber(localPage(pageNumber));
            // The document can't be null here, because sourceFor has already found the same index.
            // With no page title the issue name stands alone; otherwise the result reads "issue —
            // title".
            String issue = documentForPageNumber(pageNumber).name();
            return title == null ? issue : String.format("%s \u2014 %s", issue, title);
        }

        /**
         * This method and all the ones after it forward in the same way: find the issue's source,
         * convert to its local page, and return null for a page outside every issue.
         */
        @Override
        public String authorForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.authorForPageNumber(localPage(pageNumber));
        }

        @Override
        public Date dateForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.dateForPageNumber(localPage(pageNumber));
        }

        @Override
        public URL externalURLForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.externalURLForPageNumber(localPage(pageNumber));
        }

        @Override
        public URL linkForPageNumber(int pageNumber, String type) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.linkForPageNumber(localPage(pageNumber), type);
        }

        @Override
        public ArrayList<URL> linksForPageNumber(int pageNumber, String type) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.linksForPageNumber(localPage(pageNumber), type);
        }

        @Override
        public String pageTypeForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.pageTypeForPageNumber(localPage(pageNumber));
        }

        @Override
        public Dictionary propertiesForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.propertiesForPageNumber(localPage(pageNumber));
        }

        @Override
        public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.propertiesForPageNumber(localPage(pageNumber), scheme);
        }

        @Override
        public Dictionary relatedLinksForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.relatedLinksForPageNumber(localPage(pageNumber));
        }

        @Override
        public String sectionForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.sectionForPageNumber(localPage(pageNumber));
        }

        @Override
        public String summaryForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.summaryForPageNumber(localPage(pageNumber));
        }

        @Override
        public String uniqueIdForPageNumber(int pageNumber) {
            DocumentExtendedDataSource source = sourceFor(pageNumber);
            return source == null ? null : source.uniqueIdForPageNumber(localPage(pageNumber));
        }
    }
}

/*
 * Helps a PagedDocControlEx prepare each page's HTML before it loads, and decides whether the
 * current page of a still-downloading document can be shown yet. It registers for the control's
 * foreground and background page-load actions and injects a script built from body classes and
 * custom data. When the current page's zip enclosures are not ready, it empties the HTML instead.
 * Readiness is cached per page in PageStatus objects, indexed both by content path and by
 * enclosure path. An unpack-completed notification for the progressive document dirties the
 * affected statuses and refreshes the page on screen, and some document states clear both caches.
 * destroy undoes the registrations.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;

class PPPagedDocControlHelper {

    /**
     * The document being watched for progressive updates; while it is null, every page counts as
     * available.
     */
    private Document progressiveDocument;
    /**
     * Keyed by the local file path of the page URL.
     */
    private final HashMap<String, PageStatus> pageStatuses = new HashMap<String, PageStatus>();
    /**
     * Maps each enclosure file path to every PageStatus that lists it, so one unpack can dirty
     * several pages.
     */
    private final HashMap<String, ArrayList<PageStatus>> enclosureMap = new HashMap<String, ArrayList<PageStatus>>();
    private final PagedDocControlEx pageControl;

    /**
     * classesToAdd and classesToRemove are kept disjoint by addBodyClass and removeBodyClass.
     */
    final HashSet<String> classesToAdd = new HashSet<String>();
    final HashSet<String> classesToRemove = new HashSet<String>();
    Dictionary customDataDictionary = new Dictionary();
    boolean zoomable = false;

    PPPagedDocControlHelper(PagedDocControlEx pageControl)
    {
        this.pageControl = pageControl;
        // Registered here and undone only in destroy.
        registerLoadEvent();
    }

    private void addObservers() {
        if (progressiveDocument != null) {
            // The notification is limited to this document. The "state" observation pairs with
            // observeValueForKeyPath below.
            NotificationCenter.addObserver(this, "unpackCompleted", Document.UnpackCompletedNotification, progressiveDocument);
            progressiveDocument.addObserver(this, "state", 0, null);
        }
    }

    private void onPageLoad(StringBuilder html, boolean background) {
        if (!currentPageIsAvailable()) {
            // The builder is emptied in place, so the load proceeds with no HTML while enclosures
            // are pending.
            html.setLength(0);
            return;
        }

        Dictionary indict = new Dictionary();
        // The flag tells the injected script whether the page is loading off-screen.
        indict.setBool(background, "ppIsBackground");

        String insertThis = PPWebViewUtils.scriptWithDataDictionary(indict, classesToAdd, classesToRemove, customDataDictionary);

        // The same script is injected into every loading page; updateCurrentPageView sends it to a
        // page that is already displayed.
        PPWebViewUtils.insertOnLoadScriptIntoHTML(html, insertThis);

        if (zoomable) {
            PPWebViewUtils.supportZoomable(html);
            // Zoom on the main web view is changed only for foreground loads, so background loads
            // never alter the visible page.
            if (!background)
                pageControl.mainWebView.setZoomEnabled(true);
        }
        else if (!background) {
            pageControl.mainWebView.setZoomEnabled(false);
        }
    }

    private void onPageLoadBackground(StringBuilder html) {
        onPageLoad(html, true);
    }

    private void onPageLoadForeground(StringBuilder html) {
        onPageLoad(html, false);
    }

    private static class PageStatus {
        URL url;
        /**
         * Starts dirty, so the first updateReadyState computes the value.
         */
        boolean dirty = true;
        boolean ready;
        ArrayList<String> enclosures = new ArrayList<String>();

        /**
         * Recomputes only when dirty. The page is ready only if every enclosure file exists and is
         * zero bytes long; a page with no enclosures is ready.
         */
        private void updateReadyState() {
            if (dirty) {
                ready = true;

                for (String path : enclosures) {
                    if (!FileManager.fileExistsAtPath(path) || FileManager.fileSize(path) != 0) {
                        ready = false;
                        break;
                    }
                }
                // Once cleared, later calls reuse the cached ready value until unpackCompleted
                // sets dirty again.
                dirty = false;
            }
        }

        private PageStatus(PPDataSource dataSource, int pageNumber) {
            url = dataSource.urlForPageNumber(pageNumber);
            AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
            XMLDOMParser parser = entry.feed();
            // Selects the entry's atom links with rel enclosure and type application/zip; each
            // href becomes a local file path.
            Node [] enclosureNodes = parser.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
            if (enclosureNodes != null) {
                for (Node enclosureNode : enclosureNodes) {
                    String path = URLUtils.filePathFromURL(parser.urlFromQuery("@href", enclosureNode));
                    enclosures.add(path);
                }
            }
        }
    }

    private void registerLoadEvent() {
        // Selector names are resolved by name, so renaming these private methods breaks the
        // registration.
        pageControl.addActionForControlEvents(this, "onPageLoadForeground", 4194304);
        pageControl.addActionForControlEvents(this, "onPageLoadBackground", 8388608);
    }

    private void removeObservers() {
        if (progressiveDocument != null) {
            progressiveDocument.removeObserver(this, "state");
            NotificationCenter.removeObserver(this, Document.UnpackCompletedNotification, progressiveDocument);
        }
    }

    private void unregisterLoadEvent() {
        // The names and codes must match registerLoadEvent exactly, or the actions stay
        // registered.
        pageControl.removeActionForControlEvents(this, "onPageLoadForeground", 4194304);
        pageControl.removeActionForControlEvents(this, "onPageLoadBackground", 8388608);
    }

    private void updateCurrentPageView() {
        // Assumes the control's current page view is this package's WebView.
        WebView currentWebView = (WebView)pageControl.currentPageView;
        if (currentWebView != null){
            Dictionary indict = new Dictionary();
            indict.setBool(false, "ppIsBackground");
            String insertThis = PPWebViewUtils.scriptWithDataDictionary(indict, classesToAdd, classesToRemove, customDataDictionary);
            // Runs the script on the page already shown, so class and data changes apply without a
            // reload.
            currentWebView.evaluateJavaScriptFromString(insertThis, null);
        }
    }

    void addBodyClass(String className) {
        // Splits on single spaces. "big dark" adds both classes and removes both from
        // classesToRemove.
        for (String cl : className.split(" ")) {
            String ccl = cl.trim();
            classesToAdd.add(ccl);
            classesToRemove.remove(ccl);
        }

        updateCurrentPageView();
    }

    boolean currentPageIsAvailable() {
        if (progressiveDocument == null || PPDocumentUtils.isDownloaded(progressiveDocument)) {
            // Nothing to wait for unless the document is still being downloaded
            return true;
        }

        DocumentDataSource dataSource = pageControl.dataSource;
        if (dataSource == null || !(dataSource instanceof PPDataSource)) {
            // The instanceof test also rejects null; PageStatus needs a PPDataSource.
            return false;
        }
        int pageNumber = pageControl.pageNumber;
        if (pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            return false;
        }

        String contentPath = URLUtils.filePathFromURL(pageControl.dataSource.urlForPageNumber(pageNumber));
        if (contentPath == null) {
            return false;
        }

        // Statuses are built lazily on the first query for a page and reused afterwards.
        PageStatus pageStatus = pageStatuses.get(contentPath);
        if (pageStatus == null) {
            pageStatus = new PageStatus((PPDataSource)pageControl.dataSource, pageNumber);

            // And add it to the table for lazy updating
            for (String enclosurePath : pageStatus.enclosures) {
                // This local list shadows the pageStatuses field for the rest of the loop.
                ArrayList<PageStatus> pageStatuses = enclosureMap.get(enclosurePath);
                if (pageStatuses == null) {
                    pageStatuses = new ArrayList<PageStatus>();
                    enclosureMap.put(enclosurePath, pageStatuses);
                }
                pageStatuses.add(pageStatus);
            }

            // This put goes to the field map, because the loop-local list is out of scope here.
            pageStatuses.put(contentPath, pageStatus);
        }

        pageStatus.updateReadyState();
        return pageStatus.ready;
    }
    void destroy() {
        // Observers are removed while progressiveDocument is still set, since removeObservers
        // needs it.
        removeObservers();
        unregisterLoadEvent();
        progressiveDocument = null;
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary changeDictionary, Object context)
    {
        int state = progressiveDocument.state();
        // In states 5, 6 or 0, both caches are dropped, so statuses are rebuilt on the next query.
        if (state == 5 || state == 6 || state == 0) {
            pageStatuses.clear();
            enclosureMap.clear();
        }
    }

    void removeBodyClass(String className) {
        for (String cl : className.split(" ")) {
            String ccl = cl.trim();
            // The reverse of addBodyClass: each token moves from the add set to the remove set.
            classesToRemove.add(ccl);
            classesToAdd.remove(ccl);
        }
        updateCurrentPageView();
    }

    void setCustomDataDictionary(Dictionary dataDictionary) {
        // The dictionary is replaced, not merged, and sent to the current page at once.
        customDataDictionary = dataDictionary;
        updateCurrentPageView();
    }

    void setProgressiveUpdates(Document progressive) {
        // Removing observers before the swap keeps the old document from notifying this helper.
        removeObservers();
        progressiveDocument = progressive;
        addObservers();
    }

    void unpackCompleted(Notification notification)
    {
        Document doc = (Document)notification.object();
        // Only notifications about the current progressive document are acted on.
        if (doc == progressiveDocument) {
            Dictionary info = notification.userInfo();

            if (info != null && info.boolForKey("completed")) {
                URL url = info.URLStringForKey("url");
                // The unpacked URL is mapped through the document cache to a file path, the same
                // form as the enclosure keys.
                String path = URLUtils.filePathFromURL(progressiveDocument.cache().cacheURLForURL(url));
                if (path != null) {
                    ArrayList<PageStatus> pageStatuses = enclosureMap.get(path);
                    if (pageStatuses != null) {
                        boolean hasDataSource = (pageControl.dataSource != null);
                        boolean pageRefreshed = false;

                        for (PageStatus pageStatus : pageStatuses) {
                            // Every status sharing this enclosure is dirtied, so its readiness is
                            // recomputed on the next query.
                            pageStatus.dirty = true;

                            // At most one refresh per notification; the loop keeps going only to
                            // dirty the remaining statuses.
                            if (hasDataSource && !pageRefreshed) {
                                int pageNumber = pageControl.dataSource.pageNumberForURL(pageStatus.url);
                                if (pageNumber == pageControl.pageNumber) {
                                    // Only refresh the page if it is on screen
                                    pageControl.refreshPageNumber(pageNumber, 0);
                                    // Posted with the control as the object, after the on-screen
                                    // page is refreshed.
                                    NotificationCenter.postNotification("PPProgressivePageReloaded", pageControl);
                                    pageRefreshed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

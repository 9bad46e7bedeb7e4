/*
 * Marks a page as read once the reader scrolls past half its content. It saves each document's
 * read page IDs to a file next to the document configuration and notifies registered listeners.
 * All state is static and shared by every instance. setPageViewInPageControl switches the control
 * or document when either changes: it resets, registers a control-event action that re-attaches
 * the scroll observer, and loads the read set. It then records the current page ID.
 * setObserversOnWebView listens for scrolling only while that page is unread. onScrollChanged
 * marks the page and detaches. Leaving the page-view screen resets all of it.
 */
package com.altero.pugpig.net.analytics;

import android.view.ViewTreeObserver;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class MarkReadProvider extends KGAnalyticsContext implements ViewTreeObserver.OnScrollChangedListener{

    public interface Listener {

        void onMarkedAsRead(Document document, String pageId);
    }

    /**
     * Listeners are weak keys, so one that is never removed is dropped once it is garbage
     * collected.
     */
    private static Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());

    static public void addListener(Listener listener){
        listeners.add(listener);
    }

    static public void removeListener(Listener listener){
        listeners.remove(listener);
    }

    // Active
    static private PagedDocControl activePageControl;
    static private Document activeDocument;
    static private ViewTreeObserver activeWebViewObserver;

    static private String activePageId;
    private static Set<String> cachedRead;

    /**
     * This has a side effect. Asking about a different document, or asking after a reset, makes
     * that document active and reloads its set from disk. A null document never triggers a load.
     */
    static public boolean isPageReadInDocument(String pageId, Document document)
    {
        if ((activeDocument != document || cachedRead == null) && document != null) {
            setActiveDocument(document);
        }

        if (activeDocument == document && cachedRead != null && cachedRead.contains(pageId)) {
            return true;
        }
        else {
            return false;
        }
    }

    private static String readStatusPathForDocument(Document document) {
        // The suffix is appended with no separator, so the configuration path must already end
        // where the file name should start.
        return document.configurationPath() + "ReadPages";
    }

    private static void setActiveDocument(Document document) {
        activeDocument = document;
        ArrayList<String> readPages;
        String filePath = readStatusPathForDocument(document);
        // A missing or unreadable file gives an empty set, so every page of that document counts
        // as unread.
        readPages = ArrayUtils.withContentsOfFile(filePath);
        if (readPages == null) {
            readPages = new ArrayList<String>();
        }
        cachedRead = new HashSet<String>(readPages);
    }

    private void reset()
    {

        setObserversOnWebView(null);

        if (activePageControl != null) {
            // This must match the target, selector and event mask used with
            // addActionForControlEvents below, or the action stays registered.
            activePageControl.removeActionForControlEvents(this, "setObserversOnWebView", 33554432);
            activePageControl = null;

        }
        activeDocument = null;
        cachedRead = null;
        activePageId = null;
    }
    private void markAsRead()
    {
        // A page already in the set is skipped. Otherwise the whole set is rewritten to the file,
        // and then each listener is told.
        if ( cachedRead != null && activePageId != null && !cachedRead.contains(activePageId)) {
            cachedRead.add(activePageId);
            ArrayUtils.writeToFile(new ArrayList<String>(Arrays.asList(cachedRead.toArray(new String[0]))), readStatusPathForDocument(activeDocument));
            for (Listener listener:listeners) {
                listener.onMarkedAsRead(activeDocument, activePageId);
            }

        }

    }


    private void setObserversOnWebView(WebView pagesWebView)
    {
        if (activeWebViewObserver != null){
            activeWebViewObserver.removeOnScrollChangedListener(this);
            activeWebViewObserver = null;
        }

        // Only watch scrolling while the active page is still unread
        if (!MarkReadProvider.isPageReadInDocument(activePageId, activeDocument) ) {
            activeWebViewObserver  = pagesWebView != null ? pagesWebView.getViewTreeObserver() : null;

        }

        if (activeWebViewObserver != null) {
            activeWebViewObserver.addOnScrollChangedListener(this);
        }

    }

    @Override
    public void onScrollChanged() {

        if (activeWebViewObserver != null && activeWebViewObserver.isAlive()) {
            WebView pagesWebView = (WebView) activePageControl.currentPageView();
            if (pagesWebView != null) {


                int viewHeight = pagesWebView.getHeight();
                if (viewHeight > 0) {
                    // Content height is scaled to view pixels and rounded up. For example, with a
                    // view 800 high and content 2000 at scale 1.5, the content is 3000 and the
                    // threshold is 1500, so scrollY 701 gives 1501 and marks the page.
                    int contentHeight = (int) Math.ceil(pagesWebView.getContentHeight() * pagesWebView.getScale());
                    if (contentHeight > 0) {

                        int offset = pagesWebView.getScrollY() + viewHeight;

                        if (offset > contentHeight / 2) {
                            markAsRead();
                            // Detaching after the mark means further scrolling on this page does
                            // nothing.
                            setObserversOnWebView(null);
                        }
                    }
                }
            }
        }
    }

    //region Inherited from KGAnalyticsContext

    @Override
    public void setCurrentScreen(String screen) {
        super.setCurrentScreen(screen);


        // Any screen other than the page view clears the control, document, page ID and cached
        // set.
        if (!screen.equals("/Edition/PageView")) {
            reset();
        }

    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        super.setPageViewInPageControl(pageControl, document);

        // Reset and reload happen only when the control or the document changes. Staying in the
        // same document keeps the cached set.
        if (activePageControl != pageControl || activeDocument != document) {
            reset();
            activePageControl = pageControl;

            if (pageControl != null) {
                activePageControl.addActionForControlEvents(this, "setObserversOnWebView", 33554432);
            }

            setActiveDocument(document);
        }
        if (activePageControl != null) {
            int pageNumber = activePageControl.pageNumber();
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) activePageControl.dataSource();
            // The page ID is refreshed on every page view. The observer is re-attached by the
            // registered control event, not here.
            activePageId = dataSource.uniqueIdForPageNumber(pageNumber);
        }

    }

    //endregion

    @Override
    public Object init(Dictionary config) {
        return super.init(config);
    }

}

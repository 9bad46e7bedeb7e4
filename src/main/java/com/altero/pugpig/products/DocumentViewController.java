package com.altero.pugpig.products;

import android.graphics.Bitmap;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * The reader screen for one document (AppDelegate.openDocument). The page control shows the
 * document's pages filtered for the reader (hidden, private and other-orientation pages left out,
 * shuffle pages injected) once the document is downloaded, or while a progressive download has
 * its pages. Until then the synopsis or cover is shown. Pages that are not free by the document's
 * own data show the paywall unless the document is purchased.
 */
public class DocumentViewController extends ContentViewController {

    // The document's own data source the page control was last built from.
    private DocumentDataSource _openedDataSource;

    public DocumentViewController() {
        super(R.layout.documentview);
    }

    @Override
    public void init() {
        super.init();
        themePrefix = "Document";
        // Below 0: the shuffle gap comes from the first shuffle page itself.
        trackedPageShuffleGap = -1;
        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        NotificationCenter.addObserver(this, "applicationDidBecomeActive", Application.DidBecomeActiveNotification, null);

        // A document handed over before the view existed is opened now.
        if (_currentDocument != null) {
            openDocument(_currentDocument, currentPageURL());
        }
    }

    /**
     * Opens the document at pageURL, or at its first page (or the synopsis) when pageURL is null.
     * Called on a new screen and on the one already on top.
     */
    public void openDocument(Document document, URL pageURL) {
        if (document != _currentDocument) {
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "coverImage");
            }
            _currentDocument = document;
            _openedDataSource = null;
            trackedShuffleUrl = null;
            trackedPageShuffleGap = -1;
            if (document != null) {
                document.addObserver(this, "state", 0, null);
                document.addObserver(this, "coverImage", 0, null);
            }
        }
        setCurrentPageURL(pageURL);

        if (pageControl() == null) {
            return;
        }

        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        if (_documentActionsView != null && document != null) {
            _documentActionsView.setCurrentDocument(document);
        }
        updateCoverImage();
        setTableOfContentsForDocument(document);

        // A page asked for is shown even when the same source is already open.
        if (pageURL != null) {
            _openedDataSource = null;
        }
        reloadDocument();
        refreshToolbarIcons();
        updatePaywall();
    }

    /**
     * Builds the reader's data source from the document when it is viewable and its source
     * changed; clears the page control when it is no longer viewable.
     */
    private void reloadDocument() {
        Document document = _currentDocument;
        DocumentDataSource source = (document != null && isCurrentDocumentViewable()) ? document.dataSource() : null;

        if (source == null) {
            if (_openedDataSource != null || pageControl().dataSource() != null) {
                clearDataSource();
            }
            _openedDataSource = null;
            pageControl().setProgressiveUpdates(null);
            return;
        }
        if (source == _openedDataSource) {
            return;
        }

        // Without a page asked for, the page on screen is kept across a rebuild (update,
        // rotation).
        URL targetURL = currentPageURL();
        DocumentDataSource shown = pageControl().dataSource();
        if (targetURL == null && shown != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < shown.numberOfPages()) {
            targetURL = shown.urlForPageNumber(pageControl().pageNumber());
        }

        spreadMode = hasOrientationPages(source);
        activeOrientation = pageControl().activeOrientation();
        PPDataSource dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(source, null, activePageFormat,
                spreadOrientation(), isDocumentUnlocked(), targetURL, trackedPageShuffleGap, trackedShuffleUrl);

        _openedDataSource = source;
        pageControl().setProgressiveUpdates(PPDocumentUtils.isDownloaded(document) ? null : document);
        openDataSource(dataSource, dataSource.filteredImageStoreFromOriginal(new InMemoryImageStore()));
        pageControl().setMonitorPageUpdates(true);
        if (_documentActionsView != null) {
            _documentActionsView.setDataSource(dataSource);
        }
        if (source instanceof DocumentExtendedDataSource) {
            setTableOfContentsDataSource((DocumentExtendedDataSource) source);
        }

        int pageNumber = (targetURL != null) ? dataSource.pageNumberForURL(targetURL) : 0;
        if (pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            pageNumber = 0;
        }
        if (dataSource.numberOfPages() > 0) {
            pageControl().setPageNumber(pageNumber);
        }
        if (currentPageURL() != null || !canZoomPages) {
            pageControl().setFullPageMode(true);
        }
        // The page asked for is used for one opening only.
        setCurrentPageURL(null);

        if (shouldReattemptAutoOpenToConDatasourceUpdate) {
            shouldReattemptAutoOpenToConDatasourceUpdate = false;
            autoOpenTableOfContents();
        }
    }

    private static boolean hasOrientationPages(DocumentDataSource source) {
        if (source instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extended = (DocumentExtendedDataSource) source;
            for (int i = 0; i < extended.numberOfPages(); i++) {
                if (PPDataSourceUtils.propertyForPageNumber(extended, i, "http://schema.pugpig.com/orientation", null) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Free documents, and documents the reader bought or holds through a subscription.
     */
    private boolean isDocumentUnlocked() {
        Document document = _currentDocument;
        return document != null && (!document.requiresAuthorisation() || document.isPurchased()
                || PPPurchasesManager.sharedManager().hasPurchasedDocument(document));
    }

    private void updateCoverImage() {
        if (pageControl() != null && pageControl().coverView() != null && _currentDocument != null) {
            Bitmap cover = _currentDocument.coverImage();
            if (cover != null) {
                pageControl().coverView().setImageBitmap(cover);
            }
        }
    }

    /**
     * Shown over a page that is not free while the document is locked; hidden otherwise.
     */
    private void updatePaywall() {
        if (_paywall == null) {
            return;
        }
        boolean locked = pageControl() != null && pageControl().dataSource() != null
                && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()
                && !pageNumberIsFree(pageControl().pageNumber()) && !isDocumentUnlocked();
        _paywall.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked) {
            _paywall.bringToFront();
        }
    }

    /**
     * Remembers the last shuffle page read, so a rebuilt source goes on with the next one.
     */
    private void trackShufflePage() {
        DocumentDataSource shown = pageControl().dataSource();
        int pageNumber = pageControl().pageNumber();
        if (!(_openedDataSource instanceof DocumentExtendedDataSource) || shown == null || pageNumber < 0 || pageNumber >= shown.numberOfPages()) {
            return;
        }
        DocumentExtendedDataSource original = (DocumentExtendedDataSource) _openedDataSource;
        URL url = shown.urlForPageNumber(pageNumber);
        int originalPageNumber = original.pageNumberForURL(url);
        if (originalPageNumber != -1) {
            int gap = PPDataSource.shuffleForPageNumber(original, originalPageNumber);
            if (gap != -1) {
                trackedShuffleUrl = url;
                trackedPageShuffleGap = gap;
            }
        }
    }

    /**
     * Download finished, update arrived, archive: the source, drawer and icons follow the state.
     */
    private void documentStateChanged() {
        if (pageControl() == null) {
            return;
        }
        reloadDocument();
        setTableOfContentsLockMode();
        refreshToolbarIcons();
        updateOverlayButton();
        updatePaywall();
    }

    /**
     * Called through Application.DidBecomeActiveNotification: a download may have ended or a
     * purchase may have been made while the app was away.
     */
    @SuppressWarnings("unused")
    private void applicationDidBecomeActive() {
        documentStateChanged();
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);
        if (object != null && object == _currentDocument) {
            // Documents report from download threads.
            if ("state".equals(keyPath)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        documentStateChanged();
                    }
                });
            } else if ("coverImage".equals(keyPath)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCoverImage();
                    }
                });
            }
        } else if (object != null && object == pageControl()) {
            switch (keyPath) {
                case "pageNumber":
                    trackShufflePage();
                    updatePaywall();
                    if (pageControl().isFullPageMode()) {
                        becomeScreen();
                    }
                    break;
                case "thumbPageNumber":
                    if (_documentActionsView != null) {
                        _documentActionsView.setCurrentPageNumber(Math.round(pageControl().thumbPageNumber()));
                    }
                    break;
                case "fullPageMode":
                    becomeScreen();
                    break;
            }
        }
    }

    /**
     * Free only as the page's own access data says (not "protected" or "metered").
     */
    @Override
    boolean pageNumberIsFree(int pageNumber) {
        return pageControl() == null || PPDataSourceUtils.isPageFree(pageControl().dataSource(), pageNumber);
    }

    /**
     * Downloaded, or downloading with its pages already readable (progressive download).
     */
    @Override
    protected boolean isCurrentDocumentViewable() {
        return currentDocumentIsDownloaded()
                || (PPDocumentUtils.isDownloading(_currentDocument) && _currentDocument.dataSource() != null);
    }

    @Override
    protected void configureSearchMode() {
        searchControl().setDataSource(pageControl().dataSource());
    }

    /**
     * In spread mode a rotation rebuilds the source for the new orientation, at the alternate of
     * the page on screen.
     */
    @Override
    protected void onContentSizeChanged() {
        if (!spreadMode || pageControl() == null) {
            return;
        }
        view().post(new Runnable() {
            @Override
            public void run() {
                if (pageControl() == null || pageControl().activeOrientation() == activeOrientation) {
                    return;
                }
                DocumentDataSource shown = pageControl().dataSource();
                int pageNumber = pageControl().pageNumber();
                if (shown instanceof DocumentExtendedDataSource && pageNumber >= 0 && pageNumber < shown.numberOfPages()) {
                    URL alternate = ((DocumentExtendedDataSource) shown).linkForPageNumber(pageNumber,
                            StringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));
                    setCurrentPageURL(alternate != null ? alternate : shown.urlForPageNumber(pageNumber));
                }
                _openedDataSource = null;
                reloadDocument();
            }
        });
    }

    /**
     * The overlay shows the page's navigation thumbnail; a tap goes back to the navigator, as
     * the thumbnails icon does.
     */
    @Override
    protected void overlayButtonPressed() {
        handleIconClick("thumbnails");
    }
}

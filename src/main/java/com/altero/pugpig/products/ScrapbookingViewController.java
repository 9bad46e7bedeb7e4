/*
 * Shows a scrapbook's saved pages in the shared content viewer. It filters the pages by the active
 * orientation and keeps a details panel, search and analytics in step with the page control. On
 * load it builds the details view, lays out the thumbnail band, then opens the current scrapbook:
 * the data source is wrapped in an orientation filter, opened in the page control, and the last
 * page is restored by URL. In spread mode a change of orientation re-opens the scrapbook at the
 * current page's alternate link. Key-value notifications from the page control drive description
 * refreshes and page-view analytics.
 */
package com.altero.pugpig.products;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class ScrapbookingViewController extends ContentViewController {
    /**
     * Set by openScrapbook even before the details view exists, so viewDidLoad can open it later.
     */
    private Scrapbook _currentScrapbook;
    private PPScrapbookDetailsView _scrapbookDetailsView;

    /**
     * Built lazily by dataSourceForSearchControl and cleared after a removal, so search is rebuilt
     * from the remaining pages.
     */
    private DocumentExtendedDataSource cachedSearchDataSource;

    public ScrapbookingViewController() {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void init() {
        super.init();
        themePrefix = "Scrapbook";
        PPTheme theme = PPTheme.currentTheme();
        theme.setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        if (_documentActionsView != null) {
            _documentActionsView.setVisibility(View.GONE);
        }

        PPTheme theme = PPTheme.currentTheme();
        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
        // A resource id of 0 means the theme defines no background image, so the existing image is
        // kept.
        int imageResourceId = theme.imageForKey("Scrapbook.BackgroundImage");
        if(imageResourceId != 0) {
            backgroundImage().setImageResource(imageResourceId);
        }

        // The details view is first framed from the container's parent, then added to fill the
        // container's current size, with flexible width and height.
        View containerViewParent = (View) containerView().getParent();
        Rect containerViewFrame = PPViewUtils.getViewFrame(containerViewParent);
        _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        _scrapbookDetailsView.initWithFrame(containerViewFrame);
        // autoresizing mask: flexible width and height
        int mask = PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight;
        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), mask, 0);

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        // The 0.725 here and in the next call lines up the details view's reserved area with the
        // lower edge of the thumbnail band.
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(0.725f);
        pageControl().updateActiveOrientation();

        pageControl().addBodyClass("pp-is-scrapbook");

        // Must come after the details view is created, because openScrapbook only stores the
        // scrapbook while that view is null.
        openScrapbook(currentScrapbook());
    }

    @Override
    void closeViewController() {
        // Back navigation unwinds one step per call. Without zoom it first returns to page 0; with
        // zoom it first leaves full-page mode. Then it finishes if a document viewer activity is
        // running, and otherwise closes normally.
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        } else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
            returnToThumbnailView();
        } else if (Application.runningActivityOfType(DocumentViewController.class) != null) {
            finish();
        } else {
            super.closeViewController();
        }
    }

    @Override
    public void viewDidUnload() {
        // Nulling the view makes any later openScrapbook call return right after storing the
        // scrapbook.
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }
        super.viewDidUnload();
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);
        // The superclass sees every notification; only those from the page control are handled
        // here.
        if (object != pageControl()) {
            return;
        }
        switch (keyPath) {
            case "thumbPageNumber":
                scrapbookDetailsView().updateDescriptionsAsync();
                break;
            case "fullPageMode":
                // Entering full-page mode with pages records a page view; leaving it, or an empty
                // scrapbook, records the navigator screen instead.
                if (pageControl().isFullPageMode() && !isScrapbookEmpty()) {
                    KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                } else {
                    KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                }
                break;
            case "pageNumber":
                if (pageControl().isFullPageMode()) {
                    KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                }
        }
    }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] buttonTitles, int buttonIndex) {
        // Index 0 is the only button that scrapbookPage creates, and scrapbookPage also calls this
        // directly with 0 to remove without asking.
        if (buttonIndex == 0) {
            // remove all related pages from the current scrapbook
            pageControl().setFullPageMode(false, true);
            // The URL comes from the filtered data source shown in the page control.
            // orientationRelatedPageNumbersForURL maps it to page indices in the scrapbook's
            // unfiltered data source, so every orientation variant of the page is removed.
            URL currentPageURL = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());
            for (Integer pageIndex : orientationRelatedPageNumbersForURL(currentPageURL, (DocumentExtendedDataSource) _currentScrapbook.dataSource())) {
                appDelegate().scrapbook().removePageAtIndex(pageIndex);
            }
            if (canZoomPages) {
                pageControl().setFullPageMode(false, true); // to thumbnail view
            } else if (thumbnailControl() != null) {
                thumbnailControl().setHidden(true);
            }
            cachedSearchDataSource = null;
            // Passing canZoomPages as preserveZoomState keeps the thumbnail view when zooming is
            // allowed; otherwise the reopen switches back to full-page mode.
            openScrapbook(currentScrapbook(), canZoomPages);

            KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }

    protected void openScrapbook(Scrapbook scrapbook, boolean preserveZoomState) {
        _currentScrapbook = scrapbook;

        // Before viewDidLoad, or after viewDidUnload, the scrapbook is only stored.
        if (scrapbookDetailsView() == null) {
            return;
        }
        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());
        _scrapbookDetailsView.currentPageControl = pageControl();

        if (pageControl() != null) {
            // A default cover is applied only when none has been set.
            if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null) {
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }

            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);
                setTableOfContentsForDocument(null);

                activeOrientation = pageControl().activeOrientation();
                DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) scrapbook.dataSource();
                KGFilteredDataSource filteredDataSource = filteredDataSource(dataSource, activeOrientation);
                KGFilteredImageStore imageStore = new KGFilteredImageStore(scrapbook.imageStore(), filteredDataSource);

                // The page is reset to 0 before the new data source is opened, so the old number
                // can't point past its pages.
                pageControl().setPageNumber(0);
                openDataSource(filteredDataSource, imageStore);
                searchControl().setDataSource(dataSourceForSearchControl());

                int pageIndex = 0;
                // Restores the page by URL, as set by onContentSizeChanged. If that URL is page 3
                // of the filtered source, page 3 is shown. An unknown URL gives -1, which becomes
                // 0.
                if (currentPageURL() != null && filteredDataSource != null) {
                    pageIndex = filteredDataSource.pageNumberForURL(currentPageURL());
                    if (pageIndex == -1)
                        pageIndex = 0;
                }

                if (filteredDataSource != null && pageIndex >= 0 && filteredDataSource.numberOfPages() > pageIndex) {
                    pageControl().setPageNumber(pageIndex);
                }

                // Cleared so later opens start at page 0 unless a URL is set again.
                setCurrentPageURL(null);
            }

            // Normal opens switch to full-page mode. Re-opens after a removal with zoom, or after
            // an orientation change, keep the current mode.
            if (!preserveZoomState) {
                pageControl().setFullPageMode(true);
            }
        }

        refreshToolbarIcons();
        scrapbookDetailsView().updateDescriptionsAsync();
    }

    public void openScrapbook(Scrapbook scrapbook) {
        openScrapbook(scrapbook, false);
    }

    @Override
    boolean scrapbookPage(boolean showScrapbookingAlert) {
        // With the alert, a one-button sheet asks first. Its button reaches
        // actionSheetClickedButtonAtIndex with index 0.
        if (showScrapbookingAlert) {
            String removeText = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);

            createActionSheet(new CharSequence[]{removeText}).show();
        } else {
            actionSheetClickedButtonAtIndex(null, 0);
        }
        return true;
    }

    /**
     * True only when the scrapbook has at least one page; isScrapbookEmpty is the exact opposite.
     */
    public boolean showScrapbookIcon() {
        return currentScrapbook() != null
               && currentScrapbook().dataSource() != null
               && currentScrapbook().dataSource().numberOfPages() > 0;
    }

    private boolean isScrapbookEmpty() {
        return currentScrapbook() == null
               || currentScrapbook().dataSource() == null
               || currentScrapbook().dataSource().numberOfPages() == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void updateOverlayButton() {
        // The overlay button stays hidden in this view whatever the base class decides.
        overlayButton.setVisibility(View.GONE);
    }

    private Scrapbook currentScrapbook() {
        return _currentScrapbook;
    }

    private PPScrapbookDetailsView scrapbookDetailsView() {
        return _scrapbookDetailsView;
    }


    @Override
    public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url) {
        // Links that resolve to a page of this data source return false without calling the
        // superclass; links that resolve to -1 get the default handling.
        int index = pagedDocControl.dataSource().pageNumberForURL(url);
        if (index == -1) {
            return super.documentDidClickLink(pagedDocControl, url);
        } else {
            return false;
        }
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl sender, URL url) {
        super.documentDidExecuteCommand(sender, url);
    }

    /**
     * Keeps pages that have no orientation tag, plus pages whose first orientation value matches
     * the given orientation's string. spreadMode is reset here and becomes true as soon as the
     * predicate meets any tagged page.
     */
    protected KGFilteredDataSource filteredDataSource(DocumentExtendedDataSource dataSource, final int orientation) {
        final String orientationString = stringFromOrientation(orientation);
        this.spreadMode = false;

        KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource sourceDataSource, int pageNumber) {
                ArrayList prop = sourceDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/orientation");
                String pageOrientation = (prop != null && prop.size() > 0) ? (String) prop.get(0) : null;

                // pages tagged with an orientation mean the scrapbook holds orientation-specific spreads
                if (pageOrientation != null) {
                    spreadMode = true;
                }

                return pageOrientation == null || pageOrientation.equals(orientationString);
            }
        });

        return filteredDataSource;
    }

    @Override
    protected void onContentSizeChanged() {
        // Without orientation tags the filter passes the same pages in every orientation, so
        // nothing needs reopening.
        if (!spreadMode || pageControl() == null) {
            return;
        }
        // Deferred to the view's message queue. The page control may also be gone by the time it
        // runs, hence the second null check.
        view().post(new Runnable() {
            @Override
            public void run() {
                if (pageControl() == null) {
                    return;
                }

                // Compared with the orientation recorded by the last openScrapbook.
                if (pageControl().activeOrientation() != activeOrientation) {
                    int currentPage = pageControl().pageNumber();
                    DocumentExtendedDataSource dataSource  = (DocumentExtendedDataSource)pageControl().dataSource();

                    if (dataSource != null) {
                        // The "alternate/<orientation>" link of the current page points to its
                        // counterpart in the new orientation. openScrapbook then finds that page
                        // by URL, and falls back to page 0 when the link is null or missing.
                        URL pageURL = dataSource.linkForPageNumber(currentPage, StringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));

                        setCurrentPageURL(pageURL);
                        openScrapbook(_currentScrapbook, true);
                    }
                }
            }
        });
    }

    protected DocumentExtendedDataSource dataSourceForSearchControl() {
        if (cachedSearchDataSource == null) {
            // In spread mode search uses a data source filtered for orientation 2; otherwise it
            // searches the scrapbook's unfiltered pages.
            cachedSearchDataSource = spreadMode ? filteredDataSource((DocumentExtendedDataSource) _currentScrapbook.dataSource(), 2) : (DocumentExtendedDataSource) _currentScrapbook.dataSource();
        }
        
        return cachedSearchDataSource;
    }

    @Override
    protected void becomeScreen() {
        // Becoming the active screen records the scrapbook navigator in analytics.
        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }
}

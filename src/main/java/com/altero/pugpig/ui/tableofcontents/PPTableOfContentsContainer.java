/*
 * Hosts a table of contents provider's view inside a swipe-to-refresh holder, with a header
 * container above it for an optional promo slot and banner. setTableOfContents picks a provider
 * class from the document, builds it only when the class changes, and places its view, sizing this
 * container to the provider's width. viewDidLoad must run first, because it finds the holder and
 * header container that positioning uses. enableTableOfContentsRefresh turns on pull-to-refresh,
 * starts observing the document's state and download progress, and starts a refresh label that
 * reschedules itself. destroy cancels that rescheduling and removes the observers; observer
 * callbacks arrive through observeValueForKeyPath.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.tableofcontents.standard.StandardTableOfContents;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.tiles.TiledTableOfContents;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Date;

public class PPTableOfContentsContainer extends RelativeLayout
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Stays null until enableTableOfContentsRefresh finds it, and whether it is set decides if
     * pull-to-refresh is enabled and if the label updates run at all.
     */
    private Label _tableOfContentsRefresh;
    private LinearLayout _tableOfContentsHeaderContainer;
    private PPTableOfContentsBanner _tableOfContentsBanner;
    private PromoSlot _promoSlot;
    private ProgressBar _tableOfContentsRefreshProgress;
    private PPAbstractTableOfContentsProvider _tocProvider;

    /**
     * Receives the provider's view; assigned in viewDidLoad, so positioning a provider before that
     * call has no holder to add to.
     */
    private SwipeRefreshLayout tocHolder;

    /**
     * The document the observers were actually added to, kept so removal detaches from that same
     * document even if the provider's document changes later.
     */
    private Document observedDocument;

    public PPTableOfContentsContainer(Context context) {
        super(context);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTocProvider(PPAbstractTableOfContentsProvider _tocProvider) {
        this._tocProvider = _tocProvider;
    }

    public PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return _tocProvider;
    }

    /**
     * Moves the provider's view into the holder, turns on pull-to-refresh if the label exists,
     * sets this container's width and lays out the header. A provider width of -1 means the full
     * display width in pixels. Any other value is truncated to whole pixels, so 320.7 becomes 320.
     * The retry below is looked up by method name, so this method must stay public and keep its
     * name.
     */
    public void positionTocProvider() {
        View view = tableOfContentsProvider().tableOfContentsView();

        if (view != null) {
            // A view can have only one parent, so it is detached from any earlier holder before
            // being added here.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            tocHolder.addView(view);
            enablePullToRefreshIfNeeded();

            float width = tableOfContentsProvider().tableOfContentsWidth();

            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = (int) (width == -1 ? getContext().getResources().getDisplayMetrics().widthPixels : width);
            setLayoutParams(params);

            positionHeaderElements();
        } else {
            // View not ready yet; retry on the next run loop pass
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0);
        }
    }

    /**
     * Positioning needs tocHolder and the header container, so this only works after viewDidLoad.
     */
    private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider provider) {
        setTocProvider(provider);
        positionTocProvider();
    }

    public void viewDidLoad() {
        _tableOfContentsHeaderContainer = findViewById(R.id.headerContainer);
        tocHolder = findViewById(R.id.tableOfContentsViewHolder);
    }

    /**
     * Resolves a provider class in order: the "type" from the document's toc_style property
     * string, then the config's tocProviders map for that type, then built-in type names, then the
     * config's "TableOfContentsProvider Class", then StandardTableOfContents. For example, type
     * "tiled" with no map entry gives TiledTableOfContents. An unknown type such as "grid" with no
     * map entry falls through to the configured class.
     */
    private static Class<? extends PPAbstractTableOfContentsProvider> tableOfContentsProviderClassForDocument(Document document) {
        Class result = null;
        String toc_style = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
        if (toc_style != null) {
            Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(toc_style);
            if (dictionary != null && dictionary.objectForKey("type") != null) {
                String type = dictionary.stringForKey("type");
                if (type != null) {

                    Dictionary tocProviders = PPConfig.sharedConfig().tocProviders();

                    if (tocProviders != null && tocProviders.objectForKey(type) != null) {
                        // When this yields null, for example because the mapped name does not
                        // resolve, the built-in type names below are tried next.
                        result = PPCustomClassHelper.classFromName((String) tocProviders.objectForKey(type), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
                    }
                    if (result == null) {
                        switch (type) {
                            case "stacked":
                                // Sections stacked in one vertical list: the standard provider.
                                result = StandardTableOfContents.class;
                                break;
                            case "tiled":
                                result = TiledTableOfContents.class;
                                break;
                            case "standard":
                            case "sections":
                                result = StandardTableOfContents.class;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            result = PPCustomClassHelper.classFromName(PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class"), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
        }
        if (result == null) {
            result = StandardTableOfContents.class;
        }
        return result;
    }

    private PPTableOfContentsBanner tableOfContentsBanner() {
        return _tableOfContentsBanner;
    }

    /**
     * The old banner's view is removed only when a different instance replaces it. Setting the
     * same instance again, as configureBanner does, just repositions the header.
     */
    private void setTableOfContentsBanner(PPTableOfContentsBanner _tableOfContentsBanner) {
        if (this._tableOfContentsBanner != null && this._tableOfContentsBanner != _tableOfContentsBanner) {
            PPViewUtils.removeFromSuperView(this._tableOfContentsBanner.contentView());
        }
        this._tableOfContentsBanner = _tableOfContentsBanner;
        positionHeaderElements();
    }

    /**
     * Only full-width providers (width -1) follow the root's new width; fixed-width providers keep
     * theirs. The header is repositioned in both cases because the promo height is computed from
     * the container width.
     */
    public void didRotateFromInterfaceOrientation(FrameLayout root) {
        if (tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == -1) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = root.getWidth();
            setLayoutParams(params);
            invalidate();
        }
        positionHeaderElements();
    }

    /**
     * updateRefreshedAgo keeps rescheduling itself, so the pending call must be cancelled here, or
     * it keeps running after the view is gone.
     */
    public void destroy() {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "updateRefreshedAgo", null);
        removeDocumentObservers();
    }

    /**
     * Each element is detached and appended again, so when both are present the banner always ends
     * up after the promo slot.
     */
    private void positionHeaderElements() {
        positionPromoSlot();
        positionBanner();
    }

    /**
     * Passing the current slot does nothing. Otherwise the old slot is taken out of the header
     * before the new one is placed.
     */
    public void setPromoSlot(PromoSlot promoSlot) {
        if (_promoSlot != promoSlot) {
            if (_promoSlot != null) {
                PPViewUtils.removeFromSuperView(_promoSlot);
            }
            _promoSlot = promoSlot;
            positionHeaderElements();
        }
    }

    /**
     * Runs only once the provider's view is attached to a parent. The promo height is asked for at
     * the container's current layout width, so a width change needs this to run again.
     */
    public void positionPromoSlot() {
        if (_tocProvider != null) {
            View view = _tocProvider.tableOfContentsView();
            if (view != null && view.getParent() != null && _promoSlot != null) {
                PPViewUtils.removeFromSuperView(_promoSlot);
                float height = _promoSlot.promoHeightForWidth(getLayoutParams().width);
                _tableOfContentsHeaderContainer.addView(_promoSlot);
                PPViewUtils.setViewFrame(_promoSlot, -1, height, 0);
                showPromoSlot();
            }
        }
    }

    /**
     * The banner type comes from the "type" in the document's banner_style property. If it is
     * missing or empty, the theme's TableOfContents.Banner.Type is used instead. Without a
     * banner_style property, the banner gets an empty feed configuration.
     */
    private void configureBanner(Document document) {
        String type = null;
        Dictionary feedConfiguration = new Dictionary();
        if (document != null) {
            String value = document.categoryWithScheme("http://schema.pugpig.com/banner_style");
            if (value != null) {
                feedConfiguration = PPStringUtils.dictionaryFromPugpigPropertyString(value);
                type = (String) feedConfiguration.objectForKey("type");
            }
        }

        if (type == null || type.isEmpty()) {
            type = PPTheme.currentTheme().stringForKey("TableOfContents.Banner.Type", null);
        }

        // Installing the new banner first removes the previous one's view. If no banner is built
        // for the type, the header is left without a banner.
        setTableOfContentsBanner(PPTableOfContentsBanner.initFromType(type));
        if (tableOfContentsBanner() == null) return;

        tableOfContentsBanner().setFeedConfiguration(feedConfiguration);
        tableOfContentsBanner().configureWithDocument(document);

        // The banner is set again once configured, which places its now-configured content view.
        setTableOfContentsBanner(tableOfContentsBanner());
    }

    /**
     * The view is detached before being appended with the banner's own layout params, so calling
     * this repeatedly never adds it twice.
     */
    private void positionBanner() {
        if (tableOfContentsBanner() == null) return;

        View view = tableOfContentsBanner().contentView();
        PPViewUtils.removeFromSuperView(view);
        if (view == null) return;

        _tableOfContentsHeaderContainer.addView(view, tableOfContentsBanner().layoutParams());
    }

    /**
     * Builds the provider through its no-argument constructor; access or instantiation failures
     * are only logged and return null, leaving the current provider in place. The document and
     * theme namespace are set before initWithContentView. What that call returns becomes the
     * container's provider and is positioned, while this method returns the constructed instance.
     */
    private PPAbstractTableOfContentsProvider createTableOfContentsProvider(Class<? extends PPAbstractTableOfContentsProvider> aClass, PPContentViewTableOfContentsInterface contentViewTableOfContentsInterface, @NonNull Document document, String themeNamespace) {
        PPAbstractTableOfContentsProvider provider = null;
        try {
            provider = aClass.newInstance();
        } catch (IllegalAccessException e) {
            PPLog.Log("IllegalAccessException: %s",e.getMessage());
        } catch (InstantiationException e) {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        }
        if (provider != null) {
            provider.setDocument(document);
            provider.setThemeNamespace(themeNamespace);
            setTableOfContentsProvider(provider.initWithContentView(contentViewTableOfContentsInterface));

        }
        return provider;
    }

    /**
     * Returns null for a null document, and also when the current provider is already of the
     * chosen class. In that case the existing provider is kept and this method does not pass it
     * the new document. The theme namespace is pushed around banner and provider creation so their
     * theme lookups use it, then popped.
     */
    public PPAbstractTableOfContentsProvider setTableOfContents(Document document, String themeNamespace, PPContentViewTableOfContentsInterface contentViewTableOfContentsInterface) {
        if (document == null) return null;
        PPTheme.currentTheme().pushThemeNamespace(themeNamespace);
        configureBanner(document);
        PPAbstractTableOfContentsProvider provider = null;
        Class<? extends PPAbstractTableOfContentsProvider> newClass = tableOfContentsProviderClassForDocument(document);
        if (tableOfContentsProvider() == null || !tableOfContentsProvider().getClass().equals(newClass)) {
            provider = createTableOfContentsProvider(newClass, contentViewTableOfContentsInterface, document, themeNamespace);
        }
        PPTheme.currentTheme().popThemeNamespace(themeNamespace);
        return provider;
    }

    /**
     * Only standard providers are restyled; other provider types are left unchanged.
     */
    public void styleTableOfContents(Document document) {
        if (tableOfContentsProvider() instanceof StandardTableOfContents) {
            StandardTableOfContents standardTOCProvider = (StandardTableOfContents) tableOfContentsProvider();
            standardTOCProvider.styleToc(document);
        }
    }

    /**
     * Pull-to-refresh is enabled only when the refresh label exists, and this container then
     * handles the refresh gesture.
     */
    private void enablePullToRefreshIfNeeded() {
        if (_tableOfContentsRefresh != null) {
            tocHolder.setEnabled(true);
            tocHolder.setOnRefreshListener(this);
        } else {
            tocHolder.setEnabled(false);
        }
    }

    /**
     * Clears the spinner once the document has stopped downloading; the "state" observer callback
     * calls this after each state change.
     */
    public void updateRefreshingState() {
        Document doc = _tocProvider.document();
        if (doc != null && tocHolder.isRefreshing() && !PPDocumentUtils.isDownloading(doc)) {
            tocHolder.setRefreshing(false);
        }
    }

    public void updateRefreshProgress() {
        if (_tableOfContentsRefreshProgress != null) {
            Document doc = _tocProvider.document();
            if (doc != null) {
                _tableOfContentsRefreshProgress.setVisibility(PPDocumentUtils.isDownloading(doc) ? VISIBLE : GONE);

                // Progress is a fraction scaled to percent and truncated, so 0.457 becomes 45.
                // Values outside 0 to 100 are clamped below.
                int progress = (int) (doc.downloadProgress() * 100.0);

                if (progress < 0) {
                    progress = 0;
                } else if (progress > 100) {
                    progress = 100;
                }

                _tableOfContentsRefreshProgress.setProgress(progress);
            }
        }
    }

    /**
     * Sets the label to "Refreshing…" while downloading, to "Pull to refresh" if the document has
     * never been downloaded, and otherwise to the relative time since the last download. It then
     * updates the progress bar and schedules itself again by name. It stops only when the label or
     * document is missing, or when destroy cancels it.
     */
    public void updateRefreshedAgo() {
        if (_tableOfContentsRefresh != null) {
            CharSequence refreshText;
            Document doc = _tocProvider.document();
            if (doc != null) {
                if (PPDocumentUtils.isDownloading(doc)) {
                    refreshText = PPStringUtils.getLocalizedCharSequence("pugpig_label_toc_refreshing", "Refreshing…").toString();
                } else if (doc.lastDownloadedDate() == null) {
                    refreshText = PPStringUtils.getLocalizedCharSequence("pugpig_label_toc_pull_to_refresh", "Pull to refresh").toString();
                } else {
                    refreshText = PPStringUtils.getRelativeStringSince(doc.lastDownloadedDate());
                }
                _tableOfContentsRefresh.setText(refreshText);
                // The next update comes after a delay of 60, or 10 when the last download is under
                // 60000 ms old. A download 30000 ms ago gives 10, so the relative text stays
                // current.
                int delay = 60;
                if (doc.lastDownloadedDate() != null) {
                    long diff = new Date().getTime() - doc.lastDownloadedDate().getTime();
                    if (diff < 60000) // less than a minute ago
                    {
                        delay = 10;
                    }
                }
                updateRefreshProgress();
                PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgo", null, delay);
            }
        }
    }

    /**
     * Needs a provider to be set already, because adding observers reads its document, and needs
     * the refresh label in the layout. Enabling pull-to-refresh comes after the label is found,
     * since that check depends on it.
     */
    public void enableTableOfContentsRefresh() {
        _tableOfContentsRefresh = findViewById(R.id.tableOfContentsRefresh);
        _tableOfContentsRefreshProgress = findViewById(R.id.tableOfContentsRefreshProgress);
        PPTheme.currentTheme().styleTableOfContentsRefresh(_tableOfContentsRefresh, _tableOfContentsRefreshProgress);
        _tableOfContentsRefresh.setVisibility(VISIBLE);
        enablePullToRefreshIfNeeded();
        addDocumentObservers();
        updateRefreshProgress();
        updateRefreshedAgo();
    }

    void showPromoSlot() {
        if (_promoSlot != null) {
            _promoSlot.setVisibility(VISIBLE);
        }
    }

    /**
     * For a downloaded document, the state is set and a user-requested download starts. The
     * spinner keeps turning until the state observer sees the download end. If the document is
     * neither downloaded nor downloading, the spinner is cleared at once. If it is already
     * downloading, the spinner is left running.
     */
    @Override
    public void onRefresh() {
        Document doc = _tocProvider.document();
        if (PPDocumentUtils.isDownloaded(doc)) {
            PPDocumentUtils.setState(doc, 1);
            PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
        } else if (!PPDocumentUtils.isDownloading(doc)) {
            tocHolder.setRefreshing(false);
        }
    }

    public void onDrawerStateChanged() {
        if (_tableOfContentsRefresh != null) {
            // Toggling enabled off and on resets the holder's gesture detection, but only when
            // pull-to-refresh is in use.
            tocHolder.setEnabled(false); // Reset the detection of the swipe-to-refresh gesture on drawer state changed
            tocHolder.setEnabled(true);
        }
    }

    /**
     * Observes both keys that observeValueForKeyPath handles and records the document so destroy
     * can detach from it.
     */
    private void addDocumentObservers() {
        Document doc = tableOfContentsProvider().document();
        if (doc != null) {
            doc.addObserver(this, "downloadProgress", 0, null);
            doc.addObserver(this, "state", 0, null);
            observedDocument = doc;
        }
    }

    private void removeDocumentObservers() {
        if (observedDocument != null) {
            observedDocument.removeObserver(this, "downloadProgress");
            observedDocument.removeObserver(this, "state");
            observedDocument = null;
        }
    }

    /**
     * A "state" change updates the label and may stop the spinner, while "downloadProgress" only
     * updates the progress bar; other key paths are ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (keyPath.equals("state")) {
            updateRefreshedAgo();
            updateRefreshingState();
        } else if (keyPath.equals("downloadProgress")) {
            updateRefreshProgress();
        }
    }

}

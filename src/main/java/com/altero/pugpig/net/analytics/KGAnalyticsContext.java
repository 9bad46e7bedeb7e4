/*
 * Keeps a shared dictionary of analytics context values: app name, version, feed, connectivity,
 * orientation, subscriber status, and the current edition and page. Tracking calls fill it in. The
 * non-empty track methods that take a document pass through updateContextForPage. That method
 * merges the output of contextForPage into the context and swaps in custom properties read from
 * the document's categories. It also removes the edition or page keys when no document or page
 * control is given. Subscriber status comes from PPPurchasesManager plus a stored single-purchase
 * ID, and it is cached in a field and persisted in UserDefaults. init must run first, because it
 * resets the context and seeds subscriber status, connectivity and orientation.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base KGAnalytics implementation whose syncContext hook is empty and whose isEnabled returns
 * false, so here the context is only assembled and kept in memory; many track methods are no-ops.
 */
public class KGAnalyticsContext implements KGAnalytics {

    static final String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";
    /**
     * Also the fallback text that contextForPage writes when a page's type, title, section or
     * author is null.
     */
    static final String KGSubscriberTypeNone = "None";
    static final String KGSubscriberTypeInactive = "InactiveSubscriber";
    static final String KGSubscriberTypeExisting = "ExistingSubscriber";
    /**
     * Used as a suffix: syncSubscriberState appends it to the name returned by
     * nameOfSubscriptionAppStore().
     */
    static final String KGSubscriberTypeStore = "Subscriber";
    /**
     * Used as a suffix after the name returned by nameOfSingleItemAppStore(), chosen when a
     * single-purchase product ID is stored.
     */
    static final String KGSubscriberTypeSingle = "SinglePurchase";
    /**
     * UserDefaults key written by trackSingleIssuePurchase; any non-empty stored value makes
     * syncSubscriberState pick the single-purchase type when no subscription applies.
     */
    static final String PPLastPurchasedSingleProductID = "PPLastPurchasedSingleProductID";

    /**
     * Key names for entries in the context dictionary; the subscriber status key doubles as the
     * UserDefaults key for the persisted status.
     */
    public class KGAnalyticsStrings {

        /**
         * A document category whose scheme starts with this prefix becomes a context entry keyed
         * by the full scheme string, with the category term as its value.
         */
        static final String KGAnalyticsCustomScheme = "http://schema.pugpig.com/custom_analytics/";


        static final String KGAnalyticsContextAppName        = "KGAnalyticsContextAppName";
        static final String KGAnalyticsContextAppVersion     = "KGAnalyticsContextAppVersion";
        static final String KGAnalyticsContextConnectivity   = "KGAnalyticsContextConnectivity";
        static final String KGAnalyticsContextEditionCost    = "KGAnalyticsContextEditionCost";
        static final String KGAnalyticsContextEditionName    = "KGAnalyticsContextEditionName";
        static final String KGAnalyticsContextEditionUuid    = "KGAnalyticsContextEditionUuid";
        static final String KGAnalyticsContextFeed           = "KGAnalyticsContextFeed";
        static final String KGAnalyticsContextOrientation    = "KGAnalyticsContextOrientation";
        static final String KGAnalyticsContextPageName       = "KGAnalyticsContextPageName";
        static final String KGAnalyticsContextPageNumber     = "KGAnalyticsContextPageNumber";
        static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
        static final String KGAnalyticsContextPageType       = "KGAnalyticsContextPageType";
        static final String KGAnalyticsContextSection        = "KGAnalyticsContextSection";
        static final String KGAnalyticsContextAuthor         = "KGAnalyticsContextAuthor";
        static final String KGAnalyticsContextAudioTotalSeconds = "KGAnalyticsContextAudioTotalSeconds";
        static final String KGAnalyticsContextAudioElapsedSeconds = "KGAnalyticsContextAudioElapsedSeconds";

        static final String KGAnalyticsCustomAttributeScheme = "http://schema.pugpig.com/attribute/";
        static final String KGAnalyticsCustomTagScheme       = "http://schema.pugpig.com/custom_tags/";

    }

    /**
     * Cached subscriber type; an empty or null value means it has not been loaded yet, and
     * activeSubscriberType fills it lazily.
     */
    private String              _activeSubscriberType = "";
    /**
     * The shared context that every setter and update writes into; init replaces it with a fresh
     * dictionary.
     */
    private Dictionary          _context              = new Dictionary();
    private Dictionary          _customUserProperties = new Dictionary();
    /**
     * Remembers which context keys came from the last document's categories, so the next update
     * can remove exactly those before adding new ones.
     */
    private HashMap<String, Object> customDocProperties   = new HashMap<>();
    /**
     * Replaced on each page update from the data source's per-page properties; setters turn null
     * into an empty dictionary.
     */
    private Dictionary          _customScreenProperties = new Dictionary();

    private String              _currentScreen;
    /**
     * Ensures the reachability observer is registered at most once.
     */
    private boolean             addedObservers        = false;

    /**
     * Only null is replaced; an empty string is passed through unchanged.
     */
    static String defaultedString(final String input, final String ifNil) { return input == null ? ifNil : input; }
    /**
     * Loads the status from UserDefaults on first use and falls back to "None". For example, an
     * empty field with nothing stored becomes "None" and is cached, so later calls skip the
     * lookup.
     */
    @NonNull private String activeSubscriberType() {
        if (_activeSubscriberType == null || _activeSubscriberType.length() == 0) {
            _activeSubscriberType = new UserDefaults().stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);

            if (_activeSubscriberType == null || _activeSubscriberType.length() <= 0) _activeSubscriberType = KGSubscriberTypeNone;
        }

        return _activeSubscriberType;
    }

    /**
     * Registers only once Application.context() is an Activity. It is retried from init,
     * setCurrentScreen, the foreground hook and trackViewWillAppear until that holds. The observer
     * is registered by method name, so renaming updateConnectivity would break the callback.
     */
    private void addObservers() {
        if (!addedObservers && Application.context() != null && Application.context() instanceof Activity) {
            NetworkReachability.addObserver(this, "updateConnectivity");
            addedObservers = true;
        }
    }

    /**
     * True when any link's rel equals the OPDS sample acquisition relation; a null link list gives
     * false. The document itself must not be null.
     */
    static boolean isSampleEdition(final Document document) {
        if (document.links() != null) {
            for (Dictionary link : document.links()) {
                final String rel = (String) link.objectForKey("rel");

                if (rel != null && rel.equals("http://opds-spec.org/acquisition/sample")) return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the last slash, ignoring one trailing slash when searching. For
     * example, "/issue/page.html" has length 16; the search starts at index 15, finds '/' at 6,
     * and returns "page.html". A path with no slash is returned whole.
     */
    private static String lastPathComponent(final String path) {
        if (path == null) return null;
        int index = path.length() - 1;
        if (index > 0 && path.endsWith("/")) --index;
        index = path.lastIndexOf('/', index);
        return path.substring(index + 1);
    }

    /**
     * Copies every entry of dict2 into dict1 in place, so dict2 wins on duplicate keys, and
     * returns dict1 for convenience.
     */
    private static Dictionary mergeDictionaries(final Dictionary dict1, final Dictionary dict2) {
        for (String key : dict2.allKeys()) {
            dict1.setObject(dict2.objectForKey(key), key);
        }
        return dict1;
    }

    /**
     * Skips all work when the type is unchanged; otherwise it persists the value, writes it into
     * the context and calls syncContext. A null argument always passes the check and is stored.
     */
    private void setActiveSubscriberType(final String newActiveSubscriberType) {
        if (newActiveSubscriberType == null || !newActiveSubscriberType.equals(_activeSubscriberType)) {
            _activeSubscriberType = newActiveSubscriberType;
            UserDefaults defaults = new UserDefaults();
            defaults.setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            defaults.synchronize();
            context().setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            syncContext();
        }
    }


    /**
     * Expects the value under the key to be a list and returns its first element as a String. It
     * returns null when the key is absent or the list is empty, and the casts throw if the stored
     * types differ.
     */
    protected static String userInfoPropertyString(final Dictionary userInfo, final String key) {
        ArrayList<?> values = (ArrayList<?>) userInfo.objectForKey(key);
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }

    public Dictionary context() {
        return _context;
    }

    /**
     * Builds a new dictionary for the caller to merge, but writes the page type straight into the
     * shared context. Page values are set only when the page number is within the data source's
     * range.
     */
    Dictionary contextForPage(final PagedDocControl pageControl, final Document document) {
        Dictionary pageContext = new Dictionary();

        if (document != null) {
            pageContext.setObject(document.name(),                     KGAnalyticsStrings.KGAnalyticsContextEditionName);
            // Sample takes precedence over Paid; a document needing no authorisation is Free.
            pageContext.setObject(isSampleEdition(document) ? "Sample" : (document.requiresAuthorisation() ? "Paid" : "Free"), KGAnalyticsStrings.KGAnalyticsContextEditionCost);
            pageContext.setObject(document.uuid(),                     KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            pageContext.setObject(document.author(),                   KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }

        if (pageControl != null) {
            final DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl.dataSource();
            final int                   pageNumber = pageControl.pageNumber();

            if (pageNumber > -1 && dataSource != null && pageNumber < dataSource.numberOfPages()) {
                context().setObject(defaultedString(dataSource.pageTypeForPageNumber(pageNumber), KGSubscriberTypeNone), KGAnalyticsStrings.KGAnalyticsContextPageType);

                // One-based and zero-padded to four digits, so page index 4 becomes "0005".
                pageContext.setObject(String.format(Locale.US, "%04d", pageNumber + 1),      KGAnalyticsStrings.KGAnalyticsContextPageNumber);
                // Prefixes the title with the edition name, taken from this page context when a
                // document is given and otherwise from the shared context. For example, edition
                // "Spring" with a null title gives "Spring: None".
                pageContext.setObject(String.format(Locale.US, "%s: %s", defaultedString((String) (document != null ? pageContext : context()).objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName), KGSubscriberTypeNone), defaultedString(dataSource.titleForPageNumber(pageNumber), KGSubscriberTypeNone)), KGAnalyticsStrings.KGAnalyticsContextPageName);
                pageContext.setObject(defaultedString(dataSource.sectionForPageNumber(pageControl.pageNumber()), KGSubscriberTypeNone), KGAnalyticsStrings.KGAnalyticsContextSection);
                pageContext.setObject(defaultedString(dataSource.authorForPageNumber(pageNumber), KGSubscriberTypeNone),       KGAnalyticsStrings.KGAnalyticsContextAuthor);
            }
        }
        return pageContext;
    }

    public String currentScreen()                  { return _currentScreen; }
    public Dictionary customScreenProperties()     { return _customScreenProperties; }
    public Dictionary customUserProperties()       { return _customUserProperties; }

    /**
     * Maps the document's download failure cause to a label, and any code not listed stays
     * "unknown". The download case embeds the pending error's message, or "???" when there is
     * none.
     */
    protected String failureReasonForDocument(final Document document) {
        String failureReason = "unknown";
        // Document download failure causes
        switch (document.downloadFailureCause()) {
            case -4: failureReason = "malformed"; break;
            case -9: failureReason = "no internet connection"; break;
            case -3: failureReason = "unpacking failed"; break;
            case -2: {
                Exception errorDownloading = document.pendingDownloadError;
                String errorMsg = errorDownloading == null ? null : errorDownloading.getMessage();
                failureReason = StringUtils.machineFormat("download (%s)", errorMsg == null ? "???" : errorMsg);
            } break;
            case -5: failureReason = "cancelled"; break;
        }
        return failureReason;
    }


    // MARK: - KGAnalytics protocol

    @Override
    public Object init() {
        // Order matters: the context is reset first, so the subscriber status, connectivity and
        // orientation written next land in the new dictionary before the single syncContext at the
        // end.
        setContext(new Dictionary());
        context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        addObservers();
        updateConnectivity();
        updateDeviceOrientation(null);
        syncContext();
        return this;
    }

    @Override
    public boolean isEnabled()                     { return false; }

    /**
     * For example, uuid "abc" and page name "p1.html" give "/Edition/PageView/abc/p1.html";
     * without a document, the uuid segment is dropped. pageControl must not be null, because
     * uniqueNameForPage dereferences it.
     */
    public String screenNameForPage(final PagedDocControl pageControl, Document document) {
        StringBuilder   result = new StringBuilder("/Edition/PageView");

        if (document != null) result.append(String.format(Locale.US, "/%s", document.uuid()));

        String          pageName = uniqueNameForPage(pageControl);

        result.append(String.format(Locale.US, "/%s", pageName));

        return result.toString();
    }

    @Override
    public void setAppName(final String name)      { context().setObject(name, KGAnalyticsStrings.KGAnalyticsContextAppName); }

    void setContext(final Dictionary newContext) {
        _context = newContext == null ? new Dictionary() : newContext;
    }

    /**
     * Each screen change also retries observer registration, in case the Activity context was not
     * available earlier.
     */
    public void setCurrentScreen(final String screen) {
        _currentScreen = screen;
        addObservers();
    }

    void setCustomScreenProperties(final Dictionary customScreenProperties) {
        _customScreenProperties = customScreenProperties == null ? new Dictionary() : customScreenProperties;
    }

    @Override
    public void setCustomUserProperties(final Dictionary customUserProps) {
        _customUserProperties = customUserProps == null ? new Dictionary() : customUserProps;
    }

    @Override
    public void setFeedName(final String name)     { context().setObject(name, KGAnalyticsStrings.KGAnalyticsContextFeed); }

    @Override
    public void setPageViewInPageControl(final PagedDocControl pageControl) {
        // Passing no document removes the edition keys, so only page-level values remain for this
        // page view.
        updateContextForPage(pageControl, null);
    }

    @Override
    public void setScreen(final String screenName) {
        // Clears both edition and page keys before recording the new screen name, so values from a
        // previous page do not carry over.
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    @Override
    public void setVersion(final String appVersion) { context().setObject(appVersion, KGAnalyticsStrings.KGAnalyticsContextAppVersion); }

    /**
     * Precedence: Pugpig subscriber, then store subscription, then a stored single purchase, then
     * a logged-in user without either (inactive); otherwise the type stays "None".
     */
    @Override
    public void syncSubscriberState() {
        String subscriberType = KGSubscriberTypeNone;

        if (PPPurchasesManager.sharedManager().isPugpigSubscriber()) {
            subscriberType = KGSubscriberTypeExisting;
        } else if (PPPurchasesManager.sharedManager().isAppStoreSubscriber()) {
            subscriberType = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore() + KGSubscriberTypeStore;
        } else {
            UserDefaults userDefaults = new UserDefaults();
            String lastID = userDefaults.stringForKey(PPLastPurchasedSingleProductID);
            if (lastID != null && !lastID.isEmpty()) {
                subscriberType = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore() + KGSubscriberTypeSingle;
            } else if (PPPurchasesManager.sharedManager().isLoggedIn()) {
                subscriberType = KGSubscriberTypeInactive;
            }
        }


        // setActiveSubscriberType persists and syncs only when the result differs from the cached
        // type.
        setActiveSubscriberType(subscriberType);
    }

    @Override
    public void trackApplicationDidEnterBackground() { }

    @Override
    public void trackApplicationReset()            { }

    @Override
    public void trackApplicationWillEnterForeground() {
        addObservers();
    }

    @Override
    public void trackArchive(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackAutoArchiveDurationChanged(int autoArchiveWeeks) { }

    @Override
    public void trackAutoDownloadEnd(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackAutoDownloadFailed(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackAutoDownloadStart(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackBackgroundPushFailed(final String failureReason) { }
    @Override
    public void trackBackgroundPushReceived()   { }
    @Override
    public void trackBackgroundDownloadDeferred() { }

    @Override
    public void trackBackgroundEvent(final String event, ArrayList<String> params) {
        // Forwards with a null document, which removes the edition keys from the context.
        trackBackgroundEvent(event, null, params);
    }

    @Override
    public void trackBuyAction(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackCurrentScreenEvent(final String event, final String category, ArrayList<String> params)       { }
    @Override
    public void trackCurrentScreenEvent(final String event, ArrayList<String> params) { }
    @Override
    public void trackCustomHTMLInteraction(final String category) { }

    @Override
    public void trackAddToScrapbook(final Scrapbook document) { }
    @Override
    public void trackRemoveFromScrapbook(final Scrapbook document) { }


    @Override
    public void trackDeepLinkOpened(Uri url) { }
    @Override
    public void trackDownloadError(Document document, String failureReason, URL url) { }
    @Override
    public void trackDownloadCancelled(Document document) { }
    @Override
    public void trackExternalLinkOpened(String url) { }
    @Override
    public void trackFilterClicked(String title) { }
    @Override
    public void trackFirstRun() { }
    @Override
    public void trackFullScreenImage(String url) { }
    @Override
    public void trackLoginFailedWithError(AuthError error) { }
    @Override
    public void trackMobileDownloadsChanged(boolean enabled) { }
    @Override
    public void trackNavigatorHidden(boolean visible) { }
    @Override
    public void trackNavigatorItemClicked() { }
    @Override
    public void trackNightModeChanged(boolean isEnabled) { }
    @Override
    public void trackNotificationsChanged(boolean enabled) { }
    @Override
    public void trackOPDSFeedChecked(String urlString) { }
    @Override
    public void trackOPDSFeedError(String message) { }
    @Override
    public void trackPreviewAction(Document document) {
        updateContextForPage(null, document);
    }
    @Override
    public void trackPreviewOpen(Document document) {
        // Skips the update when the context already holds this document's uuid, so reopening the
        // same edition keeps its page values. A null document still triggers an update, which
        // clears the edition keys.
        Dictionary context = _context;
        final String docUUID = context != null ? (String) context.objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid) : null;
        if (document == null || !document.uuid().equals(docUUID)) {
            updateContextForPage(null, document);
        }
    }
    @Override
    public void trackPromoClicked(String adImageName) { }
    @Override
    public void trackRefreshAction(Document document) {
        updateContextForPage(null, document);
    }
    @Override
    public void trackSearchOpened() { }
    @Override
    public void trackSearchPerformed(SearchControl searchControl) { }
    @Override
    public void trackShare(PagedDocControl pageControl, String activityDescription, boolean metUserTarget) { }
    @Override
    public void trackShareOpened() { }
    @Override
    public void trackSubscriptionAction() { }
    @Override
    public void trackTabTapped(String tabName) { }
    @Override
    public void trackTableOfContentsHidden(boolean hidden) { }
    @Override
    public void trackTableOfContentsItemClicked() { }
    @Override
    public void trackTextResize(String sizeLabel) { }
    @Override
    public void trackUpdateAction(Document document) {
        updateContextForPage(null, document);
    }
    @Override
    public void trackUserDataCapture() { }
    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) { }
    @Override
    public void trackUserDataCaptureSkipped() { }
    @Override
    public void trackWifiDownloadsChanged(boolean enabled) { }


    @Override
    public void trackDeveloperEvent(final String message) { }

    @Override
    public void trackDownloadAction(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadEnd(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadFailed(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadStart(final Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDocumentOpen(final Document document) {
        // Same guard as trackPreviewOpen: only a different document, or none at all, rebuilds the
        // edition and page context.
        Dictionary context = _context;
        final String docUUID = context != null ? (String) context.objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid) : null;
        if (document == null || !document.uuid().equals(docUUID)) {
            updateContextForPage(null, document);
        }
    }

    @Override
    public void trackLogin() {
        // Both login and logout recompute the subscriber type from the purchases manager.
        syncSubscriberState();
    }

    @Override
    public void trackLogout() {
        syncSubscriberState();
    }

    @Override
    public void trackSingleIssuePurchase(final String productId, final String currencyCode, final double price, final String transactionId, final String storeProvider) {
        // The product ID is stored before syncSubscriberState, so the single-purchase branch can
        // see it; currency, price, transaction and store are not used here.
        final UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(productId, PPLastPurchasedSingleProductID);
        userDefaults.synchronize();
        syncSubscriberState();
    }

    @Override
    public void trackSubscriptionChosen(String productId) { }

    @Override
    public void trackSubscriptionPurchase(final String productId, final String currencyCode, final double price, final String transactionId, final String storeProvider) {
        // Recomputes status after a subscription purchase; the purchase details themselves are not
        // recorded here.
        syncSubscriberState();
    }

    @Override
    public void trackViewWillAppear(final ViewController controller) {
        addObservers();
    }

    @Override
    public void trackViewWillDisappear(final ViewController controller) { }

    /**
     * Prefers the extended data source's unique page ID and falls back to the last path component
     * of the page URL when that ID is null. An out-of-range index returns an empty string, and a
     * null ID with a null URL returns null.
     */
    public String uniqueNameForPage(final PagedDocControl pageControl) {
        DocumentDataSource      dataSource = pageControl.dataSource();
        final int               index = pageControl.pageNumber();
        String                  pageName = "";

        if (index > -1 && index < dataSource.numberOfPages()) {
            if (dataSource instanceof DocumentExtendedDataSource)
                pageName = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(index);
            if (pageName == null) {
                final URL url = dataSource.urlForPageNumber(index);
                if (url != null) pageName = lastPathComponent(url.getPath());
            }
        }
        return pageName;
    }


    // MARK: - KGAnalyticsContext internals

    void updateConnectivity() {
        // Invoked by name through the NetworkReachability observer, as well as from init; each
        // call refreshes the connection name and syncs.
        context().setObject(KGAnalyticsUtils.nameForConnection(), KGAnalyticsStrings.KGAnalyticsContextConnectivity);
        syncContext();
    }


    void updateContextForPage(final PagedDocControl pageControl, final Document document) {
        // Merging happens first, so the removals below take effect after fresh page values are
        // added.
        mergeDictionaries(context(), contextForPage(pageControl, document));

        // Drops the previous document's custom category keys before reading the new document, so
        // properties never accumulate across documents.
        for (String key : customDocProperties.keySet()) {
            _context.removeObjectForKey(key);
        }
        customDocProperties.clear();

        // Without a document, the edition keys are removed even if an earlier call set them.
        if (document == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
        }

        else if (document.categories() != null) {
            // For example, a category whose scheme is the custom prefix plus "region" and whose
            // term is "north" stores "north" under that full scheme string. Categories with
            // another scheme, or with a null term, are skipped.
            for (Dictionary category : document.categories()) {
                final String categoryScheme = category.stringForKey("scheme");
                if (categoryScheme != null && categoryScheme.startsWith(KGAnalyticsStrings.KGAnalyticsCustomScheme)) {
                    final String categoryTerm = category.stringForKey("term");
                    if (categoryTerm != null) {
                        customDocProperties.put(categoryScheme, categoryTerm);
                        _context.setString(categoryTerm, categoryScheme);
                    }
                }
            }
        }

        // Without a page control, all page-level keys are removed. With one whose page number is
        // out of range, nothing is added or removed, so the previous page's values remain.
        if (pageControl == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextAuthor);
        } else if (pageControl.dataSource() instanceof DocumentExtendedDataSource) {
            // Replaces the custom screen properties with those of the current page; a null result
            // becomes an empty dictionary.
            setCustomScreenProperties(((DocumentExtendedDataSource) pageControl.dataSource()).propertiesForPageNumber(pageControl.pageNumber()));
        }
    }


    /**
     * Empty here; it is called after each context change, so a subclass can override it to push
     * the context somewhere.
     */
    void syncContext() {

    }

    /**
     * Any orientation other than portrait, including undefined, is recorded as "Landscape"; the
     * notification argument is not read.
     */
    void updateDeviceOrientation(final Notification sender) {
        int currentOrientation = Application.orientation();
        context().setObject(currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape", KGAnalyticsStrings.KGAnalyticsContextOrientation);
        syncContext();
    }


    // Pugpig extension
    @Override
    public void setPageViewInPageControl(PagedDocControl pdf, Document doc) {
        // Sets the screen to the same "/Edition/PageView" prefix that screenNameForPage builds.
        updateContextForPage(pdf, doc);
        setCurrentScreen("/Edition/PageView");
    }



    @Override
    public void trackAudioAddEditionToQueue(String name) {

    }

    @Override
    public void trackAudioAddSectionToQueue(String sectionTitle) {

    }

    @Override
    public void trackAudioAddToQueue(@NonNull AudioItem item) {

    }

    @Override
    public void trackAudioClear() {

    }

    @Override
    public void trackAudioOfflineToggle(boolean isOffline) {

    }

    @Override
    public void trackAudioPause(@NonNull AudioItem item, long durationMS, long totalDurationMS) {

    }

    @Override
    public void trackAudioPlay(@NonNull AudioItem item, long durationMS, long totalDurationMS) {

    }

    @Override
    public void trackAudioPlayerAppear(Activity vc) {

    }

    @Override
    public void trackAudioSkipNext(@NonNull AudioItem item, long durationMS, long totalDurationMS) {

    }

    @Override
    public void trackAudioSkipPrevious(@NonNull AudioItem item, long durationMS, long totalDurationMS) {

    }

    @Override
    public void trackAudioStartedPlaying(@NonNull AudioItem item, long timeInSeconds, long totalDurationInSeconds) {

    }

    @Override
    public void trackAudioTrackComplete(@NonNull AudioItem item, long totalDurationMS) {

    }

    @Override
    public void trackBackgroundEvent(final String event, final Document document, ArrayList<String> params) {
        // Applies the given document's edition values and clears the page keys, since no page
        // control is passed.
        updateContextForPage(null, document);
    }

    @Override
    public void setScreen(final String screenName, final Document document) {
        // Keeps edition values for the given document, or clears them when it is null, and always
        // clears page keys before setting the screen.
        updateContextForPage(null, document);
        setCurrentScreen(screenName);

    }


    // Scrapbooking extension
    @Override
    public void setPageViewInPageControl(final PagedDocControl pageControl, final Scrapbook scrapbook) {
        // Finds the current page's URL in the scrapbook's data source and tracks the scrapbook
        // entry's document at that index. A negative index is skipped, and the index is checked
        // against the page control's page count.
        if (pageControl != null && pageControl.dataSource() != null) {
            URL url = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
            int index = scrapbook.dataSource().pageNumberForURL(url);
            if (index >= 0 && index < pageControl.numberOfPages()) {
                setPageViewInPageControl(pageControl, scrapbook.documentForIndex(index));
            }
        }
    }

    @Override
    public void setScreen(final String screenName, final Scrapbook scrapbook) {
        // The scrapbook is not used; edition and page keys are cleared as with a plain screen.
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }


    @Override
    public Object init(Dictionary params) {
        // Parameters are ignored; initialisation is the same as the no-argument init.
        return init();
    }

    @Override
    public void setEnabled(boolean enabled) {

    }
}

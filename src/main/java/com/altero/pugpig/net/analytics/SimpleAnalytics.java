/*
 * Turns app callbacks such as downloads, purchases, audio playback, settings toggles and screen
 * changes into named analytics events and hands each one to the two abstract sinks, trackEvent and
 * trackScreen, that a subclass implements. Most overrides first call the superclass method, then
 * build a context map with one of the helpers (baseContext, labelContext, docContext, fullContext,
 * audioContext) and send it. Every helper starts from the shared context() dictionary and merges
 * the custom user and screen properties last, so those properties overwrite any key the helper set
 * earlier. The audio callbacks skip the superclass call and go straight to trackEvent.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A more "simple" version of KGAnalyticsContext that covers events that currently
 * has full general labels and so doesn't have any special logic.
 * <p>
 * Note: this doesn't cover trackScreen or trackEvent themselves, just implementations that make use of them.
 * <p>
 * Adds these fields to the analytics context:
 * <ul>
 * <li><b>KGAnalyticsContextLabel</b> -- string; A custom label for the event.
 * <li><b>KGAnalyticsContextCurrency</b> -- string; Currency code for purchase events.
 * <li><b>KGAnalyticsContextPrice</b> -- float; Positive float value, presented in the currency passed as KGAnalyticsContextCurrency for purchase events
 * <li><b>KGAnalyticsContextTransactionId</b> -- string; Opaque string ID representing the transaction in the original store.
 * <li><b>KGAnalyticsContextStoreProvider</b> -- string; A string representing the store for the purchase
 * </ul>
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class SimpleAnalytics extends KGAnalyticsContext {
    // A few extra context keys used here, see class description for details.
    public final static String ContextLabel = "KGAnalyticsContextLabel";
    /**
     * These keys are written only by fullContext, and only when the matching argument is non-null
     * (or, for the price, positive); custom properties merged afterwards can still replace them.
     */
    public final static String ContextCurrency = "KGAnalyticsContextCurrency";
    public final static String ContextPrice = "KGAnalyticsContextPrice";
    public final static String ContextTransactionId = "KGAnalyticsContextTransactionId";
    public final static String ContextStoreProvider = "KGAnalyticsContextStoreProvider";
    
    /**
     * Builds an audio event map from the item's title as the label, plus elapsed and total
     * playback in whole seconds. A null millisecond argument leaves its key out. A zero or
     * negative value is sent as the string "NaN" instead of a number.
     */
    private HashMap<String, Object> audioContext(AudioItem item, Long eventElapsedMillis, Long eventDurationMillis) {
        HashMap<String, Object> context = labelContext(item.getTitle());

        // Only trackAudioAddToQueue passes null here; the other audio callbacks take primitive
        // longs, which autobox to non-null values, so both keys are present for them.
        if (eventElapsedMillis != null) {
            // Integer division truncates toward zero, e.g. 90500 ms becomes "90" seconds, and 999
            // ms becomes "0" because it is still greater than zero.
            context.put("KGAnalyticsContextAudioElapsedSeconds", eventElapsedMillis > 0 ? Long.toString(eventElapsedMillis / 1000) : "NaN");
        }

        // Same rule as for elapsed time: 125000 ms gives "125", while 0 gives "NaN".
        if (eventDurationMillis != null) {
            context.put("KGAnalyticsContextAudioTotalSeconds", eventDurationMillis > 0 ? Long.toString(eventDurationMillis / 1000) : "NaN");
        }

        return context;
    }
    
    /**
     * Copies every key of from into into. A key already present in into is overwritten, so the
     * dictionary merged last wins any clash; all the context builders below depend on that order.
     */
    protected static void mergeDictionaries(Dictionary into, Dictionary from) {
        // We may have duplicates, but the dictionary will overwrite them.
        for (String currKey : from.allKeys()) {
            // Note the argument order of setObject: value first, key second.
            into.setObject(from.objectForKey(currKey), currKey);
        }
    }
    
	//region -- Context helpers --

    /**
     * Return a map of basic context data.
     * There's no specific document or any other information.
     * It's intended to be a basis for more specific contexts.
     *
     * @return A map, containing contexts plus any custom properties.
     */
    @SuppressWarnings("WeakerAccess")
    protected HashMap<String, Object> baseContext() {
        // A fresh Dictionary is filled so that the shared context() is not modified by the merges
        // that follow.
        Dictionary context = new Dictionary();
        // Layering order: the general context first, then custom user properties, then custom
        // screen properties, each overriding earlier keys with the same name.
        mergeDictionaries(context, context());
        mergeDictionaries(context, customUserProperties());
        mergeDictionaries(context, customScreenProperties());

        // Only the underlying map of the local dictionary is handed back to callers.
        return context.map();
    }
    
    /**
     * Return a map of context data for a document, presumably to use for analytics.
     * <p>
     * The exact contents of the context depend on the implementation.
     * <p>
     * This is a more convenient way simply to call <code>fullContext(null, null, doc, null, 0, null, null)</code>
     *
     * @param doc The document to use.
     * @return A map, containing contexts plus any custom properties.
     */
    @SuppressWarnings("WeakerAccess")
    protected HashMap<String, Object> docContext(Document doc) {
        // With a null page control and no label, currency, price, transaction or store, the result
        // is the general context plus contextForPage(null, doc) and the custom properties.
        return fullContext(null, null, doc, null, 0, null, null);
    }
    
    /**
     * Return a map of data for an analytics event.
     * <p>
     * If pageControl and doc are specified, that's used to find more data like page/article, if known and pages totals.
     * <p>
     * If present, price and currency are the value of a paid purchase.
     *
     * @param label         A general label for the event.
     * @param pageControl   The page control, to use for pages.
     * @param doc           The document, to add specific info like UUID.
     * @param currency      The currency use.
     * @param price         The price.
     * @param transactionId The transaction ID for the purchase, if relevant.
     * @param storeProvider The store provider, if relevant
     * @return              A map, containing contexts plus any custom properties.
     */
    @SuppressWarnings("WeakerAccess")
    protected HashMap<String, Object> fullContext(String label, PagedDocControl pageControl, Document doc, String currency, double price, String transactionId,
                                                  String storeProvider) {
        // Keys are layered in a fixed order: the general context, then page/document data, then
        // the explicit fields, and finally custom properties. Anything later replaces an earlier
        // value with the same key.
        Dictionary context = new Dictionary();
        mergeDictionaries(context, context());
        // contextForPage receives pageControl and doc even when either is null; callers such as
        // labelContext pass both as null.
        mergeDictionaries(context, contextForPage(pageControl, doc));

        // Each optional field is only set when supplied, so absent values produce no key rather
        // than a null entry.
        if (label != null)
            context.setObject(label, ContextLabel);

        if (currency != null)
            context.setObject(currency, ContextCurrency);

        // Zero is the "no price" value used by every convenience caller, so only a positive price
        // is recorded, e.g. 4.99 is stored as a Double while 0 or a negative price adds no key.
        if (price > 0)
            context.setObject(price, ContextPrice);

        if (transactionId != null)
            context.setObject(transactionId, ContextTransactionId);

        if (storeProvider != null)
            context.setObject(storeProvider, ContextStoreProvider);

        // This allows publications to override dataset values if required
        mergeDictionaries(context, customUserProperties());
        mergeDictionaries(context, customScreenProperties());

        return context.map();
    }

    /**
     * Return a map of context data, which basically is just a standardise way to build a map with a
     * label (if not null) for analytics.
     * <p>
     * This is a more convenient way to call <code>fullContext(label, null, null, null, 0, null, null)</code>
     *
     * @param label A string label, intended for presentation/identification reasons.
     * @return      The map, with label and any custom properties.
     */
    @SuppressWarnings("WeakerAccess")
    protected HashMap<String, Object> labelContext(String label) {
        // A null label simply leaves out the label key; the map still carries the general context,
        // the contextForPage(null, null) data and the custom properties.
        return fullContext(label, null, null, null, 0, null, null);
    }

    /**
     * Get the "latest" item in the parameters to be used as a label for analytics.
     *
     * @param parameters    The incoming parameters; the first one is split on colons.
     * @return              The trimmed "last" component, or null if there are no parameters.
     */
    @SuppressWarnings("WeakerAccess")
    protected String labelForParameters(ArrayList<String> parameters) {
        // Stays null when parameters is null or empty, and labelContext then omits the label key.
        String label = null;
        // Only the first parameter is examined; any further entries are ignored.
        if (parameters != null && parameters.size() > 0) {
            // Splitting on colons and keeping the last piece turns e.g. "section: Sport " into the
            // components "section" and " Sport ", and the trim below yields "Sport".
            ArrayList<String> components = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
            // A null result from the split is replaced by an empty string, which trims to an empty
            // label rather than null.
            String lastComponent = components != null ? components.get(components.size() - 1) : "";
            label = StringUtils.stringByTrimmingWhitespaceCharacters(lastComponent);
        }

        return label;
    }
	//endregion

	//region -- Base KGAnalyticsContext implementation (overriders) --
    @Override
    public void setCustomUserProperties(Dictionary properties) {
        // A null properties argument skips the filtering and is passed to the superclass as null.
        if (properties != null) {
            // Keys starting with this schema attribute prefix are treated as internal attributes
            // and removed before storing.
            final String kAttributePrefix = "http://schema.pugpig.com/attribute/";

            Dictionary sanitisedProperties = new Dictionary();
            // Copying into a new Dictionary leaves the caller's dictionary untouched; only keys
            // that lack the prefix are carried over, with their values unchanged.
            for (String currKey : properties.map().keySet()) {
                // Don't add anything that has the schema prefix.
                if (!currKey.startsWith(kAttributePrefix)) {
                    sanitisedProperties.map().put(currKey, properties.map().get(currKey));
                }
            }
            // Reassigning the parameter lets the single superclass call below handle the filtered
            // and the null case alike.
            properties = sanitisedProperties;
        }

        // Later reads of customUserProperties() by the context builders see only the filtered
        // keys, assuming the superclass stores what it is given.
        super.setCustomUserProperties(properties);
    }
    
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        // The cast to Document picks the two-argument overload below, which sends the page view
        // with no document.
        setPageViewInPageControl(pageControl, (Document)null);
    }
    
    @Override
    public void setScreen(String name) {
        // The superclass is updated before the screen context is built, so the base context is
        // assembled after the name has been stored.
        super.setScreen(name);

        HashMap<String, Object> analyticsContext = baseContext();

        trackScreen(name, analyticsContext);
    }

    //region Events
    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);

        // The document is found by the edition UUID currently held in the shared context, so the
        // event is tied to whatever edition that key names at call time rather than to the
        // scrapbook argument.
        Document doc = DocumentManager.sharedManager().documentWithUuid((String) context().objectForKey("KGAnalyticsContextEditionUuid"));
        HashMap<String, Object> analyticsContext = fullContext(null, null, doc, null, 0, null, null);

        trackEvent("AddToScrapbook", analyticsContext);
    }

    @Override
    public void trackApplicationReset() {
        super.trackApplicationReset();

        HashMap<String, Object> analyticsContext = baseContext();

        trackEvent("ApplicationReset", analyticsContext);
    }

    @Override
    public void trackArchive(Document doc) {
        super.trackArchive(doc);

        HashMap<String, Object> analyticsContext = docContext(doc);

        trackEvent("ArchiveClicked", analyticsContext);
    }

    @Override
    public void trackAudioAddEditionToQueue(String edition) {
        // The edition string is sent only as the label, with no document lookup.
        HashMap<String, Object> context = labelContext(edition);
        trackEvent("AudioAddEditionToQueue", context);
    }

    @Override
    public void trackAudioAddSectionToQueue(@NonNull String sectionTitle) {
        HashMap<String, Object> context = labelContext(sectionTitle);
        trackEvent("AudioAddSectionToQueue", context);
    }

    @Override
    public void trackAudioAddToQueue(@NonNull AudioItem item) {
        // Both timings are null, so queue events carry the title label but no elapsed or total
        // seconds keys.
        HashMap<String, Object> context = audioContext(item, null, null);
        trackEvent("AudioAddToQueue", context);
    }

    @Override
    public void trackAudioClear() {
        HashMap<String, Object> context = baseContext();
        trackEvent("AudioClear", context);
    }

    @Override
    public void trackAudioOfflineToggle(boolean state) {
        // Booleans are sent as the label strings "YES" or "NO"; the toggles further down use the
        // same convention.
        HashMap<String, Object> context = labelContext(state ? "YES" : "NO");
        trackEvent("AudioOfflineToggle", context);
    }

    @Override
    public void trackAudioPause(@NonNull AudioItem item, long eventElapsedMillis, long eventDurationMillis) {
        // Elapsed and duration arrive as primitives, so both seconds keys are always present; a
        // zero position reports "NaN".
        HashMap<String, Object> context = audioContext(item, eventElapsedMillis, eventDurationMillis);
        trackEvent("AudioPause", context);
    }

    @Override
    public void trackAudioPlay(@NonNull AudioItem item, long eventElapsedMillis, long eventDurationMillis) {
        HashMap<String, Object> context = audioContext(item, eventElapsedMillis, eventDurationMillis);
        trackEvent("AudioPlay", context);
    }

    @Override
    public void trackAudioSkipNext(@NonNull AudioItem skippedItem, long eventElapsedMillis, long eventDurationMillis) {
        HashMap<String, Object> context = audioContext(skippedItem, eventElapsedMillis, eventDurationMillis);
        trackEvent("AudioSkipForward", context);
    }

    @Override
    public void trackAudioSkipPrevious(@NonNull AudioItem skippedItem, long eventElapsedMillis, long eventDurationMillis) {
        HashMap<String, Object> context = audioContext(skippedItem, eventElapsedMillis, eventDurationMillis);
        trackEvent("AudioSkipBack", context);
    }

    @Override
    public void trackAudioStartedPlaying(@NonNull AudioItem item, long eventElapsedMillis, long eventDurationMillis) {
        HashMap<String, Object> context = audioContext(item, eventElapsedMillis, eventDurationMillis);
        trackEvent("AudioStartedPlaying", context);
    }

    @Override
    public void trackAudioTrackComplete(@NonNull AudioItem item, long eventDurationMillis) {
        // The duration is passed as both elapsed and total, so a finished track reports equal
        // values, e.g. 180000 ms gives "180" for each.
        HashMap<String, Object> context = audioContext(item, eventDurationMillis, eventDurationMillis);
        trackEvent("AudioTrackComplete", context);
    }

    @Override
    public void trackAutoArchiveDurationChanged(int autoArchiveDuration) {
        super.trackAutoArchiveDurationChanged(autoArchiveDuration);
        // The duration number is sent as its decimal string, e.g. 7 becomes "7".
        HashMap<String, Object> analyticsContext = labelContext(Integer.toString(autoArchiveDuration));
        trackEvent("AutoArchiveDuration", analyticsContext);
    }

    @Override
    public void trackAutoDownloadEnd(Document doc) {
        super.trackAutoDownloadEnd(doc);
        trackEvent("BackgroundDownloadCompleted", docContext(doc));
    }

    @Override
    public void trackAutoDownloadFailed(Document doc) {
        super.trackAutoDownloadFailed(doc);
        trackEvent("BackgroundDownloadFailed", docContext(doc));
    }

    @Override
    public void trackAutoDownloadStart(Document doc) {
        super.trackAutoDownloadStart(doc);
        trackEvent("BackgroundDownloadStarted", docContext(doc));
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        trackEvent("BackgroundDownloadDeferred", baseContext());
    }

    @Override
    public void trackBackgroundEvent(String event, ArrayList<String> parameters) {
        super.trackBackgroundEvent(event, parameters);
        // The caller's own event name is used, and the label comes from the last colon-separated
        // piece of the first parameter.
        String label = labelForParameters(parameters);
        trackEvent(event, labelContext(label));
    }

    @Override
    public void trackBackgroundPushFailed(String error) {
        super.trackBackgroundPushFailed(error);
        HashMap<String, Object> analyticsContext = labelContext(error);
        trackEvent("BackgroundPushFailed", analyticsContext);
    }

    @Override
    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();

        HashMap<String, Object> analyticsContext = baseContext();

        trackEvent("BackgroundPushReceived", analyticsContext);
    }

    @Override
    public void trackBuyAction(Document doc) {
        super.trackBuyAction(doc);
        trackEvent("SingleIssueClicked", docContext(doc));
    }

    @Override
    public void trackCurrentScreenEvent(String event, String type, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(event, type, parameters);
        String label = labelForParameters(parameters);
        trackEvent(event, labelContext(label));
    }

    @Override
    public void trackCustomHTMLInteraction(String label) {
        super.trackCustomHTMLInteraction(label);
        HashMap<String, Object> analyticsContext = labelContext(label);
        trackEvent("CustomHTMLInteraction", analyticsContext);
    }

    @Override
    public void trackDeepLinkOpened(Uri uri) {
        super.trackDeepLinkOpened(uri);
        // A null URI leaves out the label key instead of sending the text "null".
        HashMap<String, Object> analyticsContext = labelContext(uri != null ? uri.toString() : null);
        trackEvent("DeepLinkOpened", analyticsContext);
    }

    @Override
    public void trackDeveloperEvent(String label) {
        super.trackDeveloperEvent(label);
        HashMap<String, Object> analyticsContext = labelContext(label);
        trackEvent("DeveloperEvent", analyticsContext);
    }

    @Override
    public void trackDocumentOpen(Document doc) {
        super.trackDocumentOpen(doc);
        trackEvent("EditionOpened", docContext(doc));
    }

    @Override
    public void trackDownloadAction(Document doc) {
        super.trackDownloadAction(doc);
        trackEvent("DownloadClicked", docContext(doc));
    }

    @Override
    public void trackDownloadCancelled(Document doc) {
        super.trackDownloadCancelled(doc);
        trackEvent("DownloadCancelled", docContext(doc));
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        super.trackDownloadEnd(doc);
        trackEvent("DownloadCompleted", docContext(doc));
    }

    @Override
    public void trackDownloadError(Document doc, String error, URL url) {
        super.trackDownloadError(doc, error, url);

        // Missing parts are replaced by "?", e.g. a null URL with error "timeout" gives the label
        // "timeout: ?". The URL is formatted through its string form.
        String label = StringUtils.machineFormat("%s: %s", (error != null ? error : "?"), (url != null ? url : "?"));
        // The label and the document are combined in one fullContext call, so this event carries
        // both the message and the document details.
        HashMap<String, Object> analyticsContext = fullContext(label, null, doc, null, 0, null, null);

        trackEvent("DownloadError", analyticsContext);
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        super.trackDownloadFailed(doc);
        trackEvent("DownloadFailed", docContext(doc));
    }

    @Override
    public void trackDownloadStart(Document doc) {
        super.trackDownloadStart(doc);
        trackEvent("DownloadStarted", docContext(doc));
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        super.trackExternalLinkOpened(url);
        HashMap<String, Object> analyticsContext = labelContext(url);
        trackEvent("ExternalLinkOpened", analyticsContext);
    }

    @Override
    public void trackFilterClicked(String filterName) {
        super.trackFilterClicked(filterName);
        HashMap<String, Object> analyticsContext = labelContext(filterName);
        trackEvent("Filter", analyticsContext);
    }

    @Override
    public void trackFirstRun() {
        super.trackFirstRun();
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent("FirstRun", analyticsContext);
    }

    @Override
    public void trackFullScreenImage(String label) {
        super.trackFullScreenImage(label);
        HashMap<String, Object> analyticsContext = labelContext(label);
        trackEvent("FullScreenImage", analyticsContext);
    }

    @Override
    public void trackLogin() {
        super.trackLogin();

        HashMap<String, Object> analyticsContext = baseContext();

        trackEvent("Login", analyticsContext);
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        super.trackLoginFailedWithError(error);

        // Stays null for any code not listed below, and labelContext then omits the label, so
        // LoginFailed is still sent but without a label.
        String label = null;

        // Auth error codes mapped to their analytics labels.
        switch (error.code()) {
            // Only these five codes get a label; each case sets the matching text and breaks, and
            // there is no default branch.
            case -1:
                label = "KGAuthErrorUnknown";
                break;
            case -2:
                label = "KGAuthErrorNetworkFailure";
                break;
            case -4:
                label = "KGAuthErrorSubscriptionExpired";
                break;
            case -7:
                label = "KGAuthErrorSignIn";
                break;
            case -9:
                label = "KGAuthErrorNoInternetConnection";
                break;
        }

        HashMap<String, Object> analyticsContext = labelContext(label);

        trackEvent("LoginFailed", analyticsContext);
    }

    @Override
    public void trackLogout() {
        super.trackLogout();

        HashMap<String, Object> analyticsContext = baseContext();

        trackEvent("Logout", analyticsContext);
    }

    @Override
    public void trackMobileDownloadsChanged(boolean changedTo) {
        super.trackMobileDownloadsChanged(changedTo);
        HashMap<String, Object> analyticsContext = labelContext(changedTo ? "YES" : "NO");
        trackEvent("AutoMobileDownloadsAllowed", analyticsContext);
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        super.trackNavigatorHidden(hidden);
        HashMap<String, Object> analyticsContext = baseContext();
        // One callback gives two event names depending on the flag, both with the plain base
        // context.
        trackEvent(hidden ? "NavigatorClosed" : "NavigatorOpened", analyticsContext);
    }

    @Override
    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent("NavigatorItemClicked", analyticsContext);
    }

    @Override
    public void trackNightModeChanged(boolean changedTo) {
        super.trackNightModeChanged(changedTo);
        HashMap<String, Object> analyticsContext = labelContext(changedTo ? "YES" : "NO");
        trackEvent("NightMode", analyticsContext);
    }

    @Override
    public void trackNotificationsChanged(boolean changedTo) {
        super.trackNotificationsChanged(changedTo);
        HashMap<String, Object> analyticsContext = labelContext(changedTo ? "YES" : "NO");
        trackEvent("NotificationsAllowed", analyticsContext);
    }

    @Override
    public void trackOPDSFeedChecked(String url) {
        super.trackOPDSFeedChecked(url);
        HashMap<String, Object> analyticsContext = labelContext(url);
        trackEvent("OPDSFeedChecked", analyticsContext);
    }

    @Override
    public void trackOPDSFeedError(String label) {
        super.trackOPDSFeedError(label);
        HashMap<String, Object> analyticsContext = labelContext(label);
        trackEvent("OPDSFeedError", analyticsContext);
    }

    @Override
    public void trackPreviewAction(Document doc) {
        super.trackPreviewAction(doc);
        trackEvent("PreviewClicked", docContext(doc));
    }

    @Override
    public void trackPreviewOpen(Document doc) {
        super.trackPreviewOpen(doc);
        trackEvent("PreviewOpened", docContext(doc));
    }

    @Override
    public void trackPromoClicked(String label) {
        super.trackPromoClicked(label);
        HashMap<String, Object> analyticsContext = labelContext(label);
        trackEvent("PromoClicked", analyticsContext);
    }

    @Override
    public void trackRefreshAction(Document doc) {
        super.trackRefreshAction(doc);
        trackEvent("RefreshClicked", docContext(doc));
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);

        // Same lookup as for adding to the scrapbook: the document comes from the edition UUID in
        // the shared context.
        Document doc = DocumentManager.sharedManager().documentWithUuid((String) context().objectForKey("KGAnalyticsContextEditionUuid"));
        HashMap<String, Object> analyticsContext = fullContext(null, null, doc, null, 0, null, null);

        trackEvent("RemoveFromScrapbook", analyticsContext);
    }

    /**
     * Log a search opened event for analytics.
     */
    @Override
    public void trackSearchOpened() {
        super.trackSearchOpened();
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent("SearchOpened", analyticsContext);
    }

    /**
     * Log a search performed event for analytics.
     */
    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        // A null search control, or a null term, leaves out the label key.
        HashMap<String, Object> analyticsContext = labelContext(searchControl != null ? searchControl.searchTerm() : null);
        trackEvent("SearchPerformed", analyticsContext);
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String activityType, boolean completed) {
        super.trackShare(pageControl, activityType, completed);

        // With a null activity type nothing is tracked here; only the superclass call runs.
        if (activityType != null) {
            Document doc = DocumentManager.sharedManager().documentWithUuid((String) context().objectForKey("KGAnalyticsContextEditionUuid"));

            // Both branches build the same context from the current page and the edition found in
            // the shared context; only the event name tells a completed share from a failed one.
            if (completed) {
                HashMap<String, Object> analyticsContext = fullContext(null, pageControl, doc, null, 0, null, null);
                trackEvent("Share", analyticsContext);
            } else {
                HashMap<String, Object> analyticsContext = fullContext(null, pageControl, doc, null, 0, null, null);
                trackEvent("ShareFailed", analyticsContext);
            }
        }
    }

    @Override
    public void trackShareOpened() {
        super.trackShareOpened();
        trackEvent("ShareOpened", baseContext());
    }
   
    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String localizedPrice, double price, String transactionId, String storeProvider) {
        super.trackSingleIssuePurchase(productIdentifier, localizedPrice, price, transactionId, storeProvider);

        // The product identifier is the label, and localizedPrice goes in fullContext's currency
        // slot. The price is recorded only if positive; the transaction and store are recorded
        // only if non-null.
        HashMap<String, Object> analyticsContext = fullContext(productIdentifier, null, null, localizedPrice, price, transactionId, storeProvider);

        trackEvent("SingleIssuePurchase", analyticsContext);
    }

    @Override
    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent("SubscriptionClicked", analyticsContext);
    }

    @Override
    public void trackSubscriptionChosen(String productIdentifier) {
        super.trackSubscriptionChosen(productIdentifier);
        HashMap<String, Object> analyticsContext = labelContext(productIdentifier);
        trackEvent("SubscriptionChosen", analyticsContext);
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String localizedPrice, double price, String transactionId, String storeProvider) {
        super.trackSubscriptionPurchase(productIdentifier, localizedPrice, price, transactionId, storeProvider);

        // Built the same way as the single-issue purchase; only the event name differs.
        HashMap<String, Object> analyticsContext = fullContext(productIdentifier, null, null, localizedPrice, price, transactionId, storeProvider);

        trackEvent("SubscriptionPurchase", analyticsContext);
    }

    @Override
    public void trackTabTapped(String tabURL) {
        super.trackTabTapped(tabURL);
        HashMap<String, Object> analyticsContext = labelContext(tabURL);
        trackEvent("TabTapped", analyticsContext);
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent(hidden ? "TableOfContentsClosed" : "TableOfContentsOpened", analyticsContext);
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent("TableOfContentsItemClicked", analyticsContext);
    }

    @Override
    public void trackTextResize(String label) {
        super.trackTextResize(label);
        HashMap<String, Object> analyticsContext = labelContext(label);
        trackEvent("TextResize", analyticsContext);
    }

    @Override
    public void trackUpdateAction(Document doc) {
        super.trackUpdateAction(doc);
        trackEvent("UpdateClicked", docContext(doc));
    }

    @Override
    public void trackUserDataCapture() {
        super.trackUserDataCapture();

        HashMap<String, Object> analyticsContext = baseContext();

        trackEvent("UserDataCapture", analyticsContext);
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        // A null error is sent with the label "?", otherwise with the exception's toString text.
        HashMap<String, Object> analyticsContext = labelContext(error != null ? error.toString() : "?");
        trackEvent("UserDataCaptureFailed", analyticsContext);
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        HashMap<String, Object> analyticsContext = baseContext();
        trackEvent("UserDataCaptureSkipped", analyticsContext);
    }

    @Override
    public void trackWifiDownloadsChanged(boolean changedTo) {
        super.trackWifiDownloadsChanged(changedTo);
        HashMap<String, Object> analyticsContext = labelContext(changedTo ? "YES" : "NO");
        trackEvent("AutoWifiDownloadsAllowed", analyticsContext);
    }

    //endregion Events
    
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
        // The superclass runs first. The screen name is then taken from the page and document, and
        // the page view goes to trackScreen rather than trackEvent.
        super.setPageViewInPageControl(pageControl, doc);
        // Fire off an event to analytics.
        String identifier = screenNameForPage(pageControl, doc);

        // Passing pageControl lets contextForPage add page-level data on top of the document
        // details.
        HashMap<String, Object> analyticsContext = fullContext(null, pageControl, doc, null, 0, null, null);

        trackScreen(identifier, analyticsContext);
    }

    @Override
    public void setScreen(String name, Document doc) {
        super.setScreen(name, doc);

        // Unlike the one-argument setScreen, this uses the document context, so document details
        // go with the screen.
        HashMap<String, Object> analyticsContext = docContext(doc);

        trackScreen(name, analyticsContext);
    }

    //region Events
    @Override
    public void trackBackgroundEvent(String event, Document doc, ArrayList<String> parameters) {
        super.trackBackgroundEvent(event, doc, parameters);
        String label = labelForParameters(parameters);
        // Unlike the overload without a document, this adds the document's context data alongside
        // the label taken from the parameters.
        trackEvent(event, fullContext(label, null, doc, null, 0, null, null));
    }

    @Override
    public void trackCurrentScreenEvent(String event, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(event, parameters);
        String label = labelForParameters(parameters);
        // Same label rule as the three-argument form; the type argument of that form is never used
        // for the label either.
        trackEvent(event, labelContext(label));
    }

    @Override
    public void setScreen(String name, Scrapbook scrapbook) {
        super.setScreen(name, scrapbook);

        // The scrapbook itself adds nothing to the context; the screen is sent with the base
        // context only.
        HashMap<String, Object> analyticsContext = baseContext();

        trackScreen(name, analyticsContext);
    }
    //endregion Events
    //endregion
    
    //region -- Generic subclass implementation (overriders) --
    /**
     * Log an event together with its analytics context.
     *
     * @param event   A string identifying the event being logged.
     * @param context Optional dictionary of contextual information.
     */
    public abstract void trackEvent(String event, HashMap<String, Object> context);
    /**
     * Log that we've entered the specified screen, passing the context a screen action should.
     *
     * @param screenName A string identifying the screen.
     * @param context    Optional dictionary of contextual information.
     */
    public abstract void trackScreen(String screenName, HashMap<String, Object> context);
    //endregion
}

/*
 * Turns app actions such as screen changes, page turns, downloads, purchases, logins, adverts and
 * audio playback into Snowplow self-describing events, each sent with a list of JSON contexts.
 * Every event passes through the two trackInternal overloads. They split the dot-separated event
 * name into category, action, interaction_type, method and description fields, put the shared
 * screen, platform, user, device and subscription contexts ahead of any extra contexts, and hand
 * the event to Tracker.instance(). Mutable fields hold the current screen type and hierarchy, the
 * document and page being read, and flags for table-of-contents and search state; screen and page
 * hooks update them before later events read them. init must run first, because it reads the
 * emitter address from the config and builds the tracker that trackInternal uses.
 */
package com.altero.pugpig.net.analytics;

import android.os.Build;
import android.text.TextUtils;

import com.snowplowanalytics.snowplow.tracker.emitter.RequestCallback;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.content.model.Region;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthUtils;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.subs.SubscriberTypeEnum;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.UIUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.utils.DateUtils;
import com.altero.pugpig.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Many overrides call the KGAnalyticsContext implementation first and then add their Snowplow
 * events, so both tracking paths see the same hooks.
 */
public class SnowplowAnalytics extends KGAnalyticsContext implements ExtendedAnalytics {

    /**
     * Config key read by init; a missing, non-string or empty value makes init throw
     * IllegalArgumentException.
     */
    private final static String EMITTER_URI_KEY = "Emitter URI";
    /**
     * Set once by init and handed to the emitter builder in setupTracker.
     */
    private String emitterUri = null;
    /**
     * Set through setUserId; while null, the user context reports "loggedout" and an empty id.
     */
    private String userId = null;
    /**
     * Lowercased Region enum name derived in setFeedName; null when the feed name maps to no
     * region, and then sent as an empty locale_region.
     */
    private String region = null;
    /**
     * Set by setCurrentScreenInternal and read by every event's screen context; setScreenInternal
     * switches on it, and a switch on a null String throws NullPointerException, so a screen must
     * be classified before a screen-load event is sent.
     */
    private String screenType = null;
    /**
     * Parent-to-child path of the current screen, sent as-is in the screen context and null until
     * the first screen is classified.
     */
    private String[] screenHierarchy = null;
    /**
     * Holds the first label of the most recent premium advert screen event.
     */
    private String advertId = null;
    /**
     * Refreshed in setCustomUserProperties; it drives the type, entitlement and account_type
     * values. Until then it reads as NO_ACCESS_FREE.
     */
    private SubscriberTypeEnum subscriberTypeEnum = SubscriberTypeEnum.NO_ACCESS_FREE;
    /**
     * Set by a table-of-contents tap and consumed by the next page change, which then reports a
     * click instead of a swipe; a document open clears it.
     */
    private boolean tocItemClicked = false;
    /**
     * Last known table-of-contents visibility; only a change of this value produces a screen-load
     * event.
     */
    private boolean tocHidden = true;
    /**
     * One-shot flag: the next screen name that no earlier branch of setCurrentScreenInternal
     * matches is classified as search results, and the flag is cleared there.
     */
    private boolean searchOpened = false;
    /**
     * Makes the subscription-cancellation check run at most once for each instance.
     */
    private boolean checkedIfPurchasedSubscriptionCancelled = false;

    /**
     * Held weakly, so analytics never keeps the document alive; get() returns null once it is
     * collected.
     */
    private WeakReference<Document> currentDocumentWeakRef = new WeakReference<>(null);
    /**
     * Page index in the document's own data source (not in the page control's); -1 means no page
     * is known.
     */
    private int docPageNumber = -1;

    /**
     * Document whose manual download started last; a download-end event is sent only for a
     * document with the same uuid.
     */
    private WeakReference<Document> downloadingDocumentWeakRef = new WeakReference<>(null);

    //KEYS
    
    private static final String FORM_INTERACT_AUTO_ERROR_FORMERROR = "form.interact.auto.error.formError";
    private static final String ADVERT_LOAD_AUTO_ADSERVER_LOAD = "advert.load.auto.adServer.load";
    private static final String PROGRAMME_AUTO_AVPLAYER_CLOSE = "programme.auto.avPlayer.close";
    private static final String PROGRAMME_AUTO_AVPLAYER_HEARTBEAT = "programme.auto.avPlayer.heartbeat";
    private static final String FORM_LOAD_AUTO_DATALAYER_LOAD = "form.load.auto.dataLayer.load";
    private static final String PRODUCT_INTERACT_AUTO_DATALAYER_EDITIONDOWNLOADCOMPLETE = "product.interact.auto.dataLayer.editionDownloadComplete";
    private static final String SEARCH_INTERACT_MANUAL_SEARCH = "search.interact.manual.search";
    private static final String PROGRAMME_AUTO_AVPLAYER_END = "programme.auto.avPlayer.end";
    private static final String FORM_INTERACT_MANUAL_CLICK_FORMSUBMIT = "form.interact.manual.click.formSubmit";
    private static final String PROGRAMME_AUTO_AVPLAYER_PLAY = "programme.auto.avPlayer.play";
    private static final String SEARCH_LOAD_AUTO_DATALAYER = "search.load.auto.dataLayer";
    private static final String PLATFORM_INTERACT_AUTO_DATALAYER_APPNOTIFICATIONSOFF = "platform.interact.auto.dataLayer.appNotificationsOff";
    private static final String PLATFORM_MESSAGING_AUTO_DATALAYER_ERROR = "platform.messaging.auto.dataLayer.error";
    private static final String PLATFORM_INTERACT_MANUAL_FOREGROUND_APPFOREGROUND = "platform.interact.manual.foreground.appForeground";
    private static final String PROGRAMME_AUTO_AVPLAYER_AUDIODOWNLOADCOMPLETE = "programme.auto.avPlayer.audioDownloadComplete";
    private static final String ADVERT_INTERACT_MANUAL_CLICK = "advert.interact.manual.click";
    private static final String PLATFORM_INTERACT_MANUAL_CLICK_APPAUTODOWNLOADOFF = "platform.interact.manual.click.appAutoDownloadOff";
    private static final String PRODUCT_LOAD_AUTO_DATALAYER_LOAD = "product.load.auto.dataLayer.load";
    private static final String FORM_INTERACT_AUTO_SUCCESS_FORMSUCCESS = "form.interact.auto.success.formSuccess";
    private static final String PROGRAMME_AUTO_AVPLAYER_ERROR = "programme.auto.avPlayer.error";
    private static final String CONTENT_INTERACT_MANUAL_CLICK = "content.interact.manual.click";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_AUDIOSPEEDUP = "programme.interact.manual.click.audioSpeedUp";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_CLOSE = "programme.interact.manual.click.close";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_STOP = "programme.interact.manual.click.stop";
    private static final String PLATFORM_INTERACT_MANUAL_RATE_RATE = "platform.interact.manual.rate.rate";
    private static final String USER_INTERACT_MANUAL_CLICK_REGSTART = "user.interact.manual.click.regStart";
    private static final String PROGRAMME_LOAD_AUTO_DATALAYER_LOAD = "programme.load.auto.dataLayer.load";
    private static final String PLATFORM_INTERACT_AUTO_DATALAYER_APPNOTIFICATIONSON = "platform.interact.auto.dataLayer.appNotificationsOn";
    private static final String PROGRAMME_AUTO_AVPLAYER_BUFFER = "programme.auto.avPlayer.buffer";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_PLAY = "programme.interact.manual.click.play";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_PAUSE = "programme.interact.manual.click.pause";
    private static final String PRODUCT_INTERACT_MANUAL_SUBMIT_SUBSCRIBE = "product.interact.manual.submit.subscribe";
    private static final String USER_INTERACT_MANUAL_CLICK_LOGINSTART = "user.interact.manual.click.loginStart";
    private static final String PRODUCT_INTERACT_MANUAL_SUBMIT_ACTIVATE = "product.interact.manual.submit.activate";
    private static final String FORM_INTERACT_MANUAL_CLICK_FORMFIELD = "form.interact.manual.click.formField";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_AUDIOSPEEDDOWN = "programme.interact.manual.click.audioSpeedDown";
    private static final String SCREEN_LOAD_AUTO_DATALAYER_LOAD = "screen.load.auto.dataLayer.load";
    private static final String PLATFORM_INTERACT_MANUAL_CLOSE_APPCLOSE = "platform.interact.manual.close.appClose";
    private static final String PRODUCT_INTERACT_MANUAL_CLICK_SUBSCRIBE = "product.interact.manual.click.subscribe";
    private static final String USER_INTERACT_MANUAL_SUBMIT_LOGINSUBMIT = "user.interact.manual.submit.loginSubmit";
    private static final String PROGRAMME_INTERACT_MANUAL_CLICK_RESUME = "programme.interact.manual.click.resume";
    private static final String USER_INTERACT_MANUAL_SUBMIT_REGSUBMIT = "user.interact.manual.submit.regSubmit";
    private static final String MODULE_ITEM_INTERACT_MANUAL_CLICK = "module_item.interact.manual.click";
    private static final String USER_INTERACT_AUTO_SUCCESS_REGSUCCESS = "user.interact.auto.success.regSuccess";
    private static final String CONTENT_LOAD_AUTO_DATALAYER_LOAD = "content.load.auto.dataLayer.load";
    private static final String PRODUCT_INTERACT_AUTO_BACKGROUNDDOWNLOAD_EDITIONDOWNLOADSTART = "product.interact.auto.backgroundDownload.editionDownloadStart";
    private static final String PRODUCT_INTERACT_MANUAL_CLICK_EDITIONDOWNLOADSTART = "product.interact.manual.click.editionDownloadStart";
    private static final String PRODUCT_INTERACT_MANUAL_SUBMIT_CANCEL = "product.interact.manual.submit.cancel";
    private static final String USER_INTERACT_AUTO_SUCCESS_LOGINSUCCESS = "user.interact.auto.success.loginSuccess";
    /**
     * This name has four dot-separated parts, so trackInternal stores "audioDownloadStart" as
     * method and sets no description; the same happens with other four-part names such as the
     * search results and advert click names.
     */
    private static final String PROGRAMME_MANUAL_CLICK_AUDIODOWNLOADSTART = "programme.manual.click.audioDownloadStart";
    private static final String PROGRAMME_INTERACT_MANUAL_DRAG_SCRUBFWD = "programme.interact.manual.drag.scrubFwd";
    private static final String CONTENT_INTERACT_MANUAL_SWIPE = "content.interact.manual.swipe";
    private static final String PLATFORM_INTERACT_MANUAL_CLICK_APPAUTODOWNLOADON = "platform.interact.manual.click.appAutoDownloadOn";
    private static final String PROGRAMME_INTERACT_MANUAL_DRAG_SCRUBBWD = "programme.interact.manual.drag.scrubBwd";
    private static final String TRANSACTION_LOAD_AUTO_SUCCESS_TRANSACTIONSUCCESS = "transaction.load.auto.success.transactionSuccess";
    private static final String PLATFORM_MESSAGING_AUTO_DATALAYER_RATEPROMPT = "platform.messaging.auto.dataLayer.ratePrompt";
    private static final String PLATFORM_INTERACT_MANUAL_BACKGROUND_APPBACKGROUND = "platform.interact.manual.background.appBackground";

    /**
     * Only the premium advert screen changes Snowplow state. Its first label becomes advertId, and
     * an "exit" action is reclassified as a page view. For example, ("/Edition/PremiumAd", "exit",
     * [id]) becomes "/Edition/PageView", which is classified as article, or as search results if
     * searchOpened is set, and is then sent as a screen-load event.
     */
    @Override
    public void trackCurrentScreenEvent(String screenName, String action, ArrayList<String> screenLabels) {

        super.trackCurrentScreenEvent(screenName, action, screenLabels);

        if (TextUtils.equals(screenName, "/Edition/PremiumAd")) {
            // The labels list must hold at least one element for this screen; an empty list throws
            // IndexOutOfBoundsException.
            advertId = screenLabels.get(0);
            if (TextUtils.equals(action, "exit")) {
                // Internal "exit" action -> treat as article
                screenName = "/Edition/PageView";
            }
            setCurrentScreenInternal(screenName);
            setScreenInternal();
        }
    }

    /**
     * Routes through the three-argument overload with a null action, so a premium advert screen
     * keeps the advert classification instead of being treated as an article.
     */
    @Override
    public void trackCurrentScreenEvent(String screenName, ArrayList<String> screenLabels) {

        super.trackCurrentScreenEvent(screenName, screenLabels);
        trackCurrentScreenEvent(screenName, null, screenLabels);
    }

    /**
     * Unlike a manual download, there is no uuid matching here; a null document gives a null
     * product context, so only the base contexts are sent.
     */
    @Override
    public void trackAutoDownloadStart(Document currentDocument) {
        super.trackAutoDownloadStart(currentDocument);
        trackInternal("product.interact.auto.backgroundDownload.editionDownloadStart", getProductContext(currentDocument));
    }

    @Override
    public void trackAutoDownloadEnd(Document currentDocument) {
        super.trackAutoDownloadEnd(currentDocument);
        trackInternal("product.interact.auto.dataLayer.editionDownloadComplete", getProductContext(currentDocument));
    }

    /**
     * Document and preview opens share onDocumentOpen, so both reset navigation state in the same
     * way.
     */
    @Override
    public void trackDocumentOpen(Document currentDocument) {
        super.trackDocumentOpen(currentDocument);
        onDocumentOpen(currentDocument);
    }

    @Override
    public void trackPreviewOpen(Document currentDocument) {
        super.trackPreviewOpen(currentDocument);
        onDocumentOpen(currentDocument);
    }

    /**
     * Clears the flags so that a table-of-contents tap or an open search from the previous
     * document cannot misclassify the first page. It then sets the content-list screen without a
     * screen-load event and sends a content-load event with the document's product context.
     */
    private void onDocumentOpen(Document document) {
        tocItemClicked = false;
        tocHidden = true;
        searchOpened = false;
        setCurrentScreenInternal("/Edition/ContentList");
        trackInternal("content.load.auto.dataLayer.load", getProductContext(document));
    }

    @Override
    public void trackSingleIssuePurchase(String eventLabel, String currency, double price, String paymentMethodType, String documentId) {

        // String.replace removes every occurrence of the fixed prefix, and the rest of the label
        // is used as the document uuid; if the lookup yields null, the product context is null.
        Document document = DocumentManager.sharedManager().documentWithUuid(eventLabel.replace("com.priraro.android.", ""));
        trackInternal("product.interact.manual.submit.subscribe", getProductContext(document));
        // The subscribe event is sent first and the transaction-success event second.
        trackPurchase("trackSingleIssuePurchase", eventLabel, currency, price, paymentMethodType, documentId, document);
    }

    @Override
    public void trackSubscriptionPurchase(String eventLabel, String currency, double price, String paymentMethodType, String transactionId) {

        // The product contexts are the generic subscription product plus only the variants whose
        // product_id equals eventLabel.
        trackInternal("product.interact.manual.submit.subscribe", getSubscriptionProductContext(eventLabel));
        trackPurchase("trackSubscriptionPurchase", eventLabel, currency, price, paymentMethodType, transactionId, null);
    }

    /**
     * Anything other than the exact single-issue string takes the subscription branch. The
     * transaction context is always appended last, built from paymentMethodType, currency and
     * price.
     */
    private void trackPurchase(String purchaseType, String productId, String currency, double price, String paymentMethodType, String transactionId, Document document) {

        List<SelfDescribingJson> contexts = new ArrayList<>();
        if (purchaseType.equals("trackSingleIssuePurchase")) {
            contexts.add(getProductContext(document));
        } else {
            for (SelfDescribingJson context : getSubscriptionProductContext(productId)) {
                contexts.add(context);
            }
        }
        contexts.add(getTransactionContext(paymentMethodType, currency, price));

        trackInternal("transaction.load.auto.success.transactionSuccess", contexts);
    }

    /**
     * Remembers the document weakly so that trackDownloadEnd reports completion only for the
     * download started here.
     */
    @Override
    public void trackDownloadStart(final Document document) {
        super.trackDownloadStart(document);
        downloadingDocumentWeakRef = new WeakReference<>(document);
        trackInternal("product.interact.manual.click.editionDownloadStart", getProductContext(document));
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);
        // Sends the completion event only when the ended document's uuid matches the remembered
        // one, then clears the reference so that a repeated end call for the same document sends
        // nothing. If the remembered document was collected, get() is null and no event is sent.
        if (document != null && downloadingDocumentWeakRef.get() != null && document.uuid().equals(downloadingDocumentWeakRef.get().uuid())) {
            trackInternal("product.interact.auto.dataLayer.editionDownloadComplete", getProductContext(document));
            downloadingDocumentWeakRef = new WeakReference<>(null);
        }
    }

    /**
     * Builds the module, module-item and tool contexts from the current page's tracking id. For
     * example, object id "a1" gives "a1_bookmark"; with no known page the id is empty, so the ids
     * become "_bookmark".
     */
    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {

        String modifiedId = getArticleTrackingId(currentDocumentWeakRef.get(), docPageNumber);

        List<SelfDescribingJson> contexts = new ArrayList<>();
        contexts.add(getModuleContext("bookmark_1", "content", "bookmarks", "navigation-top", "bookmark"));
        contexts.add(getModuleItemContext("bookmark_1", "tool", modifiedId + "_bookmark", 1, "bookmark"));
        contexts.add(getToolContext(modifiedId + "_bookmark", "bookmark", "bookmarks-article-content", "content-tools"));

        trackInternal("content.interact.manual.click", contexts);
    }

    /**
     * Same three-context shape as the bookmark, with share values, sent as a module-item click
     * instead of a content click.
     */
    @Override
    public void trackShareOpened() {

        String modifiedId = getArticleTrackingId(currentDocumentWeakRef.get(), docPageNumber);

        List<SelfDescribingJson> contexts = new ArrayList<>();
        contexts.add(getModuleContext("share_1", "tools", "generic-share", "navigation-top", "share"));
        contexts.add(getModuleItemContext("share_1", "tool", modifiedId + "_share", 1, "share"));
        contexts.add(getToolContext(modifiedId + "_share", "share", "shares-article-content", "content-tools"));

        trackInternal("module_item.interact.manual.click", contexts);
    }

    @Override
    public void trackSearchOpened() {
        super.trackSearchOpened();
        // Makes the next unmatched screen name be classified as search results.
        searchOpened = true;
        // The product context is null when no document is current, which leaves only the base
        // contexts.
        trackInternal("search.interact.manual.search", getProductContext(currentDocumentWeakRef.get()));
    }

    /**
     * Sends four events in a fixed sequence: form submit, login submit and form success with the
     * login form context, then login success with the user context.
     */
    @Override
    public void trackLogin() {

        trackInternal("form.interact.manual.click.formSubmit", getLoginFormContext());
        trackInternal("user.interact.manual.submit.loginSubmit", getLoginFormContext());
        trackInternal("form.interact.auto.success.formSuccess", getLoginFormContext());
        trackInternal("user.interact.auto.success.loginSuccess", getUserContext());
    }

    /**
     * A failed login sends only the first two events, and the login-submit event carries no extra
     * context.
     */
    @Override
    public void trackLoginFailedWithError(AuthError error) {
        trackInternal("form.interact.manual.click.formSubmit", getLoginFormContext());
        trackInternal("user.interact.manual.submit.loginSubmit", (SelfDescribingJson) null);
    }

    @Override
    public void trackLogout() {
    }

    @Override
    public void trackBuyAction(Document document) {
        trackInternal("product.interact.manual.click.subscribe", getProductContext(document));
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionId) {
        // Narrows the variant contexts to the chosen subscription id.
        trackInternal("product.interact.manual.click.subscribe", getSubscriptionProductContext(subscriptionId));
    }

    @Override
    public void trackSubscriptionAction() {
        // A null id makes getSubscriptionProductContext include every subscription variant.
        trackInternal("product.interact.manual.click.subscribe", getSubscriptionProductContext(null));
    }

    @Override
    public void trackMobileDownloadsChanged(boolean isEnabled) {
        // Only the mobile switch is given; the wifi switch is passed as null, so its stored value
        // is left untouched.
        trackAutoDownloadChanged(isEnabled, null);
    }

    @Override
    public void trackWifiDownloadsChanged(boolean isEnabled) {
        // Only the wifi switch is given; the mobile switch is passed as null and is left
        // untouched.
        trackAutoDownloadChanged(null, isEnabled);
    }

    /**
     * The combined flag is mobile OR wifi, where a switch that was never stored counts as enabled,
     * and an event is sent only when the combined value flips. For example, with nothing stored,
     * turning mobile off leaves wifi enabled, so there is no event; turning wifi off as well makes
     * the combined value false and sends the Off event.
     */
    private void trackAutoDownloadChanged(Boolean mobileEnabled, Boolean wifiEnabled) {

        UserDefaults userDefaults = new UserDefaults();
        // A setting that was never stored counts as enabled
        boolean wasEnabled = !userDefaults.keyExists("EconomistAutoDownload") || userDefaults.boolForKey("EconomistAutoDownload");

        if (mobileEnabled != null) {
            userDefaults.setBool(mobileEnabled, "EconomistAutoDownloadMobile");
        }
        if (wifiEnabled != null) {
            userDefaults.setBool(wifiEnabled, "EconomistAutoDownloadWifi");
        }
        // Persists the changed switch before both switches are read back.
        userDefaults.synchronize();

        boolean isMobileEnabled = !userDefaults.keyExists("EconomistAutoDownloadMobile") || userDefaults.boolForKey("EconomistAutoDownloadMobile");
        boolean isWifiEnabled = !userDefaults.keyExists("EconomistAutoDownloadWifi") || userDefaults.boolForKey("EconomistAutoDownloadWifi");
        boolean isEnabled = isMobileEnabled || isWifiEnabled;

        // Stores the combined value so that the next call's wasEnabled compares against it.
        userDefaults.setBool(isEnabled, "EconomistAutoDownload");
        userDefaults.synchronize();

        if (wasEnabled != isEnabled) {
            trackInternal(isEnabled ? "platform.interact.manual.click.appAutoDownloadOn" : "platform.interact.manual.click.appAutoDownloadOff", (SelfDescribingJson) null);
        }
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        // Reports the search results after a short delay.
        super.trackSearchPerformed(searchControl);
        // The target method is passed by name as a string, so that string and the name of
        // trackSearchPerformedWait must stay in step.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "trackSearchPerformedWait", searchControl, 1);
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        // Consumed by the next setPageViewInPageControl call, which reports a content click
        // instead of a swipe.
        tocItemClicked = true;
    }

    @Override
    public void trackTableOfContentsHidden(boolean isHidden) {
        super.trackTableOfContentsHidden(isHidden);
        // Sends a screen event only on a real change: hiding gives the page-view (article) screen
        // and showing gives the content list. For example, starting hidden, show then show again
        // sends one event.
        if (tocHidden != isHidden) {
            setCurrentScreenInternal(isHidden ? "/Edition/PageView" : "/Edition/ContentList");
            setScreenInternal();
        }
        tocHidden = isHidden;
    }

    @Override
    public void trackNotificationsChanged(boolean isEnabled) {
        // Sent with no extra context; only the base contexts describe it.
        trackInternal(isEnabled ? "platform.interact.auto.dataLayer.appNotificationsOn" : "platform.interact.auto.dataLayer.appNotificationsOff", (SelfDescribingJson) null);
    }

    /**
     * Delayed callback; a null control sends nothing, and otherwise the search term and the result
     * count are reported.
     */
    private void trackSearchPerformedWait(SearchControl searchControl) {
        if (searchControl != null) {
            trackInternal("search.load.auto.dataLayer", getSearchContext(searchControl));
        }
    }

    @Override
    public void trackApplicationDidEnterBackground() {
        // The Snowplow session is marked as background before the event is tracked.
        Tracker.instance().getSession().setIsBackground(true);
        trackInternal("platform.interact.manual.background.appBackground", (SelfDescribingJson) null);
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        // The session is switched back to foreground before the foreground event is tracked.
        Tracker.instance().getSession().setIsBackground(false);
        trackInternal("platform.interact.manual.foreground.appForeground", (SelfDescribingJson) null);
    }

    /**
     * Returns "" when there is no single-issue store authoriser. Otherwise it formats the store
     * price to two decimals, for example 4.5 becomes "4.50"; String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public String priceValueForDocument(Document document) {

        String priceStr = "";

        KGMultipleStoreAuthorisation appStoreSingleAuth = PPPurchasesManager.sharedManager().appStoreSingleAuth;

        if (appStoreSingleAuth != null) {
            String productId = PPPurchasesManager.documentProductIdForAuthoriser(document, appStoreSingleAuth);
            double priceValue = appStoreSingleAuth.getPriceValue(productId);
            priceStr = String.format("%.2f", priceValue);
        }
        return priceStr;
    }

    @Override
    public void setFeedName(String feedName) {

        Region feedRegion = Region.getRegionFromFeedName(feedName);
        // For example, a Region constant named ABC is stored as "abc"; feed names with no region
        // leave null.
        region = feedRegion != null ? feedRegion.name().toLowerCase() : null;
    }

    @Override
    public void setCurrentScreen(String screenName) {
        super.setCurrentScreen(screenName);
        // Only reclassifies the screen; no screen-load event is sent, unlike the setScreen
        // overloads.
        setCurrentScreenInternal(screenName);
    }

    /**
     * Branches are tested in order and the first match wins. The search flag is checked after the
     * advert and content-list names but before page view, so it can capture any later name. A null
     * name leaves the state unchanged, and the login and registration screens also send form
     * events every time they are set.
     */
    private void setCurrentScreenInternal(String screenName) {

        if (screenName != null) {
            if (screenName.equals("/Storefront")) {
                screenType = "product-list";
                screenHierarchy = new String[]{screenType};
            } else if (screenName.equals("/Edition/PremiumAd") || screenName.startsWith("/Edition/AdvertView") || screenName.contains("com.priraro.advert.")) {
                screenType = "advert";
                screenHierarchy = new String[]{"product-list", screenType};
            } else if (screenName.equals("/Edition/ContentList")) {
                screenType = "content-list";
                screenHierarchy = new String[]{"product-list", screenType};
            } else if (searchOpened) {
                searchOpened = false;
                screenType = "search-results";
                screenHierarchy = new String[]{"product-list", screenType};
            } else if (screenName.startsWith("/Edition/PageView")) {
                screenType = "article";
                screenHierarchy = new String[]{"content-list", screenType};
            } else if (screenName.startsWith("/Edition/Synopsis")) {
                screenType = "synopsis";
                screenHierarchy = new String[]{"product-list", screenType};
            } else if (screenName.equals("/Edition/SubscriptionAdvert")) {
                screenType = "subscribe";
                screenHierarchy = new String[]{"content-list", screenType};
            } else if (screenName.startsWith("/FeedPicker")) {
                screenType = "feed-picker";
                screenHierarchy = new String[]{screenType};
            } else if (screenName.equals("/Settings/Unknown")) {
                screenType = "terms";
                screenHierarchy = new String[]{"settings", screenType};
            } else if (screenName.equals("/Account/Login")) {
                screenType = "login";
                screenHierarchy = new String[]{"account", screenType};
                trackInternal("form.load.auto.dataLayer.load", getLoginFormContext());
                trackInternal("user.interact.manual.click.loginStart", getLoginFormContext());
            } else if (screenName.equals("/Account/Unknown")) {
                screenType = "registration";
                screenHierarchy = new String[]{"account", screenType};
                trackInternal("form.load.auto.dataLayer.load", getRegistrationFormContext());
            } else {
                // Fallback: the leading slash is dropped, the rest is lowercased and split, and
                // the type is the second segment if there is one. For example, "/Settings/About"
                // gives ["settings","about"] with type "about", and "/Library" gives type
                // "library". An empty name throws StringIndexOutOfBoundsException at substring(1).
                screenHierarchy = screenName.substring(1).toLowerCase().split("/");
                screenType = screenHierarchy[screenHierarchy.length > 1 ? 1 : 0];
            }
        }
    }

    /**
     * The setScreen overloads do not reclassify from screenName; they send a screen-load event
     * built from whatever screenType already holds.
     */
    @Override
    public void setScreen(String screenName) {

        super.setScreen(screenName);
        setScreenInternal();
    }

    @Override
    public void setScreen(String screenName, Document document) {

        super.setScreen(screenName, document);
        setScreenInternal();
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {

        super.setScreen(screenName, scrapbook);
        setScreenInternal();
    }

    /**
     * Delegates with a null document, which sets docPageNumber to -1, clears the current document
     * and sends no page events.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {

        super.setPageViewInPageControl(pageControl);
        setPageViewInPageControl(pageControl, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {

        super.setPageViewInPageControl(pageControl, document);

        // Position of the previous page in the control's numbering, or -1 when it cannot be
        // mapped.
        int oldPageNumberInCurrentControl = -1;
        if (document != null && document.dataSource() != null && pageControl != null && pageControl.dataSource() != null) {
            // docPageNumber still holds the previous page here. It is turned into a URL through
            // the document's source and then into an index in the control's source, which may
            // number its pages differently. For example, previous document page 7 with URL u, and
            // u sitting at control index 3, gives 3.
            URL oldPageURLInPaginatedDocSource = docPageNumber >= 0 && docPageNumber < document.dataSource().numberOfPages() ? document.dataSource().urlForPageNumber(docPageNumber) : null;
            oldPageNumberInCurrentControl = (docPageNumber >= 0 && oldPageURLInPaginatedDocSource != null) ? pageControl.dataSource().pageNumberForURL(oldPageURLInPaginatedDocSource) : -1;

            URL pageURLInControl = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());

            // The new document page is the page whose URL the control now shows, or -1 when that
            // URL is null.
            docPageNumber = pageURLInControl != null ? document.dataSource().pageNumberForURL(pageURLInControl) : -1;
        } else {
            docPageNumber = -1;
        }

        setCurrentScreenInternal(screenNameForPage(pageControl, document));

        // Page events are sent only when the document is the same one as before; the first page
        // after a document change only updates state. This check must run before the reference is
        // replaced below.
        boolean hasPageTrackingSource = (document != null && document == currentDocumentWeakRef.get() && pageControl != null);

        currentDocumentWeakRef = new WeakReference<>(document);

        if (hasPageTrackingSource) {
            Map<String, String> contentContextMap = getContentContextMap(document, docPageNumber);

            SelfDescribingJson contentContext = getContentContext(contentContextMap);

            // A swipe is reported only when the control moved exactly one page and no
            // table-of-contents tap came first. For example, old index 3 and new 4 is a swipe,
            // while 3 to 5 sends no interaction event, only the content or advert load.
            if (!tocItemClicked && (Math.abs(pageControl.pageNumber() - oldPageNumberInCurrentControl) == 1)) {
                trackInternal("content.interact.manual.swipe", contentContext);
            } else if (tocItemClicked) {
                trackInternal("content.interact.manual.click", contentContext);
            }
            // The tap flag is consumed by this page change.
            tocItemClicked = false;

            // An advert page sends an advert load, reclassifies the screen and sends a screen-load
            // event instead of a content load; itemsRequested false gives an empty advert type.
            if (screenType.equals("advert")) {
                eventAdLoad(null, null, false, contentContextMap);
            } else {
                trackInternal("content.load.auto.dataLayer.load", contentContext);
            }
        }
    }

    /**
     * Chooses the extra contexts by screen type; any other type sends only the base contexts. The
     * product context comes from the manager's currently reading document, while the content
     * context comes from the tracked document and page.
     */
    private void setScreenInternal() {

        List<SelfDescribingJson> contexts = new ArrayList<>();

        switch (screenType) {
            case "product-list":
                // One product context for each document the manager holds.
                contexts.addAll(getProductsAssets());
                break;
            case "content-list":
                contexts.add(getProductContext(DocumentManager.sharedManager().currentlyReadingDocument()));
                break;
            case "article":
            case "subscribe":
            case "synopsis":
                contexts.add(getProductContext(DocumentManager.sharedManager().currentlyReadingDocument()));
                contexts.add(getContentContext(currentDocumentWeakRef.get(), docPageNumber));
                break;
        }

        trackInternal("screen.load.auto.dataLayer.load", contexts);
    }

    @Override
    public void setCustomUserProperties(Dictionary customParameters) {

        // The parameters are not read; the subscriber type is reloaded and the one-time
        // cancellation check runs.
        subscriberTypeEnum = SubscriberTypeEnum.getSubscriberTypeEnum();
        checkIfPurchasedSubscriptionCancelled();
    }

    @Override
    public Object init(Dictionary config) {

        // Registers itself as an extended analytics provider before the superclass initialises.
        ExtendedAnalyticsProvider.providers().add(this);

        super.init(config);

        Object emitterUri = config.objectForKey(EMITTER_URI_KEY);
        if (emitterUri == null || !(emitterUri instanceof String) || TextUtils.isEmpty((String) emitterUri)) {
            throw new IllegalArgumentException("SnowplowAnalytics: Config.plist is missing <key>" + EMITTER_URI_KEY + "</key> with a non-empty string like <string>www.example.com</string>");
        } else {
            this.emitterUri = (String) emitterUri;
        }

        // The tracker can be built only after emitterUri is set, because the emitter needs it.
        setupTracker();

        return this;
    }

    @Override
    public void setUserId(String id) {
        userId = id;
    }

    private void checkIfPurchasedSubscriptionCancelled() {

        // Compares the store-subscriber state with the stored subscription id once per instance.
        // If the user is no longer a subscriber but an id is stored, a cancel event is sent and
        // the id removed. If the user is a subscriber and nothing is stored, the current id is
        // saved. The other two combinations do nothing.
        if (!checkedIfPurchasedSubscriptionCancelled) {

            checkedIfPurchasedSubscriptionCancelled = true;

            boolean isAppStoreSubscriber = PPPurchasesManager.sharedManager().isAppStoreSubscriber();
            UserDefaults userDefaults = new UserDefaults();
            String storedPreviouslyPurchasedId = getNonNullString(userDefaults.stringForKey("analytics_store_subscription_id"));

            if (!isAppStoreSubscriber && !storedPreviouslyPurchasedId.isEmpty()) {
                trackInternal("product.interact.manual.submit.cancel", getSubscriptionProductContext(storedPreviouslyPurchasedId));
                userDefaults.remove("analytics_store_subscription_id");
                userDefaults.synchronize();

            } else if (isAppStoreSubscriber && storedPreviouslyPurchasedId.isEmpty()) {
                userDefaults.setObject(AuthUtils.purchasedSubscriptionId(), "analytics_store_subscription_id");
                userDefaults.synchronize();
            }
        }
    }

    /**
     * Each event carries these five contexts first, in this order, followed by any extras; null
     * extras give the five alone.
     */
    private List<SelfDescribingJson> getCustomContexts(List<SelfDescribingJson> extraContexts) {

        List<SelfDescribingJson> baseContexts = new ArrayList<>();
        baseContexts.add(getScreenContext());
        baseContexts.add(getPlatformContext());
        baseContexts.add(getUserContext());
        baseContexts.add(getDeviceContext());
        baseContexts.add(getSubscriptionContext());

        if (extraContexts != null) {
            baseContexts.addAll(extraContexts);
        }

        return baseContexts;
    }

    /**
     * Wraps a non-null context in a list; a null context means no extra contexts.
     */
    private void trackInternal(String event, SelfDescribingJson context) {

        List<SelfDescribingJson> contexts = null;
        if (context != null) {
            contexts = new ArrayList<>();
            contexts.add(context);
        }

        // When the current page title contains "letters" in any case, screenType is overwritten
        // for this event and for later ones until the next classification. Any exception here,
        // such as ClassCastException for a non-extended data source or a null title, is ignored
        // and leaves screenType unchanged.
        try {
            if (currentDocumentWeakRef.get() != null) {
                if (((DocumentExtendedDataSource) currentDocumentWeakRef.get().dataSource()).titleForPageNumber(docPageNumber).toLowerCase().contains("letters")) {
                    screenType = "editors-letters";
                }
            }
        } catch (Exception e) {}

        trackInternal(event, contexts);
    }

    /**
     * StringTokenizer skips empty tokens and anything past the fifth token is ignored. For
     * example, "user.interact.auto.success.loginSuccess" fills all five fields, while
     * "content.interact.manual.swipe" leaves description unset; event_name always holds the full
     * string.
     */
    private void trackInternal(String event, List<SelfDescribingJson> contexts) {

        // Event names are dot-separated: category.action.interaction_type.method.description
        StringTokenizer tokenizer = new StringTokenizer(event, ".");
        Map<String, String> eventMap = new HashMap<>();
        if (tokenizer.hasMoreTokens()) {
            eventMap.put("category", tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            eventMap.put("action", tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            eventMap.put("interaction_type", tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            eventMap.put("method", tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            eventMap.put("description", tokenizer.nextToken());
        }
        eventMap.put("event_name", event);

        List<SelfDescribingJson> assets = getCustomContexts(contexts);

        if (PPConfig.isDevelopmentMode()) {
            Object[] debugArgs = new Object[]{event, assets};
        }

        SelfDescribingJson eventDataObject = new SelfDescribingJson("iglu:com.priraro/event/jsonschema/1-0-0", eventMap);

        // Requires Tracker.init to have run in setupTracker; the event data and all contexts
        // travel in one self-describing event.
        Tracker.instance().track(com.snowplowanalytics.snowplow.tracker.events.SelfDescribing.builder().eventData(eventDataObject).customContext(assets).build());
    }

    /**
     * Closes any existing tracker so that a repeated init replaces it. In development mode the
     * emitter uses HTTP, the logging callback and a tick of 1, and the tracker logs at debug level
     * without base64 encoding; otherwise the emitter builder's defaults apply and logging is off.
     * Session and mobile contexts, crash tracking and equal foreground and background timeouts are
     * always enabled.
     */
    private void setupTracker() {

        Tracker.close();
        Emitter emitter = (PPConfig.isDevelopmentMode() ? new Emitter.EmitterBuilder(emitterUri, Application.context()).security(RequestSecurity.HTTP).callback(getLoggingCallback()).tick(1) : new Emitter.EmitterBuilder(emitterUri, Application.context())).build();

        Subject sessionConfig = new Subject.SubjectBuilder().context(Application.context()).build();

        Tracker.init(
                new Tracker.TrackerBuilder(emitter, "mobile-de-android", "APP_ID_PLACEHOLDER", Application.context())
                        .level(PPConfig.isDevelopmentMode() ? com.snowplowanalytics.snowplow.tracker.utils.LogLevel.DEBUG : com.snowplowanalytics.snowplow.tracker.utils.LogLevel.OFF)
                        .platform(com.snowplowanalytics.snowplow.tracker.DevicePlatforms.Mobile)
                        .base64(Boolean.valueOf(!PPConfig.isDevelopmentMode()))
                        .subject(sessionConfig)
                        .sessionContext(true)
                        .mobileContext(Boolean.valueOf(true))
                        .foregroundTimeout(1800L)
                        .backgroundTimeout(1800L)
                        .applicationCrash(Boolean.valueOf(true))
                        .build()
        );

    }

    /**
     * Builds a message string for each send result, counting the events sent and, on failure, the
     * events that failed.
     */
    private RequestCallback getLoggingCallback() {

        return new RequestCallback() {
            @Override
            public void onSuccess(int successCount) {
                String msg = "SnowplowAnalytics: Emitter Send Success: SnowplowEvents sent: " + successCount;
            }

            @Override
            public void onFailure(int successCount, int failureCount) {
                String msg = "SnowplowAnalytics: Emitter Send Failure: SnowplowEvents sent: " + successCount + " ; SnowplowEvents failed: " + failureCount;
            }
        };
    }

    /**
     * Returns null for a null document. The id is added only when the document has the product-id
     * category, and the name and publication_date use the issue date in yyyyMMdd form.
     */
    private SelfDescribingJson getProductContext(Document document) {

        if (document != null) {

            Map<String, String> eventMap = new HashMap<>();

            String dateString = DateUtils.getFormattedDate(document.issueDate(), "yyyyMMdd");
            String productId = document.categoryWithScheme("http://schema.pugpig.com/productid/google");
            if (productId != null) {
                eventMap.put("id", productId);
            }
            eventMap.put("name", "regular|edition:" + dateString);
            eventMap.put("display_gross", getNonNullString(priceValueForDocument(document)));
            eventMap.put("source", getNonNullString(document.author()));
            eventMap.put("type", getNonNullString(getProductType(document)));
            eventMap.put("publication_date", dateString);

            return new SelfDescribingJson("iglu:com.priraro/product_context/jsonschema/3-0-0", eventMap);
        } else {
            return null;
        }
    }

    /**
     * Order matters: "paid" needs both required authorisation and a completed download. A document
     * that requires authorisation but is not downloaded is reported as "sample" when it has a
     * preview, and otherwise as "free".
     */
    private String getProductType(Document document) {

        String productType;
        if (document.requiresAuthorisation() && PPDocumentUtils.isDownloaded(document)) {
            productType = "paid";
        } else if (PPDocumentUtils.hasPreview(document)) {
            productType = "sample";
        } else {
            productType = "free";
        }
        return productType;
    }

    private List<SelfDescribingJson> getProductsAssets() {

        List<SelfDescribingJson> contexts = new ArrayList<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            contexts.add(getProductContext(document));
        }
        return contexts;
    }

    /**
     * One content context for each page of the currently reading document; the list is empty when
     * there is no document or its source is not extended.
     */
    private List<SelfDescribingJson> getContentsAssets() {

        List<SelfDescribingJson> contexts = new ArrayList<>();
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        if (document != null && document.dataSource() instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) document.dataSource();
            for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
                contexts.add(getContentContext(document, pageNumber));
            }
        }
        return contexts;
    }

    private SelfDescribingJson getModuleContext(String id, String type, String subType, String placement, String name) {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("id", id);
        eventMap.put("type", type);
        eventMap.put("sub_type", subType);
        eventMap.put("placement", placement);
        eventMap.put("name", name);

        return new SelfDescribingJson("iglu:com.priraro/module_context/jsonschema/1-0-0", eventMap);
    }

    /**
     * The keys are crossed over from the parameter names: moduleId fills "id" and id fills
     * "module_id". In trackShareOpened, for example, "share_1" goes to module_id and "<article
     * id>_share" goes to id.
     */
    private SelfDescribingJson getModuleItemContext(String id, String type, String moduleId, int position, String name) {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("type", type);
        eventMap.put("id", moduleId);
        eventMap.put("module_id", id);
        eventMap.put("position", String.valueOf(position));
        eventMap.put("name", name);

        return new SelfDescribingJson("iglu:com.priraro/module_item_context/jsonschema/1-0-0", eventMap);
    }

    private SelfDescribingJson getLinkDataObject(String id, String type, String name, String destination) {

        Map<String, String> linkDataObject = new HashMap<>();
        linkDataObject.put("id", id);
        linkDataObject.put("type", type);
        linkDataObject.put("name", name);
        linkDataObject.put("destination", destination);

        return new SelfDescribingJson("iglu:com.priraro/link_context/jsonschema/1-0-0", linkDataObject);
    }

    /**
     * The link destination is the notification label, or an empty string when the label is null or
     * empty.
     */
    @Override
    public void eventPushNotificationClick(String eventLabel) {

        List<SelfDescribingJson> eventContexts = new ArrayList<>();
        eventContexts.add(getModuleContext("push_1", "notification", "push", "lock-screen", "push-notification"));
        eventContexts.add(getLinkDataObject("push_1", "text-image", "new-edition-notification", getNonNullString(eventLabel)));

        trackInternal(MODULE_ITEM_INTERACT_MANUAL_CLICK, eventContexts);
    }

    /**
     * Double.toString formats the price, so 4.99 gives "4.99" and 5 gives "5.0".
     */
    private SelfDescribingJson getTransactionContext(String transactionId, String currencyCode, double productPrice) {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("id", transactionId);
        eventMap.put("currency", currencyCode);
        eventMap.put("list_gross", Double.toString(productPrice));

        return new SelfDescribingJson("iglu:com.priraro/transaction_context/jsonschema/1-0-0", eventMap);
    }

    private SelfDescribingJson getToolContext(String id, String name, String function, String type) {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("id", id);
        eventMap.put("name", name);
        eventMap.put("type", type);
        eventMap.put("function", function);

        return new SelfDescribingJson("iglu:com.priraro/tool_context/jsonschema/1-0-0", eventMap);
    }

    private SelfDescribingJson getSearchContext(SearchControl searchControl) {

        if (searchControl != null) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("keyword", searchControl.searchTerm());
            // The result count comes from UIUtils at the moment of the delayed callback.
            eventMap.put("results", Integer.toString(UIUtils.searchResults(searchControl)));

            return new SelfDescribingJson("iglu:com.priraro/search_context/jsonschema/1-0-0", eventMap);
        }
        return null;
    }

    /**
     * The hierarchy array is sent as-is and is null before the first classification, while a null
     * type becomes "".
     */
    private SelfDescribingJson getScreenContext() {

        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("type", getNonNullString(screenType));
        eventMap.put("hierarchy", screenHierarchy);

        return new SelfDescribingJson("iglu:com.priraro/screen_context/jsonschema/1-0-0", eventMap);
    }

    private SelfDescribingJson getPlatformContext() {

        Map<String, String> platformContext = new HashMap<>();
        platformContext.put("id", trackingPlatformId());
        platformContext.put("version", DeviceUtils.getAppVersionWithCode(Application.context()));
        platformContext.put("brand_parent", "examplebrand");
        platformContext.put("brand_child", "diged");
        platformContext.put("type", "app");
        String env = "release";
        platformContext.put("purpose", "content");
        platformContext.put("environment", env);
        platformContext.put("technology", trackingPlatformTechnology());
        platformContext.put("locale_region", getNonNullString(region));
        platformContext.put("locale_country", DeviceUtils.getLocaleCountry(Application.context()));
        platformContext.put("locale_language", DeviceUtils.getLocaleLanguage(Application.context()));
        // The name joins brand parent, brand child, type and technology with "|", so it always
        // ends in "|app|android".
        String platformName = platformContext.get("brand_parent") + "|" + platformContext.get("brand_child") + "|" + platformContext.get("type") + "|" + platformContext.get("technology");
        platformContext.put("name", platformName);
        platformContext.put("device", DeviceUtils.getDeviceType(Application.context()));

        return new SelfDescribingJson("iglu:com.priraro/platform_context/jsonschema/1-0-2", platformContext);
    }

    public static String trackingPlatformId() {
        return "examplebrand_digital_content_app";
    }

    public static String trackingPlatformTechnology() {
        return "android";
    }

    /**
     * Reads the Snowplow session's user id and falls back to "" when there is no tracker, no
     * session or no id.
     */
    public static String trackingUserId() {

        String userId = "";

        if (Tracker.instance() != null && Tracker.instance().getSession() != null && Tracker.instance().getSession().getUserId() != null) {
            userId = Tracker.instance().getSession().getUserId();
        }
        return userId;
    }

    private String getSubscriberClass() {
        return PPPurchasesManager.sharedManager().isAppStoreSubscriber() ? "appstore" : "individual";
    }

    private String getSubscriberSource() {
        return PPPurchasesManager.sharedManager().isAppStoreSubscriber() ? "playstore" : "edotcom";
    }

    /**
     * Not logged in and not a subscriber gives not_registered, logged in but not a subscriber
     * gives registered_free, and any subscriber, logged in or not, gives print or digital
     * depending on subscriberTypeEnum.
     */
    private String getSubscriberType() {

        PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
        return !purchasesManager.isLoggedIn() && !purchasesManager.isSubscriber() ? "not_registered"
                : purchasesManager.isLoggedIn() && !purchasesManager.isSubscriber() ? "registered_free"
                : SubscriberTypeEnum.PRINT_SUBSCRIBER.equals(subscriberTypeEnum) ? "print" : "digital";
    }

    /**
     * A store subscriber gives "one-time" whatever subscriberTypeEnum holds; otherwise the enum is
     * tested in the order print, digital, then registered free, with "not-registered" as the
     * fallback.
     */
    private String getSubscriberEntitlement() {
        return PPPurchasesManager.sharedManager().isAppStoreSubscriber() ? "one-time"
                : SubscriberTypeEnum.PRINT_SUBSCRIBER.equals(subscriberTypeEnum) ? "print-digital"
                : SubscriberTypeEnum.DIGITAL_SUBSCRIBER.equals(subscriberTypeEnum) ? "digital"
                : SubscriberTypeEnum.REGISTERED_FREE.equals(subscriberTypeEnum) ? "free-trial" : "not-registered";
    }

    private SelfDescribingJson getSubscriptionContext() {

        Map<String, String> subscriptionContext = new HashMap<>();
        subscriptionContext.put("class", getSubscriberClass());
        subscriptionContext.put("source", getSubscriberSource());
        subscriptionContext.put("type", getSubscriberType());
        subscriptionContext.put("entitlement", getSubscriberEntitlement());

        return new SelfDescribingJson("iglu:com.priraro/subscription_context/jsonschema/1-0-0", subscriptionContext);
    }

    private SelfDescribingJson getSubscriptionContext(String productId) {

        Map<String, String> subscriptionContext = new HashMap<>();
        subscriptionContext.put("product", productId);

        return new SelfDescribingJson("iglu:com.priraro/subscription_context/jsonschema/1-0-0", subscriptionContext);
    }

    /**
     * Always starts with the fixed generic subscription product and then adds variant contexts. A
     * null id keeps every variant; otherwise only the variants whose product_id equals the id are
     * kept, so an unknown id yields the product context alone.
     */
    private List<SelfDescribingJson> getSubscriptionProductContext(String subscriptionProductId) {

        List<SelfDescribingJson> contexts = new ArrayList<>();

        Map<String, String> subscriptionMap = new HashMap<>();
        subscriptionMap.put("id", "1");
        subscriptionMap.put("name", "regular|digital");
        subscriptionMap.put("description", "regular digital subscription of content");
        subscriptionMap.put("category", "subscription");
        subscriptionMap.put("type", "regular");
        contexts.add(new SelfDescribingJson("iglu:com.priraro/product_context/jsonschema/3-0-0", subscriptionMap));

        for (HashMap<String, String> variantMap : AuthUtils.getSubscriptionVariants()) {
            if (subscriptionProductId != null && !subscriptionProductId.equals(variantMap.get("product_id"))) {
                continue;
            }
            contexts.add(new SelfDescribingJson("iglu:com.priraro/variant_context/jsonschema/1-0-0", variantMap));
        }

        return contexts;
    }

    /**
     * A store subscriber comes first; otherwise only the print and digital subscriber types give
     * "eCom", and everything else gives "free".
     */
    private String getUserAccountType() {
        return PPPurchasesManager.sharedManager().isAppStoreSubscriber() ? "Play"
                : !SubscriberTypeEnum.PRINT_SUBSCRIBER.equals(subscriberTypeEnum)
                && !SubscriberTypeEnum.DIGITAL_SUBSCRIBER.equals(subscriberTypeEnum) ? "free" : "eCom";
    }

    private SelfDescribingJson getUserContext() {

        Map<String, String> userContext = new HashMap<>();
        // "loggedin" requires both a non-null userId and the purchases manager reporting a login.
        userContext.put("status", (userId == null || !PPPurchasesManager.sharedManager().isLoggedIn()) ? "loggedout" : "loggedin");
        userContext.put("drupal_id", userId != null ? userId : "");
        userContext.put("adobe_id", OmnitureAnalyticsImpl.getTrackingIdentifier());

        userContext.put("account_type", getUserAccountType());

        return new SelfDescribingJson("iglu:com.priraro/user_context/jsonschema/3-0-0", userContext);
    }

    private SelfDescribingJson getDeviceContext() {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("manufacturer", Build.MANUFACTURER);
        // The name holds Build.BRAND and the version holds Build.MODEL, not an OS version.
        eventMap.put("name", Build.BRAND);
        eventMap.put("version", Build.MODEL);

        return new SelfDescribingJson("iglu:com.priraro/device_context/jsonschema/1-0-0", eventMap);
    }

    private SelfDescribingJson getLoginFormContext() {
        return getFormContext("login", "login", "app login", "login");
    }

    private SelfDescribingJson getRegistrationFormContext() {
        return getFormContext("register", "registration", "app registration", "registration");
    }

    private SelfDescribingJson getFormContext(String id, String name, String description, String category) {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("id", id);
        eventMap.put("name", name);
        eventMap.put("description", description);
        eventMap.put("category", category);

        return new SelfDescribingJson("iglu:com.priraro/form_context/jsonschema/1-0-0", eventMap);
    }

    private String getNonNullString(Object value) {
        return getNonNullString(value, "");
    }

    /**
     * Null and empty strings both give defaultValue, and any other object gives its toString().
     * For example, ("", "article") gives "article" and Integer 3 gives "3".
     */
    private String getNonNullString(Object value, String defaultValue) {

        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            String stringValue = (String) value;
            return stringValue.isEmpty() ? defaultValue : stringValue;
        }
        return value.toString();
    }

    /**
     * Returns the first object_id property of the page, or "" when the document, its extended
     * source or the page index is unavailable.
     */
    private String getArticleTrackingId(Document document, int pageNumber) {

        if (document != null && document.dataSource() instanceof DocumentExtendedDataSource) {

            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) document.dataSource();

            if (dataSource != null && pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) {
                ArrayList objectIds = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/custom_analytics#object_id");
                if (objectIds != null && objectIds.size() > 0) {
                    return (String) objectIds.get(0);
                }
            }
        }
        return "";
    }

    private SelfDescribingJson getContentContext(Document document, int pageNumber) {
        return getContentContext(getContentContextMap(document, pageNumber));
    }

    private SelfDescribingJson getContentContext(Map<String, String> contentMap) {

        if (contentMap != null) {
            return new SelfDescribingJson("iglu:com.priraro/content_context/jsonschema/1-0-0", contentMap);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the source is not extended or the page is out of range, and a null map
     * yields a null content context. The type defaults to "article", and the name and
     * title_headline both come from the page title.
     */
    private Map<String, String> getContentContextMap(Document document, int pageNumber) {

        if (document != null && document.dataSource() instanceof DocumentExtendedDataSource) {

            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) document.dataSource();

            if (dataSource != null && pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) {

                Map<String, String> eventMap = new HashMap<>();
                eventMap.put("id", getArticleTrackingId(document, pageNumber));
                eventMap.put("type", getNonNullString(dataSource.pageTypeForPageNumber(pageNumber), "article"));
                eventMap.put("name", getNonNullString(dataSource.titleForPageNumber(pageNumber)));
                eventMap.put("category", getNonNullString(dataSource.sectionForPageNumber(pageNumber)));
                eventMap.put("title_headline", getNonNullString(dataSource.titleForPageNumber(pageNumber)));
                eventMap.put("writer", getNonNullString(dataSource.authorForPageNumber(pageNumber)));
                eventMap.put("issue_date", DateUtils.getFormattedDate(document.issueDate(), "yyyyMMdd"));
                eventMap.put("update_date", DateUtils.getFormattedDate(dataSource.dateForPageNumber(pageNumber), "yyyyMMdd"));

                return eventMap;
            }
        }
        return null;
    }

    /**
     * The id is advertItemId, or the content map's id when advertItemId is empty; page loads pass
     * a null advert id, so the page's tracking id is used. Creative fields are added only when
     * non-empty, and isPremium must not be null because it is unboxed.
     */
    private SelfDescribingJson getAdvertContext(String label, String advertItemId, Boolean isPremium, Map<String, String> contentReplacementParams) {

        String adId = advertItemId;
        if (TextUtils.isEmpty(advertItemId) && contentReplacementParams != null) {
            adId = contentReplacementParams.get("id");
        }

        String issue_date = contentReplacementParams != null ? contentReplacementParams.get("issue_date") : null;
        String update_date = contentReplacementParams != null ? contentReplacementParams.get("update_date") : null;
        String creative_type = contentReplacementParams != null ? contentReplacementParams.get("type") : null;
        String creative_name = contentReplacementParams != null ? contentReplacementParams.get("name") : null;
        String category = contentReplacementParams != null ? contentReplacementParams.get("category") : null;

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("id", adId);
        eventMap.put("type", isPremium ? "premium" : "");
        if (!TextUtils.isEmpty(issue_date)) {
            eventMap.put("creative_publication_date", issue_date);
        }
        if (!TextUtils.isEmpty(update_date)) {
            eventMap.put("creative_update_date", update_date);
        }
        if (!TextUtils.isEmpty(creative_type)) {
            eventMap.put("creative_type", creative_type);
        }
        if (!TextUtils.isEmpty(creative_name)) {
            eventMap.put("creative_name", creative_name);
        }
        if (!TextUtils.isEmpty(category)) {
            eventMap.put("creative_category", category);
        }

        return new SelfDescribingJson("iglu:com.priraro/advert_context/jsonschema/1-0-0", eventMap);
    }

    /**
     * Returns the av, playlist and playlist-item contexts for one playlist id. The callers pass
     * the play time as order, the playlist title as name and the item title as channel.
     */
    private List<SelfDescribingJson> getAudioContext(String playlistId, int order, String name, String source) {

        List<SelfDescribingJson> contexts = new ArrayList<>();

        Map<String, String> avContext = new HashMap<>();
        avContext.put("playlist_id", playlistId);
        contexts.add(new SelfDescribingJson("iglu:com.priraro/av_context/jsonschema/1-0-0", avContext));

        Map<String, String> playlistContext = new HashMap<>();
        playlistContext.put("id", playlistId);
        playlistContext.put("name", name);
        playlistContext.put("channel", source);
        contexts.add(new SelfDescribingJson("iglu:com.priraro/playlist_context/jsonschema/1-0-0", playlistContext));

        Map<String, String> playlistItemContext = new HashMap<>();
        playlistItemContext.put("type", "programme");
        playlistItemContext.put("sub_type", "audio");
        playlistItemContext.put("order", String.valueOf(order));
        playlistItemContext.put("playlist_id", playlistId);
        contexts.add(new SelfDescribingJson("iglu:com.priraro/playlist_item_context/jsonschema/1-0-0", playlistItemContext));

        return contexts;
    }

    @Override
    public void eventActivationComplete() {
        trackInternal("product.interact.manual.submit.activate", (SelfDescribingJson) null);
    }

    @Override
    public void eventAdLoad(String adPlacement, String advertId, boolean itemsRequested, String unitId) {
        // Uses the content map of the tracked document's current page for the creative details.
        eventAdLoad(adPlacement, advertId, itemsRequested, getContentContextMap(currentDocumentWeakRef.get(), docPageNumber));
    }

    private void eventAdLoad(String adPlacement, String advertId, boolean itemsRequested, Map<String, String> contentReplacementParams) {

        // The subscription advert id only switches to the subscription screen, with no advert-load
        // event; every other id is reclassified as an advert view and sends an advert load. A
        // screen-load event follows in both cases.
        if (advertId != null && advertId.equals("subscription-advert-android")) {
            setCurrentScreen("/Edition/SubscriptionAdvert");
        } else {
            setCurrentScreen("/Edition/AdvertView");
            trackInternal("advert.load.auto.adServer.load", getAdvertContext(adPlacement, advertId, itemsRequested, contentReplacementParams));
        }
        setScreenInternal();
    }

    @Override
    public void eventAdClick(String adPlacement, String advertId, boolean itemsRequested, String unitId) {
        // The premium flag becomes the advert type, and the creative details come from the current
        // page.
        trackInternal("advert.interact.manual.click", getAdvertContext(adPlacement, advertId, itemsRequested, getContentContextMap(currentDocumentWeakRef.get(), docPageNumber)));
    }

    @Override
    public void eventRegistrationStart() {
        trackInternal("user.interact.manual.click.regStart", (SelfDescribingJson) null);
    }

    @Override
    public void eventRegistrationActivation() {
    }

    @Override
    public void eventRegistrationClick() {
        // A registration submit sends the form-submit event with the registration form context and
        // then the registration-submit event with no extra context.
        trackInternal("form.interact.manual.click.formSubmit", getRegistrationFormContext());
        trackInternal("user.interact.manual.submit.regSubmit", (SelfDescribingJson) null);
    }

    @Override
    public void eventRegistrationComplete() {
        // Completion mirrors the login success sequence, with the registration form context.
        trackInternal("form.interact.auto.success.formSuccess", getRegistrationFormContext());
        trackInternal("user.interact.auto.success.regSuccess", (SelfDescribingJson) null);
    }

    @Override
    public void eventSubscription(String productIdentifier) {
        trackInternal("product.interact.manual.submit.subscribe", (SelfDescribingJson) null);
    }

    @Override
    public void eventSubscriptionComplete(String productIdentifier) {
    }

    @Override
    public void eventSubscriptionCancel() {
    }

    /**
     * A play is sent as two events with identical contexts: the manual click first and the player
     * event second.
     */
    @Override
    public void eventAudioPlay(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String currentlyPlayingItemSubTitle, String playlistTitle, String channelName) {
        trackInternal("programme.interact.manual.click.play", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
        trackInternal("programme.auto.avPlayer.play", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioPause(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String currentlyPlayingItemSubTitle, String playlistTitle, String channelName) {
        trackInternal("programme.interact.manual.click.pause", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioResume(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String currentlyPlayingItemSubTitle, String playlistTitle, String channelName) {
        trackInternal("programme.interact.manual.click.resume", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioComplete(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String currentlyPlayingItemSubTitle, String playlistTitle, String channelName) {
        trackInternal("programme.auto.avPlayer.end", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioClose() {
        trackInternal("programme.auto.avPlayer.close", (SelfDescribingJson) null);
    }

    @Override
    public void eventAudioPlayClick(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String playlistTitle, String channelName) {
        trackInternal("programme.interact.manual.click.play", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioPauseClick(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String playlistTitle, String channelName) {
        trackInternal("programme.interact.manual.click.pause", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioRateToggleClick(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String playlistTitle, String channelName) {
        // Every rate toggle is reported under the speed-up event name.
        trackInternal("programme.interact.manual.click.audioSpeedUp", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioStopClick(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String playlistTitle, String channelName) {
        trackInternal("programme.interact.manual.click.stop", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioDownloadStart(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String playlistTitle, String channelName) {
        trackInternal("programme.manual.click.audioDownloadStart", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioDownloadComplete(String currentlyPlayedUri, int currentPlayTime, String currentlyPlayingItemTitle, String playlistTitle, String channelName) {
        trackInternal("programme.auto.avPlayer.audioDownloadComplete", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAudioDownloadError(String currentlyPlayedUri, int currentPlayTime, int error, String currentlyPlayingItemTitle, String playlistTitle) {
        // The error code is not sent; only the audio contexts accompany the error event.
        trackInternal("programme.auto.avPlayer.error", getAudioContext(currentlyPlayedUri, currentPlayTime, playlistTitle, currentlyPlayingItemTitle));
    }

    @Override
    public void eventAppRatings() {
        trackInternal("platform.interact.manual.rate.rate", (SelfDescribingJson) null);
    }

}

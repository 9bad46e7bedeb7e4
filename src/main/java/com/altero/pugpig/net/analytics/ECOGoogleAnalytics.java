/*
 * Forwards the app's analytics calls to a Google Analytics tracker, turning screen changes into
 * screen-view hits and user actions into event hits with a category, action, label and optional
 * value. init must run first: it creates the tracker that the other hit-sending methods use, and
 * registers this object as the shared instance. syncContext rebuilds a shared map of custom
 * dimensions from the inherited context, one-shot screen properties and user properties. Screen
 * views and most events attach that map, while document events build their own map from that
 * document's context. A few fields track table-of-contents visibility, the last page screen, the
 * storefront filter and the current page control, so screen names can be remapped, suppressed or
 * replayed.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ECOGoogleAnalytics extends KGAnalyticsContext {
    /**
     * Set to the newest instance whenever init runs; null until then.
     */
    public static ECOGoogleAnalytics sharedInstance;
    /**
     * Created in init; setAppName, setVersion, syncContext and every hit-sending path dereference
     * it, so none of them may run before init.
     */
    private Tracker _tracker;
    /**
     * Snapshot built by the last syncContext, keyed by dimension index; screen views and the
     * public trackEvent overloads attach it as is.
     */
    private HashMap<Integer, String> _customDimensions;

    /**
     * Sentinel from indexForCustomDimension meaning the property key does not map to a usable
     * dimension index.
     */
    static final private int NotFound = Integer.MIN_VALUE;

    /**
     * True while the table of contents is shown; page views arriving then are not sent as screens.
     */
    private boolean tocVisible = false;
    /**
     * Set when a document or preview opens and cleared by the next page view, so only that first
     * page view is suppressed.
     */
    private boolean justOpenedEdition = false;
    /**
     * Mapped name of the last page view, kept even when that view was suppressed so hiding the
     * table of contents can resend it; cleared on the storefront.
     */
    private String activePageScreen = null;
    /**
     * Last storefront filter; appended to the storefront screen name unless it is "All Issues".
     */
    private String activeFilterName = null;
    /**
     * Held weakly so this object does not keep the page control alive; get() may return null once
     * it is collected. Cleared when the storefront is shown.
     */
    private WeakReference<PagedDocControl> activePageControl = null;

    static private final String KGInternalCategory = "/Internal";

    /**
     * Fixed dimension indices for values taken from the analytics context. Property-supplied
     * indices are only accepted from 18 upward, so they cannot overwrite any of these.
     */
    class KGGACustomDimensions {
        public static final int Feed = 1;
        public static final int Orientation = 2;
        public static final int Connectivity = 3;
        public static final int SubscriberStatus = 4;
        public static final int EditionName = 5;
        public static final int EditionCost = 6;
        public static final int PageType = 7;
        public static final int PageNumber = 8;
        public static final int PageName = 9;
        public static final int Section = 10;
        public static final int URL = 12;
        public static final int Error = 13;
    }

    /**
     * Copies each entry of the given map onto a new event builder; a null map yields a builder
     * with no custom dimensions, which is what the deferred-download and push events rely on.
     */
    private HitBuilders.EventBuilder createEventBuilder(HashMap<Integer,String> customDimensions) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        if (customDimensions != null) {
            for(Map.Entry<Integer,String> entry : customDimensions.entrySet()) {
                eventBuilder.setCustomDimension(entry.getKey(), entry.getValue());
            }
        }
        return eventBuilder;
    }

    /**
     * Unlike createEventBuilder, this always uses the shared snapshot from the last syncContext,
     * so callers sync first to avoid sending stale values.
     */
    private HitBuilders.ScreenViewBuilder createScreenViewBuilder() {
        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        for(Map.Entry<Integer,String> entry : this.customDimensions().entrySet()) {
            screenViewBuilder.setCustomDimension(entry.getKey(), entry.getValue());
        }
        return screenViewBuilder;
    }

    /**
     * Maps each page-level context key that is present to its dimension index, skipping absent
     * keys, then adds the first value of each custom screen property whose key yields an index of
     * 18 or more.
     */
    private HashMap<Integer, String> customDimensionsForContext(Dictionary context) {
        HashMap<Integer, String> customDimensions = new HashMap<Integer, String>();

        if (context.objectForKey("KGAnalyticsContextEditionName") != null)
            customDimensions.put(KGGACustomDimensions.EditionName, (String) context.objectForKey("KGAnalyticsContextEditionName"));

        if (context.objectForKey("KGAnalyticsContextEditionCost") != null)
            customDimensions.put(KGGACustomDimensions.EditionCost, (String) context.objectForKey("KGAnalyticsContextEditionCost"));

        if (context.objectForKey("KGAnalyticsContextPageType") != null)
            customDimensions.put(KGGACustomDimensions.PageType, (String) context.objectForKey("KGAnalyticsContextPageType"));

        if (context.objectForKey("KGAnalyticsContextPageNumber") != null)
            customDimensions.put(KGGACustomDimensions.PageNumber, (String) context.objectForKey("KGAnalyticsContextPageNumber"));

        if (context.objectForKey("KGAnalyticsContextPageName") != null)
            customDimensions.put(KGGACustomDimensions.PageName, (String) context.objectForKey("KGAnalyticsContextPageName"));

        if (context.objectForKey("KGAnalyticsContextSection") != null)
            customDimensions.put(KGGACustomDimensions.Section, (String) context.objectForKey("KGAnalyticsContextSection"));

        // Screen property values are lists; only the first element is used and empty lists are
        // skipped.
        for(String property : customScreenProperties().allKeys()) {
            Integer idx = indexForCustomDimension(property);
            if (idx != NotFound) {
                ArrayList<String> values = (ArrayList<String>) customScreenProperties().objectForKey(property);
                if (!values.isEmpty()) {
                    customDimensions.put(idx, values.get(0));
                }
            }
        }
        // Screen properties are one-shot: clearing them here means they apply to the next
        // dimension build only, whether that build comes from a screen view, a sync or a document
        // event.
        setCustomScreenProperties(null);

        return customDimensions;
    }

    HashMap<Integer, String> customDimensions() {
        return this._customDimensions;
    }

    void setCustomDimensions(HashMap<Integer, String> customDimensions) {
        this._customDimensions = customDimensions;
    }

    @Override
    public void setCustomUserProperties(Dictionary dictionary) {
        // Resyncs straight away so later hits carry the new user properties, including the user
        // ID.
        super.setCustomUserProperties(dictionary);
        syncContext();
    }

    /**
     * Derives a dimension index from a property key: the schema prefix is removed, the text after
     * the first '#' is parsed with Integer.decode, and values below 18 are rejected. For example
     * prefix + "Name#20" gives 20 and prefix + "Name#5" gives NotFound; a key lacking the prefix
     * or a '#' also gives NotFound. The suffix must be an integer literal Integer.decode accepts
     * ("0x14" also gives 20), otherwise NumberFormatException propagates to the caller.
     */
    Integer indexForCustomDimension(String dimensionName) {
        Integer result = NotFound;

        String prefix = "http://schema.pugpig.com/custom_analytics/";
        if (dimensionName.startsWith(prefix)) {
            // replace removes every occurrence of the prefix, not only the leading one.
            dimensionName = dimensionName.replace(prefix, "");
            int pos = dimensionName.indexOf('#');
            if (pos != -1) {
                dimensionName = dimensionName.substring(pos + 1);
                result = Integer.decode(dimensionName);
                if (result < 18) {
                    // Indices below 18 are not treated as custom dimensions
                    result = NotFound;
                }
            }
        }

        return result;
    }

    @Override
    public Object init(Dictionary config) {
        // Assigned first, so sharedInstance already points here even if a later step throws.
        ECOGoogleAnalytics.sharedInstance = this;
        String trackingID = (String) config.objectForKey("Google Analytics Tracking ID");
        // IP anonymisation defaults to on when the key is missing, while advertising features
        // below default to off.
        boolean anonymizeIP = (config.objectForKey("Anonymize IP") == null ||
                config.boolForKey("Anonymize IP"));

        // Providing value in editor config => Google Analytics uses the value
        // Keep none-in-config => Use Google Analytics defaults
        int interval = (config.objectForKey("Dispatch Period") != null) ? config.integerForKey("Dispatch Period") : -1;
        boolean advertisingFeaturesEnabled = (config.objectForKey("Enable Advertising Features") != null &&
                config.boolForKey("Enable Advertising Features"));
        // The analytics object is shared app-wide, so the dispatch period and opt-out set through
        // it apply beyond this tracker.
        GoogleAnalytics gai = GoogleAnalytics.getInstance(com.altero.pugpig.app.Application.context());

        this._tracker = gai.newTracker(trackingID);
        this._tracker.setAnonymizeIp(anonymizeIP);
        this._tracker.enableAdvertisingIdCollection(advertisingFeaturesEnabled);
        // Starts empty so createScreenViewBuilder can iterate it before the first syncContext.
        this._customDimensions = new HashMap<Integer, String>();

        // Runs on its own thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and may
        // not be called on the main thread; any failure is only logged and does not affect
        // tracking.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Logs the advertising ID for diagnostics
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                            com.altero.pugpig.app.Application.context());
                    String advertId = idInfo.getId();
                    final boolean optOutEnabled = idInfo.isLimitAdTrackingEnabled();
                    PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)", advertId, optOutEnabled);
                }
                catch (Exception e) {
                    PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
                }
            }
        }).start();

        // A value of -1 means the config gave no period, leaving the library default in place.
        if (interval >= 0) {
            gai.setLocalDispatchPeriod(interval);
        }

        // Wraps the previous default handler, so an uncaught exception is reported through the
        // tracker and then still passed on to that handler.
        Thread.setDefaultUncaughtExceptionHandler(new com.google.android.gms.analytics.ExceptionReporter(
                this._tracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                com.altero.pugpig.app.Application.context()
        ));

        // Runs last, after the tracker and dimension map exist, so any overridden method it calls
        // finds them set.
        return super.init(config);
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);
        // Also set on the tracker, which adds it to later hits.
        this._tracker.setAppName(appName);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
        this._tracker.setAppVersion(version);
    }

    @Override
    public void syncContext() {
        // Page-level dimensions come first and consume any pending screen properties; the
        // app-level values and user properties below are layered over them, so a user property
        // with the same index wins.
        HashMap<Integer, String> customDimensions = customDimensionsForContext(context());
        if (customDimensions == null) {
            customDimensions = new HashMap<Integer, String>();
        }

        // These four are put unconditionally, even when the lookup returns null.
        customDimensions.put(KGGACustomDimensions.Feed, (String) context().objectForKey("KGAnalyticsContextFeed"));
        customDimensions.put(KGGACustomDimensions.Orientation, (String) context().objectForKey("KGAnalyticsContextOrientation"));
        customDimensions.put(KGGACustomDimensions.Connectivity, (String) context().objectForKey("KGAnalyticsContextConnectivity"));
        customDimensions.put(KGGACustomDimensions.SubscriberStatus, (String) context().objectForKey("KGAnalyticsContextSubscriberStatus"));

        String uid = null;
        // A user property value may be a list, whose first element is used, or a plain string; any
        // other type, an empty list or a key that yields NotFound is ignored.
        for (String property : customUserProperties().allKeys()) {
            Integer idx = indexForCustomDimension(property);
            if (idx == NotFound) {
                continue;
            }

            String string = null;
            Object propertyValue = customUserProperties().objectForKey(property);
            if (propertyValue instanceof ArrayList) {
                ArrayList list = (ArrayList) propertyValue;
                if (list.size() > 0) {
                    string = (String) list.get(0);
                }
            } else if (propertyValue instanceof String) {
                string = (String) propertyValue;
            }

            if (string != null) {
                customDimensions.put(idx, string);

                // Also set the user ID now we have it
                if (property.contains("http://schema.pugpig.com/custom_analytics/UserID")) {
                    uid = string;
                }
            }
        }

        // Set on every sync, so it becomes null when no user-ID property is present.
        this._tracker.set("&uid", uid);

        // Replaces the snapshot wholesale with a new map; maps handed out earlier by
        // customDimensions() keep their old contents.
        setCustomDimensions(customDimensions);
    }

    @Override
    public void setEnabled(boolean enable) {
        // The library's app opt-out stops all hits from this app, not just those of this tracker.
        GoogleAnalytics gai = GoogleAnalytics.getInstance(com.altero.pugpig.app.Application.context());
        // Negated: setAppOptOut receives true when tracking is being disabled.
        gai.setAppOptOut(!enable);
    }

    @Override
    public void setFeedName(String feedName) {
        super.setFeedName(feedName);
        // Resync so the feed dimension is current before the next hit.
        syncContext();
    }

    /**
     * Builds an event label from the first parameter only: it is split on ':' and the trimmed last
     * part is kept, so "Section: World" gives "World" and a value without ':' is kept whole. A
     * null or empty list gives a null label.
     */
    String labelForParameters(ArrayList<String> parameters) {
        if (parameters != null && parameters.size() > 0) {
            ArrayList<String> components = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
            String lastComponent = "";
            // If splitting returns null, the label falls back to the trimmed empty string.
            if (components != null) {
                lastComponent = components.get(components.size()-1);
            }
            return StringUtils.stringByTrimmingWhitespaceCharacters(lastComponent);
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////
    // Screen Naming
    //////////////////////////////////////////////////////////////////

    @Override
    public void setScreen(String screenName) {
        // The base class records the screen first; sendScreenViewEvent then maps the raw name and
        // may drop it.
        super.setScreen(screenName);
        sendScreenViewEvent(screenName);
    }

    @Override
    public void setScreen(String screenName, Document document) {
        super.setScreen(screenName, document);
        // Leaving for the storefront forgets the page control, so a later external link is not
        // attributed to an advert page.
        if ("/Storefront".equals(screenName)) {
            this.activePageControl = null;
        }
        sendScreenViewEvent(screenName);
    }

    /**
     * Puts the ad identifier under a screen-property key whose suffix parses to dimension 23, then
     * sends a cover-ad screen view. The sync inside sendScreenViewEvent copies that value into
     * dimension 23 and clears the property, so it is attached to this screen view only.
     */
    public void setScreenPremiumAd(String premiumAdId) {
        Dictionary customScreenProperties = new Dictionary();
        ArrayList<String> adValue = new ArrayList<String>();
        adValue.add(StringUtils.machineFormat("com.priraro.advert.%s", premiumAdId));

        customScreenProperties.setObject(adValue, "http://schema.pugpig.com/custom_analytics/ArtcleID#23");

        setCustomScreenProperties(customScreenProperties);

        // This name matches no case in mappedScreenName, so it is sent unchanged.
        String screenName = StringUtils.machineFormat("/cover ad/%s", (String) context().objectForKey("KGAnalyticsContextEditionUuid"));
        sendScreenViewEvent(screenName);
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {
        super.setScreen(screenName, scrapbook);
        sendScreenViewEvent(screenName);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control) {
        setPageViewInPageControl(control, (Document)null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Document info) {
        super.setPageViewInPageControl(control, info);
        // Remembered so trackExternalLinkOpened can inspect the current page later.
        this.activePageControl = new WeakReference<PagedDocControl>(control);
        // The page name still passes through mappedScreenName, which may suppress it.
        sendScreenViewEvent(screenNameForPage(control, info));
    }

    @Override
    public void updateDeviceOrientation(Notification notification) {
        super.updateDeviceOrientation(notification);
        // Resync so the orientation dimension follows the device.
        syncContext();
    }

    @Override
    public void updateContextForPage(PagedDocControl control, Document document) {
        super.updateContextForPage(control, document);
    }

    // Returns null for screens that should not be tracked
    private String mappedScreenName(String screenName) {
        // Rewrites raw screen names into the reported form: page views become
        // "/edition/page/<uuid>/<page name>", the storefront becomes "/edition selection" plus any
        // non-default filter, the synopsis gets an edition label and uuid, settings screens are
        // lower-cased, navigator and slideshow screens give null, and other names pass through
        // unchanged. It also updates the table-of-contents, open-edition and last-page state, so
        // calling it has side effects even when it returns null.
        String newScreenName = screenName;
        // edition page view
        if (screenName.startsWith("/Edition/PageView/")) {
            // not tracked while the TOC is visible or right after the edition was opened
            boolean track = !tocVisible && !justOpenedEdition;
            // Cleared on every page view, tracked or not, so only the first one after opening is
            // skipped.
            justOpenedEdition = false;
            newScreenName = String.format("/edition/page/%s/%s", context().objectForKey("KGAnalyticsContextEditionUuid"), context().objectForKey("KGAnalyticsContextPageName"));
            // Stored before the suppression check so a suppressed page view can still be replayed
            // when the table of contents closes.
            this.activePageScreen = newScreenName;
            newScreenName = track ? newScreenName : null;
        } else if (screenName.equals("/Storefront")) {
            newScreenName = "/edition selection";
            this.tocVisible = false;
            this.activePageScreen = null;
            // For example the filter "Recent" gives "/edition selection/Recent", while no filter
            // or "All Issues" gives "/edition selection".
            if (this.activeFilterName != null && !this.activeFilterName.equals("All Issues")) {
                newScreenName = newScreenName + "/" + this.activeFilterName;
            }
        } else if (screenName.equals("/Edition/Synopsis")) {
            String editionUuid = (String) context().objectForKey("KGAnalyticsContextEditionUuid");
            // Default label, replaced when the uuid begins with one of two known prefixes; a null
            // uuid keeps the default and is formatted as "null" in the name.
            String editionName = "The Economist";
            if (editionUuid != null) {
                String prefix = "com.priraro.worldin";
                if (editionUuid.startsWith(prefix)) {
                    editionName = "The World In";
                }
                prefix = "com.priraro.intelligentlife";
                if (editionUuid.startsWith(prefix)) {
                    editionName = "1843";
                }
            }
            newScreenName = String.format("/synopsis/%s/%s", editionName, editionUuid);
        } else if (screenName.equals("/Edition/Navigator")) {
            newScreenName = null;
        } else if (screenName.equals("/Feedpicker")) {
            newScreenName = "/region selection";
        } else if (screenName.startsWith("/Slideshow")) {
            newScreenName = null;
        } else if (screenName.startsWith("/Settings")) {
            // Lower-casing uses the device's default locale.
            newScreenName = screenName.toLowerCase();
        }
        return newScreenName;
    }

    /**
     * Syncs first so the screen view carries fresh dimensions and any pending screen properties;
     * the sync happens even when the name is then suppressed, which still consumes those
     * properties.
     */
    private void sendScreenViewEvent(String screenName) {
        syncContext();
        screenName = mappedScreenName(screenName);
        if (screenName != null) {
            // The tracker keeps this screen name for later hits, including purchase hits.
            this._tracker.setScreenName(screenName);
            HitBuilders.ScreenViewBuilder builder = createScreenViewBuilder();
            this._tracker.send(builder.build());
        }
    }

    //////////////////////////////////////////////////////////////////
    // Tracking events
    //////////////////////////////////////////////////////////////////

    public void trackEvent(String action, String label, Number value) {
        // The public overloads use the current screen as the category and attach the shared
        // dimension snapshot.
        trackEvent(action, currentScreen(), label, value, customDimensions());
    }

    public void trackEvent(String action, String label) {
        trackEvent(action, currentScreen(), label, null, customDimensions());
    }

    public void trackEvent(String action) {
        trackEvent(action, currentScreen(), null, null, customDimensions());
    }

    /**
     * All event hits pass through here; value is truncated to a long, so 2.9 is sent as 2, and a
     * null value leaves the event without one.
     */
    private void trackEvent(String action, String category, String label, Number value, HashMap<Integer,String> customDimensions) {
        HitBuilders.EventBuilder eventBuilder = createEventBuilder(customDimensions);
        if (value != null) {
            eventBuilder.setValue(value.longValue());
        }
        this._tracker.send(eventBuilder
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    @Override
    public void trackApplicationReset() {
        super.trackApplicationReset();
        // Sent with the fixed category "Settings" and the shared snapshot.
        trackEvent("Application reset", "Settings", null, null, customDimensions());
    }

    @Override
    public void trackArchive(Document info) {
        super.trackArchive(info);
        // Document events take dimensions from that document's context rather than the shared
        // snapshot, so they describe the document acted on, not the one on screen; building them
        // also consumes pending screen properties.
        trackEvent("Archive", "Edition", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackAudioAddEditionToQueue(String audioIssueTitle) {
        // Audio events do not call the base class and use the shared snapshot as it stands,
        // without resyncing.
        trackEvent("AudioAddEditionToQueue", "AudioPlayer", audioIssueTitle, null, customDimensions());
    }

    @Override
    public void trackAudioAddSectionToQueue(String sectionTitle) {
        trackEvent("AudioAddSectionToQueue", "AudioPlayer", sectionTitle, null, customDimensions());
    }

    @Override
    public void trackAudioAddToQueue(AudioItem audioItem) {
        trackEvent("AudioAddToQueue", "AudioPlayer", audioItem.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioClear() {
        trackEvent("AudioClear", "AudioPlayer", null, null, customDimensions());
    }

    @Override
    public void trackAudioOfflineToggle(boolean offline) {
        trackEvent("AudioOfflineToggle", "AudioPlayer", offline ? "YES" : "NO", null, customDimensions());
    }

    @Override
    public void trackAudioPause(@NonNull AudioItem item, long itemPos, long userTagSessionTime) {
        // Position and session times are accepted but only the title is sent, as the label.
        trackEvent("AudioPause", "AudioPlayer", item.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioPlay(AudioItem audioItem, long itemPos, long userTagSessionTime) {
        trackEvent("AudioPlay", "AudioPlayer", audioItem.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioSkipNext(AudioItem audioItem, long itemPos, long userTagSessionTime) {
        trackEvent("AudioSkipNext", "AudioPlayer", audioItem.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioSkipPrevious(AudioItem audioItem, long itemPos, long userTagSessionTime) {
        trackEvent("AudioSkipPrevious", "AudioPlayer", audioItem.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioStartedPlaying(@NonNull AudioItem item, long playbackStartTime, long sessionPlayTime) {
        trackEvent("AudioStartedPlaying", "AudioPlayer", item.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioTrackComplete(@NonNull AudioItem item, long playTime) {
        trackEvent("AudioTrackComplete", "AudioPlayer", item.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAutoDownloadEnd(Document info) {
        super.trackAutoDownloadEnd(info);
        trackEvent("Background download completed", "Downloads", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackAutoDownloadFailed(Document info) {
        super.trackAutoDownloadFailed(info);
        // Copied so the failure reason can be added as dimension 13 alongside the document's own
        // dimensions.
        HashMap<Integer, String> customDimensions = new HashMap<Integer, String>(customDimensionsForContext(contextForPage(null, info)));
        customDimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(info));
        trackEvent("Background download failed", "Downloads", info.uuid(), null, customDimensions);
    }

    @Override
    public void trackAutoDownloadStart(Document info) {
        super.trackAutoDownloadStart(info);
        trackEvent("Background download started", "Downloads", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        // A null map sends the event with no custom dimensions at all.
        trackEvent("Background download deferred", "Downloads", null, null, null);
    }

    @Override
    public void trackBackgroundEvent(String event, Document info, ArrayList<String> parameters) {
        super.trackBackgroundEvent(event, info, parameters);
        // Without a document no dimensions are attached; the label comes from the first parameter
        // via labelForParameters.
        HashMap<Integer, String> customDimensions = info != null ? customDimensionsForContext(contextForPage(null, info)) : null;
        trackEvent(event, KGInternalCategory, labelForParameters(parameters), null, customDimensions);
    }

    @Override
    public void trackBackgroundPushFailed(String errorString) {
        super.trackBackgroundPushFailed(errorString);
        trackEvent("Background push failed", "Downloads", errorString, null, null);
    }

    @Override
    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        trackEvent("Background push received", "Downloads", null, null, null);
    }

    @Override
    public void trackBuyAction(Document info) {
        super.trackBuyAction(info);
        trackEvent("Single Issue Clicked", "Purchase issue", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackCurrentScreenEvent(String action, String category, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(action, category, parameters);
        // The caller's category is used as given, unlike the overload below.
        trackEvent(action, category, labelForParameters(parameters), null, customDimensions());
    }

    @Override
    public void trackCurrentScreenEvent(String action, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(action, parameters);
        // Goes through the public overload, so the category is the current screen.
        trackEvent(action, labelForParameters(parameters));
    }

    @Override
    public void trackDeepLinkOpened(Uri uri) {
        super.trackDeepLinkOpened(uri);
        // A null URI gives an empty label.
        trackEvent("Deep link opened", "Deep links", uri != null ? uri.toString() : "", null, null);
    }

    @Override
    public void trackDocumentOpen(Document info) {
        super.trackDocumentOpen(info);
        // Sends nothing itself; it only makes mappedScreenName skip the next page view.
        this.justOpenedEdition = true;
    }

    @Override
    public void trackDownloadAction(Document info) {
        super.trackDownloadAction(info);
        trackEvent("Download clicked", "Downloads", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackDownloadCancelled(Document info) {
        super.trackDownloadCancelled(info);
        trackEvent("Download cancelled", "Downloads", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackDownloadEnd(Document info) {
        super.trackDownloadEnd(info);
        trackEvent("Download completed", "Downloads", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackDownloadError(Document doc, String errorString, URL failingURL) {
        super.trackDownloadError(doc, errorString, failingURL);
        // Nothing is sent without a document; the error text goes in dimension 13 and the failing
        // URL, when known, in dimension 12.
        if (doc != null) {
            HashMap<Integer, String> customDimensions = new HashMap<Integer, String>(customDimensionsForContext(contextForPage(null, doc)));
            customDimensions.put(KGGACustomDimensions.Error, errorString);
            if (failingURL != null) {
                customDimensions.put(KGGACustomDimensions.URL, failingURL.toExternalForm());
            }
            trackEvent("Download error" ,"Downloads", doc.uuid(), null, customDimensions);
        }
    }

    @Override
    public void trackDownloadFailed(Document info) {
        super.trackDownloadFailed(info);
        HashMap<Integer, String> customDimensions = new HashMap<Integer, String>(customDimensionsForContext(contextForPage(null, info)));
        customDimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(info));
        trackEvent("Download failed", "Downloads", info.uuid(), null, customDimensions);
    }

    @Override
    public void trackDownloadStart(Document info) {
        super.trackDownloadStart(info);
        trackEvent("Download started", "Downloads", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        super.trackExternalLinkOpened(url);

        // Checks whether the link came from an advert page: the section is compared
        // case-insensitively with "advert", then the first ad-id property is preferred and the
        // page title is the fallback. A missing or collected control, another data source type, a
        // negative page number or a non-advert section leaves adName null.
        String adName = null;
        if (this.activePageControl != null) {
            PagedDocControl pageControl = this.activePageControl.get();
            if (pageControl != null && pageControl.dataSource() instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl.dataSource();
                int pageNumber = pageControl.pageNumber();
                if (pageNumber >= 0) {
                    String section = dataSource.sectionForPageNumber(pageNumber);
                    if ("advert".equalsIgnoreCase(section)) {
                        Dictionary props = dataSource.propertiesForPageNumber(pageNumber);
                        if (props != null) {
                            ArrayList<String> adIds = (ArrayList<String>) props.objectForKey("http://schema.pugpig.com/economist_ad_id");
                            if (adIds != null && adIds.size() > 0) {
                                adName = adIds.get(0);
                            }
                        }
                        if (adName == null) {
                            adName = dataSource.titleForPageNumber(pageNumber);
                        }
                    }
                }
            }
        }

        // Advert links send two events, a click labelled with the ad name and an open whose action
        // holds the name and URL; other links send one event with the URL in the action and an
        // empty label.
        if (adName != null) {
            trackAdClicked(adName);
            trackExternalAdOpened(adName, url);
        } else {
            trackEvent("External link: " + url, "Ads", "", null, customDimensions());
        }
    }

    public void trackExternalAdOpened(String adName, String url) {
        String eventName = "ad open: " + adName + ": " + url;
        trackEvent(eventName, "Ads", null, null, customDimensions());
    }

    public void trackAdClicked(String adName) {
        String eventName = "ad click";
        trackEvent(eventName, "Ads", adName, null, customDimensions());
    }

    @Override
    public void trackFilterClicked(String filterName) {
        super.trackFilterClicked(filterName);
        // Stored before the replay so the storefront screen name includes the new filter; the raw
        // "/Storefront" name is passed and mappedScreenName rewrites it.
        this.activeFilterName = filterName;
        sendScreenViewEvent("/Storefront");
    }

    @Override
    public void trackFirstRun() {
        // Not passed to the base class, and sent with the literal category "Internal" rather than
        // KGInternalCategory.
        trackEvent("First run", "Internal", null, null, null);
    }

    @Override
    public void trackFullScreenImage(String imageUrl) {
        super.trackFullScreenImage(imageUrl);
        String title = (String) context().objectForKey("KGAnalyticsContextEditionUuid");
        // The edition uuid is used as the action, so nothing is sent when no edition uuid is in
        // the context.
        if (!TextUtils.isEmpty(title)) {
            trackEvent(title, "Full screen image", imageUrl, null, customDimensions());
        }
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        // Syncs before sending so the event carries the current user properties and user ID.
        syncContext();
        trackEvent("Login success", "Login", null, null, customDimensions());
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        String name = null;
        // Known codes map to names; any other code leaves the label null.
        if (error.code() == -2) {
            name = "KGAuthErrorNetworkFailure";
        }
        else if (error.code() == -4) {
            name = "KGAuthErrorSubscriptionExpired";
        }
        else if (error.code() == -7) {
            name = "KGAuthErrorSignIn";
        }
        else if (error.code() == -9) {
            name = "KGAuthErrorNoInternetConnection";
        }
        else if (error.code() == -1) {
            name = "KGAuthErrorUnknown";
        }
        super.trackLoginFailedWithError(error);
        trackEvent("Login failed", "Login", name, null, customDimensions());
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        trackEvent("Logout", "Login", null, null, customDimensions());
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enabled) {
        super.trackMobileDownloadsChanged(enabled);
        trackEvent("Mobile downloads " + (enabled ? "allowed" : "not allowed"), "Settings", null, null, customDimensions());
    }

    @Override
    public void trackNightModeChanged(boolean enabled) {
        super.trackNightModeChanged(enabled);
        trackEvent("Night mode " + (enabled ? "on" : "off"), "Settings", null, null, customDimensions());
    }

    @Override
    public void trackNotificationsChanged(boolean enabled) {
        super.trackNotificationsChanged(enabled);
        trackEvent("Notifications " + (enabled ? "allowed" : "not allowed"), "Settings", null, null, customDimensions());
    }

    @Override
    public void trackPreviewAction(Document info) {
        super.trackPreviewAction(info);
        trackEvent("Preview clicked", "Edition", info.uuid(), null, customDimensionsForContext(contextForPage(null, info)));
    }

    @Override
    public void trackPreviewOpen(Document info) {
        super.trackPreviewOpen(info);
        this.justOpenedEdition = true;
    }

    @Override
    public void trackPromoClicked(String promoName) {
        super.trackPromoClicked(promoName);
        trackEvent("Promo clicked", "Promo banner", promoName, null, customDimensions());
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        trackEvent("Search", "Search", searchControl.searchTerm(), null, customDimensions());
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String activity, boolean progress) {
        super.trackShare(pageControl, activity, progress);
        // A null activity sends nothing; otherwise the item is always "Post".
        if (activity != null) {
            trackShare(pageControl, activity, "Post", progress);
        }
    }

    public void trackShare(PagedDocControl pageControl, String activity, String item, boolean progress) {
        // The data source is cast without a check, so the control must be backed by a
        // DocumentExtendedDataSource. The current page's external URL goes in dimension 12 of a
        // copy of the shared snapshot, leaving the snapshot unchanged, and the label joins
        // activity and item, e.g. "Mail:Post".
        String shareURL = ((DocumentExtendedDataSource)pageControl.dataSource()).externalURLForPageNumber(pageControl.pageNumber()).toExternalForm();
        String label = String.format(Locale.US,"%s:%s", activity, item);
        HashMap<Integer, String> customDimensions = new HashMap<Integer, String>(customDimensions());
        customDimensions.put(KGGACustomDimensions.URL, shareURL);
        if (progress) {
            trackEvent("Share", "Edition", label, null, customDimensions);
        } else {
            trackEvent("Share failed", "Edition", label, null, customDimensions);
        }
    }

    @Override
    public void trackSingleIssuePurchase(String productId, String currencyCode, double priceAmount, String transactionId, String storeProvider) {
        super.trackSingleIssuePurchase(productId, currencyCode, priceAmount, transactionId, storeProvider);
        // Syncs before the hit because trackPurchaseForTransaction builds on the shared snapshot.
        syncContext();
        // Spaces are removed from the provider, so "Play Store" gives the product name
        // "PlayStoreSinglePurchase"; a null or empty provider gives just "SinglePurchase".
        String providerPrefix = !TextUtils.isEmpty(storeProvider) ? storeProvider.replace(" ", "") : "";
        String category = "Single Issue";
        trackPurchaseForTransaction(providerPrefix + "SinglePurchase", productId, transactionId, priceAmount, currencyCode, storeProvider, category);
    }

    @Override
    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        trackEvent("Subscription button clicked", "Subscription", null, null, customDimensions());
    }

    @Override
    public void trackSubscriptionChosen(String productId) {
        super.trackSubscriptionChosen(productId);
        trackEvent("Subscription chosen", "Subscription", productId, null, customDimensions());
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String currencyCode, double priceAmount, String transactionId, String storeProvider) {
        super.trackSubscriptionPurchase(productId, currencyCode, priceAmount, transactionId, storeProvider);
        syncContext();
        // Same naming as single-issue purchases, with the suffix "Subscriber", e.g.
        // "PlayStoreSubscriber".
        String providerPrefix = !TextUtils.isEmpty(storeProvider) ? storeProvider.replace(" ", "") : "";
        String category = "Subscription";
        trackPurchaseForTransaction(providerPrefix + "Subscriber", productId, transactionId, priceAmount, currencyCode, storeProvider, category);
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);
        // Showing the table of contents sends a toc screen, which mappedScreenName passes
        // unchanged; hiding it resends the last page screen, whose stored form also passes
        // unchanged and bypasses the page-view suppression.
        if (!hidden) {
            sendScreenViewEvent("/edition/toc/" + context().objectForKey("KGAnalyticsContextEditionUuid"));
        } else {
            if (this.activePageScreen != null) {
                sendScreenViewEvent(this.activePageScreen);
            }
        }
        // Updated last; page views that arrive while it is true are suppressed by
        // mappedScreenName.
        this.tocVisible = !hidden;
    }

    @Override
    public void trackTextResize(String size) {
        super.trackTextResize(size);
        trackEvent("Text resize", "Settings", size, null, customDimensions());
    }

    @Override
    public void trackWifiDownloadsChanged(boolean enabled) {
        super.trackWifiDownloadsChanged(enabled);
        trackEvent("Wifi downloads " + (enabled ? "allowed" : "not allowed"), "Settings", null, null, customDimensions());
    }

    @Override
    public void updateConnectivity() {
        super.updateConnectivity();
        syncContext();
    }

    /**
     * Sends the purchase as an enhanced e-commerce screen-view hit: one product with quantity 1
     * priced at priceAmount, and a purchase action whose revenue equals that same price. The hit
     * carries the shared dimensions and whatever screen name the tracker last held.
     */
    private void trackPurchaseForTransaction(String screen, String productId, String transactionId, double priceAmount, String currencyCode, String storeProvider, String category) {
        HitBuilders.HitBuilder screenViewBuilder = createScreenViewBuilder();
        Product production = new Product();
        ProductAction transaction = new ProductAction("purchase");
        production
                .setName(screen)
                .setId(productId)
                .setQuantity(1).setPrice(priceAmount).setCategory(category);
        transaction
                .setTransactionId(transactionId)
                .setTransactionAffiliation(storeProvider)
                .setTransactionRevenue(priceAmount);
        ((HitBuilders.ScreenViewBuilder) screenViewBuilder
                .addProduct(production))
                .setProductAction(transaction);
        // The currency is set on the tracker, so it sticks for later hits; an empty code leaves
        // any earlier currency in place.
        if (!TextUtils.isEmpty(currencyCode)) {
            this._tracker.set("&cu", currencyCode);
        }
        this._tracker.send(screenViewBuilder.build());

        PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s",
                screen, storeProvider, productId, transactionId, priceAmount, currencyCode);
    }
}

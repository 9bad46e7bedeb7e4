/*
 * Declares every analytics event and setting the app reports, one method per event, so call sites
 * never depend on which providers are configured. Arguments such as Document, Scrapbook, page
 * controls and controllers are passed whole, leaving each provider to derive its own fields. No
 * method here has a default body, so each method added must be implemented by KGAnalyticsManager,
 * KGAnalyticsContext and any other class implementing the interface.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;

/**
 * An analytics provider. KGAnalyticsManager implements it to fan each event out to every provider
 * it holds; KGAnalyticsContext implements it as the base the configured providers extend.
 * Providers are created by class name and set up with init(Dictionary) from the app config.
 */
public interface KGAnalytics extends AudioPlayerAnalytics {
    /**
     * The no-argument form, beside init(Dictionary) further down, which is the form that receives
     * config parameters.
     */
    Object init();
    /**
     * Paired with setEnabled at the end, so a provider can be switched off without being removed.
     */
    boolean isEnabled();
    void setAppName(String name);
    void setCustomUserProperties(Dictionary customUserProps);
    void setFeedName(String name);
    /**
     * One of three overloads; the others add a Document or a Scrapbook for the page shown, and an
     * implementation must accept each form.
     */
    void setPageViewInPageControl(PagedDocControl pageControl);
    /**
     * Overloaded, like the page-view setter, with Document and Scrapbook variants.
     */
    void setScreen(String screenName);
    void setVersion(String appVersion);
    void syncSubscriberState();
    void trackApplicationDidEnterBackground();
    void trackApplicationReset();
    void trackApplicationWillEnterForeground();
    void trackArchive(Document document);
    void trackAutoArchiveDurationChanged(int autoArchiveWeeks);
    /**
     * Automatic downloads report start, end and failure separately from the user-started download
     * events further down.
     */
    void trackAutoDownloadEnd(Document document);
    void trackAutoDownloadFailed(Document document);
    void trackAutoDownloadStart(Document document);
    void trackBackgroundPushFailed(String failureReason);
    void trackBackgroundPushReceived();
    void trackBackgroundDownloadDeferred();
    /**
     * A second overload adds the Document the event concerns.
     */
    void trackBackgroundEvent(String event, ArrayList<String> params);
    void trackBuyAction(Document document);
    /**
     * The shorter overload leaves out the category.
     */
    void trackCurrentScreenEvent(String event, String category, ArrayList<String> params);
    void trackCurrentScreenEvent(String event, ArrayList<String> params);
    void trackCustomHTMLInteraction(String category);
    void trackAddToScrapbook(Scrapbook document);
    void trackRemoveFromScrapbook(Scrapbook document);
    void trackDeepLinkOpened(Uri url);
    void trackDownloadError(Document document, String failureReason, URL url);
    void trackDownloadCancelled(Document document);
    void trackExternalLinkOpened(String url);
    void trackFilterClicked(String title);
    void trackFirstRun();
    void trackFullScreenImage(String url);
    void trackLoginFailedWithError(AuthError error);
    void trackMobileDownloadsChanged(boolean enabled);
    void trackNavigatorHidden(boolean visible);
    void trackNavigatorItemClicked();
    void trackNightModeChanged(boolean isEnabled);
    void trackNotificationsChanged(boolean enabled);
    void trackOPDSFeedChecked(String urlString);
    void trackOPDSFeedError(String message);
    void trackPreviewAction(Document document);
    void trackPreviewOpen(Document document);
    void trackPromoClicked(String adImageName);
    void trackRefreshAction(Document document);
    void trackSearchOpened();
    void trackSearchPerformed(SearchControl searchControl);
    void trackShare(PagedDocControl pageControl, String activityDescription, boolean metUserTarget);
    void trackShareOpened();
    void trackSubscriptionAction();
    void trackTabTapped(String tabName);
    void trackTableOfContentsHidden(boolean hidden);
    void trackTableOfContentsItemClicked();
    void trackTextResize(String sizeLabel);
    void trackUpdateAction(Document document);
    void trackUserDataCapture();
    void trackUserDataCaptureFailedWithError(Exception error);
    void trackUserDataCaptureSkipped();
    void trackWifiDownloadsChanged(boolean enabled);
    void trackDeveloperEvent(String message);
    void trackDownloadAction(Document document);
    void trackDownloadEnd(Document document);
    void trackDownloadFailed(Document document);
    void trackDownloadStart(Document document);
    void trackDocumentOpen(Document document);
    void trackLogin();
    void trackLogout();
    /**
     * Purchase events carry the store's product, currency, price, transaction id and store name as
     * given by the caller; the price is a double, not minor units.
     */
    void trackSingleIssuePurchase(String productId, String currencyCode, double price, String transactionId, String storeProvider);
    void trackSubscriptionChosen(String productId);
    void trackSubscriptionPurchase(String productId, String currencyCode, double price, String transactionId, String storeProvider);
    /**
     * Called in pairs around a controller's visibility, letting providers time a screen.
     */
    void trackViewWillAppear(ViewController controller);
    void trackViewWillDisappear(ViewController controller);
    void setPageViewInPageControl(PagedDocControl pdf, Document doc);
    void trackAudioAddEditionToQueue(String name);
    void trackAudioAddSectionToQueue(String sectionTitle);
    void trackAudioAddToQueue(AudioItem item);
    void trackAudioClear();
    void trackAudioOfflineToggle(boolean isOffline);
    /**
     * Per the parameter names, pause, play, skip and complete take milliseconds, while
     * trackAudioStartedPlaying takes seconds; callers must match each method's unit.
     */
    void trackAudioPause(AudioItem item, long durationMS, long totalDurationMS);
    void trackAudioPlay(AudioItem item, long durationMS, long totalDurationMS);
    /**
     * Takes the player's Activity rather than a ViewController.
     */
    void trackAudioPlayerAppear(Activity vc);
    void trackAudioSkipNext(AudioItem item, long durationMS, long totalDurationMS);
    void trackAudioSkipPrevious(AudioItem item, long durationMS, long totalDurationMS);
    void trackAudioStartedPlaying(AudioItem item, long timeInSeconds, long totalDurationInSeconds);
    void trackAudioTrackComplete(AudioItem item, long totalDurationMS);
    void trackBackgroundEvent(String event, Document document, ArrayList<String> params);
    void setScreen(String screenName, Document document);
    void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);
    void setScreen(String screenName, Scrapbook scrapbook);
    /**
     * The form used to pass the config parameters a provider was created with.
     */
    Object init(Dictionary params);
    /**
     * Counterpart of isEnabled.
     */
    void setEnabled(boolean enabled);
}

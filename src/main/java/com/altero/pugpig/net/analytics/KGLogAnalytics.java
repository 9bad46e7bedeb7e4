/*
 * Writes a readable log line for each analytics call, so screen changes and user or system events
 * can be followed in the log without sending anything. Most methods pass the call to the
 * KGAnalyticsContext parent first and then log through PPLog; the audio methods only log. init has
 * to run before the debug-only path can work, because it sets the debuggable flag that
 * showDevelopmentOnlyWarning checks before posting toasts and notifications on the main thread.
 * Screen methods format the parent's context() dictionary with stringFromDictionary after the
 * parent has updated it. Event methods that take parameter lists join them with parameterString.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;

/**
 * Acts both as the shared analytics context, through the parent class, and as one KGAnalytics
 * backend, so parent state such as the current screen stays up to date while each call is logged.
 */
public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics {

    /**
     * Stays false until init reads the package flags, and also stays false if that lookup throws.
     * While it is false, showDevelopmentOnlyWarning only logs.
     */
    private boolean isAppDebugBuild = false;

    // PROPERTIES

    private int warningIndex = 13000;

    // METHODS

    private String parameterString(ArrayList<String> params) {
        // Returns null for a null or empty list rather than an empty string. Callers decide on
        // their own whether a separator goes before the result.
        if (params != null && params.size() > 0) {
            StringBuilder paramsStrBuilder = new StringBuilder();
            for (String param : params) {
                // An empty builder marks the first element, so the separator only goes between
                // items, as in ["a","b"] giving "a, b". Because the test looks at the text rather
                // than a counter, an empty first item adds no separator: ["", "b"] gives "b".
                if (!paramsStrBuilder.toString().equals("")) {
                    paramsStrBuilder.append(", ");
                }
                paramsStrBuilder.append(param);
            }
            return paramsStrBuilder.toString();
        }
        return null;
    }

    /**
     * Logs the message in every build. Only debuggable builds also show it on screen, as a toast
     * and a notification.
     */
    private void showDevelopmentOnlyWarning(final String warningMessageText) {

        PPLog.Log(warningMessageText);

        if (isAppDebugBuild) {
            // The UI work is posted to the main looper because Toast needs a looper thread, and
            // developer events can arrive from background threads.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(Application.context(), warningMessageText, Toast.LENGTH_LONG);
                    toast.show();
                    String title = "Warning!";
                    // Keeps the notification's short text to 50 characters plus "...". An
                    // 80-character message shows its first 50 characters followed by "...", 53 in
                    // all, and the full text is passed as the longer body.
                    String shortMessageText = warningMessageText.length() > 50 ? warningMessageText.substring(0,50) + "..." : warningMessageText;
                    // warningIndex is the notification id, starting at 13000. Incrementing it
                    // after each post gives every warning its own notification instead of
                    // replacing the previous one. The increment runs inside the posted runnable,
                    // so it always happens on the main thread.
                    PPAppUtils.showNotification(warningIndex, title, shortMessageText, warningMessageText, null);
                    warningIndex++;
                }
            });
        }

    }

    // INIT

    public Object init() {

        PPLog.Log("KGLogAnalytics: Log analytics running");

        // The parent is initialised before the debug check. Returning this lets the caller chain
        // the initialised instance.
        super.init();

        try {
            // The debuggable bit comes from this app's own ApplicationInfo. Any failure, such as a
            // package lookup error, is caught below and leaves the flag false.
            int flags = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).applicationInfo.flags;
            isAppDebugBuild = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            if (isAppDebugBuild) {
                PPLog.Log("KGLogAnalytics: debug build detected");
            }
        } catch (Exception e) {
            PPLog.Log("KGLogAnalytics: Could not determine if build is debug: %s", e.getLocalizedMessage());
        }

        return this;
    }

    /**
     * Joins every entry as key:value with " | " between entries, so {screen: home, doc: x} gives
     * "screen:home | doc:x". The order follows allKeys(). Each value is cast to String, so a value
     * of any other type throws ClassCastException.
     */
    protected static String stringFromDictionary(Dictionary dictionary) {

        StringBuilder s = new StringBuilder();

        for (String key : dictionary.allKeys()) {

            if (s.length() > 0) {
                s.append(" | ");
            }
            s.append(key);
            s.append(":");
            s.append((String)dictionary.objectForKey(key.toString()));

        }

        return s.toString();
    }

    // SETTERS

    public void setAppName(String appName) {

        super.setAppName(appName);

        PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
    }

    public void setCustomScreenProperties(Dictionary props) {

        // A null argument becomes an empty Dictionary so that the map comparison and the parent
        // setter always get a real object.
        if (props == null) {
            props = new Dictionary();
        }

        // Skips the update and the log line when the new map equals the current one. Setting the
        // same properties again therefore leaves no trace in the log.
        if (props.map().equals(customScreenProperties().map())) {
            return;
        }

        super.setCustomScreenProperties(props);

        PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES: %s", props);

    }

    public void setCustomUserProperties(Dictionary props) {

        if (props == null) {
            props = new Dictionary();
        }

        // Uses the same equality short-circuit as the screen properties. Only real changes reach
        // the parent and the log.
        if (props.map().equals(customUserProperties().map())) {
            return;
        }

        super.setCustomUserProperties(props);

        PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES: %s", props);

    }

    public void setFeedName(String feedName) {

        super.setFeedName(feedName);

        PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", feedName);

    }

    // PAGE VIEWS

    public void setPageViewInPageControl(PagedDocControl pageControl) {

        // Delegates to the two-argument form with no document. That form does both the parent
        // update and the logging.
        setPageViewInPageControl(pageControl, (Document)null);

    }

    public void setScreen(String screenName) {

        super.setScreen(screenName);

        // context() is read after super.setScreen, so the details printed are those of the screen
        // just set.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));

    }

    // TRACKERS

    public void trackAddToScrapbook(Scrapbook scrapbook) {

        super.trackAddToScrapbook(scrapbook);

        PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
    }

    public void trackApplicationDidEnterBackground() {

        super.trackApplicationDidEnterBackground();

        PPLog.Log("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground");
    }

    public void trackApplicationReset() {

        super.trackApplicationReset();

        PPLog.Log("KGLogAnalytics: EVENT: ApplicationReset");
    }

    public void trackApplicationWillEnterForeground() {

        super.trackApplicationWillEnterForeground();

        PPLog.Log("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground");
    }

    public void trackArchive(Document document) {

        super.trackArchive(document);

        // document.name() is called with no null check, unlike trackDownloadError. This method
        // needs a non-null document.
        PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", document.name());

    }

    @Override
    public void trackAudioAddEditionToQueue(String feedUri) {
        // The audio callbacks, from here through trackAudioTrackComplete, do not call the parent.
        // They only write the log line.
        PPLog.Log("KGLogAnalytics: EVENT: AudioAddEditionToQueue: %s", feedUri );
    }

    @Override
    public void trackAudioAddSectionToQueue(String sectionIdentifier) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioAddSectionToQueue: %s", sectionIdentifier );
    }

    @Override
    public void trackAudioAddToQueue(@NonNull AudioItem audioItem) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioAddToQueue: %s", audioItem.getTitle()  );
    }

    @Override
    public void trackAudioClear() {
        PPLog.Log("KGLogAnalytics: EVENT: AudioClear");
    }

    @Override
    public void trackAudioOfflineToggle(boolean shouldRestrict) {
        // The boolean is printed as YES or NO to match the style of the other toggle events.
        PPLog.Log("KGLogAnalytics: EVENT: AudioOfflineToggle: %s", (shouldRestrict) ? "YES" : "NO");
    }

    @Override
    public void trackAudioPause(@NonNull AudioItem item, long elapsed, long duration) {
        // elapsed and duration are logged as raw long values with no unit conversion.
        PPLog.Log("KGLogAnalytics: EVENT: AudioPause: Title: %s, Elapsed: %d, Duration: %d.", item.getTitle(), elapsed, duration);
    }

    @Override
    public void trackAudioPlay(@NonNull AudioItem item, long elapsed, long duration) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioPlay: Title: %s, Elapsed: %d, Duration: %d.", item.getTitle(), elapsed, duration);
    }

    @Override
    public void trackAudioPlayerAppear(Activity mainActivity) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioPlayerAppear");
    }

    @Override
    public void trackAudioSkipNext(@NonNull AudioItem item, long elapsed, long duration) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioSkipNext: Title: %s, Elapsed: %d, Duration: %d.", item.getTitle(), elapsed, duration);
    }

    @Override
    public void trackAudioSkipPrevious(@NonNull AudioItem item, long elapsed, long duration) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioSkipPrevious: Title: %s, Elapsed: %d, Duration: %d.", item.getTitle(), elapsed, duration);
    }

    @Override
    public void trackAudioStartedPlaying(@NonNull AudioItem item, long elapsed, long duration) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioStartedPlaying: Title: %s, Elapsed: %d, Duration: %d.", item.getTitle(), elapsed, duration);
    }

    @Override
    public void trackAudioTrackComplete(@NonNull AudioItem item, long duration) {
        PPLog.Log("KGLogAnalytics: EVENT: AudioTrackComplete: Title: %s, Duration: %d.", item.getTitle(), duration);
    }

    public void trackAutoArchiveDurationChanged(int durationInDays) {

        super.trackAutoArchiveDurationChanged(durationInDays);

        // The int day count is formatted with %s through boxing, so 30 prints as "30".
        PPLog.Log("KGLogAnalytics: EVENT: AutoArchiveDurationChanged: Duration: %s", durationInDays);

    }

    public void trackAutoDownloadEnd(Document document) {

        super.trackAutoDownloadEnd(document);

        PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", document.name());

    }

    public void trackAutoDownloadFailed(Document document) {

        super.trackAutoDownloadFailed(document);

        PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", document.name());

    }

    public void trackAutoDownloadStart(Document document) {

        super.trackAutoDownloadStart(document);

        PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", document.name());

    }

    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();

        PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
    }

    public void trackBackgroundEvent(String eventName, ArrayList<String> eventParams) {

        super.trackBackgroundEvent(eventName, eventParams);

        // Logs by calling this class's two-argument trackCurrentScreenEvent. That override also
        // calls the parent's trackCurrentScreenEvent, so the parent receives both the background
        // event and a current-screen event.
        trackCurrentScreenEvent(eventName, eventParams);

    }

    public void trackBackgroundPushFailed(String error) {

        super.trackBackgroundPushFailed(error);

        PPLog.Log("KGLogAnalytics: EVENT: Background Push Failed: %s", error);

    }

    public void trackBackgroundPushReceived() {

        super.trackBackgroundPushReceived();

        PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");

    }

    public void trackBuyAction(Document document) {

        super.trackBuyAction(document);

        PPLog.Log("KGLogAnalytics: EVENT: SingleIssueClicked: %s", document.name());

    }

    public void trackCurrentScreenEvent(String category, String action, ArrayList<String> params) {

        super.trackCurrentScreenEvent(category, action, params);

        // Builds a line such as "EVENT: Menu - Open - a, b (custom)". A null action or null params
        // drops that segment and its " - ", so category "Menu" with null action and params ["x"]
        // gives "EVENT: Menu - x (custom)". Unlike the other lines, this one has no
        // "KGLogAnalytics:" prefix.
        StringBuilder eventString = new StringBuilder();
        eventString.append("EVENT: ");
        eventString.append(category);
        if (action != null) {
            eventString.append(" - ");
            eventString.append(action);
        }
        if (params != null) {
            eventString.append(" - ");
            eventString.append(parameterString(params));
        }
        eventString.append(" (custom)");

        PPLog.Log(eventString.toString());

    }

    public void trackCustomHTMLInteraction(String interactionID) {

        super.trackCustomHTMLInteraction(interactionID);

        PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", interactionID);

    }

    public void trackDeepLinkOpened(Uri url) {

        super.trackDeepLinkOpened(url);

        PPLog.Log("KGLogAnalytics: EVENT: Deep-link opened: %s", url);

    }

    public void trackDeveloperEvent(String message) {

        super.trackDeveloperEvent(message);

        // The Throwable is created only to capture the stack at this point, so the log shows where
        // the developer event was raised, with the message as its text.
        PPLog.Log("KGLogAnalytics: DEVELOPER EVENT: %s", Log.getStackTraceString(new Throwable(message)));

        // Runs after logging, so the on-screen warning in debug builds comes in addition to the
        // stack trace, not instead of it.
        showDevelopmentOnlyWarning(message);

    }

    public void trackDocumentOpen(Document document) {

        super.trackDocumentOpen(document);

        PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", document.name());
    }

    public void trackDownloadAction(Document document) {

        super.trackDownloadAction(document);

        PPLog.Log("KGLogAnalytics: EVENT: Download Clicked: %s", document.name());
    }

    public void trackDownloadCancelled(Document document) {

        super.trackDownloadCancelled(document);

        PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", document.name());
    }

    public void trackDownloadEnd(Document document) {

        super.trackDownloadEnd(document);

        PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", document.name());

    }

    public void trackDownloadError(Document document, String backendName, URL url) {

        super.trackDownloadError(document, backendName, url);

        // Both document and url may be null here. A null document prints "(null)" and a null url
        // prints an empty string.
        PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s %s", (document != null ? document.name() : "(null)"),
                backendName, url != null ? url.toExternalForm() : "");

    }

    public void trackDownloadFailed(Document document) {

        super.trackDownloadFailed(document);

        PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", document.name());

    }

    public void trackDownloadStart(Document document) {

        super.trackDownloadStart(document);

        PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", document.name());

    }

    public void trackExternalLinkOpened(String requestURLString) {

        super.trackExternalLinkOpened(requestURLString);

        PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", requestURLString);

    }

    public void trackFilterClicked(String filterName) {

        super.trackFilterClicked(filterName);

        PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", filterName);

    }

    public void trackFirstRun() {

        super.trackFirstRun();

        PPLog.Log("KGLogAnalytics: EVENT: FirstRun");

    }

    public void trackFullScreenImage(String imageID) {

        super.trackFullScreenImage(imageID);

        PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", imageID);

    }

    public void trackLogin() {

        super.trackLogin();

        PPLog.Log("KGLogAnalytics: EVENT: Login");

    }

    public void trackLoginFailedWithError(AuthError authError) {

        super.trackLoginFailedWithError(authError);

        // The AuthError goes only to the parent. The log line carries no error details.
        PPLog.Log("KGLogAnalytics: EVENT: Login Failed");

    }

    public void trackLogout() {

        super.trackLogout();

        PPLog.Log("KGLogAnalytics: EVENT: Logout");

    }

    public void trackMobileDownloadsChanged(boolean enabled) {

        super.trackMobileDownloadsChanged(enabled);

        PPLog.Log("KGLogAnalytics: EVENT: MobileDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");

    }

    public void trackNavigatorHidden(boolean hidden) {

        super.trackNavigatorHidden(hidden);

        PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", hidden ? "HIDDEN" : "SHOWN");

    }

    public void trackNavigatorItemClicked() {

        super.trackNavigatorItemClicked();

        PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");

    }

    public void trackNightModeChanged(boolean enabled) {

        super.trackNightModeChanged(enabled);

        PPLog.Log("KGLogAnalytics: EVENT: NightModeChanged: Enabled? %s", enabled ? "YES" : "NO");

    }

    public void trackNotificationsChanged(boolean enabled) {

        super.trackNotificationsChanged(enabled);

        PPLog.Log("KGLogAnalytics: EVENT: NotificationsChanged: Enabled? %s", enabled ? "YES" : "NO");

    }

    public void trackOPDSFeedChecked(String opdsurl) {

        super.trackOPDSFeedChecked(opdsurl);

        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", opdsurl);

    }

    public void trackOPDSFeedError(String errorMessage) {

        super.trackOPDSFeedError(errorMessage);

        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", errorMessage);

    }

    public void trackPreviewAction(Document document) {

        super.trackPreviewAction(document);

        PPLog.Log("KGLogAnalytics: EVENT: Preview Clicked: %s", document.name());

    }

    public void trackPreviewOpen(Document document) {

        super.trackPreviewOpen(document);

        PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", document.name());

    }

    public void trackPromoClicked(String tag) {

        super.trackPromoClicked(tag);

        PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", tag);

    }

    public void trackRefreshAction(Document document) {

        super.trackRefreshAction(document);

        PPLog.Log("KGLogAnalytics: EVENT: Refresh Clicked: %s", document.name());

    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {

        super.trackRemoveFromScrapbook(scrapbook);

        PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");

    }

    public void trackSearchOpened() {

        super.trackSearchOpened();

        PPLog.Log("KGLogAnalytics: EVENT: Search Opened");

    }

    public void trackSearchPerformed(SearchControl searchControl) {

        super.trackSearchPerformed(searchControl);

        // Logs the term currently held by the search control, which is read at the time of this
        // call.
        PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", searchControl.searchTerm());

    }

    public void trackShare(PagedDocControl pageControl, String appIdentifier, boolean success) {

        super.trackShare(pageControl, appIdentifier, success);

        // appIdentifier is logged as given, together with YES or NO for the success flag.
        PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", appIdentifier, success ? "YES" : "NO");

    }

    public void trackShareOpened() {

        super.trackShareOpened();

        PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");

    }

    public void trackSingleIssuePurchase(String sku, String currency, double price, String transactionID, String provider) {

        super.trackSingleIssuePurchase(sku, currency, price, transactionID, provider);

        // The format places price before currency, while the method takes currency first. A price
        // of 4.99 prints as "4.99" through Double's string form.
        PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", sku, price, currency, transactionID, provider);

    }

    public void trackSubscriptionAction() {

        super.trackSubscriptionAction();

        PPLog.Log("KGLogAnalytics: EVENT: Subscription Clicked");

    }

    public void trackSubscriptionChosen(String sku) {

        super.trackSubscriptionChosen(sku);

        PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", sku);

    }

    public void trackSubscriptionPurchase(String sku, String currency, double price, String transactionID, String provider) {

        super.trackSubscriptionPurchase(sku, currency, price, transactionID, provider);

        // Uses the same layout as single-issue purchases, so both purchase types read alike in the
        // log.
        PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", sku, price, currency, transactionID, provider);

    }

    public void trackTabTapped(String tabName) {

        super.trackTabTapped(tabName);

        PPLog.Log("KGLogAnalytics: EVENT: Tab Tapped - %s", tabName);

    }

    public void trackTableOfContentsHidden(boolean hidden) {

        super.trackTableOfContentsHidden(hidden);

        PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", hidden ? "HIDDEN" : "SHOWN");

    }

    public void trackTableOfContentsItemClicked() {

        super.trackTableOfContentsItemClicked();

        PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");

    }

    public void trackTextResize(String sizeLabel) {

        super.trackTextResize(sizeLabel);

        PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", sizeLabel);

    }

    public void trackUpdateAction(Document document) {

        super.trackUpdateAction(document);

        PPLog.Log("KGLogAnalytics: EVENT: Update Clicked: %s", document.name());

    }

    public void trackUserDataCapture() {

        super.trackUserDataCapture();

        PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");

    }

    public void trackUserDataCaptureFailedWithError(Exception error) {

        super.trackUserDataCaptureFailedWithError(error);

        // toString() gives the exception's class name followed by its message, if there is one. A
        // null error throws here.
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s", error.toString());

    }

    public void trackUserDataCaptureSkipped() {

        super.trackUserDataCaptureSkipped();

        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");

    }

    public void trackViewWillAppear(ViewController viewController) {

        super.trackViewWillAppear(viewController);

        // Relies on ViewController's toString() for the description, and prints "(null)" when
        // there is no controller.
        PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", viewController != null ? viewController : "(null)");

    }

    public void trackViewWillDisappear(ViewController viewController) {

        super.trackViewWillDisappear(viewController);

        PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", viewController != null ? viewController : "(null)");

    }

    public void trackWifiDownloadsChanged(boolean enabled) {

        super.trackWifiDownloadsChanged(enabled);

        PPLog.Log("KGLogAnalytics: EVENT: WifiDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");

    }

    // Methods to print analytics calls (but not send)

    public void setPageViewInPageControl(PagedDocControl pageControl, Document currentDoc) {

        super.setPageViewInPageControl(pageControl, currentDoc);

        // The screen name is worked out by the parent's screenNameForPage from the page control
        // and document. The details come from context() after the parent has applied the page
        // view.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenNameForPage(pageControl, currentDoc), stringFromDictionary(context()));

    }

    public void setScreen(String name, Document currentDoc) {

        super.setScreen(name, currentDoc);

        // Logs the same way as the single-argument setScreen. The document only affects what the
        // parent stores in context().
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", name, stringFromDictionary(context()));
    }

    public void setScreen(String name, Scrapbook scrapbook) {

        super.setScreen(name, scrapbook);

        // The scrapbook is passed only to the parent. Its effect shows up solely through the
        // context() details.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", name, stringFromDictionary(context()));
    }

    public void trackCurrentScreenEvent(String eventName, ArrayList<String> eventParams) {

        super.trackCurrentScreenEvent(eventName, eventParams);

        // A null list gives "EVENT: name (custom)". A list such as ["a","b"] gives "EVENT: name -
        // a, b (custom)".
        if (eventParams != null) {
            PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", eventName, parameterString(eventParams));
        }
        else {
            PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", eventName);
        }


    }

}

/*
 * Fans out analytics events from the app to two lists of registered providers, acting itself as a
 * single KGAnalytics that callers reach through the lazily built shared instance. Event and screen
 * methods pass each call to the public providers only while the manager is enabled, and to the
 * internal providers in every case. Setters such as app name, feed name, version, user properties
 * and subscriber sync reach both lists whatever the flag. Screen and page-view calls first pass
 * through screenAlreadyRecorded, which keeps the last screen, its context object and page number
 * so that an immediate repeat is dropped for both lists. The enabled flag is persisted in
 * UserDefaults by setEnabled and read back by init, and configuration changes from the application
 * context are forwarded as orientation updates to each provider through its KGAnalyticsContext
 * side.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioItem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Analytics providers implement both KGAnalytics and KGAnalyticsContext and are
 * registered with KGAnalyticsManager.addAnalytics. Internal providers are
 * registered with KGAnalyticsManager.addInternalAnalytics.
 */

public class KGAnalyticsManager implements KGAnalytics, ComponentCallbacks {

    /**
     * Set on the first sharedInstance() call; being protected, it can also be assigned by
     * subclasses or classes in this package, and sharedInstance() then returns that object instead
     * of building one.
     */
    protected static KGAnalyticsManager sharedInstance = null;

    /**
     * Public providers added with addAnalytics; they get screen and track events only while
     * _enabled is true. ArrayList allows duplicates, so a provider added twice receives every
     * event twice and needs two removeAnalytics calls to be fully dropped.
     */
    private ArrayList<KGAnalytics> _delegates = new ArrayList<>();
    /**
     * Internal providers added with addInternalAnalytics; each dispatch method walks this list
     * after _delegates, without the enabled check.
     */
    private ArrayList<KGAnalytics> _internalDelegates = new ArrayList<>();
    /**
     * Starts true, but init() overwrites it from the stored flag, so the effective start value
     * comes from UserDefaults.
     */
    private boolean _enabled = true;
    /**
     * Either a screen-name String or the PagedDocControl last passed to a screen method; Strings
     * are compared with equals, controls by identity.
     */
    private Object lastScreenName = null;
    /**
     * Context object (Document, Scrapbook or null) of the last recorded screen, compared by
     * reference only, so an equal but distinct Document counts as a new screen.
     */
    private Object lastScreenObject = null;
    /**
     * Page number of the last recorded PagedDocControl, or -1 after a String screen.
     */
    private int lastPageNumber = -1;

    /**
     * Builds a readable parameter list for the log line in testAnalyticsImplementation by joining
     * simple class names; a method taking (String, Document) gives "String, Document", and one
     * with no parameters gives an empty string.
     */
    private String parameterTypes(Method method) {
        StringBuilder sb = new StringBuilder();
        for (Class cls : method.getParameterTypes()) {
            // The separator goes before every name except the first, which is detected by the
            // builder still being empty.
            if (sb.length() > 0) sb.append(", ");
            sb.append(cls.getSimpleName());
        }
        return sb.toString();
    }

    /**
     * Returns true when this call repeats the last recorded screen, and the caller then drops the
     * event for both provider lists; otherwise it stores the new screen as the last one and
     * returns false. Callers run this before their enabled test, so the state keeps moving even
     * while the manager is disabled.
     */
    private boolean screenAlreadyRecorded(Object screenName, Object obj) {

        // Filters consecutive identical calls to the `setScreen` functions
        // so that they don't result in double reporting.

        if (screenName instanceof PagedDocControl) {
            // Read on each call because one control object is reused while the user pages; control
            // C at page 4 then page 5 is two views, but page 5 twice in a row is one.
            int pageNumber = ((PagedDocControl)screenName).pageNumber();

            // All three must match: the same control instance, the same page and the same context
            // object. Trace: (C, page 4, doc D) followed by (C, page 4, doc D) returns true on the
            // second call; (C, page 4, doc E) would return false.
            if (lastScreenName == screenName && lastPageNumber == pageNumber && lastScreenObject == obj) {
                return true;
            }
            // Stored here, before the shared update below, so the next call compares against this
            // page.
            lastPageNumber = pageNumber;
        }
        else if (screenName instanceof String) {
            // Reset even when the call turns out to be a repeat; that is harmless because
            // lastScreenName stays a String, and the page number is only compared when the screen
            // is a control.
            lastPageNumber = -1;
            // Uses equals, so two String objects with the same text match.
            // setScreen("/Storefront") twice in a row is sent once, but "/Storefront",
            // "/Feedpicker", "/Storefront" sends all three because only the latest screen is kept.
            if (screenName.equals(lastScreenName) && lastScreenObject == obj) {
                return true;
            }
        }

        // Reached for a new screen and also for a screenName of any other type, including null,
        // which is therefore never treated as a repeat.
        lastScreenName = screenName;
        lastScreenObject = obj;

        return false;
    }

    /**
     * Builds the manager on the first call through init(), which needs Application.context() to be
     * ready because it registers component callbacks there; later calls return the same object.
     */
    public static KGAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            // init() is declared to return Object, hence the cast.
            sharedInstance = (KGAnalyticsManager) new KGAnalyticsManager().init();
        }
        return sharedInstance;
    }

    /**
     * Reflection self-check, run only when the "Test Analytics" config flag is on. It logs each
     * public KGAnalytics method that the provider's class does not declare with identical
     * parameter types; nothing is thrown and registration goes on whatever is found.
     */
    private void testAnalyticsImplementation(KGAnalytics kgdelegate) {
         if (PPConfig.sharedConfig().booleanForKey("Test Analytics")) {

             PPLog.Log("KGAnalyticsManager: Testing implementation of %s", kgdelegate.getClass().getName());

            // Only methods declared on KGAnalytics itself are checked, not those of
            // KGAnalyticsContext or of any interface KGAnalytics extends.
            Method[] interfaceMethods = KGAnalytics.class.getDeclaredMethods();
            // getDeclaredMethods lists only methods written in the provider's own class, so a
            // method inherited from a base provider class is logged as not implemented.
            Method[] delegateMethods = kgdelegate.getClass().getDeclaredMethods();

            for (Method interfaceMethod : interfaceMethods) {
                if (Modifier.isPublic(interfaceMethod.getModifiers())) {
                    if ( ! interfaceMethod.getName().contains("$")) {

                        Method implementation = null;
                        for (Method candidate : delegateMethods) {
                            // A match needs both the name and the exact parameter type array. An
                            // overload with other parameters does not count, so implementing only
                            // setScreen(String) still logs setScreen(String, Document).
                            if (candidate.getName().equals(interfaceMethod.getName()) && Arrays.equals(candidate.getParameterTypes(), interfaceMethod.getParameterTypes())) {
                                implementation = candidate;
                                break;
                            }
                        }

                        if (implementation == null || implementation.getDeclaringClass().equals(KGAnalytics.class) || implementation.getDeclaringClass().equals(KGAnalyticsContext.class)) {
                            // Produces lines such as "KGAnalyticsManager: Not implemented :
                            // MyProvider.setScreen(String, Document)".
                            PPLog.Log("KGAnalyticsManager: Not implemented : %s.%s(%s)", kgdelegate.getClass().getSimpleName(), interfaceMethod.getName(), parameterTypes(interfaceMethod));
                        }

                    }
                }
            }
        }
    }

    /**
     * Registers a public provider, runs the optional self-check, then pushes the manager's current
     * flag, so a provider added while the manager is disabled starts disabled. The same provider
     * can be added more than once, or to both lists.
     */
    public void addAnalytics(final KGAnalytics analytics) {
        _delegates.add(analytics);
        testAnalyticsImplementation(analytics);
        analytics.setEnabled(_enabled);
    }

    /**
     * Same steps as addAnalytics, including handing the current flag to the provider itself; what
     * the provider does with that flag is up to it, as dispatch to this list ignores the flag.
     */
    public void addInternalAnalytics(final KGAnalytics analytics) {
        // Internal providers are kept in a separate list and receive events
        // even while the manager is disabled

        _internalDelegates.add(analytics);
        testAnalyticsImplementation(analytics);
        analytics.setEnabled(_enabled);
    }

    /**
     * Turns each public provider on or off by matching its simple class name, without package,
     * against the list; a null or empty list disables every public provider. Internal providers
     * and _enabled are untouched, and a later setEnabled that changes the flag overwrites these
     * choices on every provider.
     */
    public void explictlyEnableProvidersByName(final ArrayList<String> providerArray) {
        if (_delegates != null) {
            for (KGAnalytics provider : _delegates) {
                String providerName = provider.getClass().getSimpleName();

                // Example: with a list holding only "FooAnalytics", a provider whose class is
                // FooAnalytics is enabled and every other public provider is disabled.
                provider.setEnabled((providerArray != null) && providerArray.contains(providerName));
            }
        }
    }

    /**
     * Registers this manager for configuration and memory callbacks on the application context and
     * restores the flag saved by setEnabled; it returns this so sharedInstance can assign the
     * result directly.
     */
    @Override
    public Object init() {
        Application.context().registerComponentCallbacks(this);

        UserDefaults defaults = new UserDefaults();
        // The stored value means "disabled", the inverse of what setEnabled writes for _enabled.
        _enabled = !defaults.boolForKey("KGAnalyticsManagerDisabled");
        return this;
    }

    @Override
    public Object init(Dictionary dictionary) {
        return init();
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Called through ComponentCallbacks on configuration changes such as rotation; each provider
     * in both lists is asked to refresh its orientation with a null argument, whether the manager
     * is enabled or not.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Every registered provider must also implement KGAnalyticsContext, or this cast throws
        // ClassCastException and the remaining providers are not updated.
        for (KGAnalytics delegate : _delegates) {
            ((KGAnalyticsContext) delegate).updateDeviceOrientation(null);
        }

        for (KGAnalytics delegate : _internalDelegates) {
            ((KGAnalyticsContext) delegate).updateDeviceOrientation(null);
        }
    }

    /**
     * Required by ComponentCallbacks; nothing is released here.
     */
    @Override
    public void onLowMemory() {

    }

    /**
     * Removes the first occurrence from each list, so the provider stops receiving events
     * whichever list it was in; no setEnabled call is made on it.
     */
    public void removeAnalytics(KGAnalytics analytics) {
        _delegates.remove(analytics);
        _internalDelegates.remove(analytics);
    }

    /**
     * Clears both lists but not the last-screen state, so the first screen call after a reset is
     * still dropped if it repeats the screen sent just before it.
     */
    public void resetAnalytics() {
        _delegates.clear();
        _internalDelegates.clear();
    }

    /**
     * Unlike the screen and track methods, this passes the value to both lists without checking
     * _enabled, so disabled public providers still receive it.
     */
    public void setAppName(String appName) {
        for(KGAnalytics delegate : _delegates)
            delegate.setAppName(appName);
        for(KGAnalytics delegate : _internalDelegates)
            delegate.setAppName(appName);
    }

    public void setCustomUserProperties(Dictionary userProperties) {
        for(KGAnalytics delegate : _delegates)
            delegate.setCustomUserProperties(userProperties);
        for(KGAnalytics delegate : _internalDelegates)
            delegate.setCustomUserProperties(userProperties);
    }

    /**
     * Acts only when the flag really changes: the new value goes to every provider in both lists
     * and is stored as its inverse under "KGAnalyticsManagerDisabled" for init to read back.
     * Calling setEnabled(true) while already enabled does nothing, so it does not undo
     * explictlyEnableProvidersByName.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != _enabled) {
            _enabled = enabled;

            for(KGAnalytics delegate : _delegates)
                delegate.setEnabled(enabled);

            for(KGAnalytics delegate : _internalDelegates)
                delegate.setEnabled(enabled);

            UserDefaults defaults = new UserDefaults();
            defaults.setBool(!enabled, "KGAnalyticsManagerDisabled");
            defaults.synchronize();
        }
    }

    public void setFeedName(String feedName) {
        for(KGAnalytics delegate : _delegates)
            delegate.setFeedName(feedName);
        for(KGAnalytics delegate : _internalDelegates)
            delegate.setFeedName(feedName);
    }

    /**
     * Records a view of the control's current page with no context object; it is dropped entirely
     * when screenAlreadyRecorded sees the same control, page and a null object as last time.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        if (screenAlreadyRecorded(pageControl, null)) return;

        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.setPageViewInPageControl(pageControl);
        }

        for (KGAnalytics delegate : _internalDelegates)
            delegate.setPageViewInPageControl(pageControl);
    }

    /**
     * Plain string screen with no context object; a repeat of the same string with a null object
     * is dropped before any provider sees it.
     */
    public void setScreen(String screenName) {
        if (screenAlreadyRecorded(screenName, null)) return;

        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.setScreen(screenName);
        }

        for (KGAnalytics delegate : _internalDelegates)
            delegate.setScreen(screenName);
    }

    /**
     * The document is the context object, so "/Edition/Navigator" for the same Document twice in a
     * row is sent once, while a different Document object is sent again.
     */
    public void setScreenDocumentNavigator(Document document) {
        setScreen("/Edition/Navigator", document);
    }

    public void setScreenDocumentSynopsis(Document document) {
        setScreen("/Edition/Synopsis", document);
    }

    /**
     * The cast selects setScreen(String, Document); a bare null would be ambiguous between the
     * Document, Scrapbook and String overloads.
     */
    public void setScreenFeedPicker() {
        setScreen("/Feedpicker", (Document)null);
    }

    public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
        // Goes to the Scrapbook overload, which shares the last-object slot with Document screens,
        // so a Scrapbook screen after a Document screen of the same name is never treated as a
        // repeat.
        setScreen("/Scrapbook/Navigator", scrapbook);
    }

    public void setScreenSlideshow(int pageIndex) {
        // With pageIndex 3 this gives "/Slideshow/3"; each index is its own screen name, so moving
        // between slides is always sent, and only staying on one slide is filtered.
        setScreen(StringUtils.machineFormat("/Slideshow/%d", pageIndex));
    }

    public void setScreenStorefront() {
        setScreen("/Storefront", (Document)null);
    }

    public void setVersion(String version) {
        for(KGAnalytics delegate : _delegates)
            delegate.setVersion(version);
        for(KGAnalytics delegate : _internalDelegates)
            delegate.setVersion(version);
    }

    /**
     * Like the setters above, reaches both lists whatever the enabled flag.
     */
    public void syncSubscriberState() {
        for(KGAnalytics delegate : _delegates)
            delegate.syncSubscriberState();
        for(KGAnalytics delegate : _internalDelegates)
            delegate.syncSubscriberState();
    }

    /**
     * Each track method follows this split: public providers only while _enabled, then internal
     * providers in every case, both in registration order; no repeat filtering is applied to track
     * events.
     */
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        if (_enabled) {
            // Registering or removing providers from inside a callback changes the list being
            // walked, which for-each over ArrayList answers with ConcurrentModificationException.
            for (KGAnalytics delegate : _delegates)
                delegate.trackAddToScrapbook(scrapbook);
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.trackAddToScrapbook(scrapbook);
    }

    public void trackApplicationDidEnterBackground() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackApplicationDidEnterBackground();
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.trackApplicationDidEnterBackground();
    }

    public void trackApplicationReset() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackApplicationReset();
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.trackApplicationReset();
    }

    public void trackApplicationWillEnterForeground() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackApplicationWillEnterForeground();
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.trackApplicationWillEnterForeground();
    }

    public void trackArchive(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackArchive(document);
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.trackArchive(document);
    }

    public void trackAudioAddEditionToQueue(String issueName) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioAddEditionToQueue(issueName);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioAddEditionToQueue(issueName);
    }

    public void trackAudioAddSectionToQueue(String sectionName) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioAddSectionToQueue(sectionName);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioAddSectionToQueue(sectionName);

    }

    public void trackAudioAddToQueue(@NonNull AudioItem track) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioAddToQueue(track);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioAddToQueue(track);
    }

    public void trackAudioClear() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioClear();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioClear();
    }

    public void trackAudioOfflineToggle(boolean offline) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioOfflineToggle(offline);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioOfflineToggle(offline);
    }

    /**
     * The position and total time are passed through unchanged; any unit handling is left to the
     * providers.
     */
    public void trackAudioPause(@NonNull AudioItem track, long seconds, long totalTrackTime) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioPause(track, seconds, totalTrackTime);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioPause(track, seconds, totalTrackTime);
    }

    public void trackAudioPlay(@NonNull AudioItem track, long seconds, long totalTrackTime) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioPlay(track, seconds, totalTrackTime);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioPlay(track, seconds, totalTrackTime);
    }

    /**
     * Delivered as a "/AudioPlayer" screen through setScreen(String), not as an audio event, so
     * showing the player twice in a row reaches providers once and only as setScreen.
     */
    public void trackAudioPlayerAppear(Activity activity) {
        setScreen("/AudioPlayer");
    }

    public void trackAudioSkipNext(@NonNull AudioItem skippedTrack, long skippedSeconds, long totalTrackTime) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioSkipNext(skippedTrack, skippedSeconds, totalTrackTime);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioSkipNext(skippedTrack, skippedSeconds, totalTrackTime);
    }

    public void trackAudioSkipPrevious(@NonNull AudioItem skippedTrack, long skippedSeconds, long totalTrackTime) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioSkipPrevious(skippedTrack, skippedSeconds, totalTrackTime);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioSkipPrevious(skippedTrack, skippedSeconds, totalTrackTime);
    }

    public void trackAudioStartedPlaying(@NonNull AudioItem track, long durstartedSeconds, long totalTrackTime) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioStartedPlaying(track, durstartedSeconds, totalTrackTime);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioStartedPlaying(track, durstartedSeconds, totalTrackTime);
    }

    public void trackAudioTrackComplete(@NonNull AudioItem track, long totalTrackTime) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAudioTrackComplete(track, totalTrackTime);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAudioTrackComplete(track, totalTrackTime);
    }

    /**
     * The day count is forwarded as given; no range check happens here.
     */
    public void trackAutoArchiveDurationChanged(int days) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAutoArchiveDurationChanged(days);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAutoArchiveDurationChanged(days);
    }

    public void trackAutoDownloadEnd(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAutoDownloadEnd(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAutoDownloadEnd(document);
    }

    public void trackAutoDownloadFailed(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAutoDownloadFailed(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAutoDownloadFailed(document);
    }

    public void trackAutoDownloadStart(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackAutoDownloadStart(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackAutoDownloadStart(document);
    }

    public void trackBackgroundDownloadDeferred() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackBackgroundDownloadDeferred();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackBackgroundDownloadDeferred();

    }

    /**
     * Two overloads exist; each is forwarded to the matching overload on the providers, so a
     * provider has to implement both to see every background event.
     */
    public void trackBackgroundEvent(String event, Document document, ArrayList payload) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackBackgroundEvent(event, document, payload);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackBackgroundEvent(event, document, payload);
    }

    public void trackBackgroundEvent(String event, ArrayList payload) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackBackgroundEvent(event, payload);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackBackgroundEvent(event, payload);
    }

    public void trackBackgroundPushFailed(String pushURL) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackBackgroundPushFailed(pushURL);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackBackgroundPushFailed(pushURL);
    }

    public void trackBackgroundPushReceived() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackBackgroundPushReceived();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackBackgroundPushReceived();
    }

    public void trackBuyAction(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackBuyAction(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackBuyAction(document);
    }

    /**
     * Forwarded to the two-argument overload on providers; the three-argument form below is a
     * separate call and is not routed through this one.
     */
    public void trackCurrentScreenEvent(String action, ArrayList payload) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackCurrentScreenEvent(action, payload);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackCurrentScreenEvent(action, payload);
    }

    /**
     * The screen name given here is passed straight on and does not touch the last-screen state
     * used to filter repeats.
     */
    public void trackCurrentScreenEvent(String eventName, String screenName, ArrayList<String> payload) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackCurrentScreenEvent(eventName, screenName, payload);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackCurrentScreenEvent(eventName, screenName, payload);
    }

    public void trackCustomHTMLInteraction(String interaction) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackCustomHTMLInteraction(interaction);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackCustomHTMLInteraction(interaction);
    }

    /**
     * The Uri is forwarded as received; trackExternalLinkOpened below takes a String instead, so
     * the two link events carry different types.
     */
    public void trackDeepLinkOpened(Uri url) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDeepLinkOpened(url);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDeepLinkOpened(url);
    }

    public void trackDeveloperEvent(String msg) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDeveloperEvent(msg);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDeveloperEvent(msg);
    }

    public void trackDocumentOpen(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDocumentOpen(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDocumentOpen(document);
    }

    public void trackDownloadAction(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDownloadAction(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDownloadAction(document);
    }

    public void trackDownloadCancelled(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDownloadCancelled(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDownloadCancelled(document);
    }

    public void trackDownloadEnd(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDownloadEnd(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDownloadEnd(document);
    }

    /**
     * Document, tag and URL are forwarded together and none is checked for null here.
     */
    public void trackDownloadError(Document document, String tag, URL url) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDownloadError(document, tag, url);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDownloadError(document, tag, url);
    }

    public void trackDownloadFailed(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDownloadFailed(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDownloadFailed(document);
    }

    public void trackDownloadStart(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackDownloadStart(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackDownloadStart(document);
    }

    public void trackExternalLinkOpened(String url) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackExternalLinkOpened(url);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackExternalLinkOpened(url);
    }

    public void trackFilterClicked(String action) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackFilterClicked(action);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackFilterClicked(action);
    }

    public void trackFirstRun() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackFirstRun();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackFirstRun();
    }

    public void trackFullScreenImage(String action) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackFullScreenImage(action);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackFullScreenImage(action);
    }

    public void trackLogin() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackLogin();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackLogin();
    }

    /**
     * The AuthError object is forwarded unchanged; what gets reported from it is up to each
     * provider.
     */
    public void trackLoginFailedWithError(AuthError error) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackLoginFailedWithError(error);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackLoginFailedWithError(error);
    }

    public void trackLogout() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackLogout();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackLogout();
    }

    public void trackMobileDownloadsChanged(boolean allowMobileDownloads) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackMobileDownloadsChanged(allowMobileDownloads);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackMobileDownloadsChanged(allowMobileDownloads);
    }

    public void trackNavigatorHidden(boolean hidden) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackNavigatorHidden(hidden);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackNavigatorHidden(hidden);
    }

    public void trackNavigatorItemClicked() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackNavigatorItemClicked();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackNavigatorItemClicked();
    }

    public void trackNightModeChanged(boolean night) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackNightModeChanged(night);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackNightModeChanged(night);
    }

    public void trackNotificationsChanged(boolean allowNotifications) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackNotificationsChanged(allowNotifications);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackNotificationsChanged(allowNotifications);
    }

    public void trackOPDSFeedChecked(String url) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackOPDSFeedChecked(url);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackOPDSFeedChecked(url);
    }

    public void trackOPDSFeedError(String url) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackOPDSFeedError(url);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackOPDSFeedError(url);
    }

    public void trackPreviewAction(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackPreviewAction(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackPreviewAction(document);
    }

    public void trackPreviewOpen(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackPreviewOpen(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackPreviewOpen(document);
    }

    public void trackPromoClicked(String action) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackPromoClicked(action);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackPromoClicked(action);
    }

    public void trackRefreshAction(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackRefreshAction(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackRefreshAction(document);
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackRemoveFromScrapbook(scrapbook);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackRemoveFromScrapbook(scrapbook);
    }

    public void trackSearchOpened() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackSearchOpened();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackSearchOpened();
    }

    /**
     * The whole SearchControl is handed over, so providers read the query and results from it
     * themselves.
     */
    public void trackSearchPerformed(SearchControl searchControl) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackSearchPerformed(searchControl);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackSearchPerformed(searchControl);
    }

    /**
     * type and online are forwarded alongside the control; the control's current page is not
     * checked against the last-screen state.
     */
    public void trackShare(PagedDocControl pageControl, String type, boolean online) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackShare(pageControl, type, online);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackShare(pageControl, type, online);
    }

    public void trackShareOpened() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackShareOpened();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackShareOpened();
    }

    /**
     * The amount stays a double and is forwarded with its currency string; no rounding or
     * conversion happens here.
     */
    public void trackSingleIssuePurchase(String productIdentifier, String currency, double amount, String transactionId, String storeProvider) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackSingleIssuePurchase(productIdentifier, currency, amount, transactionId, storeProvider);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackSingleIssuePurchase(productIdentifier, currency, amount, transactionId, storeProvider);
    }

    public void trackSubscriptionAction() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackSubscriptionAction();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackSubscriptionAction();
    }

    public void trackSubscriptionChosen(String productIdentifier) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackSubscriptionChosen(productIdentifier);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackSubscriptionChosen(productIdentifier);
    }

    /**
     * Same argument shape as trackSingleIssuePurchase but a separate provider call, so providers
     * tell the two purchase kinds apart by method.
     */
    public void trackSubscriptionPurchase(String productIdentifier, String currency, double amount, String transactionId, String storeProvider) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackSubscriptionPurchase(productIdentifier, currency, amount, transactionId, storeProvider);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackSubscriptionPurchase(productIdentifier, currency, amount, transactionId, storeProvider);
    }

    public void trackTabTapped(String tab) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackTabTapped(tab);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackTabTapped(tab);
    }

    public void trackTableOfContentsHidden(boolean hidden) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackTableOfContentsHidden(hidden);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackTableOfContentsHidden(hidden);
    }

    public void trackTableOfContentsItemClicked() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackTableOfContentsItemClicked();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackTableOfContentsItemClicked();
    }

    public void trackTextResize(String sizeName) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackTextResize(sizeName);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackTextResize(sizeName);

    }
    /**
     * Forwarded like the other Document actions; a null document is not filtered out here.
     */
    public void trackUpdateAction(Document document) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackUpdateAction(document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackUpdateAction(document);
    }

    public void trackUserDataCapture() {

        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackUserDataCapture();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackUserDataCapture();
    }

    public void trackUserDataCaptureFailedWithError(Exception error) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackUserDataCaptureFailedWithError(error);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackUserDataCaptureFailedWithError(error);
    }

    public void trackUserDataCaptureSkipped() {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackUserDataCaptureSkipped();
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackUserDataCaptureSkipped();
    }

    /**
     * View appear and disappear calls carry the controller itself and are not filtered for
     * repeats, unlike setScreen.
     */
    public void trackViewWillAppear(ViewController viewController) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackViewWillAppear(viewController);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackViewWillAppear(viewController);
    }

    public void trackViewWillDisappear(ViewController viewController) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackViewWillDisappear(viewController);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackViewWillDisappear(viewController);
    }

    public void trackWifiDownloadsChanged(boolean allowWifiDownloads) {
        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.trackWifiDownloadsChanged(allowWifiDownloads);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.trackWifiDownloadsChanged(allowWifiDownloads);
    }

    /**
     * Main screen method with a Document context; a repeat is the same string by equals plus the
     * same Document by reference, and several wrappers above end here.
     */
    public void setScreen(String screenName, Document contextDoc) {
        if (screenAlreadyRecorded(screenName, contextDoc)) return;

        if (_enabled) {
            for(KGAnalytics delegate : _delegates)
                delegate.setScreen(screenName, contextDoc);
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.setScreen(screenName, contextDoc);
    }

    /**
     * The document is the context object for filtering, so the same control and page opened with a
     * different Document object counts as a new view.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        if (screenAlreadyRecorded(pageControl, document)) return;

        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.setPageViewInPageControl(pageControl, document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.setPageViewInPageControl(pageControl, document);
    }

    /**
     * Same flow as the Document overload; the Scrapbook is held in the shared last-object slot and
     * compared by reference.
     */
    public void setScreen(String screenName, Scrapbook scrapbook) {
        if (screenAlreadyRecorded(screenName, scrapbook)) return;

        if (_enabled) {
            for(KGAnalytics delegate : _delegates)
                delegate.setScreen(screenName, scrapbook);
        }
        for(KGAnalytics delegate : _internalDelegates)
            delegate.setScreen(screenName, scrapbook);
    }

    /**
     * Scrapbook form of the page view; only the control, its page and this exact Scrapbook object
     * decide whether the call is a repeat.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook document) {
        if (screenAlreadyRecorded(pageControl, document)) return;

        if (_enabled) {
            for (KGAnalytics delegate : _delegates)
                delegate.setPageViewInPageControl(pageControl, document);
        }
        for (KGAnalytics delegate : _internalDelegates)
            delegate.setPageViewInPageControl(pageControl, document);
    }

    /**
     * Builds a path from two parts with every space removed, e.g. ("Top Stories", "Item 5") gives
     * "/TopStories/Item5", and sends it with a null Document. A null kind or identifier throws
     * NullPointerException from replace before anything is sent.
     */
    public void setScreen(String kind, String identifier) {
        setScreen(StringUtils.machineFormat("/%s/%s", kind.replace(" ", ""), identifier.replace(" ", "")), (Document)null);
    }
}

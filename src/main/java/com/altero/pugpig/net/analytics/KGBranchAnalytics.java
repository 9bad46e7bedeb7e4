/*
 * Bridges the app's analytics hooks to the Branch SDK. init adds this object to the extended
 * provider list, creates the Branch instance from the configured key and subscribes to activity
 * lifecycle callbacks. Most ExtendedAnalytics hooks are empty; only registration activation,
 * subscription completion, login and single-issue purchase log Branch events, and login and
 * purchase call the superclass tracker first. Each time an activity starts, a Branch session is
 * initialised with that activity's intent data, a clicked Branch link's deep link path is opened
 * as a URL, and an unidentified Branch user gets an Adobe-derived identity.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchContentSchema;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class KGBranchAnalytics extends KGAnalyticsContext implements
        android.app.Application.ActivityLifecycleCallbacks,
        ExtendedAnalytics {

    @Override
    public Object init(Dictionary config) {

        ExtendedAnalyticsProvider.providers().add(this);

        // Debug mode is switched on before the instance below is created, so it is in effect from
        // the first request.
        if (config.boolForKey("Debug")) {
            Branch.enableDebugMode();
        }
        // The key is cast to String, so a non-String value under "Branch Key" throws
        // ClassCastException here; the instance created here is the one Branch.getInstance returns
        // in onActivityStarted.
        Branch.getAutoInstance(Application.context(), (String) config.objectForKey("Branch Key"));

        // Lifecycle callbacks can only be registered on an android.app.Application; with any other
        // context, onActivityStarted never runs, so no sessions are started and no deep links are
        // opened.
        if (Application.context() instanceof android.app.Application) {
            android.app.Application application = (android.app.Application)Application.context();
            application.registerActivityLifecycleCallbacks(this);
        }

        return super.init(config);
    }

    /**
     * The Branch identity is not taken from this id; it is set in onActivityStarted from Adobe
     * identifiers instead.
     */
    @Override
    public void setUserId(String userID) {
    }

    // ============================= 'ExtendedAnalytics' protocol methods

    @Override public void eventRegistrationStart() {

    }
    /**
     * Hooks with empty bodies send nothing to Branch.
     */
    @Override public void eventRegistrationComplete() { }
    @Override public void eventRegistrationActivation() {
        // Logged under a custom event name rather than one of the standard Branch events.
        BranchEvent activationEvent = new BranchEvent("Activation - Digital Subscriber");
        activationEvent.logEvent(Application.context());
    }
    @Override public void eventSubscription(String subscriptionType) {}
    @Override public void eventSubscriptionCancel() { }
    @Override public void eventSubscriptionComplete(String subscriptionType) {
        // subscriptionType is not attached, so every completed subscription logs the same standard
        // SUBSCRIBE event.
        BranchEvent subscriptionEvent = new BranchEvent(BRANCH_STANDARD_EVENT.SUBSCRIBE);
        subscriptionEvent.logEvent(Application.context());
    }
    @Override public void eventActivationComplete() {

    }
    @Override public void eventRegistrationClick() { }
    @Override
    public void eventAudioComplete(String magazineIdentifier, int articleIndex, String id, String title, String author, String language) {

    }
    /**
     * The audio, ad, rating and push hooks ignore their arguments and log nothing.
     */
    @Override public void eventAudioPause(String magazineIdentifier, int articleIndex, String id, String title, String author, String language) { }
    @Override public void eventAudioResume(String magazineIdentifier, int articleIndex, String id, String title, String author, String language) { }
    @Override public void eventAudioPlay(String magazineIdentifier, int articleIndex, String id, String title, String author, String language) { }
    @Override public void eventAudioPauseClick(String magazineIdentifier, int articleIndex, String id, String title, String language) { }
    @Override public void eventAudioPlayClick(String magazineIdentifier, int articleIndex, String id, String title, String language) { }
    @Override public void eventAudioStopClick(String magazineIdentifier, int articleIndex, String id, String title, String language) { }
    @Override public void eventAudioClose() { }
    @Override public void eventAudioRateToggleClick(String magazineIdentifier, int articleIndex, String id, String title, String language) { }
    @Override public void eventAudioDownloadStart(String magazineIdentifier, int articleIndex, String id, String title, String language) { }
    @Override public void eventAudioDownloadComplete(String magazineIdentifier, int articleIndex, String id, String title, String language) { }
    @Override public void eventAudioDownloadError(String magazineIdentifier, int articleIndex, int errorType, String title, String language) { }
    @Override public void eventAdLoad(String adName, String adNetwork, boolean isBanner, String sectionName) { }
    @Override public void eventAdClick(String adName, String adNetwork, boolean isBanner, String sectionName) { }
    @Override public void eventAppRatings() { }
    @Override public void eventPushNotificationClick(String title) { }

    @Override public void trackLogin() {
        super.trackLogin();

        BranchEvent loginEvent = new BranchEvent(BRANCH_STANDARD_EVENT.LOGIN);
        // The alias reflects subscriber status at the moment of login: a subscriber is tagged
        // "Subscriber", anyone else "New User".
        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            // Existing user
            loginEvent.addCustomDataProperty("customer_event_alias", "Subscriber");
        } else {
            // New user
            loginEvent.addCustomDataProperty("customer_event_alias", "New User");
        }

        loginEvent.logEvent(Application.context());
    }

    @Override
    public void trackSingleIssuePurchase(String sku, String currencyCode, double price, String issueDate, String issueTitle) {
        super.trackSingleIssuePurchase(sku, currencyCode, price, issueDate, issueTitle);

        CurrencyType currency = CurrencyType.getValue(currencyCode);
        BranchUniversalObject buo = new BranchUniversalObject();
        buo.setTitle("Purchase - Single issue");
        ContentMetadata metadata = buo.getContentMetadata();
        metadata.setContentSchema(BranchContentSchema.COMMERCE_PRODUCT);
        // The same price is both the item price and the event revenue; for example, 2.99 with
        // "GBP" records 2.99 GBP in both places.
        metadata.setPrice(Double.valueOf(price), currency);
        metadata.setSku(sku);

        BranchEvent event = new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE);
        event.addContentItems(new BranchUniversalObject[]{buo});
        event.setRevenue(price);
        event.setCurrency(currency);
        // issueDate serves as the transaction id, so two purchases of the same issue carry the
        // same id.
        event.setTransactionID(issueDate);
        event.logEvent(Application.context());
    }
    // Activity lifecycle

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Branch branch = Branch.getInstance();
        // A session is initialised on every activity start, passing the intent's data URI so that
        // a link which launched this activity is reported; the listener runs later, when Branch
        // finishes.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    try {
                        // Proceeds only when the click flag is present and true; if it is missing
                        // or false, the listener returns without opening anything.
                        if (!referringParams.has("+clicked_branch_link") || !referringParams.getBoolean("+clicked_branch_link")) {
                            return;
                        }
                        // A missing "$deeplink_path" key raises JSONException, which is caught
                        // below and printed.
                        String deeplinkPath = referringParams.getString("$deeplink_path");
                        if (deeplinkPath == null) {
                            return;
                        }
                        // The path must be an absolute URL with a known protocol; a bare path such
                        // as "issue/12" raises MalformedURLException, so nothing is opened.
                        URL url = new URL(deeplinkPath);
                        Application.openURL(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Branch errors are only logged; no deep link is attempted.
                    String errorMsg = "Branch SDK error:" + error.getMessage();
                    android.util.Log.e(KGBranchAnalytics.class.getSimpleName(), errorMsg);
                }
            }
        }, activity.getIntent().getData(), activity);

        // This runs straight after initSession is called, without waiting for its listener, and
        // sets an identity only while Branch reports no identified user.
        if (branch.isUserIdentified() == false) {
            // Prefer Adobe's custom id over its own device based generation
            String externalId = Config.getUserIdentifier();
            // Both null and empty ids fall back to Analytics.getTrackingIdentifier().
            if (TextUtils.isEmpty(externalId) == false) {
                branch.setIdentity(externalId);
            } else {
                branch.setIdentity(Analytics.getTrackingIdentifier());
            }
        }
    }

    /**
     * Only onActivityStarted does any work; the remaining lifecycle callbacks are required by the
     * interface and are left empty.
     */
    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

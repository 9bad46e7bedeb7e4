/*
 * Sends purchase, login and paywall events to AppsFlyer in addition to the shared handling in
 * KGAnalyticsContext. Each tracking override calls the superclass method first and then fires an
 * AppsFlyer event with a fixed name and, where there is data, af_ keys. During init the instance
 * adds itself to the extended-analytics provider list, and it starts the AppsFlyer SDK only when
 * the app context is an android.app.Application. Most extended events, including every ad and
 * audio event, have empty bodies.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;

import java.util.HashMap;
import java.util.Map;

public class KGAppsFlyerAnalytics extends KGAnalyticsContext implements ExtendedAnalytics
{
    // Extended analytics events not tracked by this provider.
    @Override
    public void setUserId(String userId) { ; }
    @Override
    public void eventActivationComplete() { ; }
    @Override
    public void eventRegistrationStart() { ; }
    @Override
    public void eventRegistrationComplete() { ; }
    @Override
    public void eventSubscription(String eventName) { ; }
    @Override
    public void eventAppRatings() { ; }
    @Override
    public void eventRegistrationClick() { ; }
    @Override
    public void eventPushNotificationClick(String type) { ; }
    @Override
    public void eventAudioClose() {;}

    /**
     * Activation, subscription cancel and subscription complete each send a fixed event name with
     * an empty value map; the product id passed to eventSubscriptionComplete is not sent.
     */
    @Override
    public void eventRegistrationActivation() {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(Application.context(), "Activation (Digital Subscriber)", eventValue);
    }

    @Override
    public void eventSubscriptionCancel() {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(Application.context(), "Pay wall - Initiated a purchase (but did not complete)", eventValue);
    }

    @Override
    public void eventSubscriptionComplete(String productId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(Application.context(), "QSS - Pay wall - purchase", eventValue);
    }

    @Override
    public Object init(Dictionary config)
    {
        // Registration happens before the context check, so extended events reach this provider
        // even if the SDK is not started.
        ExtendedAnalyticsProvider.providers().add(this);

        Context ctx = Application.context();

        if(ctx instanceof android.app.Application) {
            // The dev key and the debug-log flag both come from the JSON config passed in.
            String devKey = (String)config.objectForKey("AppsFlyerDevKey");

            boolean isDebug = config.boolForKey("IsDebug");

            // The SDK requires a conversion listener; every callback here is empty, so attribution
            // data is ignored.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                }
                @Override
                public void onAttributionFailure(String errorMessage) {
                }
                @Override
                public void onConversionDataFail(String errorMessage) {
                }
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                }
            };

            // The SDK is initialised with the key before debug logging is set and tracking is
            // started on the Application.
            AppsFlyerLib.getInstance().init(devKey, conversionListener, ctx);
            AppsFlyerLib.getInstance().setDebugLog(isDebug);
            AppsFlyerLib.getInstance().startTracking((android.app.Application) ctx);
        }

        // Returns whatever the superclass init returns.
        return super.init(config);
    }

    @Override
    public void trackSingleIssuePurchase(String issueId ,String currencyId, double priceValue,
                                         String transactionId, String storeName) {
        super.trackSingleIssuePurchase(issueId, currencyId, priceValue, transactionId, storeName);

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The price, currency, issue id and transaction id go into AppsFlyer's revenue keys, and
        // the quantity is fixed at 1 for a single issue.
        eventValue.put("af_revenue", priceValue);
        eventValue.put("af_currency",  currencyId);
        eventValue.put("af_quantity", 1);
        eventValue.put("af_content_id", issueId);
        eventValue.put("af_receipt_id", transactionId);

        String eventName = "Purchase - Single issue";
        AppsFlyerLib.getInstance().trackEvent(Application.context(), eventName, eventValue);
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String currencyId, double priceValue,
                                          String transactionId, String storeName) {
        super.trackSubscriptionPurchase(productId, currencyId, priceValue, transactionId, storeName);

        // The event name is picked from the lowercased product id, so productId must not be null.
        // Order matters: "threemonth" also contains "month", so it is tested before the monthly
        // case. For example, "com.x.threemonthsub" gives Quarterly, "com.x.yearly" gives Yearly,
        // and an id matching none of these keeps the plain subscription name.
        String lower = productId.toLowerCase();
        String eventName = "Purchase - Subscription";
        if (lower.contains("year") || lower.contains("annual")) {
            eventName = "Purchase - Subscription - Yearly";
        }
        else if (lower.contains("threemonth") || lower.contains("quarterly")) {
            eventName = "Purchase - Subscription - Quarterly";
        }
        else if (lower.contains("month")) {
            eventName = "Purchase - Subscription - Monthly";
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", priceValue);
        eventValue.put("af_currency",  currencyId);
        eventValue.put("af_content_id", productId);
        eventValue.put("af_receipt_id", transactionId);

        // Every purchase reported here is flagged as not a renewal.
        eventValue.put("renewal", Boolean.FALSE);

        AppsFlyerLib.getInstance().trackEvent(Application.context(), eventName, eventValue);

        // Add a 'complete' to accompany the 'started'
        Map<String, Object> eventValueC = new HashMap<String, Object>();
        eventValueC.put("af_content_id", productId);

        eventName = "Pay wall - purchase (complete)";
        AppsFlyerLib.getInstance().trackEvent(Application.context(), eventName, eventValueC);
    }

    @Override
    public void trackSubscriptionAction() {
        // Fires the purchase-started event with no values after the shared handling, whatever the
        // product.
        super.trackSubscriptionAction();
        Map<String, Object> eventValueC = new HashMap<String, Object>();
        String eventNameC = "Pay wall - purchase started"; // The user is 'attempting to' buy, not buying
        AppsFlyerLib.getInstance().trackEvent(Application.context(), eventNameC, eventValueC);
    }

    @Override
    public void trackSubscriptionChosen(String productId) {
        super.trackSubscriptionChosen(productId);

        Map<String, Object> eventValueC = new HashMap<String, Object>();

        // Only the cancel marker product id sends the abandoned-purchase event; any other id is
        // handled by the superclass alone.
        if (productId.equalsIgnoreCase("com.altero.ppsubscriptioncancelled")) {
            String eventNameC = "Pay wall - Initiated a purchase (but did not complete)"; // The user is 'attempting to' buy, not buying
            AppsFlyerLib.getInstance().trackEvent(Application.context(), eventNameC, eventValueC);
        }
    }

    @Override
    public void trackLogin() {
        super.trackLogin();

        // The subscriber check is made at login time, so a user who logs in before any
        // subscription is recorded is sent as a new user.
        boolean isSubscriber = PPPurchasesManager.sharedManager().isSubscriber();

        String eventName = isSubscriber ? "Login - Subscriber" : "Login - New User";
        Map<String, Object> eventValue = new HashMap<String, Object>();

        AppsFlyerLib.getInstance().trackEvent(Application.context(), eventName, eventValue);
    }

    @Override
    public void eventAdClick(String event, String categoryName, boolean interstitial, String adUnitId) {
    }

    @Override
    public void eventAudioComplete(String bookTitle, int pos, String issueId, String articleTitle, String fileName, String byRate){
    }

    @Override
    public void eventAudioDownloadComplete(String bookTitle, int pos, String issueId, String articleTitle, String fileName){
    }
    
    @Override
    public void eventAudioDownloadError(String bookTitle, int pos, int error, String issueId, String articleTitle){
    }
    
    @Override
    public void eventAudioDownloadStart(String bookTitle, int pos, String issueId, String articleTitle, String fileName){
    }

    @Override
    public void eventAudioPause(String bookTitle, int pos, String issueId, String articleTitle, String fileName, String byRate) {
    }
    
    @Override
    public void eventAudioPauseClick(String bookTitle, int pos, String issueId, String articleTitle, String fileName){
    }
    
    @Override
    public void eventAudioPlay(String bookTitle, int pos, String issueId, String articleTitle, String fileName, String byRate) {
    }
    
    @Override
    public void eventAudioPlayClick(String bookTitle, int pos, String issueId, String articleTitle, String fileName){
    }
    
    @Override
    public void eventAudioRateToggleClick(String bookTitle, int pos, String issueId, String articleTitle, String fileName){
    }
    
    @Override
    public void eventAudioResume(String bookTitle, int pos, String issueId, String articleTitle, String fileName, String byRate){
    }
    
    @Override
    public void eventAudioStopClick(String bookTitle, int pos, String issueId, String articleTitle, String fileName){
    }

    @Override
    public void eventAdLoad(String event, String categoryName, boolean interstitial, String adUnitId){
        
    }
}

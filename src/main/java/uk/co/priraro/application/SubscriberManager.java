/*
 * Tracks whether the current user counts as a subscriber and decides whether a piece of content
 * may be opened. onCreate binds APIService, whose callback sets the in-memory subscriber flag
 * after authorization, and watches shared preferences for changes to the stored user, the
 * subscription-change flag and the Google payload. initializeIABHelper starts in-app billing and
 * queries the owned subscriptions. launchSubscriptionCompleteFlow stores a valid subscription and
 * sends it to a service, with a ResultReceiver to collect the outcome. Every access check returns
 * true at once for a subscriber; otherwise it reduces the URI or date to an issue URI and asks
 * whether that issue was purchased.
 */
package uk.co.priraro.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.mutualmobile.androidshared.utils.MMLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.ConfigurableSettings;
import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.SubscriptionEntitlementsFlowManager;
import uk.co.priraro.billing.IabHelper;
import uk.co.priraro.billing.IabResult;
import uk.co.priraro.billing.Inventory;
import uk.co.priraro.billing.Purchase;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.APIService;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.util.DeviceUtil;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.SubscriberTypeEnum;
import uk.co.priraro.util.UATagUtils;

/**
 * Application class that handles the APIService to authenticate the user and allow or not access to
 * a given content (edition uri)
 */
@SuppressWarnings("UnusedDeclaration")
public class SubscriberManager
        extends Application {

    /**
     * Log tag passed to MMLogger calls.
     */
    protected static final String TAG = SubscriberManager.class.getSimpleName();
    /**
     * Public key handed to IabHelper when initializeIABHelper first creates it.
     */
    private static final String BASE64_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyVV7t/lLTrvG7H/92X8tQT/14FiHXPkZRxxUkVpifXcyrfoa+IfbkuzhfKZDJYUy13VHVqModRY7vVRG0gYFSSPCI3hbhgtqabSMYJ5zGnsx2vT1LEZSTgwe16WIW6zA8VxUpKYtgzB7XKNHOt8Eg/Ej+P45XZL7sLSo4e8DXoTl1EUyIHQEfGskitq1GlG0PjKr5c2TJScqjeKu2lMlaxUhAVk6dmSFwyUhCEnW1ka+OdkKmSqCV4yBomcGeDDCG9tbCOHWswS17yjHsLMeKQ9S6rng2PDw/8lRh7/PEkPk9kGmF0C2dx1335eBVnaNYclQ31serp3f5u/TCgCFOwIDAQAB";

    public static final String PRODUCT_ID_EXTRA =
            "uk.co.priraro.PRODUCT_ID_EXTRA";
    public static final String ISSUE_ID_EXTRA =
            "uk.co.priraro.ISSUE_ID_EXTRA";
    public static final String EDITION_ID_EXTRA =
            "uk.co.priraro.EDITION_ID_EXTRA";

    /**
     * Developer payload that purchases must carry; verifyDeveloperPayload compares against it
     * without regard to case.
     */
    public static final String PURCHASE_PAYLOAD = "uk.co.priraro.editionpurchased";
    public static final String PURCHASE_RECEIVER_ACTION =
            "uk.co.priraro.PURCHASE_RECEIVER_ACTION";

    public static final int PURCHASE_REQUEST_CODE =
            1001;
    public static final int SUBSCRIPTION_REQUEST_CODE =
            1002;

    /**
     * Set by doBindServices and cleared by doUnbindServices, so unbindService runs only after a
     * bind.
     */
    private boolean isApiServiceBounded = false;
    /**
     * Binding is asynchronous, so this stays null until onServiceConnected and again after
     * onServiceDisconnected; every use checks for null first.
     */
    private APIService apiService = null;

    /**
     * In-memory subscriber flag that each access check reads first; only setSubscriber writes it,
     * and updateUserJSON copies it into the stored user.
     */
    private boolean isSub = false;
    /**
     * Becomes true once APIService reports subscriber or non-subscriber; while it is false,
     * launchSubscriptionCompleteFlow forces the subscriber flag on.
     */
    private boolean getAuthorizedReturn = false;
    /**
     * True only after IAB setup succeeded; disposeIabHelper resets it.
     */
    private boolean isBillingSupported = false;

    /**
     * Created lazily by initializeIABHelper and set back to null by disposeIabHelper.
     */
    private IabHelper mHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding starts the token request in onServiceConnected; the listener is registered
        // before the stored user is read, so later user changes reach onUserChanged.
        doBindServices();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                         .registerOnSharedPreferenceChangeListener(onUserChanged);

        String userJson = PreferenceUtil.getUser(this);
        JSONObject jUser;
        try {
            // A stored user without an "s" key gives false through optBoolean; a string that does
            // not parse as JSON takes the catch path.
            jUser = JSONObjectInstrumentation.init(userJson);
            setSubscriber(jUser.optBoolean("s"));
        } catch (JSONException e) {
            Log.i("User is not logged in");
            // With no parsable user, a stored Google subscription payload on its own still grants
            // subscriber status.
            if (PreferenceUtil.getGoogleSubscriptionPayLoad(this) != null) {
                setSubscriber(true);
            }
        }
        Analytics.track().eventApplicationStarted(this);
    }

    /**
     * Creates and starts the helper only once: returns true when this call created it and false
     * when one already existed. Setup finishes asynchronously, so isBillingSupported stays false
     * until the listener below runs.
     */
    public boolean initializeIABHelper() {

        boolean isHelperNOTInitilized = false;

        if (mHelper == null) {
            mHelper = new IabHelper(this, BASE64_KEY);

            ConfigurableSettings configurableSettings =
                    EconomistApplication.getConfigurableSettings();
            // Debug logging is turned on only for QA, staging or testing builds.
            if (configurableSettings.isQA() || configurableSettings.isStaging() ||
                configurableSettings.isTesting()) {
                mHelper.enableDebugLogging(true);
            } else {
                mHelper.enableDebugLogging(false);
            }

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // On failed setup a toast is shown and billing is marked unsupported, so
                    // isBillingSupported() reports false to callers.
                    if (!result.isSuccess()) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.billing_not_supported_message),
                                Toast.LENGTH_LONG).show();
                        isBillingSupported = false;
                        return;
                    } else {
                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        mHelper.queryInventoryAsync(false, getSubsInventory);
                        isBillingSupported = true;
                        MMLogger.logInfo(TAG, "Setup successful. Querying inventory.");
                    }
                }
            });

            // Set as soon as setup has been requested, whatever its later result.
            isHelperNOTInitilized = true;
        }

        return isHelperNOTInitilized;
    }

    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener getSubsInventory =
            new IabHelper.QueryInventoryFinishedListener() {
                // Takes the first owned subscription SKU. If its purchase carries the expected
                // payload (an empty payload is not accepted), the complete flow runs with no
                // listener. Otherwise, including a null inventory from a failed query, any stored
                // payload and its sent flag are cleared so the subscription no longer grants
                // access.
                public void onQueryInventoryFinished(IabResult result,
                        Inventory inv) {

                    if (inv != null) {
                        // Only the first owned subscription is examined; any others are ignored.
                        if (!(inv.getAllOwnedSkus("subs").size() == 0)) {
                            List<String> subscriptions =
                                    inv.getAllOwnedSkus("subs");
                            Purchase subscription = inv.getPurchase(subscriptions.get(0));
                            if (subscription != null &&
                                verifyDeveloperPayload(subscription, false)) {
                                launchSubscriptionCompleteFlow(subscription, null);
                                return;
                            }
                        }
                    }

                    if (PreferenceUtil.getGoogleSubscriptionPayLoad(getApplicationContext()) !=
                        null) {
                        // The sent flag is reset together with the payload so that a later valid
                        // subscription is uploaded again.
                        PreferenceUtil.setGoogleEconomistPayloadSent(SubscriberManager.this, false);
                        PreferenceUtil.setGoogleSubscriptionPayLoad(SubscriberManager.this, null);
                    }
                }
            };

    /**
     * True when the payload equals PURCHASE_PAYLOAD ignoring case, or when it is empty and
     * allowEmptyPayload is true. For example, an empty payload with allowEmptyPayload false gives
     * false.
     */
    public boolean verifyDeveloperPayload(Purchase p, boolean allowEmptyPayload) {
        String payload = p.getDeveloperPayload();
        return (payload.equalsIgnoreCase(PURCHASE_PAYLOAD)) ||
               (payload.equalsIgnoreCase("") && allowEmptyPayload);
    }

    /**
     * The upload is skipped when the payload-sent flag is already set; only the final subscriber
     * step still runs then. Otherwise it grants digital access at once, stores the purchase JSON
     * and sends an enriched copy to the subscription-complete service.
     */
    public void launchSubscriptionCompleteFlow(Purchase subscription,
            final OnGoogleSubscriptionPayloadSent subscriptionPayloadSent) {
        if (!PreferenceUtil.getGoogleEconomistPayloadSent(this)) {
            setSubscriber(true);
            PreferenceUtil.setSubscriptionAccessLevel(getApplicationContext(),
                    SubscriberTypeEnum.DIGITAL_SUBSCRIBER.getAccessLevel());
            PreferenceUtil.setGoogleSubscriptionPayLoad(this, subscription.getOriginalJson());
            // Read up front because it is added to the JSON below together with the device ID, app
            // version and OS version.
            String primaryGoogleAccount = DeviceUtil.getPrimaryGoogleAccount(this);

            // add primary email and device details
            String jsonObject = subscription.getOriginalJson();
            try {
                JSONObject jGoogleObj = JSONObjectInstrumentation.init(jsonObject)
                                                                 .put("email",
                                                                         primaryGoogleAccount)
                                                                 .put("deviceId",
                                                                         DeviceUtil.getAndroidID(
                                                                                 this))
                                                                 .put("appVersion",
                                                                         DeviceUtil.getAppVersion(
                                                                                 this))
                                                                 .put("osVersion",
                                                                         DeviceUtil.getDeviceOSVersion());
                // If parsing or a put throws, jsonObject keeps the unmodified purchase JSON and
                // that is what gets sent.
                jsonObject = jGoogleObj instanceof JSONObject ? JSONObjectInstrumentation.toString(
                        (JSONObject) jGoogleObj) : jGoogleObj.toString();
            } catch (JSONException err) {
                MMLogger.logError(getClass().getSimpleName(), "Error adding primary email", err);
            }

            // A ResultReceiver created with a null handler runs onReceiveResult on the thread that
            // sends the result.
            Intent intent = Intents.getSubscriptionCompleteIntent(this,
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // 201 Created or 403 Forbidden both count as sent
                            if (resultCode == 201 ||
                                resultCode == 403) {
                                // Once set, later calls of this method skip the upload for this
                                // payload.
                                PreferenceUtil.setGoogleEconomistPayloadSent(
                                        getApplicationContext(), true);

                                // An explicit listener gets the success callback; without one, an
                                // entitlements flow starts, but only when a user JSON key is
                                // stored.
                                if (subscriptionPayloadSent != null) {
                                    subscriptionPayloadSent.googleSubscriptionPayloadSentSuccess();
                                } else {
                                    //update entitlement if user is logged in
                                    if (PreferenceUtil.getUserJsonKey(getApplicationContext()) !=
                                        null) {
                                        SubscriptionEntitlementsFlowManager
                                                subscriptionEntitlementsFlowManager =
                                                SubscriptionEntitlementsFlowManager.getInstance(
                                                        null);
                                        subscriptionEntitlementsFlowManager.startEntitlementsFlow(
                                                getApplicationContext());
                                    }
                                }
                            } else if (subscriptionPayloadSent != null) {
                                // Failure reaches only an explicit listener. In every case the
                                // sent flag stays false, so the next inventory check tries the
                                // upload again.
                                subscriptionPayloadSent.googleSubscriptionPayloadSentFailure();
                            }
                        }
                    }, jsonObject);
            startService(intent);
        } // else we've already sent it for that user, no need to do anything
        // Before APIService has answered, any subscription found here grants access. After it has
        // answered, the flag set by its callback is kept when the payload was already sent.
        if (!getAuthorizedReturn) {
            setSubscriber(true);
        }
    }

    /**
     * Returns true when the purchase should be processed. The test SKU is consumed at once so it
     * can be bought again, and it skips all checks. Any other purchase fails on an error result,
     * with a toast naming the cause, or on a payload mismatch.
     */
    public boolean verifyPurchase(IabResult result, Purchase purchase) {
        if (purchase != null && purchase.getSku().equalsIgnoreCase("android.test.purchased")) {
            // No listener is given, so the result of the consumption is not observed.
            mHelper.consumeAsync(purchase, null);
        } else {
            MMLogger.logInfo(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                String errorString;
                // The response code picks the message: 3 gives the canceled text, 7 the
                // already-owned text, and any other code the generic failure text.
                if (result.getResponse() == 3) {
                    errorString =
                            getResources().getString(R.string.billing_purchase_canceled_message);
                } else if (result.getResponse() == 3) {
                    errorString = getResources().getString(R.string.billing_not_supported_message);
                } else if (result.getResponse() == 7) {
                    errorString = getResources().getString(R.string.billing_item_already_owned);
                } else {
                    errorString = getResources().getString(R.string.billing_purchase_failed_message);
                }
                Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
                return false;
            }

            // Empty payloads are rejected here because allowEmptyPayload is false.
            if (!verifyDeveloperPayload(purchase, false)) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.billing_verification_failed),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    // Callback for when a purchase is finished
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                // After verification, starts an EditionDownloadManager service intent for the
                // bought product and records an analytics event with the issue date looked up by
                // product ID.
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (verifyPurchase(result, purchase)) {
                        MMLogger.logInfo(TAG, "Purchase successful.");

                        Intent startIntent;

                        // The test SKU is mapped to a fixed real product ID so the download and
                        // analytics path can run without a real purchase.
                        if (purchase.getSku().equalsIgnoreCase("android.test.purchased")) {
                            String date = Query.getIssueDateByProductId(getContentResolver(),
                                    "com.priraro.android.20140118");
                            Analytics.track().eventSingleIssuePurchased(getApplicationContext(),
                                    date, "com.priraro.android.20140118");
                            startIntent = EditionDownloadManager
                                    .createIntentPurchaseChange(getApplicationContext(),
                                            "com.priraro.android.20140118",
                                            0);
                        } else {
                            startIntent = EditionDownloadManager
                                    .createIntentPurchaseChange(getApplicationContext(),
                                            purchase.getSku(), 0);
                            String date = Query.getIssueDateByProductId(getContentResolver(),
                                    purchase.getSku());
                            Analytics.track().eventSingleIssuePurchased(getApplicationContext(),
                                    date, purchase.getSku());
                        }

                        startService(startIntent);
                    }
                }
            };

    /**
     * Called when the stored user, the subscription change flag or the Google
     * subscription payload has changed. Updates the subscriber state accordingly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onUserChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Reacts to three keys: the stored user, the activation or subscription change flag, and
        // the Google payload. Each branch sets the subscriber flag, the stored access level or a
        // login broadcast to match.
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                final String key) {
            if ("userJson".equalsIgnoreCase(key)) {
                // With no Google payload, a user change resets the user to free access, announces
                // a login change and requests a fresh token, whose callback then sets the real
                // subscriber state.
                if (PreferenceUtil.getGoogleSubscriptionPayLoad(getApplicationContext()) == null) {
                    setSubscriber(false);
                    PreferenceUtil.setSubscriptionAccessLevel(getApplicationContext(),
                            SubscriberTypeEnum.NO_ACCESS_FREE.getAccessLevel());
                    sendBroadcast(new Intent("uk.co.priraro.actions.LOG_IN_HAPPENED"));
                    if (apiService != null) {
                        apiService.getApplicationToken();
                    }
                } else if (!"googleSubscriptionPayload".equalsIgnoreCase(key)) {
                    // With a payload present the subscriber flag is left alone. The login
                    // broadcast is sent only when the user is not already a subscriber, and the
                    // token is refreshed only when a user JSON key exists.
                    UATagUtils.startService(getApplicationContext());
                    if (PreferenceUtil.getUserJsonKey(getApplicationContext()) != null) {
                        if (!isSubscriber()) {
                            sendBroadcast(new Intent("uk.co.priraro.actions.LOG_IN_HAPPENED"));
                        }
                        if (apiService != null) {
                            apiService.getApplicationToken();
                        }
                    }
                }
            } else if ("userActivationOrSubscriptionChange".equalsIgnoreCase(key)) {
                // The subscriber flag is copied directly from the stored change flag.
                setSubscriber(PreferenceUtil.getUserActivationOrSubscriptionChange(
                        getApplicationContext()));
            } else if ("googleSubscriptionPayload".equalsIgnoreCase(key) &&
                       PreferenceUtil.getUserJsonKey(getApplicationContext()) == null &&
                       PreferenceUtil.getGoogleSubscriptionPayLoad(getApplicationContext()) ==
                       null) {
                // no logged in user and the Google subscription payload was cleared

                setSubscriber(false);
                // Applies only when there is neither a logged-in user nor a payload, so access
                // falls back to free.
                PreferenceUtil.setSubscriptionAccessLevel(getApplicationContext(),
                        SubscriberTypeEnum.NO_ACCESS_FREE.getAccessLevel());
                sendBroadcast(new Intent("uk.co.priraro.actions.LOG_IN_HAPPENED"));
            }
        }
    };

    /**
     * Receives authorization results from APIService. Both result methods set getAuthorizedReturn,
     * and both write the outcome into the stored user through updateUserJSON.
     */
    private APIService.Callback callback = new APIService.Callback() {
        @Override
        public void isSubscriber() {
            getAuthorizedReturn = true;
            setSubscriber(true);
            updateUserJSON();
        }

        @Override
        public void isNonSubsriber() {

            // A payload that has already been sent while the server still says non-subscriber
            // means no access. A payload not yet sent keeps access until the upload completes.
            if (PreferenceUtil.getGoogleSubscriptionPayLoad(getApplicationContext()) != null) {
                if (PreferenceUtil.getGoogleEconomistPayloadSent(getApplicationContext())) {
                    setSubscriber(false);
                    getAuthorizedReturn = true;
                } else {
                    setSubscriber(true);
                    getAuthorizedReturn = true;
                }
            } else {
                getAuthorizedReturn = true;
                setSubscriber(false);
            }
            updateUserJSON();
        }

        /**
         * Reports when the current sync failed.
         *
         * @param lastSuccessfulSync Timestamp for last successful sync.
         */
        @Override
        public void onFailure(long lastSuccessfulSync) {
            // After a failed sync, access is kept when a payload exists or the stored level is
            // digital or print. Otherwise isSub is left unchanged rather than cleared.
            if (PreferenceUtil.getGoogleSubscriptionPayLoad(getApplicationContext()) != null ||
                PreferenceUtil.getSubscriptionAccessLevel(getApplicationContext()) ==
                SubscriberTypeEnum.DIGITAL_SUBSCRIBER.getAccessLevel() ||
                PreferenceUtil.getSubscriptionAccessLevel(getApplicationContext()) ==
                SubscriberTypeEnum.PRINT_SUBSCRIBER.getAccessLevel()) {
                setSubscriber(true);
            }
        }
    };

    private ServiceConnection apiServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The LocalBinder cast depends on APIService running in the same process.
            apiService = ((APIService.LocalBinder) service).getService();
            if (apiService != null) {
                apiService.attachCallback(callback);
                // ask the apis for a new token for this user,
                // so we can request new data.
                apiService.getApplicationToken();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes refresh and the preference listener skip token requests
            // until a reconnect.
            apiService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE starts APIService if it is not running; the flag is set before the
     * connection is actually made.
     */
    private void doBindServices() {
        bindService(new Intent(SubscriberManager.this, APIService.class),
                apiServiceConn, BIND_AUTO_CREATE);
        isApiServiceBounded = true;
    }

    /**
     * Writes isSub into the "s" field of the stored user, but only when the two differ. An empty
     * stored user is skipped, and a missing or null "s" counts as false. Example: stored
     * {"s":false} with isSub true is saved as {"s":true}.
     */
    protected void updateUserJSON() {
        boolean usr = PreferenceUtil.getUser(getApplicationContext()).equalsIgnoreCase("");
        try {
            if (!usr) {
                JSONObject json = JSONObjectInstrumentation.init(
                        PreferenceUtil.getUser(getApplicationContext()));
                boolean s = false;
                if ((json.has("s")) && (!json.isNull("s"))) {
                    s = json.getBoolean("s");
                }
                if (s != isSub) {
                    json.put("s", isSub);
                    PreferenceUtil.saveUser(getApplicationContext(),
                            json instanceof JSONObject ? JSONObjectInstrumentation
                                    .toString(json) : json.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also releases the billing helper, so a later purchase needs initializeIABHelper again.
     */
    private void doUnbindServices() {
        if (isApiServiceBounded) {
            unbindService(apiServiceConn);
            isApiServiceBounded = false;
        }
        disposeIabHelper();
    }

    @Override
    public void onTerminate() {
        doUnbindServices();
        super.onTerminate();
    }

    public boolean isSubscriber() {
        return isSub;
    }

    /**
     * Appends the ID to the edition URI, so ID 42 becomes a URI ending in /42, then delegates to
     * hasAccessToEditionUriWithId.
     */
    public boolean hasAccessToEditionId(long editionId) {
        boolean hasAccess = false;
        if (isSubscriber()) {
            hasAccess = true;
        } else {
            Uri uri = Economist.Edition.URI.buildUpon().appendPath(editionId + "").build();
            hasAccess = hasAccessToEditionUriWithId(uri);
        }
        return hasAccess;
    }

    /**
     * Needs exactly two path segments; the last must parse as a long (Long.valueOf throws
     * otherwise). It is mapped to its issue date, and the issue URI is checked for a purchase.
     */
    public boolean hasAccessToEditionUriWithId(Uri uri) {
        boolean hasAccess = false;
        if (isSubscriber()) {
            hasAccess = true;
        } else if (uri.getPathSegments().size() != 2) {
            hasAccess = false;
        } else {
            String issueDate = Query.getIssueDateFromEditionId(getContentResolver(),
                    Long.valueOf(uri.getLastPathSegment()));
            Uri issueUri = Economist.Issue.URI.buildUpon().appendPath(issueDate).build();
            hasAccess = hasAccessIssueUriWithDate(issueUri);
        }
        return hasAccess;
    }

    /**
     * Needs exactly three path segments; the middle one is taken as the issue date.
     */
    public boolean hasAccessToEditionUriWithEditionDate(Uri uri) {
        boolean hasAccess = false;
        if (isSubscriber()) {
            hasAccess = true;
        } else {
            if (uri.getPathSegments().size() != 3) {
                hasAccess = false;
            } else {
                String issueDate = uri.getPathSegments().get(1);
                hasAccess = hasAccessToIssueDate(issueDate);
            }
        }
        return hasAccess;
    }

    public boolean hasAccessToIssueDate(String issueDate) {
        boolean hasAccess = false;
        if (isSubscriber()) {
            hasAccess = true;
        } else {
            // Any string containing "content" is parsed as a full URI; anything else is treated as
            // a bare date and appended to the issue URI.
            if (issueDate.contains("content")) {
                hasAccess = hasAccessIssueUriWithDate(Uri.parse(issueDate));
            } else {
                hasAccess = hasAccessIssueUriWithDate(
                        Economist.Issue.URI.buildUpon().appendPath(issueDate).build());
            }
        }
        return hasAccess;
    }

    /**
     * Every non-subscriber check ends here, with a purchase lookup in the content provider.
     */
    public boolean hasAccessIssueUriWithDate(Uri issueUri) {
        boolean hasAccess = false;
        if (isSubscriber()) {
            hasAccess = true;
        } else {
            hasAccess = Query.isIssuePurchased(getContentResolver(), issueUri);
        }
        return hasAccess;
    }

    /**
     * Strips "/section" and then routes by segment count: three segments, or two with "edition" in
     * the URI, go to the edition-ID check; anything else is treated as an issue date or URI.
     */
    public boolean hasAccessToEditionUriWithIdAndSection(String uri) {
        boolean hasAccess = false;
        if (isSubscriber()) {
            hasAccess = true;
        } else {
            uri = uri.replace("/section", "");
            Uri uriToChek = Uri.parse(uri);
            if (uriToChek.getPathSegments().size() == 3) {
                hasAccess = hasAccessToEditionUriWithId(uriToChek);
            } else if (uriToChek.getPathSegments().size() == 2
                       && uriToChek.toString().contains("edition")) {
                hasAccess = hasAccessToEditionUriWithId(uriToChek);
            } else {
                hasAccess = hasAccessToIssueDate(uriToChek.toString());
            }
        }
        return hasAccess;
    }

    /**
     * Asks for a new token; the APIService callback then updates the subscriber flag. Does nothing
     * while the service is unbound.
     */
    public void refresh() {
        if (apiService != null) {
            apiService.getApplicationToken();
        }
    }

    /**
     * Each call, even one with an unchanged value, starts the UATagUtils service before the flag
     * is stored.
     */
    public void setSubscriber(boolean subsciber) {
        UATagUtils.startService(getApplicationContext());

        isSub = subsciber;
    }

    /**
     * Null until initializeIABHelper runs, and again after disposeIabHelper.
     */
    public IabHelper getIabHelper() {
        return mHelper;
    }

    public boolean isBillingSupported() {
        return isBillingSupported;
    }

    /**
     * Can be called when no helper exists; it always marks billing unsupported and drops the
     * helper.
     */
    public void disposeIabHelper() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        isBillingSupported = false;
        mHelper = null;
    }

    /**
     * Passed to launchSubscriptionCompleteFlow: success follows a 201 or 403 result, and failure
     * follows any other result.
     */
    public interface OnGoogleSubscriptionPayloadSent {

        void googleSubscriptionPayloadSentSuccess();

        void googleSubscriptionPayloadSentFailure();
    }
}

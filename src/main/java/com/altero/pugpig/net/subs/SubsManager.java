/*
 * Runs the subscription purchase flow as a singleton on top of ApiWrapper's Retrofit client. init
 * retries any pending purchase claim and resolves a region from the feed name. When the region
 * changes, it loads the subscription model from a preference cache or the network. The model's
 * offer or default products are registered with the store authorisation; if there are none,
 * qssSubscription switches buying to a web flow. A stored purchase payload is posted once, marked
 * sent on 201 or 403, and then claimed against the logged-in user's JSON. region and
 * qssSubscription are shared across these steps and read through static getters.
 */
package com.altero.pugpig.net.subs;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import uk.co.priraro.application.EconomistApplication;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.content.model.Region;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.api.ApiWrapper;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.UserCredentials;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.firebase.FirebaseUtils;
import com.altero.pugpig.net.subs.model.DefaultSubscription;
import com.altero.pugpig.net.subs.model.Subscription;
import com.altero.pugpig.net.subs.model.SubscriptionList;
import com.altero.pugpig.net.subs.model.SubscriptionModel;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.QSSWebActivity;
import com.altero.pugpig.ui.TableOfContentsDialog;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.utils.DeviceUtils;
import com.altero.pugpig.utils.PreferenceUtils;

import app.config.flags.ApplicationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubsManager extends ApiWrapper {

  /**
   * The JVM runs this holder's initializer once, on the first access to instance, so the
   * constructor and its API setup run lazily and only once.
   */
  private static class InstanceHolder {
    public static final SubsManager instance = new SubsManager();
  }

  /**
   * Gson JSON of the last subscription model fetched, reused while younger than
   * SUBS_UPDATE_TRESHOLD.
   */
  public static final String PREF_SUBS_JSON = "pp_subs_json";
  /**
   * Epoch millis of that fetch; it defaults to 0 when absent, which makes the cache look stale.
   */
  public static final String PREF_SUBS_LAST_UPDATED = "pp_subs_last_updated";

  /**
   * Raw purchase payload waiting to be posted and claimed; tryToClaimSubscriptionPrivate does
   * nothing while it is empty.
   */
  public static final String PREF_SUBS_PAYLOAD = "pp_subs_payload";
  public static final String PREF_INAPP_PAYLOAD = "pp_inapp_payload";

  /**
   * Becomes true after the server answers 201 or 403, so later attempts go straight to the claim
   * step.
   */
  public static final String PREF_SUBS_PAYLOAD_SENT = "pp_subs_payload_sent";

  public static final String TAG = "SubsManager";

  private static final int RESPONSE_CREATED = 201;
  /**
   * A 403 is handled the same as 201: the payload counts as sent and the claim goes ahead.
   */
  private static final int RESPONSE_DUPLICATE = 403;
  /**
   * The cache lifetime is one day when ApplicationConfig.ENABLED is set and five minutes (300000
   * ms) otherwise.
   */
  private static final long SUBS_UPDATE_TRESHOLD = ApplicationConfig.ENABLED
      ? DateUtils.DAY_IN_MILLIS
      : 5 * DateUtils.MINUTE_IN_MILLIS;

  /**
   * Stays null until initPrivate resolves a feed name; a later unknown feed leaves the previous
   * region in place.
   */
  private Region region;
  private boolean qssSubscription;
  private Gson gson = new Gson();

  /**
   * Initialises the singleton before installing the buy delegate. When a top activity exists, the
   * delegate opens a table-of-contents dialog on it and passes the current or most recent document
   * only if that activity is a DocumentViewController. Otherwise it logs a developer event, whose
   * text then shows a null activity.
   */
  public static void init(final String source) {
    InstanceHolder.instance.initPrivate(source);

    PPPurchasesManager.sharedManager().setBuySubscriptionDelegate(new Runnable() {
      @Override
      public void run() {
        Activity topActivity = Application.topActivity();
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        if (null == document) {
          document = DocumentManager.sharedManager().mostRecentDocument();
        }

        if (null != topActivity) {
          new TableOfContentsDialog(Application.topActivity(),
              (topActivity instanceof DocumentViewController) ? document : null).show();
        } else {
          KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat(
                  "SubsManager: buy subs delegate: %s %s", topActivity, document));
        }
      }
    });
  }

  public static void tryToClaimSubscription() {
    InstanceHolder.instance.tryToClaimSubscriptionPrivate();
  }

  public static void startSubscription(final String source) {
    InstanceHolder.instance.startSubscriptionPrivate(source);
  }

  public static boolean isSubscriber() {
    return InstanceHolder.instance.isSubscriberPrivate();
  }

  public static boolean isSingleIssuePurchaser() {
    return InstanceHolder.instance.isSingleIssuePurchaserPrivate();
  }

  public static boolean hasQSSSubscription() {
    return InstanceHolder.instance.qssSubscription;
  }

  public static Region getRegion() {
    return InstanceHolder.instance.region;
  }

  /**
   * Points the Retrofit client at the configured subs API base URL, or the default when the
   * setting is absent.
   */
  private SubsManager() {
    super();
    initApi(setting(R.string.subs_api_base_url, "https://reconcile.publisher.example/"));
  }

  private boolean isSubscriberPrivate() {
    return PPPurchasesManager.sharedManager().isSubscriber();
  }

  /**
   * Loops over a shallow clone, so changes to the manager's list during the loop cannot throw
   * ConcurrentModificationException. Returns true on the first purchased document.
   */
  private boolean isSingleIssuePurchaserPrivate() {
    ArrayList<Document> documents = DocumentManager.sharedManager().documents();
    ArrayList<Document> docIteration;
    docIteration = (ArrayList<Document>) documents.clone();
    for (Document doc : docIteration) {
      if (doc.isPurchased()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The web flow wins when qssSubscription is set; otherwise a store purchase starts only if the
   * store authorisation exists, and nothing happens if it does not.
   */
  private void startSubscriptionPrivate(final String source) {
    if (qssSubscription) {
      startQSSSubscription(source);
    } else if (PPPurchasesManager.sharedManager().appStoreSubsAuth != null) {
      PPPurchasesManager.sharedManager().buySubscription();
    }
  }

  /**
   * Adds the email and device details to the stored payload and posts it. If the payload is not
   * valid JSON, payloadStr stays null and nothing is sent.
   */
  private void subscriptionCompletePrivate(final String payload) {
    final String email = getEmailForSubscription();
    PreferenceUtils.setString(PREF_SUBS_PAYLOAD, payload);

    String payloadStr = null;
    try {
      JSONObject obj = new JSONObject(payload);
      obj.put("email", email)
          .put("deviceId", DeviceUtils.getAndroidID(EconomistApplication.getContext()))
          .put("appVersion", DeviceUtils.getAppVersion(EconomistApplication.getContext()))
          .put("osVersion", DeviceUtils.getDeviceOSVersion());
      payloadStr = obj.toString();
    } catch (JSONException e) {
      Log.e(TAG, "Error while completing subscription flow!");
    }

    if (!TextUtils.isEmpty(payloadStr)) {
      Call<ResponseBody> subsCompleteCall = getService().subscriptionComplete(payloadStr);

      subsCompleteCall.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          if (null != response) {
            final int code = response.code();
            // Any other status, or a transport failure, leaves PREF_SUBS_PAYLOAD_SENT false, so
            // the next tryToClaimSubscription posts again.
            if (code == RESPONSE_CREATED || code == RESPONSE_DUPLICATE) {
              String log = "responseCode.onResponse >> code: " + code;
              PreferenceUtils.setBoolean(PREF_SUBS_PAYLOAD_SENT, true);
              subscriptionClaimPrivate();
            } else {
              String log = "subsCompleteCall.onResponse >> code: " + code;
            }
          }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          Log.e(TAG, "subsCompleteCall.onFailure..", t);
        }
      });
    } else {
      Log.e(TAG, "Error while completing subscription flow (payload == null)!");
    }
  }

  /**
   * Claims the order for the logged-in user and needs three values: the stored user JSON, the
   * orderId taken from the saved payload, and the device info JSON. If any is empty, it logs and
   * sends nothing.
   */
  private void subscriptionClaimPrivate() {
    String userJson = PreferenceUtils.getString("pp_user_json", null);

    if (TextUtils.isEmpty(userJson)) {
      return;
    }

    final String email = getEmailForSubscription();
    String orderId = null;
    String devicePayloadStr = null;
    final String payload = PreferenceUtils.getString(SubsManager.PREF_SUBS_PAYLOAD, null);

    try {
      JSONObject payloadObj = new JSONObject(payload);
      orderId = payloadObj.getString("orderId");
    } catch (JSONException e) {
      Log.e(TAG, "Error while parsing payload!");
    }

    try {
      JSONObject deviceInfoObj = new JSONObject();
      deviceInfoObj.put("email", email)
          .put("deviceId", DeviceUtils.getAndroidID(EconomistApplication.getContext()))
          .put("appVersion", DeviceUtils.getAppVersion(EconomistApplication.getContext()))
          .put("osVersion", DeviceUtils.getDeviceOSVersion());
      devicePayloadStr = deviceInfoObj.toString();
    } catch (JSONException e) {
      Log.e(TAG, "Error while claiming subscription!");
    }

    if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(userJson)
        && !TextUtils.isEmpty(devicePayloadStr)) {
      final Call<ResponseBody> subsClaimCall =
          getService()
              .subscriptionClaim(orderId, userJson, devicePayloadStr);

      subsClaimCall.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          // onResponse also fires for error statuses, so the user's subscription state is
          // refreshed with "na" whatever code the claim returns.
          String log = "subsClaimCall.onResponse >> code: " + response.code();
          AuthManager.get().updateUserSubscriptionState("na");
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          Log.e(TAG, "subsClaimCall.onFailure FAIL", t);
        }

      });
    } else {
      Log.e(TAG,
          "Error while claiming subscription (orderId == null || userJson == null || "
              + "devicePayloadStr == null)!");
    }
  }

  /**
   * Does nothing without a stored payload. An unsent payload is posted, and the claim follows if
   * the server accepts it. A sent payload is claimed again only while the user is logged in but
   * AuthManager does not yet see them as a subscriber.
   */
  private void tryToClaimSubscriptionPrivate() {
    final String payload = PreferenceUtils.getString(SubsManager.PREF_SUBS_PAYLOAD, null);

    if (!TextUtils.isEmpty(payload)) {
      final boolean payloadSent = PreferenceUtils.getBoolean(PREF_SUBS_PAYLOAD_SENT, false);
      if (!payloadSent) {
        subscriptionCompletePrivate(payload);
      } else {
        if (!AuthManager.get().isSubscriber() && AuthManager.get().isLoggedIn()) {
          subscriptionClaimPrivate();
        }
      }
    }
  }

  /**
   * The pending claim is retried before the region lookup, so it runs even when the feed name
   * gives no region.
   */
  private void initPrivate(String source) {
    String str = String.format(">> initPrivate(%s)", source);

    tryToClaimSubscriptionPrivate();

    Region region = Region.getRegionFromFeedName(source);

    if (region == null) {
      Log.w(TAG, "Could not get region from feed name!");

      return;
    }

    // With an unchanged region, the model is not reloaded; a new region resets qssSubscription
    // before the model can set it again.
    if (this.region != region) {
      FirebaseUtils.setPropertiesAndTopics();
      this.region = region;

      qssSubscription = false;

      checkSubscriptionModel();
    }
  }

  /**
   * The age is now minus the last fetch. For example, with the one-day threshold, a fetch 2 hours
   * ago gives 7200000 < 86400000, so the cache is used. A missing timestamp (0) gives a huge age
   * and forces a network fetch, as does an empty, null or malformed cached value.
   */
  private void checkSubscriptionModel() {
    long modelLastUpdated = System.currentTimeMillis() - PreferenceUtils
            .getLong(PREF_SUBS_LAST_UPDATED, 0);

    if (modelLastUpdated < SUBS_UPDATE_TRESHOLD) {
      String jsonStr = PreferenceUtils.getString(PREF_SUBS_JSON, null);

      if (!TextUtils.isEmpty(jsonStr)) {
        try {
          SubscriptionModel model = gson.fromJson(jsonStr, SubscriptionModel.class);

          if (model != null) {
            onSubscriptionModel(model);
          } else {
            Log.e(TAG, "Error loading SubscriptionModel json file!");
            PPLog.Log("Getting saved SubscriptionModel json file failed (unexpectedly missing)");
            getSubscriptionModel();
          }
        } catch (JsonParseException e) {
          Log.e(TAG, "Error parsing SubscriptionModel json file!", e);
          PPLog.Log("Getting saved SubscriptionModel json file failed (malformed)");
          getSubscriptionModel();
        }
      } else {
        getSubscriptionModel();
      }
    } else {
      getSubscriptionModel();
    }
  }

  /**
   * Fetches asynchronously. Only a successful, non-empty body is cached with its timestamp and
   * applied. HTTP errors and failures are just logged, so qssSubscription keeps the false set by
   * initPrivate and no store products are registered.
   */
  private void getSubscriptionModel() {
    Call<SubscriptionModel> subsCall = getService().getSubscriptionModel();
    subsCall.enqueue(new Callback<SubscriptionModel>() {
      @Override
      public void onResponse(Call<SubscriptionModel> call,
                             Response<SubscriptionModel> response) {
        SubscriptionModel model = response.body();
        if (response.isSuccessful() && model != null) {
          try {
            // Cache the model and the time it was fetched.
            PreferenceUtils.setString(PREF_SUBS_JSON, gson.toJson(model));
            PreferenceUtils.setLong(PREF_SUBS_LAST_UPDATED, System.currentTimeMillis());

            onSubscriptionModel(model);
          } catch (JsonParseException e) {
            Log.e(TAG, "Getting SubscriptionModel json file failed! Error while saving "
                    + "SubscriptionModel json file", e);
            PPLog.Log("Getting SubscriptionModel json file failed (malformed)");
          }
        } else {
          String message = String.format(Locale.US,
                  "Getting SubscriptionModel json file failed (HTTP %d%s)", response.code(),
                  (model == null) ? ", missing response body" : "");
          Log.e(TAG, message);
          PPLog.Log(message);
        }
      }

      @Override
      public void onFailure(Call<SubscriptionModel> call, Throwable t) {
        Log.e(TAG, "Getting SubscriptionModel json file failed!", t);
        PPLog.Log("Getting SubscriptionModel json file failed");
      }
    });
  }

  /**
   * Uses the current region's list. A matching offer (chosen from installer source and device
   * model) replaces every default product. If the list has neither an offer nor defaults, buying
   * falls back to the web flow.
   */
  private void onSubscriptionModel(SubscriptionModel model) {
    if (model == null) {
      PPLog.Log("SubscriptionModel setup failed because the model is missing");
      return;
    }

    SubscriptionList regionSubs = model.getSubsListByRegion(region);
    List<Subscription> subsList = new ArrayList<>();
    Subscription offerSub = regionSubs.getAvailableOffer(DeviceUtils.getInstallerSource(),
            DeviceUtils.getDeviceModel(), null, null);

    if (offerSub != null) {
      String message = String.format("Offer subscription found (%s, %s)", offerSub.label,
              offerSub.productId);

      subsList.add(offerSub);
    } else if (regionSubs.defaultSubs != null && regionSubs.defaultSubs.size() > 0) {
      for (DefaultSubscription defaultSub : regionSubs.defaultSubs) {
        String message = String.format("Default subscription found (%s, %s)", defaultSub.label,
                defaultSub.productId);

        subsList.add(defaultSub);
      }
    }

    if (subsList.size() > 0) {
      setSubscriptions(subsList);
    } else {
      qssSubscription = true;
    }

  }

  /**
   * Registers the products' ids with a Google authorisation on the store authorisation and clears
   * the web-flow flag. Without a store authorisation, the web flow is used instead.
   */
  private void setSubscriptions(List<Subscription> subsList) {
    KGMultipleStoreAuthorisation auth = PPPurchasesManager.sharedManager().appStoreSubsAuth;
    if (auth != null) {

      ArrayList<String> ids = new ArrayList<>();
      for (Subscription aSubsList : subsList) {
        ids.add(aSubsList.productId);
      }

      String googleSubsUrlStr = setting(R.string.subs_google_store_url,
              "https://content.publisher.example/subs/google_store");
      GoogleAuthorisation googleAuth = new GoogleAuthorisation(googleSubsUrlStr, null, ids,
              DeviceIdentity.deviceIdentity());
      auth.addGoogle(googleAuth);
      qssSubscription = false;
    } else {
      qssSubscription = true;
    }
  }

  private void startQSSSubscription(String source) {
    Context context = EconomistApplication.getContext();
    context.startActivity(QSSWebActivity.getIntent(context, source));
  }

  /**
   * Falls back to the fixed anonymous address when no user is logged in or no credentials are
   * available.
   */
  private String getEmailForSubscription() {
    String email = "anonymous@anonymous.com";


    if (AuthManager.get().isLoggedIn()) {
      UserCredentials credentials = AuthManager.get().getLoggedInUserCredentials();
      if (credentials != null) {
        email = credentials.email;
      }
    }

    return email;
  }

  /**
   * Builds a fresh service proxy from ApiWrapper's retrofit on each call.
   */
  private SubscriptionModelService getService() {
    return retrofit.create(SubscriptionModelService.class);
  }

}

/*
 * Sends app-start, purchase and automatic-download events to Tune. Each tracking method builds its
 * event inside a SimpleAsyncTask and catches every exception so a tracking failure only logs an
 * error. App start is detected when a StartViewController appears and sets the Tune user id.
 * Download start and end events are sent only while the static auto-download flag is set, and the
 * end event clears it, so a manual download after that is not reported.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.content.model.Region;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.auth.UserCredentials;
import com.android.billingclient.api.SkuDetails;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.utils.SimpleAsyncTask;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

public final class KGTuneAnalytics extends KGAnalyticsContext {

	public static final String TAG = "KGTuneAnalytics";

	/**
	 * Shared by all instances because it is static; set through setAutoDownloadTriggered and
	 * cleared only in trackDownloadEnd, so repeated download starts before an end are each
	 * reported.
	 */
	private static boolean autoDownloadTriggered = false;

	public static void setAutoDownloadTriggered() {
		autoDownloadTriggered = true;
	}

	private final String EVENT_AUTO_DOWNLOAD_START = "auto_download_start";
	private final String EVENT_AUTO_DOWNLOAD_COMPLETE = "auto_download_complete";

	public KGTuneAnalytics() {
		super();
	}

	private SkuDetails getPurchaseDetails(String productId, String transactionId)
	{
		return null;
	}
	
	/**
	 * Sets the Tune user id, preferring the Adobe Config user identifier and falling back to the
	 * Adobe Analytics tracking identifier when that is null or empty.
	 */
	private void trackAppStarted() {
		Log.d(TAG, "trackAppStarted");
		new SimpleAsyncTask() {
			@Override public void run() {
				try {
					final Tune tracker = Tune.getInstance();

					String userId = Config.getUserIdentifier();
					if (!TextUtils.isEmpty(userId)) {
						tracker.setUserId(userId);
					}
					else {
						tracker.setUserId(Analytics.getTrackingIdentifier());	
					}
				}
				catch (Exception x) {
					AnalyticsUtils.logError("Error while tracking Tune app start", x);	
				}
			}
		}.execute();
	}

	/**
	 * Builds one Tune item with quantity 1, attribute1 set to the product id and attribute2 set to
	 * a category, then measures a "purchase" event using this method's currencyCode parameter.
	 */
	private void trackSaleEvent(final String productId, final String transactionType, final String currencyCode, final double price, final String transactionId, final String packageName) {
		Log.d(TAG, "trackSaleEvent");
		new SimpleAsyncTask() {
			@Override public void run() {
				try {
					String itemName = productId;
					// Only the exact type "subs" maps to "Subscription"; "inapp" or any other
					// value, including null, maps to "Buy Single Issue".
					String itemCategory = "subs".equals(transactionType) ? "Subscription" : "Buy Single Issue";


					final Tune tracker = Tune.getInstance();
					TuneEventItem eventItem = new TuneEventItem(productId);
					eventItem.withQuantity(1).withAttribute1(itemName).withAttribute2(itemCategory);				
					List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
					eventItems.add(eventItem);

					
					TuneEvent purchaseEvent = new TuneEvent("purchase").withCurrencyCode(currencyCode).withEventItems(eventItems);				
					tracker.measureEvent(purchaseEvent);
				}
				catch (Exception x) {
					AnalyticsUtils.logError("Error while tracking Tune sale event", x);	
				}
			}
		}.execute();
	}

	@Override public void trackSingleIssuePurchase(final String productId, final String transactionId, final double price, final String currencyCode, final String packageName) {
		trackSaleEvent (productId, "inapp", transactionId, price, currencyCode, packageName);
	}

	@Override public void trackSubscriptionPurchase(final String productId, final String transactionId, final double price, final String currencyCode, final String packageName) {
		trackSaleEvent (productId, "subs", transactionId, price, currencyCode, packageName);
	}	


	/**
	 * Sends one item keyed by contentId: attribute1 is "paid" or "free" from the subscriber state,
	 * attribute2 the user type, attribute3 the logged-in user id and attribute4 the region's
	 * parent code. Attributes 3 and 4 are left unset when there is no user, the user id is empty
	 * or no region is known.
	 */
	private void trackEditionDownloadEvent(final String contentId, final String eventName) {
		Log.d(TAG, "trackEditionDownloadEvent: " + eventName);
		new SimpleAsyncTask() {
			@Override public void run() {
				try {
					final Tune tracker = Tune.getInstance();

					UserCredentials user = AuthManager.get().getLoggedInUserCredentials();

					TuneEventItem eventItem = new TuneEventItem(contentId);
					eventItem.withAttribute1(SubsManager.isSubscriber() ? "paid" : "free");
					eventItem.withAttribute2(AnalyticsUtils.getUserType());
					if (user != null && !TextUtils.isEmpty(user.userId)) {
						eventItem.withAttribute3(user.userId);
					}
					Region region = com.altero.pugpig.net.subs.SubsManager.getRegion();
					if (region!=null) {
						eventItem.withAttribute4(region.getParentCode());
					}

					List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
					eventItems.add(eventItem);

					TuneEvent downloadEvent = new TuneEvent(eventName).withEventItems(eventItems);
					tracker.measureEvent(downloadEvent);
				}
				catch (Exception x) {
					AnalyticsUtils.logError("Error while tracking Tune download event", x);	
				}
			}
		}.execute();
	}

	@Override public void trackDownloadStart(Document doc) {
		// The issue date of the document serves as the item id of the event.
		if (autoDownloadTriggered) {
			trackEditionDownloadEvent(AnalyticsUtils.getIssueDate(doc), EVENT_AUTO_DOWNLOAD_START);
		}
	}

	@Override public void trackDownloadEnd(Document doc) {
		if (autoDownloadTriggered) {
			trackEditionDownloadEvent(AnalyticsUtils.getIssueDate(doc), EVENT_AUTO_DOWNLOAD_COMPLETE);
			// Clearing the flag after the complete event means the next download is reported only
			// if setAutoDownloadTriggered is called again.
			autoDownloadTriggered = false;
		}
	}

	@Override public void trackBackgroundPushReceived() {
		Log.d(TAG, "trackBackgroundPushReceived");
	}

	@Override public void trackViewWillAppear(ViewController viewController) {		
		// instanceof already yields false for null, so a null controller never counts as app
		// start.
		boolean appStart = (viewController != null & viewController instanceof StartViewController);
		if (appStart) {
			trackAppStarted();
		}
	}


}

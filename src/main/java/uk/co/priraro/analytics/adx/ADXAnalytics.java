/*
 * Reports app launches and store purchases to the AdX SDK, and passes on the visitor ID from the
 * shared Adobe measurement instance. On application start it sets up the AdX connection, then
 * sends a launch event and then the visitor ID event. Completed subscriptions and single-issue
 * purchases both go through one sale routine. That routine looks up the product in the billing
 * inventory and sends its price and currency. Every other event falls through to the empty base
 * methods.
 */
package uk.co.priraro.analytics.adx;

import android.content.Context;

import com.AdX.tag.AdXConnect;
import com.adobe.adms.measurement.ADMS_Measurement;
import com.mutualmobile.androidshared.tests.TestAdapter;
import com.mutualmobile.androidshared.utils.MMLogger;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.analytics.composite.BaseAnalytics;
import uk.co.priraro.analytics.dao.DataProvider;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.billing.IabException;
import uk.co.priraro.billing.IabHelper;
import uk.co.priraro.billing.Inventory;
import uk.co.priraro.billing.SkuDetails;
import uk.co.priraro.util.PreferenceUtil;

public class ADXAnalytics extends BaseAnalytics {

	private static final String ADX_VISITORSTRING = "trackVisitorID";
	private static final String ADX_LAUNCH = "Launch";
	private static final String ADX_PURCHASE = "Sale";

	private static final int NO_ADX_LOGGING = 0;
	private static final int FULL_ADX_LOGGING = 2;

	public ADXAnalytics(DataProvider dataProvider) {
		super(dataProvider);
	}

	/**
	 * Sends the shared measurement visitor ID to AdX under the visitor key, with an empty final
	 * value.
	 */
	private void eventOmnitureVistorId() {
		ADMS_Measurement s = ADMS_Measurement.sharedInstance();
		AdXConnect.getAdXConnectEventInstance(getDataProvider().getContext(),
				ADX_VISITORSTRING, s.getVisitorID(), "");
	}

	@Override
	public void eventApplicationStarted() {
		int logLevel = NO_ADX_LOGGING;
		// full logging unless the test mode is silent
		if (TestAdapter.testMode != TestAdapter.TestModes.SILENT)
			logLevel = FULL_ADX_LOGGING;
		Context context = getDataProvider().getContext();
		// False while PreferenceUtil reports the first run, true on every later run.
		boolean sendTraffic = !PreferenceUtil.isFirstRun(context
				.getApplicationContext());
		// The connection is set up before the launch and visitor events below are sent.
		AdXConnect.getAdXConnectInstance(context.getApplicationContext(),
				sendTraffic, logLevel);

		AdXConnect.getAdXConnectEventInstance(getDataProvider().getContext(),
				ADX_LAUNCH, "", "");

		eventOmnitureVistorId();
	}

	@Override
	public void eventSubscriptionComplete(final String issueDate,
			final String productID) {
		trackSaleEvent(productID);
	}

	/**
	 * Does nothing when productID is null or the billing helper is null. The application context
	 * must be a SubscriberManager, or the cast throws ClassCastException. An IabException is
	 * logged and leaves inv null, so no event is sent. No event is sent either when the inventory
	 * has no details for this one SKU.
	 */
	private void trackSaleEvent(final String productID) {
		if (productID != null) {
			SubscriberManager subsManager = (SubscriberManager) getDataProvider()
					.getContext().getApplicationContext();
			IabHelper helper = subsManager.getIabHelper();
			List<String> skuSet = new ArrayList<String>();
			skuSet.add(productID);
			if (helper != null) {
				Inventory inv = null;
				try {
					inv = helper.queryInventory(true, skuSet);
				} catch (IabException ee) {
					MMLogger.logError(getClass().getSimpleName(),
							"IABException error getting inventory details", ee);

				}
				if (inv != null && inv.hasDetails(productID)) {
					SkuDetails productDetails = inv.getSkuDetails(productID);
					// Price micros become major units, so 4990000 / 1000000.0 = 4.99, sent as
					// "4.99". String.format uses the default locale, so the decimal separator
					// follows it.
					AdXConnect.getAdXConnectEventInstance(
							getDataProvider().getContext(),
							ADX_PURCHASE,
							String.format("%.2f",
									productDetails.getPriceMicros() / 1000000.0),
							productDetails.getPriceCurrencyCode(), productID);
				}
			}
		}
		
	}

	@Override
	public void eventSingleIssuePurchased(final String issueDate,
			final String productID) {
		trackSaleEvent(productID);
	}

}

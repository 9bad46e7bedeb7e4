/*
 * Routes purchase and entitlement calls to one of up to three store-specific Authorisation objects
 * (Amazon, Google, test store), which are registered through the add methods. Most calls first
 * resolve a store with findStoreToBuyFrom. That method stores its choice in the static
 * storeToBuyFrom, so later calls and all instances reuse it. An UNDEFINED result is not stored, so
 * detection runs again on the next call. hasPurchasedProductIdentifier and getTransactionId do not
 * depend on the chosen store. Stores should be added before the first successful resolution,
 * because a stored choice is never revisited when another store is added later.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPeriodUtils;

import org.threeten.bp.Period;

public class KGMultipleStoreAuthorisation implements Authorisation {
	
	/**
	 * Each field stays null until its add method (or a subclass) sets it. The store-specific
	 * methods below cast these fields to their concrete classes.
	 */
	protected Authorisation testStoreAuthorisation;
	protected Authorisation amazonAuthorisation;
	protected Authorisation googleAuthorisation;
	
	enum Store {
		UNDEFINED,
		AMAZON_STORE,
		GOOGLE_STORE,
		TEST_STORE,
	}
	
	/**
	 * Static, so one detected store is shared by every instance. It is set only through
	 * setStoreToBuyFrom and is never reset to UNDEFINED in this class.
	 */
	static Store storeToBuyFrom = Store.UNDEFINED;
	
	private Store setStoreToBuyFrom(Store store) {
		storeToBuyFrom = store;
		return storeToBuyFrom;
	}
	
	/**
	 * If the Amazon constructor throws, the message is logged and amazonAuthorisation keeps its
	 * previous value, which is null on a first call.
	 */
	public void addAmazon(String url, String product) {
		try {
			amazonAuthorisation = new AmazonAuthorisation(url, product, DeviceIdentity.deviceIdentity());
		} catch (Exception ex) {
			PPLog.Log("KGMultipleStoreAuthorisation: addAmazon: %s", ex.getLocalizedMessage());
		}
	}
	
	public void addGoogle(GoogleAuthorisation store) {
		googleAuthorisation = store;
	}
	
	public void addTestStore(String url, String product) {
		testStoreAuthorisation = new TestStoreAuthorisation(product);
	}
	
	// Stock Authorisation handler methods
	
	@Override
	public void requestCredentialsForProductIdentifier(String productId, AuthCompletionHandler completionHandler) {
		// With no resolvable store, the handler is called at once with null credentials and
		// AuthError(-1) instead of being dropped.
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productId, storeToBuyFrom);
				amazonAuthorisation.requestCredentialsForProductIdentifier(productId, completionHandler);
				break;
			case GOOGLE_STORE:
				PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productId, storeToBuyFrom);
				googleAuthorisation.requestCredentialsForProductIdentifier(productId, completionHandler);
				break;
			case TEST_STORE:
				PPLog.Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", productId, storeToBuyFrom);
				testStoreAuthorisation.requestCredentialsForProductIdentifier(productId, completionHandler);
				break;
			case UNDEFINED:
			default:
				completionHandler.run(productId, null, null, null, new AuthError(-1));
				break;
		}
	}
	
	@Override
	public String key() {
		// Returns null both when no store is resolved and when the resolved store's authorisation
		// was never registered.
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return amazonAuthorisation != null ? amazonAuthorisation.key() : null;
			case GOOGLE_STORE:
				return googleAuthorisation != null ? googleAuthorisation.key() : null;
			case TEST_STORE:
				return testStoreAuthorisation != null ? testStoreAuthorisation.key() : null;
			default:
				return null;
		}
	}
	
	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier) {
		// Amazon is asked first, and any exception it throws is swallowed so the check falls
		// through to the other stores.
		try {
			if (amazonAuthorisation != null)
				if (amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier))
					return true;
		} catch (Exception ex) { }
		// When Google is registered its answer is final and the test store is not consulted.
		if (googleAuthorisation != null)
			return googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
		else if (testStoreAuthorisation != null)
			return testStoreAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
		else
			return false ;
	}

	//Store-specific methods
	
	public boolean canPurchaseProductIdentifier(String productIdentifier) {
		// False when no store resolves or its authorisation is missing, so callers can hide
		// purchase options safely.
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return amazonAuthorisation != null && ((AmazonAuthorisation) amazonAuthorisation).canPurchaseProductIdentifier(productIdentifier);
			case GOOGLE_STORE:
				return googleAuthorisation != null && ((GoogleAuthorisation) googleAuthorisation).canPurchaseProductIdentifier(productIdentifier);
			case TEST_STORE:
				return testStoreAuthorisation != null && ((TestStoreAuthorisation) testStoreAuthorisation).canPurchaseProductIdentifier(productIdentifier);
			case UNDEFINED:
				return false ;
			default:
				return false ;
		}
	}
	
	public String price(String productId) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return amazonAuthorisation != null ? ((AmazonAuthorisation) amazonAuthorisation).price(productId) : null ;
			case GOOGLE_STORE:
				// Starts from the regular price. For a product never owned before, it switches to
				// the introductory price when there is no free trial and either the introductory
				// period times its cycle count is positive or an introductory price string exists.
				// Example: P1M with 3 cycles gives P3M, so the intro price is shown. If a P7D free
				// trial is also offered, the regular price stays. Period.ZERO is passed as the
				// fallback for missing periods.
				if (googleAuthorisation != null) {
					String price = ((GoogleAuthorisation) googleAuthorisation).price(productId);

					GoogleAuthorisation authorization = (GoogleAuthorisation) googleAuthorisation;
					boolean previouslyOwned = authorization.hasPreviouslyOwned(productId);
					if (!previouslyOwned) {
						Period freeTrialPeriod = PPPeriodUtils.periodFromString(authorization.freeTrialPeriod(productId), Period.ZERO);
						boolean hasFreeTrial = PPPeriodUtils.isPositive(freeTrialPeriod);

						String introductoryPricePeriod = authorization.introductoryPricePeriod(productId);
						Period introductoryPeriodValue = PPPeriodUtils.periodFromString(introductoryPricePeriod, Period.ZERO);
						int introductoryPriceCycle = authorization.introductoryPriceCycles(productId);
						Period introductoryPeriod = introductoryPeriodValue.multipliedBy(introductoryPriceCycle);

						if (!hasFreeTrial && (PPPeriodUtils.isPositive(introductoryPeriod) || !TextUtils.isEmpty(authorization.introductoryPrice(productId))))
							price = authorization.introductoryPrice(productId);
					}
					return price;
				}
				return null;
			case TEST_STORE:
				return testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).price(productId) : null ;
			case UNDEFINED:
				return null ;
			default:
				return null ;
		}
	}
	
	/**
	 * An Amazon PurchaseResponse yields its receipt id and a Play Billing Purchase yields its
	 * order id. Any other object, including null, fails both instanceof tests and yields null.
	 */
	public String getTransactionId(Object receipt) {
		if (receipt instanceof PurchaseResponse) {
			return ((PurchaseResponse)receipt).getReceipt().getReceiptId();
		} else if (receipt instanceof Purchase) {
			return ((Purchase)receipt).getOrderId();
		} else {
			return null ;
		}
	}
	
	/**
	 * Amazon gets an empty string rather than null, so callers can tell "store known, no currency"
	 * apart from "no store".
	 */
	public String getPriceCurrency(String identifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return "";
			case GOOGLE_STORE:
				return googleAuthorisation != null ? ((GoogleAuthorisation) googleAuthorisation).priceCurrency(identifier) : null ;
			case TEST_STORE:
				return testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(identifier) : null ;
			default:
				return null ;
		}
	}

	/**
	 * Amazon and unresolved stores both report 0, so a zero here does not mean the product is
	 * free.
	 */
	public double getPriceValue(String identifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return 0;
			case GOOGLE_STORE:
				return googleAuthorisation != null ? ((GoogleAuthorisation) googleAuthorisation).priceValue(identifier) : 0.0 ;
			case TEST_STORE:
				return testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(identifier) : 0.0 ;
			default:
				return 0.0;
		}
	}
	
	/**
	 * Only the Google store supplies a message; every other store yields null.
	 */
	public String message() {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return null ;
			case GOOGLE_STORE:
				return ((GoogleAuthorisation) googleAuthorisation).message();
			default:
				return null ;
		}
	}
	
	/**
	 * Detection order: the cached choice, then the app_store string resource, then the test store
	 * in development mode, then the installer package, then live availability checks, then sandbox
	 * fallbacks. The first match is cached.
	 */
	Store findStoreToBuyFrom() {
		
		if (storeToBuyFrom != Store.UNDEFINED) {
			return storeToBuyFrom;
		}
		
		// First test to see if we have a store the app is expecting via string
		String appStore = Application.context().getResources().getString(R.string.app_store);
		// The resource alone decides the store, even when the matching authorisation was never
		// added.
		if (appStore.equals("amazon")) {
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		} else if (appStore.equals("googleplay")) {
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}

		// Test store, used for testing and development
		if (testStoreAuthorisation != null) {
			// A registered test store wins only in development mode. Otherwise detection continues
			// to the real stores.
			if (PPConfig.isDevelopmentMode()) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
				return setStoreToBuyFrom(Store.TEST_STORE);
			}
		}

		// Check if we obtained the app from a Play Store or Amazon app store
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
		try {
			// Compares the installer with the package names of the Play Store and the Amazon
			// Appstore. A store is picked only if its authorisation is registered. Any exception
			// skips this step.
			String installingPackageName = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
			if ("com.android.vending".equals(installingPackageName) && googleAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.GOOGLE_STORE);
			} else if ("com.amazon.venezia".equals(installingPackageName) && amazonAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.AMAZON_STORE);
			}
		} catch (Exception ex) {}

		// Three states: null means not checked, or the check threw; TRUE means available; FALSE
		// means reported unavailable. Only FALSE enables the Amazon sandbox fallback further down.
		Boolean amazonIsAvailable = null;
		if (amazonAuthorisation != null) {
			try {
				if (amazonAuthorisation instanceof AmazonAuthorisation)
					amazonIsAvailable = ((AmazonAuthorisation)amazonAuthorisation).storeIsAvailable();
				if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation)
					amazonIsAvailable = ((AmazonSubscriptionAuthorisation)amazonAuthorisation).storeIsAvailable();
				if (Boolean.TRUE.equals(amazonIsAvailable)) {
					PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
					return setStoreToBuyFrom(Store.AMAZON_STORE);
				}
			} catch (Exception ex) {}
		}

		// Boolean.TRUE.equals treats a null availability from Google as unavailable.
		if (googleAuthorisation != null && Boolean.TRUE.equals(((GoogleAuthorisation) googleAuthorisation).storeIsAvailable())) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		
		// No store from the package or from availability checks, so fall back to a sandbox store
		
		if (amazonAuthorisation != null && Boolean.FALSE.equals(amazonIsAvailable)) {
			// Amazon becomes the sandbox only when its check explicitly answered FALSE. Google
			// becomes the sandbox only in development mode.
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		} else if (googleAuthorisation != null) {
			if (PPConfig.isDevelopmentMode()) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
				return setStoreToBuyFrom(Store.GOOGLE_STORE);
			}
		}

		// Default: we don't have a store to buy from
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
		// Returned without caching, so the next call repeats the full detection.
		return Store.UNDEFINED;
	}
}

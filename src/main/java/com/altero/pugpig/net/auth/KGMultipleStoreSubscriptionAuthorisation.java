/*
 * Extends the multi-store router to subscriptions. Each registered store becomes a
 * KGMultipleStoreSubscriptionProvider, kept in registration order, whose handler answers
 * subscription questions. Pricing, offer text, receipts and new subscriptions go to the provider
 * for the store chosen by findStoreToBuyFrom. Entitlement checks and credential requests go to the
 * first provider that reports an active subscription, regardless of the chosen store.
 * Available-subscription lists are cached per store and cleared whenever that store is registered
 * again.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPeriodUtils;
import com.altero.pugpig.util.StringUtils;

import org.threeten.bp.Period;

import java.util.ArrayList;
import java.util.HashSet;

public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {

	/**
	 * Order matters: both lookups below return the first matching provider.
	 */
	private final ArrayList<KGMultipleStoreSubscriptionProvider> subscriptionProviders = new ArrayList<>();

	/**
	 * Null means not yet filled. Each cache is reset by the add method for its store.
	 */
	private ArrayList<KGMultipleStoreSubscription> availableAmazonCache;
	private ArrayList<KGMultipleStoreSubscription> availableGoogleCache;
	private ArrayList<KGMultipleStoreSubscription> availableTestStoreCache;

	/**
	 * Maps the detected store to a provider name. Returns null when no store resolves or no
	 * provider was added for it.
	 */
	private @Nullable KGMultipleStoreSubscriptionProvider bestSubscriptionProvider() {
		switch (findStoreToBuyFrom()) {
			case GOOGLE_STORE:
				return subscriptionProvider("google");
			case AMAZON_STORE:
				return subscriptionProvider("amazon");
			case TEST_STORE:
				return subscriptionProvider("teststore");
			default:
				return null;
		}
	}

	private @Nullable
	KGMultipleStoreSubscriptionProvider subscribedStore() {
		// If several stores report a subscription, the earliest-registered one wins.
		for (KGMultipleStoreSubscriptionProvider sub : subscriptionProviders) {
			if (sub.authorisationHandler.isSubscribed())
				return sub;
		}
		return null;
	}

	private @Nullable KGMultipleStoreSubscriptionProvider subscriptionProvider(@NonNull String store) {
		for (KGMultipleStoreSubscriptionProvider sub : subscriptionProviders) {
			// Case-insensitive match. A second provider added for the same store is shadowed by
			// the first.
			if (sub.store.equalsIgnoreCase(store))
				return sub;
		}
		return null;
	}

	/**
	 * Also sets googleAuthorisation so the base-class detection (installer and availability
	 * checks) can choose Google.
	 */
	public void addGoogle(GoogleAuthorisation store, ArrayList<Dictionary> productsInSubscriptions) {
		KGMultipleStoreSubscriptionProvider subscriptionProvider = new KGMultipleStoreSubscriptionProvider("google", productsInSubscriptions);
		subscriptionProvider.authorisationHandler = store;
		googleAuthorisation = store;
		availableGoogleCache = null;
		subscriptionProviders.add(subscriptionProvider);
	}

	public void addProvider(String store, String url, ArrayList<Dictionary> productsInSubscriptions, @Nullable String parentSubscriptionSku) {
		// Google needs a ready-made GoogleAuthorisation, so it is rejected here.
		// InstantiationError is an Error, so catch (Exception) blocks do not stop it.
		if (store.equals("google"))
			throw new InstantiationError("Google provider must be added via the addGoogle function");
		KGMultipleStoreSubscriptionProvider subscriptionProvider = new KGMultipleStoreSubscriptionProvider(store, productsInSubscriptions);
		String deviceId = DeviceIdentity.deviceIdentity();
		// Registering Amazon also sets amazonAuthorisation so detection can find it. The test
		// store handler is built from the first SKU, so it needs at least one, otherwise get(0)
		// throws IndexOutOfBoundsException.
		switch (store) {
			case "amazon":
				amazonAuthorisation = subscriptionProvider.authorisationHandler = new AmazonSubscriptionAuthorisation(url, parentSubscriptionSku, deviceId, new HashSet<String>(subscriptionProvider.subscriptionSkus));
				availableAmazonCache = null;
				break;
			case "teststore":
				subscriptionProvider.authorisationHandler = new TestStoreAuthorisation(subscriptionProvider.subscriptionSkus.get(0));
				availableTestStoreCache = null;
		}
		subscriptionProviders.add(subscriptionProvider);
	}

	public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		if (bestSubscriptionProvider != null) {
			// The provider is queried on every call, but only the first non-null list is cached.
			// Later calls return that cached list until the store is re-added.
			ArrayList<KGMultipleStoreSubscription> available = bestSubscriptionProvider.availableSubscriptions();
			switch (bestSubscriptionProvider.store) {
				case "google":
					if (availableGoogleCache == null)
						availableGoogleCache = available;
					return availableGoogleCache;
				case "amazon":
					if (availableAmazonCache == null)
						availableAmazonCache = available;
					return availableAmazonCache;
				case "teststore": {
					if (availableTestStoreCache == null)
						availableTestStoreCache = available;
					return availableTestStoreCache;
				}
			}
		}
		// An empty list, not null, when no store resolves.
		return new ArrayList<>();
	}

	public String encodedReceiptData() {
		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		if (bestSubscriptionProvider != null) {
			return bestSubscriptionProvider.authorisationHandler.encodedReceiptData();
		} else {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", (Object)storeToBuyFrom);
		}
		// An empty string, not null, when no provider matches the detected store.
		return "";
	}

	@Override
	public String getPriceCurrency(String identifier) {
		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		if (bestSubscriptionProvider != null) {
			String currency = bestSubscriptionProvider.authorisationHandler.priceCurrency(identifier);
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s item price currency %s -> %s (store: %s)", bestSubscriptionProvider.store, identifier, currency, storeToBuyFrom);
			return currency;
		} else {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", (Object)storeToBuyFrom);
		}
		return null;
	}

	@Override
	public double getPriceValue(String identifier) {
		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		if (bestSubscriptionProvider != null) {
			double price = bestSubscriptionProvider.authorisationHandler.priceValue(identifier);
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s item price value %s -> %s (store: %s)", bestSubscriptionProvider.store, identifier, price, storeToBuyFrom);
			return price;
		} else {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", (Object)storeToBuyFrom);
		}
		return 0.0;
	}

	@Override
	public boolean hasPurchasedProductIdentifier(String identifier) {
		// No active subscription means false. Google answers per product, while any other
		// subscribed store grants every identifier.
		KGMultipleStoreSubscriptionProvider subscribedProvider = subscribedStore();
		if (subscribedProvider == null)
			return false;

		if (subscribedProvider.store.equalsIgnoreCase("google"))
			return subscribedProvider.authorisationHandler.hasPurchasedProductIdentifier(identifier);
		else
			return true;
	}

	public boolean isSubscribed() {
		return subscribedStore() != null;
	}

	/**
	 * Builds offer text only for products never owned before. Priority is free trial, then
	 * introductory period, then introductory price alone. It returns null when the product was
	 * previously owned, when no provider exists, or when none of these offers applies.
	 */
	public String offerDescriptionFromSku(String identifier) {

		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		StoreSubscriptionAuthorization authorization = bestSubscriptionProvider != null ? bestSubscriptionProvider.authorisationHandler : null;

		if (authorization == null)
			return null;

		String price = null;
		String introductoryPrice = null;

		boolean previouslyOwned = authorization.hasPreviouslyOwned(identifier);
		if (!previouslyOwned) {

			price  = authorization.price(identifier);
			introductoryPrice = authorization.introductoryPrice(identifier);

			String freeTrialPeriod = authorization.freeTrialPeriod(identifier);
			Period freeTrialPeriodValue = PPPeriodUtils.periodFromString(freeTrialPeriod, Period.ZERO);

			String introductoryPricePeriod = authorization.introductoryPricePeriod(identifier);
			Period introductoryPeriodValue = PPPeriodUtils.periodFromString(introductoryPricePeriod, Period.ZERO);
			int introductoryPriceCycle = authorization.introductoryPriceCycles(identifier);
			Period introductoryPeriod = introductoryPeriodValue.multipliedBy(introductoryPriceCycle);

			// Example: a P7D free trial produces the "Try free for" text with the duration of P7D,
			// even if an introductory price also exists.
			if (PPPeriodUtils.isPositive(freeTrialPeriodValue)) {
				String duration = PPPeriodUtils.durationStringFromPeriod(freeTrialPeriodValue);
				return String.format(StringUtils.getLocalizedString("pugpig_action_subscription_freetrial", "Try free for %s"), duration);
			}
			else if (PPPeriodUtils.isPositive(introductoryPeriod)) {
				// Example: an introductory period of P1M with 3 cycles gives a cycle string from
				// P1M and a duration from P3M. String.format ignores the surplus price argument
				// unless the localized pattern uses a fourth placeholder.
				String duration = PPPeriodUtils.durationStringFromPeriod(introductoryPeriod);
				String cycle = PPPeriodUtils.cycleStringFromPeriod(introductoryPeriodValue);
				return String.format(StringUtils.getLocalizedString("pugpig_action_subscription_payg", "%s every %s for %s"), introductoryPrice, cycle, duration, price);
			}
			else if (!TextUtils.isEmpty(introductoryPrice)) {
				// The cycle comes from the regular subscription period. The duration uses a single
				// introductory period, not multiplied by the cycle count.
				String subscriptionPeriod = authorization.subscriptionPeriod(identifier);
				Period subscriptionPeriodValue = PPPeriodUtils.periodFromString(subscriptionPeriod, Period.ZERO);
				String cycle =  PPPeriodUtils.cycleStringFromPeriod(subscriptionPeriodValue);
				String duration = PPPeriodUtils.durationStringFromPeriod(introductoryPeriodValue);
				return String.format(StringUtils.getLocalizedString("pugpig_action_subscription_payupfront", "%s for %s"), introductoryPrice, duration, price, cycle);
			}
		}

		return null;
	}

	@Override
	public String price(String productId) {

		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		if (bestSubscriptionProvider != null) {
			String price = bestSubscriptionProvider.authorisationHandler.price(productId);
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s subs price %s -> %s (store: %s)", bestSubscriptionProvider.store, productId, price == null ? "NULL" : price, storeToBuyFrom);
			return price;
		} else {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", (Object)storeToBuyFrom);
		}
		return null;

	}

	@Override
	public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler completion) {
		// Uses the subscribed store rather than the detected one, so credentials come from
		// wherever the user actually subscribed.
		KGMultipleStoreSubscriptionProvider subscribedStore = subscribedStore();
		if (subscribedStore != null) {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Subscribed store requestCredentialsForProductIdentifier: %s", subscribedStore.store);
			subscribedStore.authorisationHandler.requestCredentialsForProductIdentifier(identifier, completion);
		}
		else {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: No subscribed store");
			completion.run(identifier, null, null, null, new AuthError(-1));
		}
	}

	public void subscribe(String identifier) {
		KGMultipleStoreSubscriptionProvider bestSubscriptionProvider = bestSubscriptionProvider();
		PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s subscription, %s", storeToBuyFrom, identifier);
		// Without a provider for the detected store, the request is only logged and nothing is
		// subscribed.
		if (bestSubscriptionProvider != null) {
			bestSubscriptionProvider.authorisationHandler.subscribe(identifier);
		} else {
			PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", (Object)storeToBuyFrom);
		}
	}
}

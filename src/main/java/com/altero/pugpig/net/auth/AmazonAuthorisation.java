package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;
import com.amazon.device.iap.model.PurchaseResponse;

import java.net.URL;
import java.util.Collections;

/**
 * Single issue purchases from the Amazon Appstore. An issue is bought through the AmazonManager
 * when the store holds no receipt for it; its credentials then come from the validation end point,
 * which checks the user's receipt with Amazon, in the same XML as AmazonSubscriptionAuthorisation.
 */
public class AmazonAuthorisation implements Authorisation {
	private String endPoint;
	private String skuPrefix;
	AmazonManager manager;

	public AmazonAuthorisation(String url, String skuPrefix, String deviceId) {
		super();
		manager = AmazonManager.registerInstance();

		// Filled in by validateAccess in order: user, product SKU, token (the receipt id).
		endPoint = url + "?user_id=%s&product_sku=%s&token=%s";
		if (deviceId != null && deviceId.length() != 0) {
			endPoint = endPoint + "&uuid=" + DeprecatedUtils.urlEncode(deviceId);
		}
		this.skuPrefix = skuPrefix;
	}

	/**
	 * Only products under the SKU prefix that the store has described can be bought. An unknown
	 * product under the prefix is asked for, so a later call can answer.
	 */
	public boolean canPurchaseProductIdentifier(String productIdentifier) {
		if (productIdentifier == null || skuPrefix == null || !productIdentifier.startsWith(skuPrefix)) return false;
		if (manager.hasProduct(productIdentifier)) return true;
		manager.updateProducts(Collections.singleton(productIdentifier));
		return false;
	}

	public String price(String productIdentifier) {
		return canPurchaseProductIdentifier(productIdentifier) ? manager.price(productIdentifier) : null;
	}

	public Boolean storeIsAvailable() {
		return AmazonManager.storeIsAvailableFlag;
	}

	@Override
	public String key() {
		return "http://schema.pugpig.com/productid/amazon";
	}

	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier) {
		return manager.hasPurchased(productIdentifier);
	}

	@Override
	public void requestCredentialsForProductIdentifier(final String identifier, final AuthCompletionHandler completion) {
		// Without an Amazon user the receipt cannot be checked.
		if (!manager.isLoggedIn()) {
			completion.run(identifier, null, null, null, new AuthError(-1));
			return;
		}
		if (manager.hasPurchased(identifier)) {
			validateAccess(identifier, completion);
			return;
		}
		if (!canPurchaseProductIdentifier(identifier)) {
			completion.run(identifier, null, null, null, new AuthError(-1));
			return;
		}
		manager.purchase(identifier, new AmazonManager.PurchaseHandler() {
			@Override
			public void run(PurchaseResponse response) {
				switch (response.getRequestStatus()) {
					case SUCCESSFUL:
						NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.purchase, identifier, response));
						validateAccess(identifier, completion);
						return;
					case FAILED:
						// The user left the purchase, or the store could not complete it.
						completion.run(identifier, null, null, null, new AuthError(-3, null, null, true));
						break;
					case INVALID_SKU:
						completion.run(identifier, null, null, null, new AuthError(-5));
						break;
					case NOT_SUPPORTED:
						completion.run(identifier, null, null, null, new AuthError(-2));
						break;
					default:
						// ALREADY_PURCHASED: the manager asks the store for the receipt again.
						completion.run(identifier, null, null, null, new AuthError(-1));
						break;
				}
				NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.error, identifier, null));
			}
		});
	}

	/**
	 * Asks the end point for the product's credentials with the user's receipt, off the UI thread.
	 */
	private void validateAccess(final String identifier, final AuthCompletionHandler completion) {
		URL url = URLUtils.URLWithString(String.format(endPoint, DeprecatedUtils.urlEncode(manager.activeUserId()), DeprecatedUtils.urlEncode(identifier), DeprecatedUtils.urlEncode(manager.tokenForSku(identifier))));

		new AsynchronousDownloader(new URLRequest(url),
				new AsynchronousDownloadCompletionHandler() {
					@Override
					public void run(URLResponse response, byte[] data, Exception error) {
						int errorCode = -2;
						String customMessage = null;
						if (data != null && error == null) {
							errorCode = -1;
							XMLDOMParser parser = new XMLDOMParser(data);
							String errorStatus = parser.stringFromQuery("/error/@status");
							if (errorStatus == null) {
								errorStatus = parser.stringFromQuery("/credentials/error/@status");
							}
							customMessage = parser.stringFromQuery("/credentials/error/@message");
							if ("PurchaseCancelled".equalsIgnoreCase(errorStatus)) {
								errorCode = -3;
							} else if ("SubscriptionExpired".equalsIgnoreCase(errorStatus)) {
								errorCode = -4;
							}

							String userId = parser.stringFromQuery("/credentials/userid");
							String password = parser.stringFromQuery("/credentials/password");
							Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
							// A non-empty user id and password, or at least one header, grants access.
							if ((userId != null && password != null && userId.length() > 0 && password.length() > 0) || (headers != null && headers.count() > 0)) {
								completion.run(identifier, userId, password, headers, null);
								return;
							}
						}
						completion.run(identifier, null, null, null, new AuthError(errorCode, customMessage, null, false));
						NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.error, identifier, null));
					}
				});
	}
}

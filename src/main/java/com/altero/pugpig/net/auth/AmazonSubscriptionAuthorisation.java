package com.altero.pugpig.net.auth;

import androidx.annotation.NonNull;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Validates Amazon subscription access one product at a time against a remote endpoint and fans
 * the result out to every caller waiting on that product.
 */
public class AmazonSubscriptionAuthorisation implements Authorisation, StoreSubscriptionAuthorization {
	private String endPoint;
	private String parentSubscriptionSku;
	AmazonManager manager;
	/**
	 * True while a validation request is in flight, so a new request queues instead of starting a
	 * second download.
	 */
	private boolean processingRequests;
	/**
	 * A flat list of pairs: the product identifier at each even index and its
	 * AuthCompletionHandler at the next odd index. Every add and remove must keep this pairing.
	 */
	private ArrayList pendingCredentialsRequests;
	
	public AmazonSubscriptionAuthorisation(String url, String subscriptionSku, String deviceId, HashSet<String> productSkus) {
		super();
		// Initialise the pending credentials requests ArrayList and the AmazonManager

		pendingCredentialsRequests = new ArrayList();
		manager = AmazonManager.registerInstance();

		// Build the validation URL from the parts provided to the constructor
		// (end point, subscription SKU and optional device ID).
		
		endPoint = url + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
		// The device ID is added already URL-encoded, after the four placeholders that
		// validateAccess fills in order: user, product SKU, subscription SKU, token.
		if (deviceId != null && deviceId.length() != 0) {
			endPoint = endPoint + "&uuid=" + DeprecatedUtils.urlEncode(deviceId).replace("%", "%%");
		}
		parentSubscriptionSku = subscriptionSku;

		// Update the AmazonManager with all the subscriptions products.

		manager.updateProducts(productSkus);
	}
	
	/**
	 * Always takes the head of the queue. It is called again after every response, so the flag is
	 * only cleared once the queue has drained.
	 */
	private void processPendingCredentialRequests() {
		if (pendingCredentialsRequests.size() > 0)
		{
			processingRequests = true;
			final String productDRMId = (String)pendingCredentialsRequests.get(0);

			// If the top-level subscription has been purchased, call the validate endpoint.
			// Otherwise, fail now.
			
			if(manager.hasPurchased(parentSubscriptionSku)) {
				validateAccess(productDRMId);
			} else {
				// Expiry error -4 flushes every pending pair, not just this product's. Display is
				// suppressed here.
				sendFailedNotifications(-4, null, true);
				processingRequests = false;
				NotificationCenter.postNotification("KGAuthChangeNotification", this, AmazonManager.buildNotificationDictionary(ChangeType.error, productDRMId, null));
			}
		}
		else
		{
			processingRequests = false;
		}
	}

	/*
	Called to send a failure notification (error) to the pending requests for the
	first requested product. If errorCode is -4 (subscription expired), then sends
	to all pending requests.
	*/

	private void sendFailedNotifications(int errorCode, String customMessage, boolean suppressDisplay) {
		AuthError authError = new AuthError(errorCode, customMessage, null, suppressDisplay);
		
		// Reads index 0 before looping, so the queue must hold at least one pair. Both callers
		// only reach this with a non-empty queue.
		final String requestedDRMId = (String)pendingCredentialsRequests.get(0);

		for (int ii=0; ii < pendingCredentialsRequests.size(); ) {
			String drmId = (String)pendingCredentialsRequests.get(ii);

			if(errorCode == -4 || drmId.equals(requestedDRMId)) {
				AuthCompletionHandler completion = (AuthCompletionHandler)pendingCredentialsRequests.get(ii+1);
				completion.run(drmId, null, null, null, authError);
				// Removing twice at the same index drops the identifier and its handler. ii is not
				// advanced, because the next pair has shifted into place.
				pendingCredentialsRequests.remove(ii);
				pendingCredentialsRequests.remove(ii);
			} else {
				ii+=2;
			}
		}
	}

	/*
	Called to send a successful notification (credentials) to all pending requests
	for the first requested product.
	*/

	private void sendSuccessfulNotifications(String identifier, String password, Dictionary header) {
		if (pendingCredentialsRequests.size() > 0) {
			final String requestedDRMId = (String)pendingCredentialsRequests.get(0);

			// Other products stay queued, and their order is kept, for the next
			// processPendingCredentialRequests pass.
			for (int ii=0; ii < pendingCredentialsRequests.size(); ) {
				String drmId = (String)pendingCredentialsRequests.get(ii);

				if(drmId.equals(requestedDRMId)) {
					AuthCompletionHandler completion = (AuthCompletionHandler)pendingCredentialsRequests.get(ii+1);
					completion.run(drmId, identifier, password, header, null);
					pendingCredentialsRequests.remove(ii);
					pendingCredentialsRequests.remove(ii);
				} else {
					ii+=2; // Iterate except when removing an object
				}
			}
		}
	}

	/*
	Called to make a call to the validate endpoint for the requested product.
	The request is made asynchronously to prevent blocking the UI.
	*/

	private void validateAccess(final String requestedDRMId) {
		// The token always comes from the parent subscription SKU; the requested product only goes
		// into the product_sku parameter.
		String token = manager.tokenForSku(parentSubscriptionSku);
		URL url = URLUtils.URLWithString(String.format(endPoint, DeprecatedUtils.urlEncode(manager.activeUserId()), DeprecatedUtils.urlEncode(requestedDRMId), DeprecatedUtils.urlEncode(parentSubscriptionSku), DeprecatedUtils.urlEncode(token)));

		new AsynchronousDownloader(new URLRequest(url),
				new AsynchronousDownloadCompletionHandler() {
					@Override
					public void run(URLResponse response, byte[] data, Exception error) {
						// -1 stays as the code for any unrecognised error status. -2 is used only
						// when there is no data or the download failed.
						int errorCode = -1;
						String customMessage = null;
						int headerStatusCode = 0;

						if(data != null && error == null) {
							// Default to unknown error
							errorCode = -1;

							// Parse the XML response data.
							XMLDOMParser parser = new XMLDOMParser(data);
							// The error status can be at the document root or nested under
							// credentials. The root form is checked first.
							String errorStatus = parser.stringFromQuery("/error/@status");

							if(errorStatus == null) {
								errorStatus = parser.stringFromQuery("/credentials/error/@status");
							}

							customMessage = parser.stringFromQuery("/credentials/error/@message");
							if(errorStatus != null && errorStatus.length() > 0) {
								if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) {
									errorCode = -3;
								} else if(errorStatus.equalsIgnoreCase("SubscriptionExpired")) {
									errorCode = -4;
								}
							}

							String userId = parser.stringFromQuery("/credentials/userid");
							String password = parser.stringFromQuery("/credentials/password");
							Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");

							// Access is granted if there is a non-empty user ID and password, or
							// at least one header. Either one is enough.
							if((userId == null || password == null || userId.length() == 0 || password.length() == 0) && (headers == null || headers.count() == 0)) {
								headerStatusCode = 0;
							} else {
								headerStatusCode = 1;
							}

							if(headerStatusCode > 0) {
								sendSuccessfulNotifications(userId, password, headers);
							}
						} else {
							errorCode = -2;
						}

						// Still 0 on the network-failure path, so every failure ends up here.
						if(headerStatusCode == 0) {
							sendFailedNotifications(errorCode, customMessage, false);
							NotificationCenter.postNotification("KGAuthChangeNotification", AmazonSubscriptionAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.error, requestedDRMId, null));
						}

						// Runs after both success and failure so that the next queued product is
						// validated.
						processPendingCredentialRequests();
					}
				});
	}

	// Authorisation protocols
	
	// Checks whether a product has been purchased.

	@Override
	public boolean hasPreviouslyOwned(@NonNull final String productIdentifier) {
		return manager.hasPurchased(productIdentifier);
	}

	// Every product is covered by the parent subscription, so this returns the
	// current subscription state.

	@Override
	public boolean hasPurchasedProductIdentifier(String identifier) {
		// The identifier is ignored; access depends only on the parent subscription.
		return isSubscribed();
	}

	// Check the current subscription state.

	@Override
	public boolean isSubscribed() {
		return manager.hasPurchased(parentSubscriptionSku);
	}

	// Returns the localised price string for the given product identifier.

	@Override
	public String price(@NonNull final String productIdentifier) {
		return manager.price(productIdentifier);
	}

	// Call to check the validity of the credentials.

	@Override
	public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler completion) {
		// If the user is not logged in to Amazon, we cannot check the subscription
		// status, so always return an error.

		if(!manager.isLoggedIn()) {
			// Neither early failure is queued, so these callers are answered at once, even while
			// another request is processing.
			completion.run(identifier, null, null, null, new AuthError(-1));
			return;
		}

		if(!isSubscribed()) {
			completion.run(identifier, null, null, null, new AuthError(-4));
			return;
		}
		
		// The identifier and its completion are added together to keep the even/odd pairing.
		pendingCredentialsRequests.add(identifier);
		pendingCredentialsRequests.add(completion);

		if(!processingRequests) {
			processPendingCredentialRequests();
		}
	}

	// Check if the store is currently available.

	public Boolean storeIsAvailable() {
		return AmazonManager.storeIsAvailableFlag;
	}

	// Starts the subscription purchase process via the AmazonManager.

	@Override
	public void subscribe(@NonNull final String productIdentifier) {
		manager.subscribe(productIdentifier, parentSubscriptionSku);
	}

	// StoreSubscriptionAuthorization protocol.

	@Override
	public String encodedReceiptData() {
		return "";
	}

	@Override
	public String freeTrialPeriod(@NonNull String productIdentifier) {
		return null;
	}

	@Override
	public String introductoryPrice(@NonNull String productIdentifier) {
		return null;
	}

	@Override
	public int introductoryPriceCycles(@NonNull String productIdentifier) {
		return 0;
	}

	@Override
	public String introductoryPricePeriod(@NonNull String productIdentifier) {
		return null;
	}

	@Override
	public String priceCurrency(@NonNull String productIdentifier) {
		return "";
	}

	@Override
	public String key() {
		return null;
	}

	@Override
	public double priceValue(@NonNull String productIdentifier) {
		return 0;
	}

	@Override
	public String subscriptionPeriod(@NonNull String productIdentifier) {
		return null;
	}
}

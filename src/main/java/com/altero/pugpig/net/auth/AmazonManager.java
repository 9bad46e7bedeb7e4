package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.Set;

/**
 * The app's one listener for Amazon in-app purchasing. It keeps what the Amazon Appstore has
 * answered: the signed-in user, the product data (prices) and the receipts the user holds.
 * Nothing counts as purchased until the store has sent a receipt for it.
 */
public class AmazonManager implements PurchasingListener {

	/**
	 * Handed the store's answer to a purchase started with purchase().
	 */
	public interface PurchaseHandler {
		void run(PurchaseResponse response);
	}

	/**
	 * null until the store answers the user data request, then whether it could.
	 */
	public static Boolean storeIsAvailableFlag = null;

	private static AmazonManager instance;

	private String userId;
	private final HashMap<String, Product> products = new HashMap<String, Product>();
	/** Receipts by SKU; a subscription's receipt is held under its parent SKU and its term SKU. */
	private final HashMap<String, Receipt> receipts = new HashMap<String, Receipt>();
	private final HashMap<RequestId, PurchaseHandler> pendingPurchases = new HashMap<RequestId, PurchaseHandler>();

	/**
	 * Registers the shared manager with the Amazon purchasing service the first time, and asks the
	 * store for the user and the receipts the user holds.
	 */
	public static synchronized AmazonManager registerInstance() {
		if (instance == null) {
			instance = new AmazonManager();
			PurchasingService.registerListener(Application.context(), instance);
			PurchasingService.getUserData();
			PurchasingService.getPurchaseUpdates(true);
		}
		return instance;
	}

	public static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, String identifier, Object extra) {
		Dictionary dict = new Dictionary();
		dict.setObject("Amazon", "provider");
		if (identifier != null) {
			dict.setObject(identifier, "identifier");
		}
		dict.setObject(type, "type");
		if (extra != null) {
			dict.setObject(extra, "extra");
		}
		return dict;
	}

	public void updateProducts(Set<String> skus) {
		if (skus != null && !skus.isEmpty()) {
			PurchasingService.getProductData(skus);
		}
	}

	public synchronized boolean isLoggedIn() {
		return userId != null;
	}

	public synchronized String activeUserId() {
		return userId;
	}

	public synchronized boolean hasPurchased(String sku) {
		Receipt receipt = sku == null ? null : receipts.get(sku);
		return receipt != null && !receipt.isCanceled();
	}

	/**
	 * The receipt id the store gave for the SKU, which the server verifies with the user id.
	 */
	public synchronized String tokenForSku(String sku) {
		Receipt receipt = sku == null ? null : receipts.get(sku);
		return receipt != null ? receipt.getReceiptId() : null;
	}

	public synchronized String price(String sku) {
		Product product = products.get(sku);
		return product != null ? product.getPrice() : null;
	}

	public synchronized boolean hasProduct(String sku) {
		return products.containsKey(sku);
	}

	public synchronized void purchase(String sku, PurchaseHandler handler) {
		pendingPurchases.put(PurchasingService.purchase(sku), handler);
	}

	/**
	 * Buys a subscription term of the parent subscription and announces the outcome.
	 */
	public void subscribe(final String productIdentifier, final String parentSubscriptionSku) {
		purchase(productIdentifier, new PurchaseHandler() {
			@Override
			public void run(PurchaseResponse response) {
				boolean subscribed = hasPurchased(parentSubscriptionSku);
				NotificationCenter.postNotification("KGAuthChangeNotification", AmazonManager.this,
						buildNotificationDictionary(subscribed ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.error, productIdentifier, subscribed ? response : null));
			}
		});
	}

	private synchronized void addReceipt(Receipt receipt) {
		receipts.put(receipt.getSku(), receipt);
		if (receipt.getTermSku() != null) {
			receipts.put(receipt.getTermSku(), receipt);
		}
	}

	// PurchasingListener

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		boolean available = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL && response.getUserData() != null;
		synchronized (this) {
			userId = available ? response.getUserData().getUserId() : null;
		}
		storeIsAvailableFlag = available;
		PPLog.Log("AmazonManager: user data %s", response.getRequestStatus());
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			synchronized (this) {
				products.putAll(response.getProductData());
			}
		} else {
			PPLog.Log("AmazonManager: product data %s", response.getRequestStatus());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		PurchaseHandler handler;
		synchronized (this) {
			handler = pendingPurchases.remove(response.getRequestId());
		}
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			addReceipt(response.getReceipt());
			PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
		} else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
			PurchasingService.getPurchaseUpdates(true);
		}
		PPLog.Log("AmazonManager: purchase %s", response.getRequestStatus());
		if (handler != null) {
			handler.run(response);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			PPLog.Log("AmazonManager: purchase updates %s", response.getRequestStatus());
			return;
		}
		synchronized (this) {
			if (response.getUserData() != null) {
				userId = response.getUserData().getUserId();
			}
			for (Receipt receipt : response.getReceipts()) {
				addReceipt(receipt);
			}
		}
		if (response.hasMore()) {
			PurchasingService.getPurchaseUpdates(false);
		} else {
			NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.restore, null, null));
		}
	}
}

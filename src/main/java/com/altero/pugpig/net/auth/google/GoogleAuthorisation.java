package com.altero.pugpig.net.auth.google;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.StoreSubscriptionAuthorization;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpig.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play based authoriser
 * <p>
 * skuPrefix is the prefix of single issue purchase product identifiers. If it is null,
 * single issue purchases are not enabled.
 */

public class GoogleAuthorisation implements Authorisation,
        StoreSubscriptionAuthorization,
        PurchasesUpdatedListener {

    private BillingClient billingClient;

    @NonNull
    private Subscription subscription = new Subscription("GooglePlay");

    CredentialsRequest pendingPurchaseRequest;
    boolean hasVerifiedSubscription = false;
    boolean processingRequests = false;
    String verifyEndpoint;
    String editionCredentialsEndpoint;

    ArrayList<CredentialsRequest> pendingCredentialsRequests = new ArrayList<>();

    private HashMap<String, SkuDetails> inAppPurchasesProductsCache = new HashMap<String, SkuDetails>();
    private HashMap<String, SkuDetails> subscriptionProductsCache = new HashMap<String, SkuDetails>();
    private HashMap<String, Purchase> purchasesCache = new HashMap<String, Purchase>();

    private HashMap<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<String, PurchaseHistoryRecord>();
    private Boolean billingClientIsReady;
    private ArrayList<String> subscriptionSkus;
    String skuPrefix;

    protected static String consistentProductId(String identifier) {
        return identifier == null ? null : identifier.toLowerCase();
    }

    private void disconnectFromGooglePlay() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Begins to pull data that is immediate to this class
     */
    private void refreshAfterConnect() {
        refreshData();
    }

    /**
     * Schedules the authoriser to process any pending requests
     */
    private void resumeCredentialRequests() {
        processPendingCredentialRequests();
    }

    private boolean hasCredentialsRequestForIdentifier(String identifier) {
        for (CredentialsRequest request : pendingCredentialsRequests) {
            if (request.identifier.equalsIgnoreCase(identifier)) return true;
        }
        return false;
    }

    /**
     * Verifies the status of the subscription and resumes the credential requests recorded earlier
     */
    private void verifySubscriptionAndResume() {
        verifySubscription(() -> resumeCredentialRequests());
    }

    /**
     * Gets ready and launches the purchase workflow
     */
    private void initiatePurchase(@NonNull SkuDetails productDetails, @NonNull CredentialsRequest credentialsRequest) {
        if (pendingPurchaseRequest != null) {
            Log.log("GooglePlayBilling: purchase request is ignored while another is currently in progress");
        } else {
            pendingPurchaseRequest = credentialsRequest;
            makeBillingClientRequest(() -> launchBillingFlow(productDetails));
        }
    }

    /**
     * Completes the pending purchase workflow
     */
    private void completePendingPurchase() {
        pendingPurchaseRequest.runSuccess(null, null, null);
        pendingPurchaseRequest = null;
    }

    /**
     * Performs a subscription query once the in-app purchase history has been updated
     */
    private void querySubscriptionHistory(Runnable completion) {
        querySubsPurchaseHistory(completion);
    }

    /**
     * Carries out any request to the Google Play service
     * Runs the request at once if the Google Play service is ready, otherwise
     * connects first and runs it once the connection has been made
     *
     * @param completion the function to run after connection initialisation is complete
     */
    private void makeBillingClientRequest(@NonNull Runnable completion) {
        if (storeIsAvailable()) {
            completion.run();
        } else {
            connectToGooglePlay(completion);
        }
    }

    /**
     * Fulfills the billing client request to Google Play to get all purchase history for a product type
     * Caches the purchase history records from Google Play in a hashmap
     *
     * @param billingResult the service response as to the query
     * @param purchaseList  a list of all historical purchases made for the requested product type
     */
    private void onPurchaseHistoryResponse(String productType, Runnable completion, BillingResult billingResult, List purchaseList) {
        int resultCode = billingResult.getResponseCode();
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            Log.log("GooglePlayBilling: %s purchase history query returned %d items", productType,
                    purchaseList != null ? purchaseList.size() : 0);
            if (purchaseList != null) {
                for (PurchaseHistoryRecord record : (List<PurchaseHistoryRecord>) purchaseList) {
                    purchaseHistory.put(record.getSku(), record);
                }
            }
        } else {
            Log.log("GooglePlayBilling: bad response from %s purchase history query - %s", productType,
                    billingResult.getDebugMessage());
        }
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Requests storefront purchase history for a particular product type
     *
     * @param productType must be either inapp, or subs
     * @param completion  the code to run on completion of the request
     */
    private void requestPurchaseHistory(String productType, Runnable completion) {
        billingClient.queryPurchaseHistoryAsync(productType, (responseCode, purchases) -> {
            onPurchaseHistoryResponse(productType, completion, responseCode, purchases);
        });
    }

    /**
     * Caches a verified purchase and acknowledges it with Google Play if it has not
     * already been acknowledged
     */
    private void processPurchase(@NonNull Purchase purchase) {
        String orderId = purchase.getSku();
        switch (purchase.getPurchaseState()) {
            default:
                if (verifyPurchase(purchase)) {
                    purchasesCache.put(orderId, purchase);
                    // the reconciliation server gets a store subscription, claimed for the signed-in user
                    if (isSubscriptionProduct(orderId)) {
                        PreferenceUtils.setString(SubsManager.PREF_SUBS_PAYLOAD, purchase.getOriginalJson());
                        SubsManager.tryToClaimSubscription();
                    }
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams aknParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(aknParams, billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.log("GooglePlayBilling: purchase was acknowledged - %s", orderId);
                            } else {
                                Log.log("GooglePlayBilling: acknowledgment of purchase failed - %s", billingResult.getDebugMessage());
                            }
                        });
                    }
                } else {
                    Log.log("GooglePlayBilling: could not verify payload - %s", purchase.getDeveloperPayload());
                }
                break;
            case Purchase.PurchaseState.PENDING:
                Log.log("GooglePlayBilling: user has pending purchase - %s", orderId);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                Log.log("GooglePlayBilling: user has purchase in unspecified state %s", orderId);
                break;
        }

    }

    /**
     * Handles all cached purchases ready for access to non-expired digital items
     */
    private void processPurchases(@NonNull List<Purchase> purchases) {
        processPurchases(purchases, null);
    }

    /**
     * Launches a Google Play request to get all item or subscription purchases for this user
     *
     * @param productType must be either inapp, or subs
     */
    private void requestPurchases(String productType) {
        Purchase.PurchasesResult pResult = billingClient.queryPurchases(productType);
        BillingResult billingResult = pResult.getBillingResult();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchaseList = pResult.getPurchasesList();
            Log.log("GooglePlayBilling: %s purchases query returned %d", productType,
                    purchaseList != null ? purchaseList.size() : 0);
            if (purchaseList != null) {
                processPurchases(purchaseList, productType);
            }
        } else {
            Log.log("GooglePlayBilling: bad response from %s purchases query - %s", productType,
                    billingResult.getDebugMessage());
        }
    }

    /**
     * Performs cached sku details check using a consistent SKU
     */
    private @Nullable
    SkuDetails skuDetails(@NonNull String sku) {
        String consistentSkuName = consistentProductId(sku);

        HashMap<String, SkuDetails> skuDetailsMap = isSubscriptionProduct(consistentSkuName) ? subscriptionProductsCache : inAppPurchasesProductsCache;
        return skuDetailsMap.get(consistentSkuName);
    }

    /**
     * Carries out a verification once subscription history has been refreshed
     */
    private void verifySubscriptionAfterHistory() {
        verifySubscription();
    }

    /**
     * Fulfills the billing client request to Google Play for specific details for a product type
     * Caches subscription and/or in-app purchase details from Google Play in a hashmap
     */
    private void onSkuDetailsResponse(String productType, BillingResult billingResult, List skuDetails) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.log("GooglePlayBilling: sku details query returned %d %s purchases", skuDetails != null ? skuDetails.size() : 0, productType);
            if (skuDetails != null) {
                HashMap<String, SkuDetails> hashMap = productType.equals(BillingClient.SkuType.INAPP) ? inAppPurchasesProductsCache : subscriptionProductsCache;
                for (SkuDetails skuDetailsObj : (List<SkuDetails>) skuDetails) {
                    hashMap.put(skuDetailsObj.getSku(), skuDetailsObj);
                }
            }
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.restore, null, null));
        } else {
            Log.log("GooglePlayBilling: invalid response from %s sku details query - %s", productType, billingResult.getDebugMessage());
        }
    }

    /**
     * Verifies the current user's subscription, leaving suitable side effects on the authoriser
     * & notifying the listener that the user's subscription status has changed
     */
    private void verifySubscription() {
        verifySubscription(null);
    }

    /**
     * Thin wrapper around the verification and handling of subscription status, allowing an additional
     * task to be completed at the end of the processing
     *
     **/
    @SuppressWarnings("deprecation")
    private void verifySubscription(@Nullable Runnable completion) {
        String receiptData = encodedReceiptData();

        URL url = URLUtils.URLWithString(verifyEndpoint);
        URLRequest urlRequest = new URLRequest(url);
        urlRequest.setHTTPMethod("POST");

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("receipt", receiptData);

        String encodedParams = uriBuilder.build().getEncodedQuery();
        urlRequest.setHTTPBody(StringUtils.stringDataUsingEncoding(encodedParams, "UTF-8"));

        // The receipt is not logged
        Log.log("GoogleAuth VerifyingSubscription %s", url);

        new AsynchronousDownloader(urlRequest, (URLResponse response, byte[] data, Exception error) -> handleVerificationResponse(completion, response, data, error));
    }

    /**
     * Takes all necessary steps to collect subscription entitlement status for a user across all
     * products
     *
     * @param completion the code to run once purchases and history have been updated
     */
    void queryPurchaseHistory(@Nullable Runnable completion) {
        if (!subscriptionSkus.isEmpty()) {
            queryInAppPurchaseHistory(() ->
                    querySubscriptionHistory(completion));
        } else {
            queryInAppPurchaseHistory(completion);
        }
    }

    /**
     * Queries purchase history for a specific product type in an in app billing client request
     *
     * @param productType must be either inapp, or subs
     * @param completion  the code to run once the purchases have been updated
     */
    void queryPurchaseHistory(@NonNull String productType, @Nullable Runnable completion) {
        makeBillingClientRequest(() -> {
            requestPurchaseHistory(productType, completion);
        });
    }

    /**
     * Collects all verifiable purchases listed for a specific product type from in app billing
     *
     * @param productType must be either inapp, or subs
     */
    void queryPurchases(@NonNull String productType) {
        makeBillingClientRequest(() -> {
            requestPurchases(productType);
        });
    }

    /**
     * Runs any pending credentials request
     * <p>
     * Ensures auth is ready and validates or purchases the first pending request; retries
     * shortly if the store or the subscription is not ready yet
     */
    @SuppressWarnings("java:S2222")
    void processPendingCredentialRequests() {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);

        if (!storeIsAvailable() || !hasVerifiedSubscription) {
            Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            return;
        }

        if (pendingCredentialsRequests.isEmpty()) {
            processingRequests = false;
            return;
        }

        processingRequests = true;

        CredentialsRequest credentialsRequest = pendingCredentialsRequests.get(0);
        String identifier = credentialsRequest.identifier;
        if (hasPurchasedProductIdentifier(identifier)) {
            //// Valid Subscription
            validateAccess(credentialsRequest);
        } else {
            //// InApp Purchase
            SkuDetails productDetails = skuDetails(identifier);
            if (productDetails == null) {
                credentialsRequest.runFailure(-1);
                pendingCredentialsRequests.remove(0);
                Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            } else {
                initiatePurchase(productDetails, credentialsRequest);
            }
        }
    }

    /**
     * Queries the in-app purchase history from Google Play
     *
     * @param completion the code to run once the purchases have been updated
     */
    void queryInAppPurchaseHistory(@Nullable Runnable completion) {
        queryPurchaseHistory(BillingClient.SkuType.INAPP, completion);
    }

    /**
     * Requests in-app purchases, and subscription purchases if subscriptions are configured
     */
    void queryPurchases() {
        queryPurchases(BillingClient.SkuType.INAPP);
        if (!subscriptionSkus.isEmpty()) {
            queryPurchases(BillingClient.SkuType.SUBS);
        }
    }

    /**
     * Queries the subscription purchase history from Google Play
     *
     * @param completion the code to run once the purchases have been updated
     */
    void querySubsPurchaseHistory(@Nullable Runnable completion) {
        queryPurchaseHistory(BillingClient.SkuType.SUBS, completion);
    }

    /**
     * Performs an order of operations to ensure that Google Play returns the updated records
     */
    void refreshData() {
        refreshSkuCaches();
        queryPurchases();
        queryPurchaseHistory(() -> verifySubscriptionAfterHistory());
    }

    /**
     * Collects SKU details for a particular sku type and caches them in a
     * hashmap. These details can be checked in other methods, such as skuDetails and requestCredentialsForProductIdentifier
     */
    void refreshSkuCache(@NonNull String productType) {
        ArrayList skuList = new ArrayList();
        if (productType.equals(BillingClient.SkuType.SUBS)) {
            skuList.addAll(subscriptionSkus);
        } else {
            for (Document document : DocumentManager.sharedManager().documents()) {
                String documentProductIdentifier = consistentProductId(document.productIdForAuthoriser(this));
                if (documentProductIdentifier != null &&
                        (skuPrefix == null || documentProductIdentifier.startsWith(skuPrefix)) &&
                        document.requiresAuthorisation()) {
                    skuList.add(documentProductIdentifier);
                }
            }
        }
        if (skuList.isEmpty()) {
            Log.log("GooglePlayBilling: no %s skus to query", productType);
            return;
        }

        makeBillingClientRequest(() -> requestSkuDetails(skuList, productType));
    }

    /**
     * Refreshes the cached in-app and subscription SKU details
     */
    void refreshSkuCaches() {
        refreshSkuCache(BillingClient.SkuType.INAPP);
        if (!subscriptionSkus.isEmpty()) {
            refreshSkuCache(BillingClient.SkuType.SUBS);
        }
    }

    /**
     * Disconnects from Google Play and fails any outstanding credentials request
     * <p>
     * Called when the application terminates.
     */
    void removeAuthReferences() {
        disconnectFromGooglePlay();

        while (pendingCredentialsRequests.size() > 0) {
            try {
                pendingCredentialsRequests.get(0).runFailure(-1);
            } catch (Exception e) {
                // failures of the handler are ignored while tearing down
            }
            pendingCredentialsRequests.remove(0);
        }
        processingRequests = false;

    }

    /**
     * Stores a credentialsRequest in a queue for the purchase to be processed asynchronously
     *
     * @param completion handles the success or failure of the Auth produced
     */
    @Override
    public void requestCredentialsForProductIdentifier(String identifier,
                                                       AuthCompletionHandler completion) {

        String consistentProductId = consistentProductId(identifier);
        SkuDetails productDetails = skuDetails(consistentProductId);

        CredentialsRequest credentialsRequest = new CredentialsRequest(consistentProductId, completion);

        // Once the subscription is verified, products it does not grant are rejected unless
        // they are known and purchasable single issues
        if (hasVerifiedSubscription &&
                !subscription.grantsAccessToIdentifier(consistentProductId) &&
                (productDetails == null || skuPrefix == null || !consistentProductId.startsWith(skuPrefix))) {
            credOrAuthFailure(credentialsRequest, productDetails);
        } else if (!hasCredentialsRequestForIdentifier(consistentProductId)) {
            pendingCredentialsRequests.add(credentialsRequest);
            if (!processingRequests) processPendingCredentialRequests();
        }
    }

    /**
     * Handles purchase updates reported by Google Play
     *
     * @param billingResult the result of the purchase workflow
     * @param list          the updated purchases, if any
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> list) {

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list == null) {
                    Log.log("GooglePlayBilling: received updated purchases, but the list was null");
                } else {
                    Log.log("GooglePlayBilling: received updated purchases, returned %d purchases", list.size());
                    if (pendingPurchaseRequest != null && list.size() == 1) {
                        // Assume this is a workflow we started
                        Purchase purchase = list.get(0);
                        processPurchase(purchase);

                        ChangeType changeType;
                        Runnable processResult;
                        String purchaseIdentifier = pendingPurchaseRequest.identifier;
                        if (isSubscriptionProduct(purchaseIdentifier)) {
                            changeType = ChangeType.subscribe;
                            processResult = () -> completePendingPurchase();
                        } else {
                            changeType = ChangeType.purchase;
                            processResult = () -> verifySubscriptionAndResume();
                            pendingPurchaseRequest = null;
                        }
                        queryPurchaseHistory(processResult);
                        NotificationCenter.postNotification("KGAuthChangeNotification", this,
                                buildNotificationDictionary(changeType, purchaseIdentifier, purchase));
                    } else {
                        processPurchases(list);
                    }
                }
                break;
            default:
                Log.log("GooglePlayBilling: received updated purchases - %s", billingResult.getDebugMessage());

                if (pendingPurchaseRequest == null) {
                    break;
                }

                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        pendingPurchaseRequest.runFailure(-2);
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        pendingPurchaseRequest.runFailure(-5);
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."));
                        queryPurchases();
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        pendingPurchaseRequest.runFailureWithoutDisplay(-3);
                        break;
                    default:
                        /// This covers the case where the workflow has failed with any other Google Billing Response code
                        pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."));
                        break;
                }

                String identifier = pendingPurchaseRequest.identifier;
                pendingPurchaseRequest = null;
                if (!isSubscriptionProduct(identifier)) {
                    clearCredentialsRequest(identifier);
                    processPendingCredentialRequests();
                }

                break;
        }
    }

    public String message() {
        return subscription.message();
    }

    public Boolean storeIsAvailable() {
        return billingClientIsReady != null && billingClientIsReady && billingClient != null && billingClient.isReady();
    }

    /**
     * Initiates workflow to allow users to purchase a subscription
     * <p>
     * If valid cached details exist for the subscription and it has not been purchased yet,
     * the flow will attempt to purchase it. Otherwise an Auth Error is displayed.
     *
     * @param subscriptionSku the subscription product identifier
     */
    @Override
    public void subscribe(@NonNull String subscriptionSku) {
        String consistentProductId = consistentProductId(subscriptionSku);
        SkuDetails productDetails = subscriptionProductsCache.get(consistentProductId);

        if (productDetails == null || !isSubscriptionProduct(consistentProductId)) {
            AuthHelper.displayAuthError(new AuthError(-5));
        } else if (hasPurchasedProductIdentifier(consistentProductId)) {
            AuthHelper.displayAuthError(new AuthError(-1));
        } else {
            CredentialsRequest pendingRequest = new CredentialsRequest(consistentProductId,
                    (uid, identifier, pwd, hdrs, error) -> {
                        onSubscribeComplete(uid, identifier, pwd, hdrs, error);
                    });
            initiatePurchase(productDetails, pendingRequest);
        }

    }

    private void onSubscribeComplete(String pk, String productId, String password, Dictionary headers, AuthError authError) {
        if (authError != null) {
            AuthHelper.displayAuthError(authError);
        }
        verifySubscription();
    }

    /**
     * Checks whether a SKU can be purchased on the storefront
     * <p>
     * A product is purchasable if it is a subscription product or single issue purchases are
     * enabled, and its details have been cached
     *
     * @param identifier the product identifier
     */
    public boolean canPurchaseProductIdentifier(String identifier) {
        if (!isSubscriptionProduct(consistentProductId(identifier)) && skuPrefix == null) return false;
        return skuDetails(identifier) != null;
    }

    /**
     * Removes a specified CredentialsRequest
     *
     * @param identifier must not be null
     */
    protected void clearCredentialsRequest(String identifier) {
        for (int i = 0; i < pendingCredentialsRequests.size(); i++) {
            if (pendingCredentialsRequests.get(i).identifier.equalsIgnoreCase(identifier)) {
                pendingCredentialsRequests.remove(i);
                return;
            }
        }
    }

    /**
     * Collects the receipts of the purchase history and the cached purchases
     * @return the receipts as a Base64 encoded JSON array
     */
    @Override
    public String encodedReceiptData() {
        ArrayList<String> orderIds = new ArrayList<>();
        JSONArray receipts = new JSONArray();

        //// Collect all data on purchase history, then on purchases
        for (Iterator<PurchaseHistoryRecord> it = purchaseHistory.values().iterator(); it.hasNext(); ) {
            PurchaseHistoryRecord record = it.next();
            String orderId = record.getSku();
            if (orderIds.contains(orderId)) continue;

            JSONObject receiptPair = new JSONObject();
            try {
                receiptPair.put("r", new JSONObject(record.getOriginalJson()));
                receiptPair.put("s", record.getSignature());
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", record.getSku());
                continue;
            }
            orderIds.add(orderId);
            receipts.put(receiptPair);
        }

        for (Iterator<Purchase> it = purchasesCache.values().iterator(); it.hasNext(); ) {
            Purchase purchase = it.next();
            String orderId = purchase.getSku();
            if (orderIds.contains(orderId)) continue;

            JSONObject receiptPair = new JSONObject();
            try {
                receiptPair.put("r", new JSONObject(purchase.getOriginalJson()));
                receiptPair.put("s", purchase.getSignature());
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", purchase.getSku());
                continue;
            }

            orderIds.add(orderId);
            receipts.put(receiptPair);
        }

        return Base64.encodeToString(receipts.toString().getBytes(), Base64.DEFAULT);
    }

    /**
     * Returns the free trial period for a product identifier, if one exists
     *
     * @param identifier must be non-null
     * @return the period as a string, as specified on Google Play, else null
     */
    @Override
    public String freeTrialPeriod(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? null : productDetails.getFreeTrialPeriod();
    }

    /**
     * Checks whether the purchase history contains a subscription
     * @param subscriptionSku a subscription identifier
     * @return true if the user has or had this subscription
     */
    @Override
    public boolean hasPreviouslyOwned(final String subscriptionSku) {
        return purchaseHistory.get(subscriptionSku) != null;
    }

    /**
     * Checks if current user has paid for the relevant content
     *
     * @param identifier id of the content
     * @return true if a subscription purchase has been made, or the subscription grants access
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String identifier) {
        identifier = consistentProductId(identifier);

        return isSubscriptionProduct(identifier) && purchasesCache.get(identifier) != null ||
                subscription.grantsAccessToIdentifier(identifier);
    }

    /**
     * Returns the introductory price for a product identifier
     *
     * @param identifier must be non-null
     * @return the introductory price as a string, as specified on Google Play, else null
     */
    @Override
    public String introductoryPrice(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? null : productDetails.getIntroductoryPrice();
    }

    /**
     * Checks for the number of introductory pricing cycles
     *
     * @param identifier must be non-null
     * @return the number of cycles, as specified on Google Play, else 0
     */
    @Override
    public int introductoryPriceCycles(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? 0 : productDetails.getIntroductoryPriceCycles();
    }

    /**
     * Retrieves the period of the introductory price, if a period exists
     *
     * @param identifier must be non-null
     * @return the introductory period as a string, as specified on Google Play, else null
     */
    @Override
    public String introductoryPricePeriod(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? null : productDetails.getIntroductoryPricePeriod();
    }

    /**
     * Checks if a valid entitlement exists for any subscription SKUs
     *
     * @return true if a valid entitlement exists for any subscription SKUs or the subscription is active
     */
    @Override
    public boolean isSubscribed() {
        for (String subscriptionId : subscriptionSkus) {
            if (hasPurchasedProductIdentifier(subscriptionId)) return true;
        }
        return subscription.subscriptionActive();
    }

    public boolean isSubscriptionProduct(@NonNull String sku) {
        return subscriptionSkus.contains(consistentProductId(sku));
    }

    /**
     * Returns localized price for SKU
     *
     * @param identifier product identifier to be priced
     * @return the localized price string for the relevant product identifier
     */
    @Override
    public String price(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? null : productDetails.getPrice();
    }

    /**
     * Returns the currency code for the SKU.
     *
     * @param identifier product identifier to be priced
     * @return the currency code associated with the price of the SKU
     */
    @Override
    public String priceCurrency(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? null : productDetails.getPriceCurrencyCode();
    }

    /**
     * Returns the nominal price of the object
     *
     * @param identifier product identifier to be priced
     * @return a double representation of the price, else 0
     */
    @Override
    public double priceValue(@NonNull String identifier) {
        SkuDetails productDetails = skuDetails(identifier);
        return productDetails == null ? 0.0 : ((double) productDetails.getPriceAmountMicros()) / 100000.0;
    }

    /**
     * Requests the credentials for paid content from the server.
     *
     * @param credentialsRequest the Credentials Request to be actioned
     */
    protected void validateAccess(final CredentialsRequest credentialsRequest) {
        String productIdentifier = consistentProductId(credentialsRequest.identifier);
        String encodedReceipt = encodedReceiptData();

        try {
            URL url = URLUtils.URLWithString(String.format(editionCredentialsEndpoint, URLEncoder.encode(productIdentifier, "UTF-8")));

            Log.log("GoogleAuth RequestCredentials %s", String.format(editionCredentialsEndpoint, productIdentifier));

            URLRequest urlRequest = new URLRequest(url);
            urlRequest.setHTTPMethod("POST");

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("receipt", encodedReceipt);
            urlRequest.setHTTPBody(StringUtils.stringDataUsingEncoding(uriBuilder.build().getEncodedQuery(), "UTF-8"));

            new AsynchronousDownloader(urlRequest, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    int errorCode = -1;
                    boolean success = false;
                    String errorMessage = null;

                    if (data != null && error == null) {
                        // The response carries credentials, so only its size is logged
                        Log.log("GoogleAuth RequestedCredentials: %d bytes", data.length);

                        XMLDOMParser xp = new XMLDOMParser(data);
                        String status = xp.stringFromQuery("/error/@status");
                        if (status == null) status = xp.stringFromQuery("/credentials/error/@status");
                        errorMessage = xp.stringFromQuery("/credentials/error/@message");

                        if (status != null && status.length() > 0) {
                            if (status.equalsIgnoreCase("PurchaseCancelled")) {
                                errorCode = -3;
                            } else if (status.equalsIgnoreCase("SubscriptionExpired")) {
                                errorCode = -4;
                            } else {
                                errorCode = -1;
                            }
                        }
                        String userid = xp.stringFromQuery("/credentials/userid");
                        String password = xp.stringFromQuery("/credentials/password");
                        Dictionary headers = xp.dictionaryFromQuery("/credentials/header", "@name");
                        if (userid != null && password != null && userid.length() > 0 && password.length() > 0 ||
                                headers != null && headers.count() > 0) {
                            success = true;
                            credentialsRequest.runSuccess(userid, password, headers);
                            clearCredentialsRequest(productIdentifier);
                        }
                    } else {
                        Log.log("GoogleAuth RequestedCredentials error: %s", error != null ? error.getLocalizedMessage() : "(null)");
                        errorCode = -2;
                    }

                    if (!success) {
                        credentialsRequest.runFailure(errorCode, errorMessage);
                        clearCredentialsRequest(productIdentifier);
                        NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this,
                                buildNotificationDictionary(ChangeType.error, productIdentifier, null));

                    }

                    processPendingCredentialRequests();
                }
            });
        } catch (UnsupportedEncodingException err) {
            // Not possible that this exception occurs since UTF-8 supported
        }
    }

    protected static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, Object extra) {
        return buildNotificationDictionary(type, null, extra);
    }

    /**
     * Sets up notification details
     *
     * @param type       this may be an error, a change in product entitlement or overall
     *                   access to Auth provider
     * @param identifier this may be the sku whose state has been updated, if at all
     * @param extra      additional info involved in the operation, if any
     * @return the notification details
     */
    private static Dictionary buildNotificationDictionary(Authorisation.ChangeType type,
                                                          String identifier, Object extra) {

        Dictionary dict = new Dictionary();
        dict.setObject("Google Play", "provider");
        if (identifier != null) {
            dict.setObject(identifier, "identifier");
        }

        dict.setObject(type, "type");
        if (extra != null) {
            dict.setObject(extra, "extra");
        }

        return dict;
    }

    /**
     * Connects to Google Play Billing
     *
     * @param completion the code to run on completion of the billing client connection
     */
    private void connectToGooglePlay(@NonNull Runnable completion) {
        if (storeIsAvailable()) {
            completion.run();
            return;
        } else if (billingClient == null) {
            billingClient = BillingClient.newBuilder(Application.context())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClientIsReady = false;
        }

        // A null readiness means a connection attempt is in progress, so try again shortly
        if (billingClientIsReady == null) {
            Dispatch.performSelectorAfterDelay(this, "connectToGooglePlay", completion, 0.2f);
            return;
        }

        billingClientIsReady = null;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClientIsReady = true;
                    Log.log("GooglePlayBilling: service has connected");
                    completion.run();
                } else {
                    billingClientIsReady = false;
                    Log.log("GooglePlayBilling: service connection could not be made - %s", billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientIsReady = false;
                Log.log("GooglePlayBilling: service was disconnected");
            }
        });
    }

    /**
     * Verifies a purchase; every purchase is currently accepted
     */
    private boolean verifyPurchase(@NonNull Purchase purchase) {
            return true;
    }

    /**
     * Passes purchases to the Auth system so that it can process the purchases and digital item
     * entitlement
     *
     * @param purchases   the collection of receipts for a certain subscription status
     * @param productType the product type that was queried (inapp or subs). If null, the
     *                    purchases cache will be cleared prior to processing
     */
    private void processPurchases(@NonNull List<Purchase> purchases,
                                  @Nullable String productType) {
        if (productType == null) {
            //// Reset purchases cache, based on this query
            purchasesCache.clear();
        } else {
            HashMap<String, SkuDetails> hashMap =
                    productType.equals(BillingClient.SkuType.INAPP) ?
                            inAppPurchasesProductsCache : subscriptionProductsCache;
            for (Purchase purchaseObj : purchases) {
                String orderId = purchaseObj.getSku();
                if (hashMap.get(orderId) != null) {
                    //// Reset purchases cache for this item's category
                    purchasesCache.remove(orderId);
                }
            }
        }

        for (Purchase purchaseObj : purchases) {
            processPurchase(purchaseObj);
        }
        NotificationCenter.postNotification("KGAuthChangeNotification", this,
                buildNotificationDictionary(ChangeType.restore, null));
    }

    /**
     * Handles the server's response to the subscription verification
     */
    private void handleVerificationResponse(Runnable completion,
                                            URLResponse response,
                                            byte[] data,
                                            Exception error) {

        if (data != null && error == null) {
            Log.log("GoogleAuth VerifyingSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));
            hasVerifiedSubscription = true;

            XMLDOMParser xp = new XMLDOMParser(data);
            String state = null;
            if (xp.stringFromQuery("/subscription") == null) {
                Log.log("GoogleAuth: invalid response from server");
                NotificationCenter.postNotification("KGAuthChangeNotification", this,
                        buildNotificationDictionary(ChangeType.error, null));
                if (completion != null) completion.run();
                return;
            }

            if (xp.stringFromQuery("/subscription/userinfo") != null) {
                subscription.setUserInfo(xp.categoriesFromQuery("/subscription/userinfo/category"));
            }

            subscription.setSubscriptionMessage(xp.stringFromQuery("/subscription/@message"));

            state = xp.stringFromQuery("/subscription/@state");
            if (state == null) {
                Log.log("GoogleAuth: invalid response from server, no state attribute");
                NotificationCenter.postNotification("KGAuthChangeNotification", this,
                        buildNotificationDictionary(ChangeType.error, null));
                if (completion != null) completion.run();
                return;
            }

            subscription.setSubscriptionActive(state.equalsIgnoreCase("active"));

            if (xp.stringFromQuery("/subscription/issues") == null) {
                subscription.setIssues(null);
            } else {
                ArrayList<String> issues = xp.stringsFromXPath("/subscription/issues/issue");
                if (issues == null) issues = new ArrayList<>();

                Log.log("GoogleAuth: user has access to %d issues via subscription", issues.size());

                ArrayList<String> userIssues = new ArrayList<>();
                for (String issue : issues) {
                    userIssues.add(issue.toLowerCase().trim());
                }
                subscription.setIssues(userIssues);
            }

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));
        } else {
            Log.log("GoogleAuth: error: %s", error != null ?
                    error.getLocalizedMessage() : "(null)");

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));

        }

        if (completion != null) completion.run();
    }

    private void launchBillingFlow(SkuDetails details) {
        // The result of this workflow is delivered to onPurchasesUpdated,
        // as this class is the PurchasesUpdatedListener of the billing client
        BillingFlowParams bfParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        billingClient.launchBillingFlow(Application.topActivity(), bfParams);
    }

    /**
     * Finds relevant details for purchases for specific SKUs and a relevant product type
     *
     * @param skuList     the SKUs to query
     * @param productType must be either inapp, or subs
     */
    private void requestSkuDetails(ArrayList skuList, String productType) {
        SkuDetailsParams.Builder paramsObj = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(productType);
        billingClient.querySkuDetailsAsync(paramsObj.build(), (billingResult, skuDetails) -> onSkuDetailsResponse(productType, billingResult, skuDetails));
    }

    /**
     * Fails a credentials request that cannot be served
     *
     * @param credentialsRequest the request that has risen from the Auth system
     * @param skuDetails         the product details as listed by the Google Store, or null if unknown
     */
    private void credOrAuthFailure(CredentialsRequest credentialsRequest, SkuDetails skuDetails) {
        if (skuDetails == null) {
            credentialsRequest.runFailure(-6);
        } else {
            credentialsRequest.runFailure(-5);
        }
    }

    /**
     * Returns a kind string indicating the type of Auth represented by this object
     *
     * @return a kind string
     */
    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/google";
    }

    /**
     * Returns the collated info for the user
     *
     * @return the collated info for the user, or null
     */
    public
    @Nullable
    Dictionary userInfo() {
        return subscription.userInfo();
    }

    /**
     * Returns the duration of a subscription for a subscription identifier
     *
     * @param subscriptionIdentifier the subscription product identifier
     * @return the length of the subscription period as a string, as specified on Google Play, else null
     */
    @Override
    public String subscriptionPeriod(@NonNull String subscriptionIdentifier) {
        SkuDetails productDetails = skuDetails(subscriptionIdentifier);
        return productDetails == null ? null : productDetails.getSubscriptionPeriod();
    }

    /**
     * Configure the cart item attributes relevant to the Google Play purchase / subscription flow
     *
     * @param baseUrl          base URL of the server that verifies subscriptions and issues edition credentials
     * @param skuPrefix        prefix of single issue product identifiers, or null if single issue
     *                         purchases are not enabled
     * @param subscriptionSkus subscription product identifiers
     * @param deviceIdentity   identity appended to the edition credentials request, if any
     */

    public GoogleAuthorisation(@NonNull String baseUrl,
                               @Nullable String skuPrefix,
                               @NonNull ArrayList<String> subscriptionSkus,
                               @Nullable String deviceIdentity) {

        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(baseUrl.endsWith("/") ? "" : "/");
        verifyEndpoint = sb + "verify_subscription";

        // The replacement format is for the product identifier being queried.
        // The uuid is appended after the format placeholder
        editionCredentialsEndpoint = sb + "edition_credentials?sku=%s";
        if (deviceIdentity != null && deviceIdentity.length() != 0) {
            try {
                editionCredentialsEndpoint += "&uuid=" + URLEncoder.encode(deviceIdentity, "UTF-8");
            } catch (UnsupportedEncodingException err) {
                // Not possible that this exception occurs since UTF-8 supported
            }
        }

        if (skuPrefix != null) {
            this.skuPrefix = consistentProductId(skuPrefix);
        } else {
            Log.log("GooglePlay: Single issue purchases are not enabled in the config");
        }

        this.subscriptionSkus = subscriptionSkus;
        if (subscriptionSkus.isEmpty()) {
            Log.log("GooglePlay: Subscription purchases are not enabled in the config");
        }

        connectToGooglePlay(() -> refreshAfterConnect());

        NotificationCenter.addObserver(this, "refreshData", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "refreshSkuCaches", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "removeAuthReferences", Application.WillTerminateNotification, null);
    }
}

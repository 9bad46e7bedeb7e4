package com.altero.pugpig.net.auth;

import androidx.annotation.NonNull;

/**
 * Interface for a subscription authoriser that utilises the available app stores as the means to grant access
 */
public interface StoreSubscriptionAuthorization extends Authorisation {
    /**
     * Kick off the subscription process for the given product identifier
     * @param productIdentifier the id of the product
     */
    void subscribe(@NonNull String productIdentifier);

    /**
     * If the given product was previously owned
     * @param productIdentifier the id of the product
     * @return true if it was previously owned; false otherwise
     */
    boolean hasPreviouslyOwned(@NonNull String productIdentifier);

    /**
     * If the user is subscribed to any subscription on this provider
     * @return true if they are; false otherwise
     */
    boolean isSubscribed();

    /**
     * Receipt data for this store's purchases, as a single encoded string.
     */
    String encodedReceiptData();    // Encoded receipt data

    /**
     * Price details are looked up per product identifier. price gives display text, while
     * priceValue and priceCurrency give the amount and currency separately.
     */
    String price(@NonNull String productIdentifier);

    double priceValue(@NonNull String productIdentifier);

    String priceCurrency(@NonNull String productIdentifier);

    String freeTrialPeriod(@NonNull String productIdentifier);

    String subscriptionPeriod(@NonNull String productIdentifier);

    /**
     * An introductory offer is described by its price, period and number of cycles.
     */
    String introductoryPrice(@NonNull String productIdentifier);

    String introductoryPricePeriod(@NonNull String productIdentifier);

    int introductoryPriceCycles(@NonNull String productIdentifier);
}

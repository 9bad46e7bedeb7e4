/*
 * Builds the list of store subscriptions from configuration dictionaries and exposes the ones
 * marked available. The constructor reads each config once and keeps only entries with a non-empty
 * Identifier. Each kept entry adds its identifier to subscriptionSkus and a
 * KGMultipleStoreSubscription to subscriptions, so both lists share one order.
 * availableSubscriptions filters that list on every call.
 */
package com.altero.pugpig.net.auth;

import androidx.annotation.NonNull;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class KGMultipleStoreSubscriptionProvider {

    StoreSubscriptionAuthorization authorisationHandler;

    private ArrayList<KGMultipleStoreSubscription> subscriptions = new ArrayList<KGMultipleStoreSubscription>();

    /**
     * Valid product IDs for payments
     */
    ArrayList<String> subscriptionSkus = new ArrayList<String>();

    String store;

    KGMultipleStoreSubscriptionProvider(@NonNull String store, @NonNull ArrayList<Dictionary> subscriptionConfigs) {
        // The store name is kept lowercased, so "Google" and "google" end up as the same value.
        this.store = store.toLowerCase();

        for (Dictionary subConfig : subscriptionConfigs)
        {
            String identifier = (String)subConfig.objectForCaseInsensitiveStringKey("Identifier");
            if (identifier != null && !identifier.isEmpty())
            {
                subscriptionSkus.add(identifier);
                // Available defaults to true: a subscription is hidden only when the key is
                // present and boolForKey reads it as false. A config without the key counts as
                // available.
                boolean available = (subConfig.objectForCaseInsensitiveStringKey("Available") == null || subConfig.boolForKey("Available"));
                String name = (String)subConfig.objectForCaseInsensitiveStringKey("Name");
                subscriptions.add(new KGMultipleStoreSubscription(identifier, name, available));
            }
        }
    }

    /**
     * Builds a new list on each call, in config order, so callers can change the result without
     * touching subscriptions.
     */
    ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        ArrayList<KGMultipleStoreSubscription> result = new ArrayList<>();
        for (KGMultipleStoreSubscription subscription : subscriptions) {
            if (!subscription.available) {
                continue;
            }
            result.add(subscription);
        }
        return result;
    }
}

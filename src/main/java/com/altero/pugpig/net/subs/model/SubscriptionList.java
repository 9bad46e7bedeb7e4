/*
 * Holds one region's offer and default subscriptions and picks the first offer, in list order,
 * that passes all four OfferSubscription restriction checks.
 */
package com.altero.pugpig.net.subs.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionList {
    @SerializedName("Offer")
    public List<OfferSubscription> offerSubs = new ArrayList<>();

    @SerializedName("Default")
    public List<DefaultSubscription> defaultSubs = new ArrayList<>();

    /**
     * Returns null when offerSubs is empty or no offer passes; defaultSubs is never consulted
     * here.
     */
    public OfferSubscription getAvailableOffer(String store, String device, String campaign, String deepLink) {
        for (OfferSubscription offer : offerSubs) {
            if (offer.isAvailable(store, device, campaign, deepLink)) {
                return offer;
            }
        }
        return null;
    }
}

package com.altero.pugpig.net.subs.model;

import com.google.gson.annotations.SerializedName;

/**
 * An offer from the "Offer" list, usable only when every restriction list that is present accepts
 * the caller's values.
 */
public class OfferSubscription extends Subscription{
    @SerializedName("Restrictions")
    public Restrictions restrictions;

    /**
     * Checks run in order: store, device, campaign, deep link. The first failure skips the rest. A
     * list that is empty, null or headed by NO_RESTRICTION accepts any value, including null.
     */
    public boolean isAvailable(String store, String device, String campaign, String deepLink) {
        // Check if the current store satisfies restrictions
        boolean storeIsOk = true;
        if(restrictions.hasRestrictions(restrictions.store)) {
            storeIsOk = restrictions.itemSatisfyRestrictions(store, restrictions.store);
        }

        // If the store is ok check the Device restriction, otherwise the result stays false
        boolean deviceIsOk = storeIsOk;
        if(storeIsOk && restrictions.hasRestrictions(restrictions.device)) {
            deviceIsOk = restrictions.itemSatisfyRestrictions(device, restrictions.device);
        }

        // If the device is ok check the Campaign restriction, otherwise the result stays false
        boolean campaignIsOk = deviceIsOk;
        if(deviceIsOk && restrictions.hasRestrictions(restrictions.campaign)) {
            campaignIsOk = restrictions.itemSatisfyRestrictions(campaign, restrictions.campaign);
        }

        // If the Campaign is ok check the DeepLinking restriction, otherwise the result stays false
        boolean deepLinkIsOk = campaignIsOk;
        if (campaignIsOk && restrictions.hasRestrictions(restrictions.deepLinking)) {
            deepLinkIsOk = restrictions.itemSatisfyRestrictions(deepLink, restrictions.deepLinking);
        }

        // At this point the deepLinkIsOk only is ok if all the restrictions are ok
        return deepLinkIsOk;
    }
}

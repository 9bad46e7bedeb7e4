/*
 * Reads the shared purchases manager's store subscription authorisation to list the available
 * subscription products and to find which one the user bought. Both methods return an empty list
 * or null when that authorisation is absent.
 */
package com.altero.pugpig.net.auth;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthUtils {

    /**
     * Each available subscription becomes a map with product_id set to its SKU, type fixed to
     * duration and name set to its description; unavailable ones are skipped.
     */
    public static ArrayList<HashMap<String, String>> getSubscriptionVariants () {

        ArrayList<HashMap<String,String>> mpas = new ArrayList<HashMap<String,String>>();
        PPPurchasesManager ppsManager = PPPurchasesManager.sharedManager();

        KGMultipleStoreSubscriptionAuthorisation auth = ppsManager.appStoreSubsAuth;

        if (auth != null) {
            for(KGMultipleStoreSubscription sub : auth.availableSubscriptions()){
                if (sub.available) {
                    HashMap<String,String> mpa = new HashMap<String,String>();
                    mpa.put("product_id", sub.sku);
                    mpa.put("type", "duration");
                    mpa.put("name", sub.description);
                    mpas.add(mpa);
                }
            }
        }

        return mpas;

    }

    /**
     * The store subscription product the user holds, or null.
     */
    public static String purchasedSubscriptionId() {
        // Returns the first SKU, in availableSubscriptions order, that has a recorded purchase,
        // and only when isSubscribed is true.
        KGMultipleStoreSubscriptionAuthorisation auth = PPPurchasesManager.sharedManager().appStoreSubsAuth;
        if (auth != null && auth.isSubscribed()) {
            for (KGMultipleStoreSubscription sub : auth.availableSubscriptions()) {
                if (auth.hasPurchasedProductIdentifier(sub.sku)) {
                    return sub.sku;
                }
            }
        }
        return null;
    }

}

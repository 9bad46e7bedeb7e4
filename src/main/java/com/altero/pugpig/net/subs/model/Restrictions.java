/*
 * Holds allow-lists, filled by Gson, for four dimensions that OfferSubscription checks an offer
 * against. A dimension whose list is null, is empty or starts with NO_RESTRICTION accepts any
 * value. Any other list must contain the value, compared without regard to case.
 */
package com.altero.pugpig.net.subs.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Restrictions {
    public static final String NO_RESTRICION = "NO_RESTRICTION";

    @SerializedName("Store")
    public List<String> store = new ArrayList<>();

    @SerializedName("Device")
    public List<String> device = new ArrayList<>();

    @SerializedName("Campaign")
    public List<String> campaign = new ArrayList<>();

    @SerializedName("DeepLinking")
    public List<String> deepLinking = new ArrayList<>();

    /**
     * Only the first entry is compared with NO_RESTRICION, so ["NO_RESTRICTION", "x"] still counts
     * as having no restriction.
     */
    public boolean hasRestrictions(List<String> restrictions){
        if(restrictions!=null && restrictions.size()>0 && !restrictions.get(0).equalsIgnoreCase(NO_RESTRICION)){
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive membership test: the value "TABLET" against ["phone", "tablet"] gives true.
     * A null value always gives false.
     */
    public boolean itemSatisfyRestrictions(String value, List<String> restrictions) {
        boolean exists = false;
        if(value!=null) {
            for (String restriction : restrictions) {
                if (value.equalsIgnoreCase(restriction)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }
}

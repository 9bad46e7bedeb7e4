/*
 * Top-level subscription config read by Gson, with one SubscriptionList per region key. A key
 * missing from the JSON leaves its field null.
 */
package com.altero.pugpig.net.subs.model;

import com.google.gson.annotations.SerializedName;
import com.altero.pugpig.content.model.Region;

public class SubscriptionModel {

    @SerializedName("EU")
    public SubscriptionList EU;

    @SerializedName("UK")
    public SubscriptionList UK;

    @SerializedName("AP")
    public SubscriptionList AP;

    @SerializedName("LA")
    public SubscriptionList LA;

    @SerializedName("ME")
    public SubscriptionList ME;

    @SerializedName("NA")
    public SubscriptionList NA;


    @SerializedName("IN")
    public SubscriptionList IN;

    /**
     * A region with no case below falls through to the UK list. A listed region whose field is
     * null returns null, not the UK list.
     */
    public SubscriptionList getSubsListByRegion(Region region) {
        switch (region) {
            case EU: return EU;
            case UK: return UK;
            case AP: return AP;
            case LA: return LA;
            case ME: return ME;
            case NA: return NA;
        }
        return UK; // As a fallback give UK subs
    }
}

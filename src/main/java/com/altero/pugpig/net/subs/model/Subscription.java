/*
 * Base entry for offers and defaults, with label and productId filled by Gson.
 */
package com.altero.pugpig.net.subs.model;

import com.google.gson.annotations.SerializedName;

public class Subscription {

    @SerializedName("label")
    public String label;

    @SerializedName("productId")
    public String productId;
}

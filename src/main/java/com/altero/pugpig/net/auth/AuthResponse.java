/*
 * Gson model that maps single-letter JSON keys to fields, with a toString listing every field for
 * logging.
 */
package com.altero.pugpig.net.auth;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("u")
    public String userId;
    @SerializedName("t")
    public String t;
    @SerializedName("h")
    public String h;
    /**
     * A missing s key leaves subscriber at false, the boolean default.
     */
    @SerializedName("s")
    public boolean subscriber;
    @SerializedName("i")
    public String i;
    @SerializedName("r")
    public String roles;

    @Override
    public String toString() {
        return String.format("[userId: %s, t: %s, h: %s, subscriber: %s, i: %s, roles: %s]", userId, t, h, subscriber, i, roles);
    }
}

/*
 * Gson-mapped user record whose fields are serialised under single-letter JSON keys; fromString
 * parses such JSON, and toJson writes it back out with the same keys.
 */
package com.altero.pugpig.net.auth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public final class User {

    private static final String TAG = "User";

    @SerializedName("i")
    public String identifier;

    @SerializedName("u")
    public String username;

    @SerializedName("s")
    public String signature;

    @SerializedName("t")
    public String timestamp;

    @SerializedName("h")
    public String hash;

    /**
     * Malformed JSON is logged as a warning and yields null, so callers must handle a null User.
     */
    public static User fromString(String json) {
        try {
            return new Gson().fromJson(json, User.class);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "Invalid User string!");
            return null;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}

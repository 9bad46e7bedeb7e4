/*
 * Gson target for a JSON body carrying a "token" string.
 */
package com.altero.pugpig.net.auth;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    @SerializedName("token")
    public String token;

}

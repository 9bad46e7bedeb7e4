/*
 * Gson-mapped reply to a CRN activation request: a validity flag and message.
 */
package com.altero.pugpig.net.auth;

import com.google.gson.annotations.SerializedName;

public class ActivateCRNResponse {
    @SerializedName("valid")
    public Boolean valid;

    @SerializedName("message")
    public String message;
}

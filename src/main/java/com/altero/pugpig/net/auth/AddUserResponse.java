/*
 * Gson-mapped reply carrying the user as a JSON string, parsed on demand.
 */
package com.altero.pugpig.net.auth;

import com.google.gson.annotations.SerializedName;

public class AddUserResponse {
    @SerializedName("user")
    public String userJson;

    public User getUser() {
        return User.fromString(userJson);
    }
}

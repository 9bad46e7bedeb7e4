/*
 * Holds one user's login values. getDict exposes only the email and the plain password, under the
 * keys "email" and "password"; the other fields are stored but are not put into that dictionary.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Auth helper class
 */

public class UserCredentials {
    public String email;
    public String plainPswd;
    public String md5Pswd;
    public String token;
    public String tokenTs;
    public String userId;
    public String userJson;

    public UserCredentials(String email, String plainPswd, String md5Pswd, String token, String tokenTs, String userId, String userJson) {
        this.email = email;
        this.plainPswd = plainPswd;
        this.md5Pswd = md5Pswd;
        this.token = token;
        this.tokenTs = tokenTs;
        this.userId = userId;
        this.userJson = userJson;
    }

    /**
     * A new dictionary is built on each call, so editing it does not change this object's fields.
     */
    public Dictionary getDict(){
        Dictionary dict = new Dictionary();
        dict.setObject(email, "email");
        dict.setObject(plainPswd, "password");
        return dict;
    }

}

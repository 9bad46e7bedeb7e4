/*
 * Retrofit interface for the account API, resolved against the base URL given to initApi;
 * AuthManager creates it and enqueues each call. The token and timestamp used for
 * getApplicationToken's result are what addUser needs as token and ts. getApplicationToken and
 * getAuthorized send query parameters and addUser and activateCRN send form fields. getAuthorized
 * returns the raw body, while the others return typed response models.
 */
package com.altero.pugpig.net.auth;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface AuthService {

    /**
     * AuthManager passes the uppercased MD5 token, the timestamp in seconds, a fixed id, "android"
     * and an empty muid.
     */
    @GET("economist.getApplicationToken")
    @Headers("content-type: application/x-www-form-urlencoded")
    Call<TokenResponse> getApplicationToken(@Query("id") String id,
                                          @Query("ts") String ts,
                                          @Query("mpid") String mediaPlatformId,
                                          @Query("mpt") String platform,
                                          @Query("muid") String uuid);

    /**
     * Each parameter is sent as a form field; AuthManager sends empty strings for g, y, u5 and uu
     * and the same Y or N value for both eo and eg.
     */
    @POST("economist.addUser")
    @Headers("content-type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    Call<AddUserResponse> addUser(@Field("token") String token,
                            @Field("ts") String ts,
                            @Field("e") String email,
                            @Field("p") String password,
                            @Field("c") String countryCode,
                            @Field("g") String gender,
                            @Field("y") String yearOfBirth,
                            @Field("gn") String givenName,
                            @Field("fn") String familyName,
                            @Field("eo") String emailOptIn,
                            @Field("eg") String emailGeneralOptIn,
                            @Field("u5") String sharedSecret,
                            @Field("uu") String userId);

    /**
     * Retrofit omits query parameters passed as null, and AuthManager passes null for u, r, ad,
     * itr and verbose while u5 gets the device key and uu the Android ID.
     */
    @GET("economist.getAuthorized")
    @Headers("Accept: application/json")
    Call<ResponseBody> getAuthorized(@Query("token") String token,
                                    @Query("ts") String ts,
                                    @Query("u") String userId,
                                    @Query("e") String email,
                                    @Query("p") String hashedPassword,
                                    @Query("r") String roles,
                                    @Query("u5") String u5,
                                    @Query("uu") String uu,
                                    @Query("ad") String ad,
                                    @Query("itr") String itr,
                                    @Query("verbose") String verbose);

    /**
     * In AuthManager.activateCRN the u field receives the user JSON.
     */
    @POST("economist.activateCRN")
    @Headers("Accept: application/json")
    @FormUrlEncoded
    Call<ActivateCRNResponse> activateCRN(@Field("token") String token,
                           @Field("ts") String ts,
                           @Field("u") String userId,
                           @Field("crn") String key);

}

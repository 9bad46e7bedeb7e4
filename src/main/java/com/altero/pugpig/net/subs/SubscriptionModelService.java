/*
 * Retrofit endpoints relative to the subs base URL. The first GET loads the subscription model
 * from subs2.json. One form POST sends the purchase payload to app/google, and another claims an
 * order, with the orderId placed in the path and the user JSON and device payload sent as fields.
 */
package com.altero.pugpig.net.subs;

import com.altero.pugpig.net.subs.model.SubscriptionModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface SubscriptionModelService {
  @GET("subs2.json")
  Call<SubscriptionModel> getSubscriptionModel();

  @Headers("Accept: application/json")
  @FormUrlEncoded
  @POST("app/google")
  Call<ResponseBody> subscriptionComplete(@Field("payload") String payload);

  @Headers("Accept: application/json")
  @FormUrlEncoded
  @POST("app/google/{orderId}/claim")
  Call<ResponseBody> subscriptionClaim(@Path("orderId") String orderId,
                                       @Field("userjson") String user,
                                       @Field("payload") String payload);
}

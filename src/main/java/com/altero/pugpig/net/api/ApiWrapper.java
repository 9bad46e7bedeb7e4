package com.altero.pugpig.net.api;

import android.content.Context;
import android.text.TextUtils;

import uk.co.priraro.application.EconomistApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the managers that talk to a JSON web API through Retrofit. Subclasses call initApi
 * from their constructor and create their service interfaces from {@link #retrofit}.
 */
public abstract class ApiWrapper {

    protected Retrofit retrofit;

    protected void initApi(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * The URL set in the string resource, or the given default when the resource is empty.
     */
    protected static String setting(int resId, String defaultUrl) {
        Context context = EconomistApplication.getContext();
        String url = context != null ? context.getString(resId) : null;
        return TextUtils.isEmpty(url) ? defaultUrl : url;
    }
}

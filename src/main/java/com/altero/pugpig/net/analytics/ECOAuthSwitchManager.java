/*
 * Switches the active auth provider configuration based on a stored flag, and refreshes that flag
 * from a remote JSON file. init first applies the flag saved on an earlier run: when on, the
 * matching provider config is replaced by the SwizzledAuth entry and stored as the active list;
 * when off, any stored active list is removed. It then fetches flagsURL asynchronously and only
 * saves the new flag, so a change takes effect on the next init.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.UserDefaults;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ECOAuthSwitchManager extends KGAnalyticsContext {

    /**
     * UserDefaults key under which the remote flag is persisted between launches.
     */
    private static String ECOAuthSwitchManagerSwitchKey = "ECOAuthSwitchManager.enabled";

    private static void disableAuthSwitch() {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(false, ECOAuthSwitchManagerSwitchKey);
        userDefaults.synchronize();
    }

    /**
     * Removing the stored list also lets a later enabled run swizzle again, because swizzleAuths
     * skips any run where the list already exists.
     */
    private void disableSwizzle() {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.remove("KGActiveAuthProviderList");
        userDefaults.synchronize();
    }

    private static void enableAuthSwitch() {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(true, ECOAuthSwitchManagerSwitchKey);
        userDefaults.synchronize();
    }

    private static boolean switchIsEnabled() {
        UserDefaults userDefaults = new UserDefaults();
        return userDefaults.boolForKey(ECOAuthSwitchManagerSwitchKey);
    }

    /**
     * Replaces the Economist auth provider config with the swizzled one and clears the
     * cached auth state of that provider.
     */
    private void swizzleAuths(@NonNull Dictionary swizzledAuth) {
        final UserDefaults userDefaults = new UserDefaults();

        // Any stored list that deserializes stops the swizzle, so repeated enabled launches write
        // the list only once.
        if (PPJSONSerialization.deserializeArrayList(userDefaults.stringForKey("KGActiveAuthProviderList")) != null) {
            return; // the user has cached config, not going to swizzle it for them.
        }

        ArrayList<Object> newAuthConfigs = new ArrayList<>();
        boolean dirty = false;
        // Builds a replacement list from the shipped providers; non-Dictionary entries are skipped
        // and so do not appear in the stored list.
        for (Object providerObject : PPConfig.sharedConfig().authProviders()) {
            if (!(providerObject instanceof Dictionary)) {
                continue;
            }
            Dictionary providerConfig = (Dictionary) providerObject;
            String name = providerConfig.stringForKey("Name");
            String endpoint = providerConfig.stringForKey("Endpoint");
            // Only a provider matching the fixed name case-insensitively, and whose endpoint ends
            // in the subs path with or without the trailing slash, is replaced by swizzledAuth.
            if (name != null && endpoint != null
                && name.equalsIgnoreCase("economist")
                && (endpoint.endsWith("/subs/economist_subs/") || endpoint.endsWith("/subs/economist_subs"))) {
                newAuthConfigs.add(swizzledAuth);
                dirty = true;
                continue;
            }
            newAuthConfigs.add(providerObject);
        }

        // Nothing is stored when no provider matched, so the shipped config stays active.
        if (dirty) {
            String serializedAuthConfig = PPJSONSerialization.serialize(newAuthConfigs);
            userDefaults.setObject(serializedAuthConfig, "KGActiveAuthProviderList");
            // Remove LocalStorage cache
            userDefaults.remove(String.format("%s%s", "KGPPAuthToken", "Economist"));
            userDefaults.remove(String.format("%s%s", "KGPPGlobalCredentials", "Economist"));
            userDefaults.remove(String.format("%s%s", "KGPPSubscriptionActive", "Economist"));
            userDefaults.remove(String.format("%s%s", "KGPPSubscriptionMessage", "Economist"));
            userDefaults.remove(String.format("%s%s", "KGPPUserInfo", "Economist"));
            userDefaults.remove(String.format("%s%s", "KGPPAllowedIssues", "Economist"));
            userDefaults.remove(String.format("%s%s", "KGPPLastUpdateFailedTimestamp", "Economist"));
            userDefaults.synchronize();
        }
    }

    @Override
    public Object init(final Dictionary config) {

        String logTag = "ECOAuthSwitchManager: ";

        if (switchIsEnabled()) {
            Log.log(logTag + "Auth switch is enabled, switching auth config");
            Dictionary swizzledAuth = (Dictionary) config.objectForCaseInsensitiveStringKey("SwizzledAuth");
            swizzleAuths(swizzledAuth);
        } else {
            Log.log(logTag + "Auth switch is disabled, not switching auth config");
            disableSwizzle();
        }

        OkHttpClient client = new OkHttpClient();

        // A missing or empty flagsURL skips the fetch; either way init returns the superclass
        // result.
        final String url = config.stringForKey("flagsURL");
        if (TextUtils.isEmpty(url)) {
            Log.log(logTag + "No flagsURL in config");
            return super.init(config);
        } else {
            Request request = new Request.Builder().url(url).build();
            // enqueue runs the callback on an OkHttp worker thread after init has returned, so its
            // result cannot change the config applied in this call.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures are ignored; the stored switch state stays as it is.
                }

                @Override
                public void onResponse(Call call, Response response) {

                    if (response == null) {
                        return;
                    }

                    Boolean flagEnabled = null;
                    try {
                        // A body that is not JSON, or lacks a boolean enable_fcx_auth_android,
                        // raises JSONException and leaves the stored switch unchanged.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        flagEnabled = jsonObject.getBoolean("enable_fcx_auth_android");
                    } catch (IOException ioException) {
                        Log.log(logTag + "%s", ioException.toString());
                        return;
                    } catch (JSONException jsonException) {
                        Log.log(logTag + "%s", jsonException.toString());
                        return;
                    }
                    if (flagEnabled == null) {
                        Log.log(logTag + "Could not read 'enable_fcx_auth_android' in economist_auth_flags.json to switch auth");
                    } else if (flagEnabled) {
                        Log.log(logTag + "Enabling auth switch");
                        enableAuthSwitch();
                    } else {
                        Log.log(logTag + "Disabling auth switch");
                        disableAuthSwitch();
                    }
                }
            });
            return super.init(config);
        }
    }
}

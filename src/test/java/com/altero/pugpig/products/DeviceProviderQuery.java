/*
 * Replaces PackageManager.queryContentProviders in Robolectric tests that list it in their
 * shadows, as ImageAndBrowserTest does. It reads the app's own package info with its provider
 * entries and keeps those whose process matches, so code that looks up providers at runtime sees
 * the manifest's providers.
 */
package com.altero.pugpig.products;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * PackageManager.queryContentProviders as a device answers it (Robolectric answers null): the
 * app's manifest providers that run in the given process.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DeviceProviderQuery extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        // Matching providers are collected into a new list on each call.
        List<ProviderInfo> result = new ArrayList<>();
        try {
            String name = RuntimeEnvironment.getApplication().getPackageName();
            // A null processName keeps every provider; uid and flags play no part in the answer.
            for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, PackageManager.GET_PROVIDERS).providers)
                if (processName == null || processName.equals(provider.processName)) result.add(provider);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, and a failure is rethrown unchecked because the
            // overridden method declares no checked exception.
            throw new IllegalStateException(e);
        }
        return result;
    }
}

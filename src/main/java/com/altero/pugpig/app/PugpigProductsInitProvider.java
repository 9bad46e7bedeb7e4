package com.altero.pugpig.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.Nullable;

import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.sounds.PPAudioNotificationDelegate;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.util.Objects;

/**
 * Activates libary for Products scenario
 */
public class PugpigProductsInitProvider extends ContentProvider {

    /**
     * Active only in STRICT_MODE builds. The thread policy permits disk reads and writes, so only
     * other violations flash the screen and log.
     */
    private void strictModeChecks()
    {
        if (BuildConfig.STRICT_MODE) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyFlashScreen ()
                    .penaltyLog()
                    .permitDiskReads()
                    .permitDiskWrites()
                    .build());


            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder()
                    .detectActivityLeaks()
                    .detectLeakedClosableObjects()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog();

            // Cleartext detection needs API 23. Content URIs without permission need API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.detectCleartextNetwork();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.detectContentUriWithoutPermission();
            }

            builder.detectLeakedRegistrationObjects();

            builder.detectFileUriExposure();

            StrictMode.setVmPolicy(builder.build());
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        // Make sure the provider's ProviderInfo is properly specified.
        Objects.requireNonNull(info, "PugpigProductsInitProvider ProviderInfo cannot be null.");
        // This authority is what results when the app lacks its own applicationId. Two installed
        // apps can't share a provider authority, so startup fails here rather than at install.
        if ("com.altero.pugpig.products.lib.pugpig.products.init".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build.gradle.");
        }
        super.attachInfo (context, info);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public @Nullable
    String getType(Uri uri) {
        return null;
    }

    @Override
    public @Nullable Uri insert(Uri uri, ContentValues values) {
        return null;
    }


    /**
     * Order matters. The sandbox cleanup runs before Application.initialise, and the audio player
     * and AppDelegate are set up only after it. Returning true marks the provider as loaded.
     */
    @Override
    public boolean onCreate() {

        // Check for any unsafe code and some other performance checks
        strictModeChecks();

        initPugpigProducts(getContext());

        return true;
    }

    // Set as the set-up starts, so it runs once per process even when it is re-entered.
    private static boolean initialised = false;

    /**
     * The provider's set-up, also for callers that can come before it or without it: the audio
     * player asks its ContextDelegate for the context, even while this set-up is running, and
     * such a nested call returns at once.
     */
    public static void initPugpigProducts(Context context) {
        if (initialised) {
            return;
        }
        initialised = true;

        // This will clean up the sandbox if necessary

        SandboxReset.sharedInstance().onApplicationCreate (context);

        // Init the application

        Application.initialise (context, "Pugpig.Application");
       
        PPAudioNotificationDelegate  notificationDelegate = new PPAudioNotificationDelegate (context);
        PugpigAudioPlayer.setUp (new ApplicationContextDelegate(context), "com.altero.pugpig", notificationDelegate);

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        appDelegate.init();
    }


    @Override
    public @Nullable
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                 String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

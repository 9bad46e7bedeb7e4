package com.altero.pugpigaudio.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.io.File;

/**
 * The player's storage: the "available offline" setting and the cache that downloaded audio is
 * kept in and played back from. Set up by {@link #initialise()} from PugpigAudioPlayer.setUp.
 */
public class AudioPlayerCache {

    private static final String PREFERENCES_NAME = "pugpig_audio_player";
    private static final String KEY_AVAILABLE_OFFLINE = "available_offline";

    private static SharedPreferences preferences;
    private static DatabaseProvider databaseProvider;
    private static SimpleCache cache;

    public static void initialise() {
        final Context context = PugpigAudioPlayer.getContext();
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Only one SimpleCache may use a folder, so a repeated setUp releases the earlier one.
        if (cache != null) {
            cache.release();
        }
        databaseProvider = new ExoDatabaseProvider(context);
        // Downloads are removed explicitly, so nothing is evicted behind the user's back.
        cache = new SimpleCache(new File(context.getFilesDir(), "audio_downloads"), new NoOpCacheEvictor(), databaseProvider);
    }

    public static boolean availableOfflineEnabled() {
        return preferences.getBoolean(KEY_AVAILABLE_OFFLINE, false);
    }

    public static void writeAvailableOffline(final boolean enabled) {
        preferences.edit().putBoolean(KEY_AVAILABLE_OFFLINE, enabled).apply();
    }

    public static Cache getCache() {
        return cache;
    }

    public static DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }
}

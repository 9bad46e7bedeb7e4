package app.config;

import com.altero.pugpig.products.lib.BuildConfig;

/**
 * Build values beside the generated BuildConfig. ENABLED is set for release builds.
 */
public final class BuildConfig2 {
    public static final boolean ENABLED = !BuildConfig.DEBUG;
}

package app.config.flags;

import com.altero.pugpig.products.lib.BuildConfig;

/**
 * Build flags of the application. ENABLED is set for release builds (long-lived caches).
 */
public final class ApplicationConfig {
    public static final boolean ENABLED = !BuildConfig.DEBUG;
}

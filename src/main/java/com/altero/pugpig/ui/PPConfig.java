/*
 * Loads the app's property-list configuration into one shared instance and answers typed lookups
 * against it, alongside static helpers that describe the app build, device and OS. sharedConfig
 * builds the instance through init, which resolves a plist path and hands its URL to
 * setConfigDict. Every lookup then goes through objectForKey, which prefers a phone- or
 * tablet-suffixed key, and the feature getters read from the nested Features dictionary. The cast
 * helpers turn absent or mistyped values into defaults. Font sizes and archive durations are
 * cached on the instance and cleared whenever a different URL is loaded, while package version
 * data is read lazily into static fields on first use.
 */
package com.altero.pugpig.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PPConfig
{
    /**
     * Shared by every timestamp formatted here: install and update times, and build times derived
     * from large version codes.
     */
    static final private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static private PPConfig sharedInstance = null;
    /**
     * Null until resolved from config; while it stays null, isDevelopmentMode reports true.
     */
    static private Boolean developmentMode = null;
    static private String appVersionName = null;
    static private int appVersionCode = 0;
    static private String appPackageName = null;
    /**
     * Holds the last-update and first-install times, formatted as "update [install]".
     */
    static private String appModifiedDates = null;
    static private String webViewVersion = null;
    /**
     * Root of the loaded plist; null until setConfigDict has parsed a file.
     */
    private Dictionary configDict;
    /**
     * Caches fontSizes and autoArchiveDurations; setConfigDict resets both to null so they are
     * rebuilt from a newly loaded dictionary.
     */
    private ArrayList<Float> cachedFontSizes;
    private int[] cachedAutoArchiveDurations;
    /**
     * URL of the plist currently loaded; setConfigDict compares against it so the same file is not
     * parsed twice.
     */
    private URL configURL;

    /**
     * Private so that instances come only through sharedConfig, which also runs init.
     */
    private PPConfig()
    {
    }

    public static String androidVersion()
    {
        // The security patch field exists only from API 23 (M), so older devices get an empty last
        // slot.
        return StringUtils.machineFormat("%s API %s (%s) %s",
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.VERSION.INCREMENTAL,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
    }

    public static String appMetaData()
    {
        initAppVersionInfo();
        return StringUtils.machineFormat("%s (Updated %s)", appPackageName, appModifiedDates);
    }

    private static int appVersionCode()
    {
        initAppVersionInfo();
        return appVersionCode;
    }

    public static String appVersionExpanded(boolean includeBuildMeta)
    {
        // Joins the full version name and code, e.g. "1.2.3.300.5 (1500000000)".
        String appVersionExpanded = StringUtils.machineFormat("%s (%s)", appVersionName(true), appVersionCode());
        if (includeBuildMeta)
        {
            // Codes above one billion are read as Unix seconds and appended as a timestamp;
            // multiplying by 1000L widens to long before the millisecond conversion, so the
            // product cannot overflow int.
            if (appVersionCode() > 1000000000)
            {
                appVersionExpanded = StringUtils.machineFormat("%s [%s]", appVersionExpanded, dateFormat.format(new Date(appVersionCode() * 1000L)));
            }
            // Appended only when the version name has more than three dot-separated parts and its
            // second-to-last part parses as an integer.
            if (!targetGitHash().isEmpty())
            {
                appVersionExpanded = StringUtils.machineFormat("%s [%s]", appVersionExpanded, targetGitHash());
            }
        }
        return appVersionExpanded;
    }

    public static String appVersionName(boolean includeMinors)
    {
        initAppVersionInfo();
        // Splits on literal dots. Without minors and with more than three parts, all but the last
        // two parts are kept, e.g. "1.2.3.300.5" becomes "1.2.3". Three or fewer parts are
        // returned unchanged.
        String parts[] = appVersionName.split("\\.");
        if (!includeMinors && parts.length > 3)
        {
            StringBuilder builder = new StringBuilder(parts[0]);
            for(int i = 1; i < parts.length - 2; ++i)
            {
                builder.append(".").append(parts[i]);
            }
            return builder.toString();
        }
        return appVersionName;
    }

    /**
     * The single-argument form treats a missing value as false.
     */
    private boolean castBoolean(Object obj)
    {
        return castBoolean(obj, false);
    }

    private Dictionary castDictionary(Object obj)
    {
        // Any non-dictionary value, including null, becomes an empty Dictionary, so callers can
        // chain lookups without null checks.
        return (obj instanceof Dictionary) ? (Dictionary)obj : new Dictionary();
    }

    private String castString(Object obj)
    {
        // Non-strings, including null, become the empty string.
        return (obj instanceof String) ? (String)obj : "";
    }

    public static String deviceInfo()
    {
        return StringUtils.machineFormat("%s %s %s (%s) [%s]",
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.BOOTLOADER,
            Build.ID);
    }

    private Object featureForKey(final String key)
    {
        // Only the Features section itself gets the phone/tablet suffix lookup; the individual
        // feature key is then read directly, without a suffix.
        Dictionary features = castDictionary(objectForKey(configDict, "Features"));
        return features.objectForKey(key);
    }

    private PPConfig init()
    {
        return initWithListNamed("Config");
    }

    private static void initAppVersionInfo()
    {
        // Runs once: setting "n/a" before the lookup makes the field non-null, so a failed lookup
        // is not retried and the other static fields keep their defaults.
        if (appVersionName == null)
        {
            appVersionName = "n/a";
            try
            {
                PackageInfo info = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
                appVersionName = info.versionName;
                appVersionCode = info.versionCode;
                appPackageName = info.packageName;
                appModifiedDates = StringUtils.machineFormat("%s [%s]",
                    dateFormat.format(new Date(info.lastUpdateTime)),
                    dateFormat.format(new Date(info.firstInstallTime)));
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                PPLog.Log("Could not get version info: %s", ex.getMessage());
            }
        }
    }

    private PPConfig initWithListNamed(String listName)
    {
        // Tries the plist resolved through the dynamic bundle first. If that path is empty or
        // loading throws, and nothing was loaded before, it falls back to the bundled asset of the
        // same name.
        String path = PPDynamicBundleManager.pathForResource("assets/" + listName + ".plist");
        if (!TextUtils.isEmpty(path))
        {
            try
            {
                setConfigDict(URLUtils.URLWithString("file://" + path));
            }
            catch (Exception e)
            {
                PPLog.Log("PPConfig: initWithListNamed: ERROR: %s %s, falling back", path, e.getLocalizedMessage());
            }
        }

        // use the default if we failed to load anything
        if (configDict == null)
            setConfigDict(URLUtils.URLWithString("file:///android_asset/" + listName + ".plist"));

        return this;
    }

    /**
     * Resolved at most once, and only after the files directory exists; until then the null flag
     * makes this return true.
     */
    public static boolean isDevelopmentMode()
    {
        // check for dev mode
        if ((developmentMode == null) && (Application.filesDir() != null))
        {
            // The assignment inside the condition stores the flag, and the message is logged only
            // when the flag is true.
            if (developmentMode = sharedConfig().booleanForKey("Enable Development Mode"))
            {
                PPLog.Log("Development mode enabled");
            }
        }

        return developmentMode == null || developmentMode;
    }

    private Object objectForKey(Dictionary prefsDict, String key)
    {
        if (prefsDict != null && key != null)
        {
            // Prefers a device-specific variant: on a phone, "Features" is looked up first as
            // "Features~phone" and then as plain "Features". A null dictionary or key yields null.
            String phoneOrTablet = PPTheme.isPhone() ? "%s~phone" : "%s~tablet";
            Object result = prefsDict.objectForKey(StringUtils.machineFormat(phoneOrTablet, key));
            if (result == null)
            {
                return prefsDict.objectForKey(key);
            }
            else
            {
                return result;
            }
        }
        return null;
    }

    public static void reloadConfig()
    {
        // Re-runs loading on the shared instance. Because setConfigDict skips an unchanged URL,
        // this only has an effect when the resolved plist URL differs from the one already loaded.
        sharedConfig().init();
    }

    private void setConfigDict(@NonNull URL url)
    {
        // Parses only when the URL changes, and clears both caches so that font sizes and archive
        // durations are recomputed from the new dictionary.
        if (!url.equals(configURL))
        {
            configDict = (Dictionary) PropertyList.withContentsOfURL(url);
            cachedFontSizes = null;
            cachedAutoArchiveDurations = null;

            configURL = url;
            PPLog.Log("PPTheme: setConfigDict LOADED: %s", url);
        }
    }

    public static PPConfig sharedConfig()
    {
        // Creates and loads the shared instance lazily on first call; later calls return the same
        // object.
        if (sharedInstance == null)
        {
            sharedInstance = new PPConfig().init();
        }
        return sharedInstance;
    }

    @Deprecated
    public static boolean showDebugLog()
    {
        return isDevelopmentMode();
    }

    /**
     * Returns null both for a missing key and for an empty string; a non-string value fails the
     * cast with ClassCastException.
     */
    private String stringFromDictioneryForKey(String dictionary, String key)
    {
        Dictionary dict = dictionaryForKey(dictionary);
        Object val = dict.objectForKey(key);
        if (val != null)
        {
            String str = (String) val;
            if (str.length() != 0)
            {
                return str;
            }
        }
        return null;
    }

    private static String targetGitHash()
    {
        try
        {
            String version = appVersionName(true);
            if (version != null)
            {
                String[] versions = version.split("\\.");
                if (versions.length > 3)
                {
                    // Takes the second-to-last version part as a decimal number and shows its last
                    // three hex digits, e.g. "1.2.3.300.5" gives 300, then "00012c", then "Target
                    // 12c". Any parse failure returns "".
                    String targetHash = "000" + Integer.toHexString(Integer.parseInt(versions[versions.length - 2]));
                    return "Target " + targetHash.substring(targetHash.length() - 3);
                }
            }
            return "";
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public static String versionString()
    {
        // Keeps only the text before the first " (", dropping the parenthesised build identifier.
        return versionName().split(" \\(")[0];
    }

    public static String webViewVersion()
    {
        // Creates a WebView only to read its user-agent string. The result is cached, but a
        // failure leaves the field null, so the next call tries again.
        if ((PPConfig.webViewVersion == null) && (Application.context() != null))
        {
            try { PPConfig.webViewVersion = new android.webkit.WebView(Application.context()).getSettings().getUserAgentString(); } catch (Exception e) { /* can't get WebKit version */ }
        }
        return PPConfig.webViewVersion;
    }

    public ArrayList<Dictionary> accountProviders()
    {
        return arrayForKey("Accounts");
    }

    @NonNull
    public Dictionary aggregateAnalyticsDictionary()
    {
        Dictionary aggregateAnalytics = dictionaryForKey("Aggregate Analytics");
        // Never returns null: a missing or empty section yields a new empty Dictionary.
        return (aggregateAnalytics == null || aggregateAnalytics.map().isEmpty()) ? new Dictionary() : aggregateAnalytics;
    }

    @NonNull
    public Dictionary analyticsDictionary()
    {
        Dictionary analytics = dictionaryForKey("Analytics");
        return (analytics == null || analytics.map().isEmpty()) ? new Dictionary() : analytics;
    }

    public <T> ArrayList<T> arrayForKey(final String key)
    {
        // The cast is unchecked, so the caller's element type is not verified, and a non-list
        // value under the key throws ClassCastException. A missing key gives a new empty list.
        Object viewerArrayObj = objectForKey(configDict, key);
        return (viewerArrayObj == null) ? new ArrayList<T>() : (ArrayList<T>) viewerArrayObj;
    }

    public ArrayList authProviders()
    {
        // ArrayList.clone is shallow, so the provider dictionaries edited below are the same
        // objects held in the config, and the defaults filled in stay there for later calls.
        @SuppressWarnings("unchecked")
        ArrayList<Dictionary> authProviders = (ArrayList<Dictionary>)arrayForKey("Authorisation").clone();

        for (Dictionary provider : authProviders)
        {
            // Providers with no Store entry also receive the defaults.
            String store = (String)provider.objectForKey("Store");

            // only add missing defaults for Pugpig auth providers
            if ((store != null) && !store.equalsIgnoreCase("pugpig"))
            {
                continue;
            }

            if (provider.objectForKey("Should POST") == null)
            {
                provider.setBool(true, "Should POST");
            }

            // A missing Methods or Parameters dictionary is created and then stored back, so every
            // provider handled here ends up with both.
            Dictionary methods = (Dictionary)provider.objectForKey("Methods");
            if (methods == null)
            {
                methods = new Dictionary();
            }

            if (methods.objectForKey("Sign In") == null)
            {
                methods.setObject("sign_in", "Sign In");
            }

            if (methods.objectForKey("Renew Token") == null)
            {
                methods.setObject("renew_token", "Renew Token");
            }

            if (methods.objectForKey("Verify Subscription") == null)
            {
                methods.setObject("verify_subscription", "Verify Subscription");
            }

            if (methods.objectForKey("Edition Credentials") == null)
            {
                methods.setObject("edition_credentials", "Edition Credentials");
            }

            provider.setObject(methods, "Methods");

            Dictionary parameters = (Dictionary)provider.objectForKey("Parameters");
            if (parameters == null)
            {
                parameters = new Dictionary();
            }

            if (parameters.objectForKey("Token") == null)
            {
                parameters.setObject("token", "Token");
            }

            if (parameters.objectForKey("Product ID") == null)
            {
                parameters.setObject("product_id", "Product ID");
            }

            if (parameters.objectForKey("Device ID") == null)
            {
                parameters.setObject("uuid", "Device ID");
            }

            provider.setObject(parameters, "Parameters");
        }

        return authProviders;
    }

    public int[] autoArchiveDurations()
    {
        // Computed once per loaded config. Entries that fail conversion are reported as developer
        // events and left as 0 in the array.
        if (cachedAutoArchiveDurations == null)
        {
            final String key = "Automatic archive durations";
            ArrayList<Number> list = (ArrayList<Number>)featureForKey(key);

            if (list != null)
            {
                cachedAutoArchiveDurations = new int[list.size()];
                for (int i = 0; i < list.size(); i++)
                {
                    try
                    {
                        Number number = list.get(i);
                        cachedAutoArchiveDurations[i] = number.intValue();
                    }
                    catch (Exception ex)
                    {
                        KGAnalyticsManager.sharedInstance().trackDeveloperEvent
                            (StringUtils.machineFormat("ERROR: %s-> %s", list.get(i), ex.getLocalizedMessage()));
                    }
                }
            }
            else
            {
                cachedAutoArchiveDurations = new int[]{31, 93, 186}; // defaults if not specified
            }
        }
        return cachedAutoArchiveDurations;
    }

    private boolean castBoolean(Object obj, boolean defaultValue)
    {
        // A null value returns defaultValue, but a value of the wrong type is reported and returns
        // false whatever the default.
        if (obj == null)
        {
            // try to use defaults
            return defaultValue;
        }
        if (obj instanceof Boolean)
        {
            return (boolean) obj;
        }

        KGAnalyticsManager.sharedInstance().trackDeveloperEvent
            (StringUtils.machineFormat("Expected boolean value in Config.plist, but got: %s", obj));

        return false;
    }

    public boolean booleanForKey(String key)
    {
        return castBoolean(objectForKey(configDict, key));
    }

    public Dictionary commandUrlProviders()
    {
        return dictionaryForKey("Custom Command Urls");
    }

    public Dictionary consentProviderDictionary()
    {
        return dictionaryForKey("Consent Provider");
    }

    public String debugLogEmailAddress()
    {
        // Falls back to the built-in address when the key is missing or empty.
        return stringForKey("Log Email Address", "\"Engineering Team\" <engineering@vendor.example>");
    }

    public int defaultAutoArchiveDuration()
    {
        final String key = "Default Automatic Archive Duration";
        // A stored value must be an Integer for this cast; a missing value gives 0.
        Integer result = (Integer)featureForKey(key);
        return (result != null) ? result : 0;
    }

    public Dictionary dictionaryForKey(String key)
    {
        return castDictionary(objectForKey(configDict, key));
    }

    public boolean enableAnalyticsOptOut()
    {
        return castBoolean(featureForKey("Enable Analytics Optout"), true);
    }

    public boolean enableAutoDocumentOpen()
    {
        // Auto open also requires the storefront feature, which itself defaults to on.
        return castBoolean(featureForKey("Enable Auto Open Document"), false) && enableDocPicker();
    }

    public boolean enableAutoOpenToC()
    {
        return castBoolean(featureForKey("Enable Auto Open TOC"), false);
    }

    public boolean enableCanZoomPages()
    {
        return castBoolean(featureForKey("Enable Zoomed Pages"), true);
    }

    public boolean enableDocPicker()
    {
        return castBoolean(featureForKey("Enable Storefront"), true);
    }

    public boolean enableDownloadNotifications()
    {
        return castBoolean(featureForKey("Enable Download Notifications"), true);
    }

    public boolean enableLatestNews()
    {
        return castBoolean(featureForKey("Enable Latest News"));
    }

    public boolean enableNightMode()
    {
        return castBoolean(featureForKey("Enable Night Mode"));
    }

    public boolean enableOnlineSearch()
    {
        return castBoolean(featureForKey("Enable Online Search"));
    }

    public boolean enableProgressiveDownload()
    {
        return castBoolean(featureForKey("Enable Progressive Download"), true);
    }

    public boolean enablePullToRefresh()
    {
        return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
    }

    public boolean enableReset()
    {
        return castBoolean(featureForKey("Enable Reset"));
    }

    public boolean enableSandboxReset()
    {
        return castBoolean(featureForKey("Enable Sandbox Reset"), true);
    }

    public boolean enableScrapbooking()
    {
        return castBoolean(featureForKey("Enable Scrapbooking"));
    }

    public boolean enableSearch()
    {
        // Enabling online search turns search on regardless of "Enable Search".
        return enableOnlineSearch() || castBoolean(featureForKey("Enable Search"));
    }

    public boolean enableTextResize()
    {
        return castBoolean(featureForKey("Enable Text Resize"));
    }

    public boolean enableToolbarMargin() { return false; }

    public ArrayList<Dictionary> endpoints()
    {
        return this.<Dictionary>arrayForKey("OPDS Feeds");
    }

    public ArrayList<Dictionary> filterProviders()
    {
        return this.<Dictionary>arrayForKey("Filters");
    }

    public ArrayList<Float> fontSizes()
    {
        // The list taken from the config is converted to Float in place, so the dictionary holds
        // the converted list afterwards. Missing sizes give a new default list.
        if (cachedFontSizes == null)
        {
            cachedFontSizes = (ArrayList<Float>) featureForKey("Font Sizes");
            if (cachedFontSizes != null)
            {
                for (int i = 0; i < cachedFontSizes.size(); i++)
                {
                    Number obj = cachedFontSizes.get(i);
                    cachedFontSizes.set(i, obj.floatValue());
                }
            }
            else
            {
                // Default fontSizes...
                Float[] fontSizes = {1.0f, 1.5f, 2.0f};
                cachedFontSizes = new ArrayList(Arrays.asList(fontSizes));
            }
        }
        return cachedFontSizes;
    }

    public boolean hasCustomDebugLogEmailAddress()
    {
        // The one-argument stringForKey yields "" rather than null, so only a non-empty value
        // counts as custom.
        String address = stringForKey("Log Email Address");
        return (address != null) && (address.length() > 0);
    }

    public boolean hidePoweredByPugpig()
    {
        return booleanForKey("Hide Powered By Pugpig");
    }

    public boolean openLinksInExternalBrowser()
    {
        return castBoolean(featureForKey("Open External Links In Browser"), true);
    }

    public Dictionary pushProviderDictionary()
    {
        return dictionaryForKey("Push Provider");
    }

    public int returnToFrontPageTimeoutInSeconds()
    {
        final String key = "Return to front page timeout";
        // A missing value gives 0; a present value is cast to int and must be an Integer.
        Object result = featureForKey(key);
        return (result != null) ? (int)result : 0;
    }

    public ArrayList<Dictionary> settingsProviders()
    {
        return arrayForKey("Settings");
    }

    public String storeName()
    {
        String store;
        // Checks the single-item store, then the subscription store, then the app_store string
        // resource. The first value that matches one of the two accepted names is returned; only
        // the first two are lowercased before comparing. If none matches, the second accepted name
        // is the default.
        store = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore().toLowerCase();
        if (store.equals("amazon") || store.equals("googleplay"))
        {
            return store;
        }

        store = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore().toLowerCase();
        if (store.equals("amazon") || store.equals("googleplay"))
        {
            return store;
        }

        store = Application.context().getResources().getString(R.string.app_store);
        if (store.equals("amazon") || store.equals("googleplay"))
        {
            return store;
        }

        return "googleplay";
    }

    public String stringForKey(String key)
    {
        return castString(objectForKey(configDict, key));
    }

    public String stringForKey(String key, String defaultValue)
    {
        // An empty string counts as missing, so "" also returns defaultValue.
        String value = castString(objectForKey(configDict, key));
        return !TextUtils.isEmpty(value) ? value : defaultValue;
    }

    public Dictionary tocProviders()
    {
        return dictionaryForKey("TableOfContentsProviders");
    }

    public PPToolbarVisibility toolbarVisibility()
    {
        PPToolbarVisibility res = PPToolbarVisibility.Auto;
        final String key = "Toolbar Visibility";

        // Numbers are used as an ordinal into PPToolbarVisibility.values(). Strings are matched
        // case-insensitively against AUTOTOP and ALWAYS, and any other string, including AUTO,
        // keeps Auto.
        Object result = featureForKey(key);
        if (result != null)
        {
            if (Number.class.isAssignableFrom(result.getClass()))
            {
                res = PPToolbarVisibility.values()[(int)result];
            }
            else if (String.class.isAssignableFrom(result.getClass()))
            {
                String resultStr = (String)result;
                if (!resultStr.toUpperCase(Locale.getDefault()).equals("AUTO"))
                {
                    if (resultStr.toUpperCase(Locale.getDefault()).equals("AUTOTOP"))
                    {
                        res = PPToolbarVisibility.AutoTop;
                    }
                    else if (resultStr.toUpperCase(Locale.getDefault()).equals("ALWAYS"))
                    {
                        res = PPToolbarVisibility.Always;
                    }
                }
            }
        }

        return res;
    }

    public Dictionary userDetails()
    {
        return dictionaryForKey("Capture User Details");
    }

    public static String versionBuild()
    {
        // Fixed build identifier; versionName embeds the same value in parentheses, which
        // versionString strips.
        return "7ccad652";
    }

    public static String versionName()
    {
        return "2.13.16 (7ccad652)";
    }
}

/*
 * Keeps a remotely published configuration bundle on disk and decides which downloaded version the
 * app uses. loadDynamicBundle creates the shared instance, which reads the persisted active
 * version and applies it. updateBundle fetches Publish_properties.json from the configured domain;
 * if that names a new version, config.zip is downloaded, unpacked into a working folder, validated
 * and moved to Bundles/<version>. Two versions are tracked: activeBundleVersion is what is
 * persisted and will be applied next, and loadedBundleVersion is what this process has applied.
 * The isUpdatingBundle flag, guarded by lock, lets one update chain run at a time and blocks
 * applying while it runs.
 */
package com.altero.pugpig.net;

import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PPDynamicBundleManager {
    /**
     * Read by every static method except loadDynamicBundle and revertToDefaultBundle, which create
     * it; calling any other static method first dereferences null.
     */
    private static PPDynamicBundleManager PPSharedDynamicBundleManager;
    /**
     * Paths inside an unpacked bundle root. validateBundle checks each of them, and a missing file
     * passes that check.
     */
    private static final String CONFIG_PLIST_PATH = "assets/Config.plist";
    private static final String THEME_PLIST_PATH = "assets/Theme.plist";
    private static final String STRINGS_XML_PATH = "res/values/strings.xml";
    private PPFileURLCache cache;
    /**
     * When true, updateProperties always refetches and follows latest_version instead of
     * active_version.
     */
    private boolean previewMode = false;
    /**
     * Set while a properties or bundle download is in flight. Cleared by whichever step ends the
     * update chain.
     */
    private boolean isUpdatingBundle = false;
    /**
     * Raised when a bundle is applied or installed; loadLocalizingBundle consumes it once to load
     * string overrides.
     */
    private boolean newContentsAvailable = false;
    /**
     * 0 means the internal assets are in use.
     */
    private long loadedBundleVersion;
    /**
     * Persisted by synchronize to bundleconfig; it can run ahead of loadedBundleVersion until the
     * next apply.
     */
    private long activeBundleVersion;
    /**
     * Null disables remote updates in updateBundle.
     */
    private String domain = null;
    private String scheme;
    /**
     * Guards only isUpdatingBundle; the version fields and newContentsAvailable are read and
     * written without it.
     */
    private final Object lock = new Object();

    /**
     * Reads host and scheme from resources, treating an empty domain as no remote config. The
     * Bundles folder and the cache root are created before the cache is built over basePath.
     */
    private PPDynamicBundleManager() {
        domain = Application.context().getString(R.string.pugpig_remote_config_domain);
        scheme = Application.context().getString(R.string.pugpig_remote_config_scheme);
        if (TextUtils.isEmpty(domain)) {
            domain = null;
        }
        FileManager.createDirectoryAtPath(bundlePath(), true);
        FileManager.createDirectoryAtPath(basePath(), true);
        cache = new PPFileURLCache(basePath());
    }

    /**
     * Replaces any previous instance, then restores the persisted active version and applies it
     * with force, so a stored bundle is revalidated and its strings loaded on each start.
     */
    public static void loadDynamicBundle() {
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.init();
    }

    /**
     * Update the remote config bundle. This will generally trigger an update to the configuration
     * properties, and - if the config has been updated - result in a new bundle being downloaded in
     * the background (if necessary)
     */
    public static void updateBundle() {
        // With no domain there is nothing to fetch, and the flag is left untouched.
        if (PPSharedDynamicBundleManager.domain == null) {
            return;
        }
        // Test-and-set under the lock, so a second call during an update returns at once.
        synchronized (PPSharedDynamicBundleManager.lock) {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return;
            }
            PPSharedDynamicBundleManager.isUpdatingBundle = true;
        }
        // updateProperties returns true only when it started an async fetch, whose callback then
        // owns clearing the flag; otherwise no later step runs, so the flag is cleared here.
        if (!PPSharedDynamicBundleManager.updateProperties()) {
            synchronized (PPSharedDynamicBundleManager.lock) {
                PPSharedDynamicBundleManager.isUpdatingBundle = false;
            }
        }
    }

    /**
     * Resets the currently active bundle to the internal app asset
     * (e.g. if the active bundle is found to be corrupt).
     * This should be used with caution; **this resets the new content flag**.
     */
    public static void revertToDefaultBundle() {
        PPLog.Log("Forced reset to internal bundle");
        // A fresh instance starts with both versions at 0, no new-content flag and no update
        // marked in progress. It is not init'ed, so nothing is applied.
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.activeBundleVersion = 0;
        // With version 0, synchronize deletes bundleconfig, so the next start also uses internal
        // assets.
        PPSharedDynamicBundleManager.synchronize();
        // Both kept paths are Bundles/0, so every other entry in Bundles is deleted along with its
        // cached zip.
        PPSharedDynamicBundleManager.clearOldBundles();
    }

    /**
     * Attempts to apply the currently active bundle version.
     * @param force Attempt to reapply the currently active bundle even if it's not new
     * @return true if any new bundle contents were loaded
     */
    public static boolean applyActiveBundle(boolean force) {
        // Applying is refused during an update because the update callbacks change
        // activeBundleVersion and the Bundles folder.
        synchronized (PPSharedDynamicBundleManager.lock) {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return false;
            }
        }
        return PPSharedDynamicBundleManager.applyActiveBundleImpl(force);
    }

    /**
     * Reads the last known bundle configuration (i.e. version) from disk and applies it
     */
    private void init() {
        // Order matters: loadConfig must set activeBundleVersion first, or applyActiveBundleImpl
        // sees 0 and applies nothing.
        loadConfig();
        applyActiveBundle(true);
    }

    /**
     * Gets the current configuration bundle version
     * @return 0 for internal assets, otherwise the remote bundle version
     */
    public static long loadedBundleVersion() {
        return PPSharedDynamicBundleManager.loadedBundleVersion;
    }

    /**
     * Loads the active bundle values for strings defined in res/values/strings.xml as overrides
     * of the internal assets, if new contents are available.
     * @return true if new contents were available
     */
    public static boolean loadLocalizingBundle(){
        boolean updated = false;
        // The flag is consumed here, so overrides load at most once per apply or install, however
        // often this is called.
        if(PPSharedDynamicBundleManager.newContentsAvailable) {
            PPSharedDynamicBundleManager.newContentsAvailable = false;
            updated = true;

            String path = PPSharedDynamicBundleManager.pathForResource(STRINGS_XML_PATH);
            Map<String, String> keysAndValues = PPSharedDynamicBundleManager.loadLocalizedStringsFromFile(path);

            // An empty or null result leaves the previous overrides in place rather than clearing
            // them.
            if(keysAndValues != null && keysAndValues.size() > 0){
                StringUtils.localizedOverrides = keysAndValues;
            }
        }
        return updated;
    }

    /**
     * Gets the active bundle configuration paths for resources.
     * @param subPath A sub path that corresponds to the file within the bundle.
     * @return If dynamic content exists the remote bundle path will be returned; otherwise null.
     */
    public static String pathForResource(String subPath){
        // Example: active version 42 and sub path res/values/strings.xml give
        // <caches>/PPAppBundles/Bundles/42/res/values/strings.xml. With version 0 the lookup goes
        // to Bundles/0.
        String fullPath =
            StringUtils.stringByAppendingPathComponent(
                PPSharedDynamicBundleManager.bundlePathForVersion(PPSharedDynamicBundleManager.activeBundleVersion),
                subPath);

        // Null unless the file is present, so callers fall back to the internal asset.
        if(TextUtils.isEmpty(fullPath) == false && FileManager.fileExistsAtPath(fullPath)) {
            return fullPath;
        }
        return null;
    }

    public static void setPreviewMode(boolean mode) {
        // Only a real change triggers a refresh; repeating the current mode does nothing.
        if (mode == PPSharedDynamicBundleManager.previewMode) {
            return;
        }
        PPSharedDynamicBundleManager.previewMode = mode;
        updateBundle();
    }

    public static boolean previewMode() {
        return PPSharedDynamicBundleManager.previewMode;
    }

    private boolean applyActiveBundleImpl(boolean force) {
        // Version 0 means internal assets, so there is nothing to apply.
        if (activeBundleVersion <= 0) {
            return false;
        }
        // Without force, a version already applied in this process is not applied again.
        if (!force && loadedBundleVersion == activeBundleVersion) {
            return false;
        }
        String path = bundlePathForVersion(activeBundleVersion);
        if (path == null) {
            return false;
        }
        // On success the new-content flag is raised and at once consumed by loadLocalizingBundle,
        // which installs the string overrides.
        if (validateBundle(path)) {
            newContentsAvailable = true;
            PPDynamicBundleManager.loadLocalizingBundle();

            PPLog.Log("PPDynamicBundleManager: Dynamic bundle %s loaded on startup", activeBundleVersion);
            loadedBundleVersion = activeBundleVersion;
            return true;
        } else {
            PPLog.Log("PPDynamicBundleManager: WARNING: Dynamic bundle %s failed to load on startup; falling back to defaults", activeBundleVersion);
            // On failure the active version falls back to the loaded one and is persisted. At
            // startup that is 0, so bundleconfig is deleted and the next start uses internal
            // assets.
            activeBundleVersion = loadedBundleVersion;
            synchronize();
        }
        return false;
    }

    /**
     * Starts an async fetch when in preview mode or when the cached properties are stale, and
     * returns true exactly when it did. The callback either hands off to
     * updateConfigurationWithVersion or ends the update.
     */
    private boolean updateProperties() {
        // update Publish_properties.json
        String urlString = StringUtils.machineFormat("%s://%s/Publish_properties.json", scheme, domain);
        URL url = URLUtils.URLWithString(urlString);


        if (previewMode || PPSharedDynamicBundleManager.cache.isURLStale(url)) {
            PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean success) {
                    boolean startBundleUpdate = false;
                    if (!success) {
                        PPLog.Log("PPDynamicBundleManager: Properties update failed: fetch");
                    }
                    else {
                        String path = PPSharedDynamicBundleManager.cache.filePathForURL(url);
                        // A missing or zero-length cached file counts as a failed update.
                        if (TextUtils.isEmpty(path) || FileManager.fileSize(path) == 0) {
                            PPLog.Log("PPDynamicBundleManager: Properties update failed: empty");
                        }
                        else {
                            byte[] data = DataUtils.dataWithContentsOfFile(path);
                            if (data != null) {
                                String jsonstr = StringUtils.stringWithData(data, "UTF-8");
                                try {
                                    JSONObject propertiesJson = new JSONObject((jsonstr));

                                    JSONObject json1 = propertiesJson.optJSONObject("min_supported_build_versions");

                                    // Set Minimum build
                                    if (json1 != null) {
                                        String keyName = "min_build_version_";
                                        String buildName = PPConfig.sharedConfig().storeName();
                                        // Example: a store name of play gives the key
                                        // min_build_version_play. Whenever the object is present,
                                        // the value (an empty string if the key is absent) is
                                        // saved and the update prompt is shown.
                                        String key = keyName + buildName;
                                        String minimumBuild = json1.optString(key, "");


                                        UserDefaults userDefaults = new UserDefaults();
                                        userDefaults.setObject(minimumBuild, "PPMinSupportedVersion");
                                        userDefaults.synchronize();

                                        PPLog.Log("Properties update set minimum supported version to %s", minimumBuild);

                                        ((AppDelegate)Application.delegate()).showApplicationUpdateRequest();
                                    }

                                    // Update Bundle
                                    String versionKeyName = previewMode ? "latest_version" : "active_version";
                                    // A missing key reads as 0.
                                    long version = propertiesJson.optLong(versionKeyName, 0);
                                    if (version > 0) {
                                        // True only when a bundle download started; that
                                        // download's callback then clears the flag.
                                        startBundleUpdate = updateConfigurationWithVersion(version);
                                    }
                                    else {
                                        PPLog.Log("PPDynamicBundleManager: Properties update forcing reset to internal bundle");
                                        // A version of 0 or less resets the persisted choice to
                                        // internal assets. loadedBundleVersion is untouched, so
                                        // the running process keeps what it applied until the next
                                        // start.
                                        PPSharedDynamicBundleManager.activeBundleVersion = 0;
                                        PPSharedDynamicBundleManager.synchronize();
                                    }
                                }
                                catch (JSONException ex) {
                                    PPLog.Log("PPDynamicBundleManager: Properties update failed: malformed %s", ex.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    // Every path that does not hand off to a bundle download ends the update here,
                    // including fetch failures and malformed JSON.
                    if (!startBundleUpdate) {
                        synchronized (PPSharedDynamicBundleManager.lock) {
                            PPSharedDynamicBundleManager.isUpdatingBundle = false;
                        }
                    }
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Downloads config.zip for the version if the cached copy is stale, and returns whether it
     * did. False means no callback will run, so the caller must clear the update flag.
     */
    private boolean updateConfigurationWithVersion(final long version) {
        if (activeBundleVersion == version) {
            PPLog.Log("PPDynamicBundleManager: NOT updating bundle %s (it's already active)", version);
            return false;
        }
        // Example: version 7 gives <scheme>://<domain>/publish/config/7/<store>/config.zip.
        // clearOldBundles builds the same URL to drop a removed version's zip.
        final String bundleString = StringUtils.machineFormat("%s://%s/publish/config/%s/%s/config.zip", scheme, domain, version, PPConfig.sharedConfig().storeName());
        final URL bundleURL = URLUtils.URLWithString(bundleString);

        // A fresh cached zip, or a fresh placeholder, means this version was already handled, so
        // nothing is downloaded.
        boolean fileIsStale = PPSharedDynamicBundleManager.cache.isURLStale(bundleURL);
        if (fileIsStale) {
            PPLog.Log("PPDynamicBundleManager: Updating bundle %s from %s", version, bundleURL.toExternalForm());
            PPSharedDynamicBundleManager.cache.downloadURL(bundleURL, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean success) {
                    if (success) {
                        // A non-empty file is a new zip. A zero-length file is the placeholder
                        // left by an earlier install, meaning Bundles/<version> should already be
                        // unpacked.
                        if (FileManager.fileSize(PPSharedDynamicBundleManager.cache.filePathForURL(bundleURL)) > 0) {
                            // download succeeded; unpack, validate and install the bundle
                            String working = PPSharedDynamicBundleManager.workingPath();
                            // Clearing the working folder first keeps leftovers of an earlier
                            // unpack out of validation and out of the move.
                            FileManager.removeItemAtPath(working);
                            FileManager.createDirectoryAtPath(working, true);
                            boolean installed = false;
                            if (PPSharedDynamicBundleManager.cache.unzipURL(bundleURL, working)) {
                                if (PPSharedDynamicBundleManager.validateBundle(working)) {
                                    // Validation runs before the move and before
                                    // activeBundleVersion changes, so a bad zip is not activated
                                    // here.
                                    FileManager.moveItemAtPath(working, PPSharedDynamicBundleManager.bundlePathForVersion(version));
                                    PPSharedDynamicBundleManager.activeBundleVersion = version;
                                    PPSharedDynamicBundleManager.synchronize();
                                    // loadedBundleVersion stays as it was, so the install takes
                                    // effect when applyActiveBundle next runs.
                                    newContentsAvailable = true;
                                    installed = true;
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s installed and will be used on next restart", version);
                                }
                                else {
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s failed with invalid bundle", version);
                                }
                            }
                            else {
                                PPLog.Log("PPDynamicBundleManager: Bundle update %s failed: bad zip", version);
                            }
                            // Replaces the cached zip with an empty placeholder once installed.
                            // A later non-stale hit then takes the empty-file branch instead of
                            // unpacking again. A failed install drops the cached zip instead.
                            if (installed) {
                                PPSharedDynamicBundleManager.cache.setData(new byte[0], bundleURL);
                            }
                            else {
                                PPSharedDynamicBundleManager.cache.removeURL(bundleURL);
                            }
                        }
                        else {
                            // This branch does no validation; applyActiveBundleImpl validates
                            // Bundles/<version> when the version is applied.
                            PPSharedDynamicBundleManager.activeBundleVersion = version; // file already exists
                            PPSharedDynamicBundleManager.synchronize();
                            newContentsAvailable = true;
                            PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", version);
                        }
                    }
                    // Runs on success and failure alike, removing Bundles entries other than the
                    // active and loaded versions, before the update chain ends.
                    clearOldBundles();
                    synchronized (PPSharedDynamicBundleManager.lock) {
                        PPSharedDynamicBundleManager.isUpdatingBundle = false;
                    }
                }
            });
        }
        return fileIsStale;
    }

    /**
     * Each file is checked only if present. Config.plist needs a first OPDS Feeds entry whose URL
     * has a host, Theme.plist a PrimaryColor that parses, and strings.xml a non-empty
     * table-of-contents header string. Any exception while reading counts as invalid, and a bundle
     * with none of the three files passes.
     */
    private boolean validateBundle(String path) {
        if (path == null) {
            return false;
        }

        String feedPath = StringUtils.stringByAppendingPathComponent(path, CONFIG_PLIST_PATH);
        // An absent Config.plist counts as valid; only a present one is parsed.
        boolean validFeed = !FileManager.fileExistsAtPath(feedPath);
        if (!validFeed) {
            try {
                URL fileUrl = URLUtils.URLWithString("file://" + feedPath);
                Dictionary rootDict = (Dictionary)PropertyList.withContentsOfURL(fileUrl);
                ArrayList<Dictionary> feedDicts = (ArrayList)rootDict.objectForKey("OPDS Feeds");
                Dictionary feed = feedDicts.get(0);
                URL feedUrl = URLUtils.URLWithString((String)feed.objectForKey("URL"));
                // A feed URL with a host passes; a relative path such as feeds/opds.xml fails,
                // either here or through the catch.
                validFeed = (feedUrl.getHost() != null);
            }
            catch (Exception ex) {
                PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", feedPath, ex.getLocalizedMessage());
                validFeed = false;
            }
        }
        if (!validFeed) {
            return false;
        }

        boolean validColors = false;
        String colorPath = StringUtils.stringByAppendingPathComponent(path, THEME_PLIST_PATH);
        validColors = !FileManager.fileExistsAtPath(colorPath);
        if (!validColors) {
            try {
                URL fileUrl = URLUtils.URLWithString("file://" + colorPath);
                Dictionary theme = (Dictionary)PropertyList.withContentsOfURL(fileUrl);

                // A wrongly typed PrimaryColor throws ClassCastException, which the catch turns
                // into invalid.
                int color = PPColorUtils.colorFromString((String)theme.objectForKey("PrimaryColor"));
                // TODO: closer validity checks?
                validColors = (color != ColorUtils.NO_COLOR_PROVIDED);
            }
            catch (Exception ex) {
                PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", colorPath, ex.getLocalizedMessage());
                validColors = false;
            }
        }
        if (!validColors) {
            return false;
        }

        boolean validStrings = false;
        String resourcePath = StringUtils.stringByAppendingPathComponent(path, STRINGS_XML_PATH);
        validStrings = !FileManager.fileExistsAtPath(resourcePath);
        if(validStrings == false){
            Map<String, String> keysValues = loadLocalizedStringsFromFile(resourcePath);
            if(keysValues != null){
                // The header is looked up by its resource name, so the file must override at least
                // that entry. A file that yields no string node array gives null and fails.
                validStrings = !TextUtils.isEmpty(keysValues.get(PPStringUtils.stringName(R.string.pugpig_label_tableofcontents_header)));
            }
        }

        return validStrings;
    }

    /**
     * Maps each resources/string node's name attribute to its text; a later duplicate name
     * overwrites an earlier one. Returns null when the query yields no array, and an empty map
     * when it yields an empty one.
     */
    private Map<String, String> loadLocalizedStringsFromFile(String path){
        Map<String, String> keysValues = null;
        byte[] data = DataUtils.dataWithContentsOfFile(path);
        XMLDOMParser parser = new XMLDOMParser(data);
        Node[] nodes = parser.nodesFromQuery("resources/string");

        if (nodes != null) {
            keysValues = new HashMap<String, String>();
            for(Node node : nodes){

                NamedNodeMap nodeMap = node.getAttributes();
                Node nameItem = nodeMap.getNamedItem("name");
                String key = nameItem.getTextContent();
                String value = node.getTextContent();

                keysValues.put(key, value);
            }
        }
        return keysValues;
    }

    private String bundlePath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Bundles");
    }

    /**
     * Example: version 12 gives <caches>/PPAppBundles/Bundles/12.
     */
    private String bundlePathForVersion(long version) {
        return StringUtils.stringByAppendingPathComponent(bundlePath(), StringUtils.machineFormat("%s", version));
    }

    private String basePath() {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
    }

    /**
     * Keeping the loaded version as well as the active one means a bundle in use by this process
     * is not deleted while a newer one waits to be applied.
     */
    private void clearOldBundles() {
        String pathKeep = bundlePathForVersion(activeBundleVersion);
        String pathKeepLoaded = bundlePathForVersion(loadedBundleVersion);

        ArrayList<String> bundles = FileManager.contentsOfDirectoryAtPath(bundlePath());
        for (String bundle : bundles) {
            String path = StringUtils.stringByAppendingPathComponent(bundlePath(), bundle);
            if (!TextUtils.equals(path, pathKeep) && !TextUtils.equals(path, pathKeepLoaded)) {
                FileManager.removeItemAtPath(path);
                String previousVersion = StringUtils.stringLastPathComponent(path);
                // The directory name serves as the version in the rebuilt download URL. This drops
                // that version's cached zip or placeholder too, so a later update can fetch it
                // again.
                String bundleString = StringUtils.machineFormat("%s://%s/publish/config/%s/%s/config.zip", scheme, domain, previousVersion, PPConfig.sharedConfig().storeName());
                URL bundleURL = URLUtils.URLWithString(bundleString);
                PPSharedDynamicBundleManager.cache.removeURL(bundleURL);
                PPLog.Log("PPDynamicBundleManager: Clearing unused bundle %s", previousVersion);
            }
        }
    }

    /**
     * Only a positive version is persisted; for 0 the file is removed, so loadConfig leaves
     * activeBundleVersion at 0.
     */
    private void synchronize() {
        if (activeBundleVersion > 0) {
            Dictionary config = new Dictionary();
            config.setObject(activeBundleVersion, "activeBundleVersion");
            config.writeToFile(configPath());
        }
        else {
            FileManager.removeItemAtPath(configPath());
        }
    }

    private void loadConfig() {
        // When config is null, the default of 0 stays.
        Dictionary config = Dictionary.withContentsOfFile(configPath());
        if (config != null) {
            // The stored value is read back as a number (a plist integer). Non-positive values are ignored.
            Number version = (Number) config.objectForKey("activeBundleVersion");
            if (version != null && version.longValue() > 0) {
                activeBundleVersion = version.longValue();
            }
        }
    }

    private String configPath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "bundleconfig");
    }

    /**
     * Scratch folder for unpacking. It sits beside Bundles rather than inside it, so
     * clearOldBundles never treats it as a version.
     */
    private String workingPath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Working");
    }
}

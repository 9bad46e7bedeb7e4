/*
 * Sets up app-wide resources when the process starts and shares them through static getters, so
 * code without a Context can still reach them. attachBaseContext stores the instance first.
 * onCreate then loads typefaces from assets, builds ConfigurableSettings, and runs the superclass
 * setup. After that it starts monitoring and ad tracking, creates the image cache, launches an
 * old-issue cleanup service and configures push messaging. Every static getter returns null until
 * the step that fills its field has run.
 */
package uk.co.priraro.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.newrelic.agent.android.NewRelic;
import com.novoda.lib.httpservice.utils.DebugLogConfig;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;

import uk.co.priraro.ConfigurableSettings;
import uk.co.priraro.analytics.SmaatoTracking;
import uk.co.priraro.receiver.EditionPushReceiver;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.UATagUtils;
import uk.co.priraro.util.image.ImageCache;

public class EconomistApplication extends SubscriberManager {


    private static final String DEFAULT = "com.priraro.android.20130824";
    private static final String ECO_NEW_TEXT_REG = "fonts/EcoNewRg.otf";
    private static final String ECO_NEW_TEXT_BOLD_REG = "fonts/EcoNewBd.ttf";
    private static final String OFFICINA_SANS_REG = "fonts/ofsnbk__.ttf";
    private static final String OFFICINA_SANS_BOLD = "fonts/ofsnbd__.ttf";
    private static final String OFFICINA_SANS_BOLD_ITALIC = "fonts/ofsnbdi_.ttf";
    private static final String OFFICINA_SANS_REG_ITALIC = "fonts/ofsnbki_.ttf";
    private static final String OFFICINA_SANS_MEDIUM = "fonts/ofsnmd__.ttf";

    /**
     * Holds which flow the user is in. Each instance starts at NONE and changes only through
     * setAction.
     */
    public enum USER_ACTION_QSS {
        SUBSCRIPTION, REGISTRATION, NONE
    }

    private static Typeface ecoNewText;
    private static Typeface ecoNewTextBold;

    private USER_ACTION_QSS currentAction = USER_ACTION_QSS.NONE;


    public void setAction(USER_ACTION_QSS action) {
        currentAction = action;
    }

    public USER_ACTION_QSS getAction() {
        return currentAction;
    }


    private static Typeface sansRegular;
    private static Typeface sansBold;
    private static Typeface sansBoldItalic;
    private static Typeface sansMedium;
    private static Typeface sansRegularItalic;
    private static ConfigurableSettings configurableSettings;

    private static ImageCache imageCache;

    // Set before any content provider starts, so it is there before onCreate has run.
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    /**
     * This is null only before attachBaseContext has run. After that it is this application
     * instance.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {

        if (Log.verboseLoggingEnabled()) {
            DebugLogConfig.enable();
        }

        // Each typeface is loaded once here and kept in a static field, so views share the same
        // objects instead of reading the asset again.
        sansRegular = Typeface.createFromAsset(getAssets(), OFFICINA_SANS_REG);
        sansBold = Typeface.createFromAsset(getAssets(), OFFICINA_SANS_BOLD);
        sansBoldItalic = Typeface.createFromAsset(getAssets(), OFFICINA_SANS_BOLD_ITALIC);
        sansRegularItalic = Typeface.createFromAsset(getAssets(), OFFICINA_SANS_REG_ITALIC);
        sansMedium = Typeface.createFromAsset(getAssets(), OFFICINA_SANS_MEDIUM);

        ecoNewText = Typeface.createFromAsset(getAssets(), ECO_NEW_TEXT_REG);
        ecoNewTextBold = Typeface.createFromAsset(getAssets(), ECO_NEW_TEXT_BOLD_REG);

        // This must come before NewRelic start and setUpUrbanAirship, because both read these
        // settings. If it moved later, they would read a null field.
        configurableSettings = new ConfigurableSettings(getResources());

        super.onCreate();

        NewRelic.withApplicationToken(getConfigurableSettings().getNewRelicAppId()).start(this);

        SmaatoTracking.SOMADLTracking(this.getApplicationContext());

        // onLowMemory and getSmallCover use this field, so it must be set before either runs.
        imageCache = new ImageCache(this);

        startService(IssueCleanUp.createIntentToRemoveOldIssue());

        configureWebtrends();
        setUpUrbanAirship();
    }

    private void setUpUrbanAirship() {
        AirshipConfigOptions airshipConfigOptions = AirshipConfigOptions.loadDefaultOptions(this.getApplicationContext());
        // Production mode is set only when none of the QA, staging or testing flags is true. A
        // staging build, for example, keeps whatever value was loaded from the default options.
        if (!configurableSettings.isQA() && !configurableSettings.isStaging() && !configurableSettings.isTesting()) {
            airshipConfigOptions.inProduction = true;
        }


        // The cast holds because this app's application context is this class's instance.
        UAirship.takeOff((EconomistApplication) this.getApplicationContext(), airshipConfigOptions);
        PushManager.shared().setIntentReceiver(EditionPushReceiver.class);
        PushManager.shared().setNotificationBuilder(null);
        // Push is enabled here only when the user's preference asks for new-issue notices.
        // Otherwise this code leaves it untouched rather than turning it off.
        if (PreferenceUtil.shouldNotifyNewIssueAvailable(this.getApplicationContext())) {
            PushManager.enablePush();
        }
        UATagUtils.startService(this.getApplicationContext());
    }

    @Override
    public void onTerminate() {
        clearCache();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        imageCache.cleanImageCache();
        super.onLowMemory();
    }

    private void clearCache() {

        // Only the "eco" subfolder of the app cache directory is removed; other cached files stay.
        File file = new File(getCacheDir(),"eco");
        deleteFolder(file);
    }
    /**
     * Deletion is depth-first, with children removed before their parent, because File.delete
     * cannot remove a directory that still has entries. The boolean results of delete are ignored.
     */
    private void deleteFolder(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteFolder(child);

        fileOrDirectory.delete();
    }


    private void configureWebtrends() {
    }


    public static ConfigurableSettings getConfigurableSettings() {
        return configurableSettings;
    }

    /**
     * This is fixed to false, so callers always take the non-development payment path.
     */
    public static final boolean isPaymentInDevelopementMode() {
        return false;
    }

    public static final String getDevelopementProductId() {
        return "android.test.purchased";
    }

    /**
     * This starts as DEFAULT and is replaced by setDevelopmentProductId.
     */
    private static String developemtnProductId = DEFAULT;

    /**
     * Returns DEFAULT when the stored id is null, empty or equal to the test id. Example: after
     * setDevelopmentProductId("android.test.purchased") this returns DEFAULT, while after
     * setDevelopmentProductId("abc") it returns "abc".
     */
    public static final String getDevelopmentProductIdAfterPurchase() {
        if (TextUtils.isEmpty(developemtnProductId) || getDevelopementProductId().equals(developemtnProductId)) {
            return DEFAULT;
        }
        return developemtnProductId;
    }

    public static final void setDevelopmentProductId(final String productId) {
        developemtnProductId = productId;
    }

    public static Typeface getEcoNewText() {
        return ecoNewText;
    }

    public static Typeface getEcoNewTextBold() {
        return ecoNewTextBold;
    }

    /**
     * getOfficina and getSansRegular return the same Typeface object, and so do getOfficinaBold
     * and getSansBold.
     */
    public static Typeface getOfficina() {
        return sansRegular;
    }

    public static Typeface getOfficinaBold() {
        return sansBold;
    }

    public static Typeface getSansRegular() {
        return sansRegular;
    }

    public static Typeface getSansBold() {
        return sansBold;
    }

    public static Typeface getOfficinaBoldItalic() {
        return sansBoldItalic;
    }

    public static Typeface getOfficinaRegularItalic() {
        return sansRegularItalic;
    }

    public static Typeface getOfficinaMedium() {
        return sansMedium;
    }

    /**
     * This delegates to the shared cache, so calling it before onCreate has set imageCache throws
     * a NullPointerException.
     */
    public static Bitmap getSmallCover(final Context context, final String uri) {
        return imageCache.getSmallCover(context, uri);
    }

    public static ImageCache getImageCache() {
        return imageCache;
    }


}

/*
 * Wraps the app's default SharedPreferences in static getters and setters, and each stored value
 * is addressed through one of the key constants at the top. Setters write with commit(), which
 * stores the change before returning; of the setters, only the two text-image ones pass its
 * boolean result back to the caller. A few reads do more than fetch: getRegion stores a
 * locale-derived region on first use, getUserId caches an id parsed from the saved user JSON, and
 * isEditionViewed marks an edition as seen while reporting it. The password goes through encrypt
 * before it is stored and through decrypt after it is loaded, and each falls back to the plain
 * string if the cipher call throws. getVersion reads the package manager instead of the preference
 * store.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import uk.co.priraro.R;
import uk.co.priraro.xml.model.Region;

public class PreferenceUtil {

	/**
	 * Token and timestamp are saved by separate setters but read back together by
	 * getTokenAndTimestamp.
	 */
	private static final String TOKEN_KEY     = "token";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String LAST_SYNC_KEY = "lastSync";
	private static final String LAST_SUB_SYNC = "lastSubSync";
	private static final String SUBSCRIBE_URL = "SubscribeURL";
	private static final String AD_ADVANCE_MODE = "AdAdvanceMode";
	/**
	 * Ad advance mode is stored as a string, and only the exact value "1" turns it on.
	 */
	private static final String AD_ADVANCE_MODE_TRUE = "1";
	/**
	 * Holds the same key string as SUBSCRIBE_URL, so both constants address one entry.
	 */
	private static final String SUBSCRIPTION_URL_KEY = SUBSCRIBE_URL;
	public static final String USER_ID = "userId";
	private static final String FIRST_RUN_KEY = "firstRun";
	private static final String EMAIL_KEY = "email";
	private static final String PASSWORD_KEY = "password";
	private static final String ABOUT_SUBSCRIPTION_KEY = "AboutSubscriptionText";
    private static final String ABOUT_SUBSCRIPTION_BUTTON_KEY = "AboutSubscriptionButton";
    private static final String TWEET_TEXT = "TweetText";
	private static final String COPYRIGHT_TEXT = "CopyrightText";
    private static final String FIRST_EDITION_KEY = "firstEdition";
    private static final String AUTO_DOWNLOAD_ISSUE_KEY = "auto_download_issue";

    /**
     * Public so other code can name this key directly, for example to watch it for changes.
     */
    public static final String USER_ACTIVATION_OR_SUBSCRIPTION_CHANGE = "userActivationOrSubscriptionChange";
    private static final String ABOUT_SUBSCRIPTION_TITLE = "AboutSubscriptionTitle";
	private static final String FLURRY_API_KEY = "FlurryApiKey";
	private static final String TERMS_URL = "TermsURL";
	private static final String PRIVACY_URL = "PrivacyURL";
	private static final String SUBSCRIPTION_KEY = "subscription";
	private static final String SWIPE_INDICATOR = "SwipeIndicator";
	private static final String NOTIFICATIONS_NEWISSUE = "notification_new_issue";
	private static final String ACCEPTED_UPDATE = "accepted_update";
	/**
	 * As with ad advance mode, only the exact stored string "1" turns the swipe indicator on.
	 */
	private static final String SHOW_SWIPE = "1";
	
	/**
	 * Whether this key is present is the whole login test in isLoggedIn.
	 */
	public final static String USER_JSON_KEY = "userJson";

    private static final String HELP_URL = "SupportURL";
    private static final String USER_GUIDE_URL = "UserGuideURL";
	private static final String FOR_FULL_ACCESS_URL = "ForFullAccessURL";
	private static final String FAQs_URL = "FAQsURL";
	public static final String PRIVACY_POLICY_URL = "PrivacyPolicyURL";
	public static final String TERMS_AND_CONDITIONS_URL = "TermsOfUseURL";
    private static final String FEEDBACK_URL = "FeedbackURL";
    private static final String ACTIVATE_URL = "ActivateURL";

    private static final String NIGHT_MODE = "NightMode";
    private static final String FONT_SIZE = "FontSize";
    public final static String REGION_KEY = "region";

    private static final String TEXT_IMAGES_WIFI_AUTO_DOWNLOAD = "text_images_wifi_auto_download";
    private static final String TEXT_IMAGES_3G_AUTO_DOWNLOAD = "text_images_3g_auto_download";

	private static final String ISSUE_COVER_GALLERY_POSITION = "issue_cover_gallery_position";
	private static final String GOOGLE_ECONOMIST_PAYLOAD_SENT = "googleSubscriptionPayloadSent";
	public static final String GOOGLE_SUBSCRIPTION_PAYLOAD = "googleSubscriptionPayload";

	private static final String LOST_PASSWORD_URL = "LostPasswordURL";
	private static final String EMAIL_SUBJECT = "EmailSubject";
	/**
	 * Used when no subject is stored; the braces are placeholder tags meant to be replaced before
	 * the text is shown.
	 */
	public static final String DEFAULT_EMAIL_SUBJECT = "The Daily Ledger | {fly}: {headline}";
	public static final String DEFAULT_TWEET_TEXT = "The Daily Ledger | {fly}: {headline} {url} via @dailyledger";
	
	public static final String MAX_COVERS = "MaxCovers";
	/**
	 * getLibraryNumberOfCovers stores and reads the cover count as a string, so this default is
	 * converted with String.valueOf before the lookup.
	 */
	public static final int DEFAULT_MAX_COVERS = 8;
	
	private static final String FIRST_CHECK_PUSH_AUTO = "pushandautodownloadcheck";
	private static final String PHONE_DB_UPGRADE_PROCESS = "phonedbupgradeprocess";
	private static final String SUBSCRIPTION_ACCESS_LEVEL_KEY = "access_level";

	private static final String REFERRAL_CAMPAIGN_KEY = "referral_campaign_key";
	private static final String REFERRAL_MEDIUM_KEY = "referral_medium_key";

	public static void setToken(Context context, String token){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TOKEN_KEY, token).commit();
	}
	
	public static void setTimestamp(Context context, long timestamp){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(TIMESTAMP_KEY, timestamp).commit();
	}
	
	/**
	 * Returns "" when no token has been saved, while getTimestamp returns -1 in that case.
	 */
	public static String getToken(Context context){
		
		return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN_KEY, "");
	}
	
	public static long getTimestamp(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(TIMESTAMP_KEY, -1);
	}

    /**
     * Region is stored as the enum's ordinal; when nothing is stored yet, one is chosen from the
     * device locale's country code and saved before it is returned.
     */
    public static Region getRegion(Context context) {
        int region = PreferenceManager.getDefaultSharedPreferences(context).getInt(REGION_KEY, -1);

        if(region == -1) {

            String deviceRegion = Locale.getDefault().getCountry();

            // The chosen region is written straight back, so later calls find a stored ordinal and
            // skip the locale lookup.
            Region newRegion = RegionMapper.getRegion(deviceRegion);
            setRegion(context, newRegion);
            region = newRegion.ordinal();
        }

        // Indexes by ordinal, so reordering the Region constants changes what existing stored
        // values mean, and a stored number outside the range throws
        // ArrayIndexOutOfBoundsException.
        return Region.values()[region];
    }

    public static String getRegionName(Context context) {
        return PreferenceUtil.getRegion(context).name();
    }
	
	/**
	 * Returns false until something writes true under the "subscription" key; this class has no
	 * setter for it.
	 */
	public static boolean isSubcribed(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SUBSCRIPTION_KEY, false);
	}
	
	public static Pair<String, Long> getTokenAndTimestamp(Context context){
		return Pair.create(getToken(context), getTimestamp(context));
	}
	
	public static void setRegion(Context context, Region region){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(REGION_KEY, region.ordinal()).commit();
	}
	
	public static void setLastSync(Context context, long syncTime){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SYNC_KEY, syncTime).commit();
	}
	
	public static long getLastSync(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SYNC_KEY, -1);
	}

    public static boolean adAdvanceMode(Context context)
    {


        // The default "" makes a missing key read as off; a stored "true" would also read as off,
        // because only "1" matches.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AD_ADVANCE_MODE, "").equals(AD_ADVANCE_MODE_TRUE)? true: false;
    }
	
	
	/**
	 * Reads the same key as getSubscribeURL, so both methods return the same value.
	 */
	public static String getSubscriberUrl(final Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SUBSCRIBE_URL, "");
	}
	
	/**
	 * Checks presence only, so even an empty user JSON that has been saved counts as logged in.
	 */
	public static boolean isLoggedIn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(USER_JSON_KEY);
	}
	
	public static void saveUser(Context context, String json) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(USER_JSON_KEY, json).commit();
	}

    public static void saveUserId(Context context, String userId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(USER_ID, userId).commit();
    }

    /**
     * Returns the cached id when there is one; otherwise it parses field "u" from the saved user
     * JSON, caches it under USER_ID, and returns it. It returns null when there is no user JSON or
     * the parse fails.
     */
    public static String getUserId(Context context) {
        String userId = null;

        userId = PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID, null);

        if(userId != null) {
            return userId;
        }

        String userJson = getUser(context);
        if(!TextUtils.isEmpty(userJson)) {
            try {
                // getString throws when the text is not valid JSON or has no "u" field, and the
                // catch below handles both cases.
                userId = JSONObjectInstrumentation.init(userJson).getString("u");
            } catch(Exception e) {
                // userId is still null here because the throw came before the assignment, so
                // nothing is cached and the next call tries to parse again.
                return userId;
            }
            // Caches the parsed id, so the next call returns at the first check; clear() removes
            // both this id and the user JSON.
            saveUserId(context, userId);
        }

        return userId;
    }
    
    public static void saveUserUserActivationOrSubscriptionChange(Context context, boolean activationOrSubscriberChange){
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(USER_ACTIVATION_OR_SUBSCRIPTION_CHANGE, activationOrSubscriberChange).commit();
    }
	
	public static String getUser(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_JSON_KEY, "");
	}
	
	public static boolean isFirstRun(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_RUN_KEY, true);
	}
	
	
	public static void setFirstRun(Context context){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_RUN_KEY, false).commit();
	}
	
	public static void saveEmail(Context context, String email) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EMAIL_KEY, email).commit();
	}
	
	public static String getEmail(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(EMAIL_KEY, "");
	}
	
	/**
	 * Save the password , using simple encryption 
	 */
	public static void savePassword(Context context, String password){
		// If encrypt throws, the plain password is stored instead, and getPassword then returns it
		// unchanged when decrypt fails on it.
		String encrypted = null;
		try {
			encrypted = encrypt(password);
		} catch (Exception e) {
			encrypted = password;
			e.printStackTrace();
						
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PASSWORD_KEY, encrypted).commit();
	}
	
	public static String getPassword(Context context){
		// Decrypts the stored value and returns the stored text as it is whenever decrypt throws,
		// for example on a value saved by the plain-text fallback in savePassword.
		String encrypted = PreferenceManager.getDefaultSharedPreferences(context).getString(PASSWORD_KEY, "");
		String decrypted = null;
		try {
			decrypted = decrypt(encrypted);
		} catch (Exception e) {
			decrypted = encrypted;
			e.printStackTrace();
		}
		return decrypted;
	}
	/**
	 * About screen blurb for subscription
	 */
    public static String getSubscriptionText(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ABOUT_SUBSCRIPTION_KEY, "");
    }
	
	/**
	 * About screen buy button text.
	 */
    public static String getSubscriptionButtonText(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ABOUT_SUBSCRIPTION_BUTTON_KEY, "");
    }
	/**
	 * text to prepopulate in the text for the tweet and email
	 * 
	 * contains tags within it to represent title, url, and headline.
	 */
    public static String getTweetText(Context ctx){
        // Falls back to DEFAULT_TWEET_TEXT with its placeholder tags when no tweet text is stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(TWEET_TEXT, DEFAULT_TWEET_TEXT);
    }
	
    public static String getTandCUrl(Context ctx){
    	
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(TERMS_URL, "");
    }
		
    public static String getPrivacyUrl(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PRIVACY_URL, "");
    }
	 
	public static String getCopyrightText(Context ctx){
    	return PreferenceManager.getDefaultSharedPreferences(ctx).getString(COPYRIGHT_TEXT, "");
    }
	
	/**
	 * index of last position to display issues as
	 * a gallery
	 */
	public static int getIssueGalleryPosition(Context ctx){
		// Returns -1 when no position has been remembered.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(ISSUE_COVER_GALLERY_POSITION, -1);
	}
	
	/**
	 * sets the position to remember
	 */
	public static void setIssueGalleryPosition(Context ctx,int position){
		 PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(ISSUE_COVER_GALLERY_POSITION, position)
		 .commit();
	}

	/**
	 * Display url
	 **/
    public static String getHelpUrl(Context ctx){
    	return PreferenceManager.getDefaultSharedPreferences(ctx).getString(HELP_URL, "");
    }

    public static String getFeedbackUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(FEEDBACK_URL, "");
    }
    public static String getSubscribeURL(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(SUBSCRIBE_URL, "");
    }

    public static String getActivateURL(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ACTIVATE_URL, "");
    }


    public static boolean isTextImages3GAutoDownload(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceUtil.TEXT_IMAGES_3G_AUTO_DOWNLOAD, true);
    }

	public static boolean isTextImagesWifiAutoDownload(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceUtil.TEXT_IMAGES_WIFI_AUTO_DOWNLOAD, true);
	}
    
    public static boolean shouldNotifyNewIssueAvailable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceUtil.NOTIFICATIONS_NEWISSUE, true);
    }
    
    public static void setNotifyNewIssueAvailable(Context context, boolean shouldNotify){
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NOTIFICATIONS_NEWISSUE, shouldNotify).commit();
    }

    /**
     * Unlike most setters here, this returns commit()'s result, which is true when the value was
     * written.
     */
    public static boolean setTextImages3GAutoDownload(Context context, boolean downloadOn3G) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PreferenceUtil.TEXT_IMAGES_3G_AUTO_DOWNLOAD, downloadOn3G).commit();
    }

	public static boolean setTextImagesWifiAutoDownload(Context context, boolean downloadOnWifi) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PreferenceUtil.TEXT_IMAGES_WIFI_AUTO_DOWNLOAD, downloadOnWifi).commit();
	}

    /**
     * Returns the raw stored ordinal, or -1 when nothing is stored; unlike getRegion, it never
     * picks or saves a default.
     */
    public static int getRegionValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PreferenceUtil.REGION_KEY, -1);
    }
    
    /**
     * Removes only the five login keys in one commit. Token, timestamp, region and reading
     * settings stay. Afterwards isLoggedIn is false, and getUserId returns null because both the
     * cached id and the user JSON are gone.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(EMAIL_KEY);
        edit.remove(USER_JSON_KEY);
        edit.remove(PASSWORD_KEY);
        edit.remove(USER_ID);
        edit.remove(SUBSCRIPTION_ACCESS_LEVEL_KEY);
        edit.commit();
    }
    
    /**
     * Returns null when no user is saved, while getUser returns "" for the same state.
     */
    public static String getUserJsonKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_JSON_KEY, null);
    }
    
    public static String getEmailSubject(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString(EMAIL_SUBJECT, DEFAULT_EMAIL_SUBJECT);
    }
    
    public static long getSubscriberSync(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SUB_SYNC, -1);
    }
    /**
     * Takes no time argument and stamps the current wall-clock time in milliseconds;
     * getSubscriberSync returns -1 until this has been called.
     */
    public static void setSubscriberSync(Context context) {
         PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SUB_SYNC, System.currentTimeMillis()).commit();
	}

	public static String getForgotPasswordURL(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(LOST_PASSWORD_URL, "");
	}
	
	public static int getFontSize(Context context){
		// Returns a font size of 18 until setFontSize stores another value.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(FONT_SIZE, 18);
	}
	
	public static void setFontSize(Context context, int size){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(FONT_SIZE, size).commit();
	}
	
	public static boolean isNightMode(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NIGHT_MODE, false);
	}
	
	public static void setNightMode(Context context,  boolean nightMode){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NIGHT_MODE, nightMode).commit();
	}

    public static boolean shouldShowSwipe(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SWIPE_INDICATOR, "").equals(SHOW_SWIPE) ? true : false;
    }
	
	/**
	 * Reverses encrypt: Base64-decodes the input, decrypts it with PBEWithMD5AndDES in CBC mode
	 * with PKCS5 padding, and turns the bytes into a UTF-8 string. Bad Base64 or bad padding
	 * throws, and getPassword catches that.
	 */
	public static String decrypt(String encrypted) throws Exception {
		byte[] salt = new byte[] { (byte)0x00, (byte)0x00 };
		// Salt, iteration count and passphrase must match encrypt exactly, or the derived key
		// differs and doFinal fails with a padding error.
		final int count = 20;
	    PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt,count);
	    SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey pbeKey = keyFac.generateSecret(new PBEKeySpec("some_string".toCharArray()));
	    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
	    pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
	    byte[] decryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
	    byte[] decrypted = pbeCipher.doFinal(decryptedBytes);

        String decrypt = new String(decrypted, "UTF-8");
        return decrypt;
	}
	
	/**
	 * Encodes the text as UTF-8, encrypts it with the same PBE key and parameters as decrypt, and
	 * Base64-encodes the result so it can be saved as a preference string.
	 */
	public static String encrypt(String unencrypted) throws Exception {
		byte[] salt = new byte[] { (byte)0x00, (byte)0x00 };
		final int count = 20;
	    PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt,count);
	    SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey pbeKey = keyFac.generateSecret(new PBEKeySpec("some_string".toCharArray()));
	    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
	    pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
		
		byte[] dataBytes = unencrypted.getBytes("UTF-8");
		byte[] encrypted = pbeCipher.doFinal(dataBytes);
		String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
		return encoded;
	}
	
    /**
     * Uses the date string itself as the key, so each edition gets its own boolean. The first call
     * for a date returns false and stores true, and every later call returns true, so this reports
     * whether the edition was already viewed and marks it viewed in one step.
     */
    public static boolean isEditionViewed(Context ctx, String dateStr) {
        boolean seen = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(dateStr, false);
        if(!seen) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(dateStr, true).commit();
        }
        return seen;
    }

    /**
     * Swaps in the new value and returns the old one, or -1 if none was set; for example, if 5 is
     * stored and the call passes 6, it stores 6 and returns 5.
     */
    public static int setFirstIssue(Context ctx, int previousIssue) {
        int oldIssue = PreferenceUtil.getFirstIssue(ctx);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(FIRST_EDITION_KEY, previousIssue).commit();
        return oldIssue;
    }

    public static int getFirstIssue(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(FIRST_EDITION_KEY, -1);
    }

    /**
     * Same swap pattern as setFirstIssue: it returns the previously stored issue number, or -1 if
     * none was set, after writing the new one.
     */
    public static int setAutoDownloadLastIssue(Context ctx, int previousIssueNumber) {
        int oldIssue = PreferenceUtil.getAutoDownloadLastIssue(ctx);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(AUTO_DOWNLOAD_ISSUE_KEY, previousIssueNumber).commit();
        return oldIssue;
    }

    public static int getAutoDownloadLastIssue(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(AUTO_DOWNLOAD_ISSUE_KEY, -1);
    }


    public static boolean getUserActivationOrSubscriptionChange(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(USER_ACTIVATION_OR_SUBSCRIPTION_CHANGE, false);
    }

    public static String getApplicationSubscribtionTitle(Context ctx) {
        // Falls back to the literal "About subscriptions" when no title is stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ABOUT_SUBSCRIPTION_TITLE, "About subscriptions");
    }

	/**
	 * The caller supplies the fallback, so the result is null only if that argument is null or
	 * null was stored.
	 */
	public static String getFlurryApiKey(final Context context, final String defaultKey) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FLURRY_API_KEY, defaultKey);
	}

	/**
	 * Returns null, not "", until a referral campaign is stored.
	 */
	public static final String getReferralCampaign(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REFERRAL_CAMPAIGN_KEY, null);
	}

	public static final String getReferralMedium(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REFERRAL_MEDIUM_KEY, null);
	}

	public static final void setReferralMedium(Context context, String referralMedium) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(REFERRAL_MEDIUM_KEY, referralMedium);
		editor.commit();
	}

	public static final void setReferralCampaign(Context context, String referralCampaign) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(REFERRAL_CAMPAIGN_KEY, referralCampaign);
		editor.commit();
	}
    
    public static void setAcceptedUpdate(Context context){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(ACCEPTED_UPDATE, true);
    	editor.commit();
    }
    
    public static boolean hasAcceptedUpdate(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCEPTED_UPDATE, false);
    }

	/**
	 * Reads versionName from this app's own package info and returns "" when the package lookup
	 * throws NameNotFoundException.
	 */
	public static String getVersion(Context context) {
		PackageManager pMngr;
		String version = "";
		
		try {
			pMngr = context.getPackageManager();
			PackageInfo pInfo = pMngr.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		
		return version;
	}

	public static final String getUserGuideURL(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_GUIDE_URL, null);
	}

	public static final String getForFullAccessURL(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FOR_FULL_ACCESS_URL, null);
	}

	public static final String getFAQsUrl(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FAQs_URL, null);
	}
	
	public static final String getPrivacyPolicyURL(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PRIVACY_POLICY_URL, null);
	}

	public static final String getTermsAndConditionsURL(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(TERMS_AND_CONDITIONS_URL, null);
	}

	public static int getLibraryNumberOfCovers(final Context context) {
		// The count is kept as a string; with nothing stored, "8" parses to 8. A stored value that
		// is not a number makes parseInt throw NumberFormatException, which is not caught here.
		String maxCovers = PreferenceManager.getDefaultSharedPreferences(context).getString(MAX_COVERS, String.valueOf(DEFAULT_MAX_COVERS));
		return Integer.parseInt(maxCovers);
	}

	public static String getSubscriptionPanelTitle(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The default comes from string resources, and the key is a literal instead of one of the
		// constants above.
		String notSubscribedTitleDefault = context.getString(R.string.toc_subcription_panel_title);
		final String notSubscribedTitle = preferences.getString("SubscriptionPanelTitle", notSubscribedTitleDefault);
		return notSubscribedTitle;
	}

	public static String getSubscriptionPanelText(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Same pattern as the title: it uses a resource default and a literal key.
		String notSubscribedTextDefault = context.getString(R.string.toc_subcription_panel_text);
		final String notSubscribedText = preferences.getString("SubscriptionPanelText", notSubscribedTextDefault);
		return notSubscribedText;
	}
	
	public static void setSubscriptionAccessLevel(final Context context, int subscriberType) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SUBSCRIPTION_ACCESS_LEVEL_KEY, subscriberType).commit();
	}
	
	public static int getSubscriptionAccessLevel(final Context context) {
		// Falls back to the access level of SubscriberTypeEnum.NO_ACCESS_FREE, which is also what
		// this returns after clear() removes the stored level.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(SUBSCRIPTION_ACCESS_LEVEL_KEY, SubscriberTypeEnum.NO_ACCESS_FREE.getAccessLevel());
	}


	
	public static void setPhoneDBUpgradeProcess(final Context context, boolean inProcess) {
		// True while the upgrade is in process.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PHONE_DB_UPGRADE_PROCESS, inProcess).commit();
	}

	public static boolean isPhoneDBUpgradeProcess(final Context context) {
		// Flag is by default off , and NOT in Process.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PHONE_DB_UPGRADE_PROCESS, false);
	}
	
	public static void setGoogleSubscriptionPayLoad(final Context context, String payload) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(GOOGLE_SUBSCRIPTION_PAYLOAD, payload).commit();
	}

	public static String getGoogleSubscriptionPayLoad(final Context context) {
		// Returns null until a payload is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(GOOGLE_SUBSCRIPTION_PAYLOAD, null);
	}

	
	public static void setGoogleEconomistPayloadSent(final Context context, boolean isPayloadSent) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(GOOGLE_ECONOMIST_PAYLOAD_SENT, isPayloadSent).commit();
	}

	public static boolean getGoogleEconomistPayloadSent(final Context context) {
		// Assumed payload sent is false ...
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GOOGLE_ECONOMIST_PAYLOAD_SENT, false);
	}

	
	/**
	 * The stored flag reads as true until this method writes false.
	 */
	public static void setFirstCheckForPushandAutoDownload(final Context context, boolean isFirstTimeChecking) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_CHECK_PUSH_AUTO, isFirstTimeChecking).commit();
	}

	public static boolean getFirstCheckForPushandAutoDownload(final Context context) {
		// Assumed first time checking is true 
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_CHECK_PUSH_AUTO, true);
	}

}

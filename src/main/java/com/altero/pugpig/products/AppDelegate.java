/*
 * Central application delegate that starts the reader app, loads the content feed, routes in-app
 * links and keeps user settings. init() runs once: it installs crash tracking and protocol
 * handlers, applies the configuration (theme, config, consent, push, analytics, command URL
 * providers, purchases) and starts the first OPDS feed refresh. Each feed response goes through
 * setOPDSUpdated, which can open the primary document automatically and restores the state of
 * documents that were downloaded before. Deep links, promo slots, settings and account requests go
 * through routeInternalAppUri and Application.resetActivityStack, which trims the activity stack
 * before a screen is launched. Settings persist as UserDefaults keys, and several steps are
 * chained through PPDispatchUtils calls that name methods as strings.
 */
package com.altero.pugpig.products;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpig.CrashProvider;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.consent.PPConsentManager;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGLogAnalytics;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.sounds.AudioPlayerViewController;
import com.altero.pugpig.sounds.PPAudioUIEventListener;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class AppDelegate
	implements ApplicationDelegate,
	           PPConsentManager.ContentChangedCallback
{
	/**
	 * Preference key holding the UUID of the primary document from the latest feed update.
	 * setOPDSUpdated writes it, newDocument reads it, and openDocument removes it once that
	 * document is opened.
	 */
	private static final String newDocumentKey = "PPNewDocumentUUID";

	/**
	 * Posted with the endpoint URL as the notification object when setActiveEndpoint runs and when
	 * activeEndpoint first loads the stored value.
	 */
	public static final String activeEndpointChangedNotification = "activeEndpointChangedNotification";

	public static boolean isAutomatedTesting;

	/**
	 * Guards init() so its setup sequence runs once per instance, even if init() is called again.
	 */
	private boolean initialised = false;
	/**
	 * True while a feed request is treated as in flight. It is set from network reachability when
	 * a request starts, so an offline attempt leaves it false and the next call can retry.
	 * finishedLoadingOPDS clears it 15 seconds after the response.
	 */
	private boolean loading;
	/**
	 * Becomes false when a feed request starts and true once setOPDSUpdated handles its response.
	 */
	private boolean opdsUpdated;
	/**
	 * True from reset() until finishReset finds that no document is still being cleared.
	 */
	private boolean resetting = false;

	/**
	 * Document picker filter state. reset() sets the index back to 0, and a storefront deep link
	 * sets the name, which a running picker receives through applyPendingFilter.
	 */
	private int _docPickerFilterIndex = 0;
	private String _docPickerFilterName = null;

	/**
	 * Taken from config at init. The first feed response that opens the new document sets it to
	 * false, so the automatic open happens once. reset and returning to the foreground over the
	 * start screen set it from config again.
	 */
	public boolean shouldAutomaticallyOpenDocument;
	public boolean hasDocumentPicker;
	/**
	 * Last global credentials seen. authChangeNotification compares against it to decide whether
	 * to refresh, and authorisedURLfromURL places it into URLs as user info.
	 */
	private String activeGlobalAuthCredentials;
	public KGPushProvider pushProvider;
	public PPConsentManager consentManager;


	/**
	 * Default handler that was in place before ppCustomExceptionHandler was installed; the crash
	 * is passed on to it after the crash details are stored.
	 */
	private Thread.UncaughtExceptionHandler ppOldExceptionHandler;
	/**
	 * Loaded lazily from preferences: maps a document UUID to a list whose first element is the
	 * last-opened time in epoch milliseconds, kept as a string.
	 */
	private Dictionary documentLastOpenedDates;
	/**
	 * null means not loaded yet. An empty string means it was loaded and no code is set, so the
	 * preference is not read again.
	 */
	private String cachedActiveForcedNetworkCountryCode;

	/**
	 * Rebuilt on each applyConfiguration. The default branch of routeInternalAppUri offers unknown
	 * link hosts to these providers before the purchases manager.
	 */
	private ArrayList<PPCommandUrl> customCommandUrlProviders = null;
	/**
	 * Set by onResume and onPause. The delayed automatic document open checks it so that no
	 * document is opened while the app is in the background.
	 */
	private boolean isAppInForeground = false;
	private boolean isClosingApp = false;

	/**
	 * Exists only while config enables scrapbooking. applyConfiguration keeps an existing instance
	 * and sets it to null when the feature is off.
	 */
	private Scrapbook _scrapbook;
	private Dictionary _docPickerPosition;

	public WeakReference<Document> documentBeingCancelled = new WeakReference<>(null);

	/**
	 * Set by every routeInternalAppUri call. The feed response's automatic open checks it, so a
	 * deep link target is not replaced by the new document.
	 */
	private boolean hasHandledDeepLink = false;
	/**
	 * null until activeEndpoint loads the stored value or setActiveEndpoint sets one.
	 */
	private String cachedActiveEndpoint = null;
	/**
	 * Last feed name reported to analytics. It starts empty, so the first name that is resolved is
	 * always reported.
	 */
	private String activeEndpointName = "";

	/**
	 * Keyed by task name, so a second request of the same kind replaces a pending one and only its
	 * latest value is applied. Example: setNightMode(true) runs at once, then setNightMode(false)
	 * and setNightMode(true) arrive within 0.5 s; the last replaces the one before it, and only
	 * true is applied on the next tick.
	 */
	private ConcurrentHashMap<String, PagedDocTask> pagedDocTaskQueue = new ConcurrentHashMap<>();
	/**
	 * True while processPagedDocTaskQueue keeps calling itself again; addPagedDocTaskToQueue
	 * starts processing only when this is false.
	 */
	private boolean pagedDocTaskQueueRunning = false;

	/**
	 * Deep link held during a cold start until the new StartViewController takes it as
	 * delayedDeepLink.
	 */
	private Uri deepLink = null;

	/**
	 * Observer for KGAuthChangeNotification, registered in didFinishLaunching. A null value on
	 * both sides counts as unchanged, and so do equal strings. Any other change is stored and
	 * schedules refreshDocuments after 2 seconds, so the feed is fetched with the new entitlement.
	 */
	protected void authChangeNotification()
	{
		// Only refresh when the global credentials have changed
		String credentials = PPPurchasesManager.sharedManager().globalAuthCredentials();
		boolean unchanged = false;
		if (credentials == null && activeGlobalAuthCredentials == null)
		{
			unchanged = true;
		}
		else if (credentials != null && activeGlobalAuthCredentials != null && credentials.equals(activeGlobalAuthCredentials))
		{
			unchanged = true;
		}

		if (unchanged == false) {
			activeGlobalAuthCredentials = credentials;
			PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2.0);
		}
	}

	/**
	 * Starts the user-details capture screen from the application context instead of an activity.
	 */
	public void captureUserDetails()
	{
		ViewLauncher launcher = ViewLauncher.launcherForClass(UserDetailsViewController.class);

		Intent samplesViewIntent = PPAppUtils.getViewControllerIntent(launcher);

		Application.context().startActivity(samplesViewIntent);
	}

	/**
	 * Adds the global credentials as user info to URLs on the active endpoint's host. The URL is
	 * left unchanged when there are no credentials or no parseable endpoint, when the endpoint
	 * already carries user info, when the host differs, or when the credentials do not split into
	 * exactly two parts at ":".
	 */
	public URL authorisedURLfromURL(URL sourceURL)
	{
		URL url = sourceURL;
		String credentials = activeGlobalAuthCredentials();
		if (credentials != null)
		{
			URL endpoint = URLUtils.URLWithString(activeEndpoint());
			if (endpoint != null)
			{
				if (endpoint.getUserInfo() == null && url.getHost().equals(endpoint.getHost()))
				{
					// Java's split drops trailing empty strings, so "a:" gives one part and is
					// skipped, while ":b" gives two parts and is used.
					String[] comps = credentials.split(":");
					if (comps.length == 2)
					{
						String finalURL = url.getProtocol() + "://" + credentials + "@" + url.getHost();
						if (url.getPort() != -1)
						{
							finalURL = finalURL + ":" + url.getPort();
						}
						finalURL = finalURL + url.getFile();
						if (url.getRef() != null)
						{
							finalURL = finalURL + "#" + url.getRef();
						}
						url = URLUtils.URLWithString(finalURL);

					}
				}
			}
		}
		return url;
	}

	/**
	 * Reads the preference once and caches it. An unset or empty value is cached as "" and
	 * returned as null, so callers only ever see a non-empty code or null.
	 */
	public String activeForcedNetworkCountryCode()
	{
		if (cachedActiveForcedNetworkCountryCode == null)
		{
			UserDefaults preferences = new UserDefaults();
			cachedActiveForcedNetworkCountryCode = preferences.stringForKey("KGPPForcedNetworkCountryCode");
			if (cachedActiveForcedNetworkCountryCode == null)
			{
				cachedActiveForcedNetworkCountryCode = "";
			}
		}
		if (cachedActiveForcedNetworkCountryCode.length() > 0)
		{
			return cachedActiveForcedNetworkCountryCode;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Clears content of downloaded documents that have not been used within autoArchiveDuration
	 * days. The last use is the later of the download date and the last-opened date. Example: with
	 * 30 days, a document downloaded 40 days ago and opened 10 days ago is kept. A duration of 0
	 * or less turns archiving off, and documents without a download date are skipped.
	 */
	public void clearOldEditions()
	{
		int autoArchiveDuration = autoArchiveDuration();
		if (autoArchiveDuration > 0)
		{
			// The 24L factor turns the product into long arithmetic, so a large day count does not
			// overflow int before it is subtracted from the current time.
			Date expiredBefore = new Date(System.currentTimeMillis() - autoArchiveDuration * 24L * 60L * 60L * 1000L);
			ArrayList<Document> docs = DocumentManager.sharedManager().documents();
			for (Document doc : docs)
			{
				if (doc.lastDownloadedDate() != null)
				{
					Date documentExpirationDate = doc.lastDownloadedDate();
					Date openDate = lastOpenedDateForDocument(doc);
					if (openDate != null && openDate.after(documentExpirationDate))
					{
						documentExpirationDate = openDate;
					}
					if (documentExpirationDate.before(expiredBefore))
					{
						PPLog.Log("Auto-archiving expired document %s, last accessed on %s", doc.uuid(), documentExpirationDate.toString());
						doc.clearContent();
					}
				}
			}
		}
	}

	/**
	 * Called by the consent manager given `this` in configureConsentManager. A null provider list
	 * is logged as undetermined and still passed on to analytics.
	 */
	@Override
	public void onConsentChanged()
	{
		ArrayList<String> enabledConsentProviders = consentManager.consentingProviders();

		PPLog.Log("Consent updated: " + (enabledConsentProviders != null ? StringUtils.componentsJoinedByString(enabledConsentProviders, "/") : "(undetermined)"));

		KGAnalyticsManager.sharedInstance().explictlyEnableProvidersByName(enabledConsentProviders);
	}

	/**
	 * Flags the closing state and clears the activity stack through Application.resetActivityStack
	 * with no classes to keep.
	 */
	public void closeApp()
	{
		isClosingApp = true;
		Application.resetActivityStack();
	}

	/**
	 * From API 24 the first entry of the configuration's locale list is used; older versions read
	 * the single locale field.
	 */
	private Locale currentLocale()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Application.context().getResources().getConfiguration().getLocales().get(0);
		else
			return Application.context().getResources().getConfiguration().locale;
	}

	/**
	 * Country code for endpoint selection: the SIM's ISO country when the telephony service gives
	 * one, otherwise the country of the current locale, then uppercased. pickEndpoint matches it
	 * as a substring of each endpoint's autoselect conditions.
	 */
	protected String deviceCountryCode()
	{
		String code = null;
		TelephonyManager tm = (TelephonyManager) Application.context().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			code = tm.getSimCountryIso();
		}
		if (code == null || code.isEmpty())
		{
			code = currentLocale().getCountry();
		}
		code = code.toUpperCase(Locale.getDefault());
		return code;
	}

	@Override
	public void didBecomeActive()
	{
	}

	@Override
	public void didEnterBackground()
	{
		KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
	}

	/**
	 * Registers observers that NotificationCenter calls by method name, so authChangeNotification,
	 * feedChangedNotification, onResume and onPause must keep these names.
	 */
	@Override
	public void didFinishLaunching()
	{
		PPAppUtils.handleRestartingFromCrash();

		NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
		NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);
		NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);
	}


	public int docPickerFilterIndex()
	{
		return _docPickerFilterIndex;
	}

	public String docPickerFilterName()
	{
		return _docPickerFilterName;
	}

	public Dictionary docPickerPosition()
	{
		return _docPickerPosition;
	}

	/**
	 * The notification object is expected to be an OPDSFeed; global search is set up from it.
	 */
	protected void feedChangedNotification(Notification notification)
	{
		GlobalSearchViewController.configureWithFeed((OPDSFeed) notification.object());
	}

	/**
	 * Converts the URL to a Uri and passes it to the Uri overload, which also records the
	 * deep-link analytics event. A null URL returns false without tracking.
	 */
	public boolean handleDeepLink(URL deeplink)
	{
		if (deeplink != null)
		{
			return handleDeepLink(Uri.parse(deeplink.toExternalForm()));
		}
		return false;
	}

	public boolean hasDocuments()
	{
		return DocumentManager.sharedManager().documents().size() > 0;
	}

	public boolean hasUpdatedOPDS()
	{
		return opdsUpdated;
	}

	/**
	 * Turns the stored scale into the index of the first configured size that is at least that
	 * large. Example: sizes [0.8, 1.0, 1.2] with a stored 1.1 give 2, a stored 0.5 gives 0, and a
	 * stored 1.5 runs past the loop and gets the last index, 2.
	 */
	public int contentFontSize()
	{
		// Get from user preference & convert to a number between 0 and numberOfSizes-1
		float sysScale = new UserDefaults().floatForKey("fontSize");
		ArrayList<Float> fontSizes =  PPConfig.sharedConfig().fontSizes();

		for (int i=0; i < fontSizes.size(); i++)
		{
			if (sysScale <= fontSizes.get(i)) return i;
		}

		// Shouldn't get here ...
		return fontSizes.size()-1;
	}

	/**
	 * Queues a setting change and starts the processor only when it is idle, so changes are
	 * applied at least 0.5 s apart. Always returns true.
	 */
	private boolean addPagedDocTaskToQueue(PagedDocTask task) {

		pagedDocTaskQueue.put(task.name, task);

		if (pagedDocTaskQueueRunning == false) {
			processPagedDocTaskQueue();
		}
		return true;
	}
	/**
	 * Applies one queued task per tick, then calls itself again by name after 0.5 s. The tick that
	 * finds the queue empty clears the running flag, so a new request starts processing
	 * immediately only after that tick.
	 */
	private void processPagedDocTaskQueue() {
		if (pagedDocTaskQueue.isEmpty() == false) {
			pagedDocTaskQueueRunning = true;
			// A ConcurrentHashMap enumerates keys in no insertion order, so when both kinds of
			// task are pending either may be applied first.
			String taskKey = pagedDocTaskQueue.keys().nextElement();
			if (taskKey != null) {
				PagedDocTask task = pagedDocTaskQueue.remove(taskKey);
				if (task != null) {
					switch (task.name) {

						case "PPNightModeChangeNotification":
							setNightModeImpl(task.toggle);
							break;
						case "PPTextSizeChangeNotification":
							setContentFontSizeImpl(task.integer);
							break;

					}
				}
			}
			// Called again by method name, so this method must keep its name for the queue to
			// drain.
			PPDispatchUtils.performNewSelectorAfterDelay(this, "processPagedDocTaskQueue", null, 0.5);
		}
		else {
			pagedDocTaskQueueRunning = false;
		}
	}

	/**
	 * One-time startup. Crash tracking comes first, so later failures are counted for this launch;
	 * the configuration is applied before the download manager, analytics and the first feed
	 * refresh use it.
	 */
	public void init()
	{
		if (initialised == false)
		{

			// Uses the launch counter and crash state stored by earlier runs, so it must run
			// before anything else touches them.
			initCrashHandler();

			// java.net.URL rejects unknown schemes, so these prefixed http and https schemes get a
			// stream handler registered before any URL with them is parsed.
			Application.registerProtocolHandler("internal-http", PPDummyStreamHandler.class);
			Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
			Application.registerProtocolHandler("external-http", PPDummyStreamHandler.class);
			Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);
			PPAppUtils.registerProtocolHandler("tel");

			DocumentManager.setCacheClass(PPFileURLCache.class);
			SingleFileDocumentType.register();

			PPDynamicBundleManager.loadDynamicBundle();

			PPLog.Log("Init: Pugpig: %s", PPConfig.versionName());
			PPLog.Log("Init: App: %s", PPConfig.appVersionExpanded(true));
			PPLog.Log("Init: App Meta: %s", PPConfig.appMetaData());
			PPLog.Log("Init: Android: %s", PPConfig.androidVersion());
			PPLog.Log("Init: Device: %s", PPConfig.deviceInfo());
			PPLog.Log("Init: WebView: %s", PPConfig.webViewVersion());
			PPLog.Log("Init: %s build", PPAppUtils.isPreviewApplication() ? "preview" : "standard");

			/* Set up unchanging helper classes */

			GarbageCollector.sharedGarbageCollector();

			// Points Application's preferences at the shared file, then loads theme, config and
			// providers through applyConfiguration.
			resetUserPreferencesToGlobalName();
			applyConfiguration();

			DocumentManager.setUseCacheAge(true);

			// Caps the library at 8 concurrent download connections.
			Library.sharedLibrary().setActiveConnectionCountLimit(8);
			DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
			// Adds "on phone" or "on tablet" to the download manager's existing user agent.
			DocumentManager.sharedManager().setUserAgent(
			String.format("%s on %s", DocumentManager.sharedManager().userAgent(), PPTheme.isPhone() ? "phone" : "tablet"));

			DocumentManager.sharedManager().resumeDownloads();

			UserDefaults preferences = new UserDefaults();

			// The flag is read before it is written, so trackFirstRun fires only on the launch
			// that finds PPHasRunOnce unset.
			boolean firstRun = !preferences.boolForKey("PPHasRunOnce");
			preferences.setBool(true, "PPHasRunOnce");
			preferences.synchronize();
			if (firstRun)
			{
				KGAnalyticsManager.sharedInstance().trackFirstRun();
			}

			boolean enabled = NotificationManagerCompat.from(Application.context()).areNotificationsEnabled();

			PPLog.Log("Notifications are %s", enabled ? "Enabled" : "Disabled");

			// A missing stored value counts as enabled. A first launch with notifications on
			// reports nothing, and one with them off reports a change. Afterwards only real
			// changes are reported.
			boolean oldStored = !preferences.keyExists("PPNotificationsEnabled") || preferences.boolForKey("PPNotificationsEnabled");
			if (enabled != oldStored)
			{
				preferences.setBool(enabled, "PPNotificationsEnabled");
				preferences.synchronize();
				KGAnalyticsManager.sharedInstance().trackNotificationsChanged(enabled);
			}

			PromoSlotsManager.sharedInstance();

			refreshDocuments();

			// In development mode, WebView remote debugging is turned on for the whole process.
			if (PPConfig.isDevelopmentMode())
			{
				WebView.setWebContentsDebuggingEnabled(true);
			}

			PPDynamicBundleManager.updateBundle();

			hasDocumentPicker = PPConfig.sharedConfig().enableDocPicker();
			shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

			PugpigAudioPlayer.setAnalyticsManager(KGAnalyticsManager.sharedInstance());
			PugpigAudioPlayer.setUIEventListener(new PPAudioUIEventListener());

			initialised = true;
		}
	}

	/**
	 * Adds one to the launch counter on every launch. didCrashOnLastRun uses that counter to find
	 * consecutive crashes. When a crash provider can be created, its detection is used; otherwise
	 * a chained handler records crashes in preferences for the next launch.
	 */
	private void initCrashHandler()
	{
		UserDefaults preferences = new UserDefaults();
		preferences.setInteger(preferences.integerForKey("PPLaunchNumber") + 1, "PPLaunchNumber");
		preferences.synchronize();

		// Looks up the provider class by name in the given package. When no instance is obtained,
		// the internal handler below is used instead.
		CrashProvider crashProvider = PPCustomClassHelper.instanceFromName("CrashlyticsProvider", "com.altero.pugpig", CrashProvider.class);
		if (crashProvider != null)
		{
			if (crashProvider.didCrashDuringPreviousExecution())
			{
				didCrashOnLastRun();
			}
			crashProvider.setCustomKey("PPVersion", PPConfig.versionName());
		}
		else
		{
			// Stores the current default handler before replacing it, so ppCustomExceptionHandler
			// can pass each crash on.
			PPLog.Log("Will not initialise Crashlytics, chaining internal exception handler");
			ppOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ppCustomExceptionHandler(thread, e));
			// The flag is removed before it is handled, so one crash is reported on one launch
			// only.
			if (preferences.boolForKey("PPDidCrashOnLastRun"))
			{
				preferences.remove("PPDidCrashOnLastRun");
				preferences.synchronize();
				didCrashOnLastRun();
			}
		}
	}

	/**
	 * Logs the stored stack trace, when there is one, and updates the count of consecutive crashed
	 * launches. The stored trace is removed afterwards.
	 */
	private void didCrashOnLastRun()
	{
		UserDefaults preferences = new UserDefaults();
		int launchNumber = preferences.integerForKey("PPLaunchNumber");
		int lastCrashLaunchNumber = preferences.integerForKey("PPLastCrashLaunchNumber");
		int contiguousCrashes = preferences.integerForKey("PPContiguousCrashesCount");
		String stackTrace = preferences.stringForKey("PPLastCrashStackTrace");
		int newContiguousCrashes = 0;
		if (TextUtils.isEmpty(stackTrace) == false)
		{
			PPLog.Log("LAST CRASH: %s", stackTrace);
		}
		else
		{
			PPLog.Log("CRASH happened on last run");
		}

		// The launch before the crashed one crashed as well
		if (lastCrashLaunchNumber == launchNumber - 2)
		{
			// The launch that crashed is N-1 and the one before is N-2. Example at launch 11 with
			// last crash 9 and a stored count of 3: count becomes 4, which is above 3, so the
			// default dynamic bundle is restored and the count goes back to 0. With a stored count
			// of 2 it becomes 3 and is kept.
			int count = contiguousCrashes + 1;
			if (count > 3)
			{
				PPLog.Log("WARNING: %s contiguous crashes detected.", 3);
				PPDynamicBundleManager.revertToDefaultBundle();
			}
			else
			{
				newContiguousCrashes = count;
			}
		}
		// Records launch N-1 as the last crashed launch, so the next detection can test for a
		// consecutive crash.
		preferences.setInteger(launchNumber - 1, "PPLastCrashLaunchNumber");
		preferences.setInteger(newContiguousCrashes, "PPContiguousCrashesCount");
		preferences.remove("PPLastCrashStackTrace");
		preferences.synchronize();
	}

	/**
	 * Writes the crash flag and stack trace and synchronises them before passing the crash on, so
	 * initCrashHandler on the next launch can see them.
	 */
	private void ppCustomExceptionHandler(Thread thread, Throwable throwable)
	{
		UserDefaults preferences = new UserDefaults();
		preferences.setBool(true, "PPDidCrashOnLastRun");
		preferences.setObject(Log.getStackTraceString(throwable), "PPLastCrashStackTrace");
		preferences.synchronize();

		// Copied to a local before the null check; with no previous handler nothing further runs
		// here.
		Thread.UncaughtExceptionHandler oldHandler = ppOldExceptionHandler;
		if (oldHandler != null)
		{
			oldHandler.uncaughtException(thread, throwable);
		}
	}

	// Point the Application's preferences at the shared "Pugpig.Application" file
	private void resetUserPreferencesToGlobalName()
	{
		// Sets the static preferences field on Application through reflection. If the field is
		// missing or cannot be accessed, the error is ignored and the existing preferences stay in
		// use.
		try {
			Field preferencesField = Application.class.getDeclaredField("preferences");
			preferencesField.setAccessible(true);
			preferencesField.set(null, Application.context().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE));
		}
		catch (NoSuchFieldException | IllegalAccessException e) {}
	}

	public boolean isLoading()
	{
		return loading;
	}

	public boolean isResetting()
	{
		return resetting;
	}

	/**
	 * Loads the stored map on first use, or starts an empty one. It returns null when the document
	 * has no entry, or when the first time value is 0 or cannot be parsed (longFromString then
	 * gives 0).
	 */
	private Date lastOpenedDateForDocument(Document doc)
	{
		if (documentLastOpenedDates == null)
		{
			documentLastOpenedDates = new UserDefaults().dictionaryForKey("PPDocumentLastOpenedDates");
		}
		if (documentLastOpenedDates == null)
		{
			documentLastOpenedDates = new Dictionary();
		}
		// Each value is a list of strings, and only its first element is read.
		ArrayList<String> timeIntervals = (ArrayList<String>) documentLastOpenedDates.objectForKey(doc.uuid());
		Date openDate = null;
		if (timeIntervals != null && timeIntervals.size() > 0)
		{
			long time = PPStringUtils.longFromString(timeIntervals.get(0), 0L);
			if (time != 0)
			{
				openDate = new Date(time);
			}
		}
		return openDate;
	}

	/**
	 * Replaces the document's entry with the current time, drops entries whose UUID no longer
	 * belongs to any known document, and writes the map back to preferences.
	 */
	private void updateLastOpenedDateForDocument(Document doc)
	{
		// Makes sure the stored dates have been loaded
		lastOpenedDateForDocument(doc);

		// A list of one string, matching the form lastOpenedDateForDocument reads.
		ArrayList<String> timeIntervals = new ArrayList<>();
		timeIntervals.add(String.valueOf(new Date().getTime()));
		documentLastOpenedDates.setObject(timeIntervals, doc.uuid());

		HashSet<String> uuids = new HashSet<>();
		for (Document document : DocumentManager.sharedManager().documents())
		{
			uuids.add(document.uuid());
		}

		// Forget documents that are no longer known
		for (String uuid : documentLastOpenedDates.allKeys())
		{
			if (uuids.contains(uuid) == false)
			{
				documentLastOpenedDates.removeObjectForKey(uuid);
			}
		}

		// The whole map is written back, so the pruned entries leave preferences too.
		UserDefaults preferences = new UserDefaults();
		preferences.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
		preferences.synchronize();
	}


	/**
	 * Returns the document recorded as new by the latest feed update. It returns null when no UUID
	 * is stored or the document manager no longer has that UUID.
	 */
	public Document newDocument()
	{
		UserDefaults preferences = new UserDefaults();
		String newDocumentUUID = preferences.stringForKey(newDocumentKey);
		Document document = null;
		if (newDocumentUUID != null)
		{
			document = DocumentManager.sharedManager().documentWithUuid(newDocumentUUID);
		}
		return document;
	}

	public boolean openAudioPlayer() {

		PPAppUtils.startViewController(AudioPlayerViewController.class, null);

		return true;
	}

	public void openDocument(Document fDocument) {
		openDocument(fDocument, null);

	}
	/**
	 * Requires a non-null document, because uuid() is called on it. When the document is already
	 * being read, the document screen stays on the stack; otherwise the stack is cut back to the
	 * start screen and the picker before the document is opened.
	 */
	public void openDocument(final Document fDocument, final URL fPageURL)
	{
		if (fDocument != null && fDocument.equals(DocumentManager.sharedManager().currentlyReadingDocument()))
		{
			Application.resetActivityStack(
			StartViewController.class,
			DocumentPickerViewController.class,
			DocumentViewController.class);
		}
		else {
			Application.resetActivityStack(
			StartViewController.class,
			DocumentPickerViewController.class);
		}
		// Records the open for auto-archiving, then removes the new-document marker if it names
		// this document, so a later feed response does not open it again.
		updateLastOpenedDateForDocument(fDocument);
		UserDefaults preferences = new UserDefaults();
		String newDocumentUUID = preferences.stringForKey(newDocumentKey);
		if (fDocument.uuid().equals(newDocumentUUID))
		{
			preferences.remove(newDocumentKey);
			preferences.synchronize();
		}

		// A document with a custom data source is shown outside the reader: the app returns to the
		// picker and opens its first page URL through the browser helper.
		if (PPDocumentUtils.hasCustomDataSource(fDocument)) {
			final DocumentDataSource ds = fDocument.dataSource();
			returnToDocumentPicker(new RunnableWith<ViewController>() {
				@Override
				public void run(ViewController viewController) {
					PPBrowserHelper.openURL(ds.urlForPageNumber(0));
				}
			});
		}
		else {
			// Otherwise DocumentViewController is started, and the document and optional page URL
			// are passed to it once it exists.
			PPAppUtils.startViewController(DocumentViewController.class,
			new RunnableWith<DocumentViewController>() {
				@Override
				public void run(DocumentViewController vc) {
					vc.openDocument(fDocument, fPageURL);
				}
			});
		}
	}

	/**
	 * Stops reading the current document and presents global search over the top view controller.
	 */
	public void openGlobalSearch()
	{
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
		ViewLauncher launcher = ViewLauncher.launcherForClass(GlobalSearchViewController.class);
		Application.topViewController().presentViewController(launcher);
	}

	/**
	 * Keeps the stack up to the scrapbook screen, then passes the current scrapbook to it. That
	 * scrapbook is null when config disables scrapbooking. Always returns true.
	 */
	public boolean openScrapbook()
	{

		Application.resetActivityStack(
		                              StartViewController.class,
		                              DocumentPickerViewController.class,
		                              DocumentViewController.class,
		                              ScrapbookingViewController.class);

		PPAppUtils.startViewController(ScrapbookingViewController.class,
		                              new RunnableWith<ScrapbookingViewController>() {
									  @Override
									  public void run(ScrapbookingViewController vc) {
											vc.openScrapbook(_scrapbook);
										}

		});

		return true;
	}

	/**
	 * Chooses an endpoint when none is active. A single configured endpoint is used directly. With
	 * several, the endpoint whose autoselect conditions contain the device country wins and stops
	 * the search. A "*" endpoint is kept as a fallback, and the last such endpoint wins.
	 * Conditions containing "firstrun:" count only before any endpoint was ever selected. With no
	 * match the feed picker opens. Returns true when an endpoint already existed or config lists
	 * any.
	 */
	public boolean pickEndpoint()
	{
		boolean endpointExists = activeEndpoint() != null;
		boolean handled = endpointExists;

		if (endpointExists == false)
		{
			ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
			if (endpoints != null && endpoints.size() > 0)
			{
				handled = true;
				// setActiveEndpoint also starts a feed refresh, so each branch that sets an
				// endpoint fetches its feed.
				if (endpoints.size() == 1)
				{
					setActiveEndpoint(endpoints.get(0).stringForKey("URL"));
				}
				else
				{
					String countryCode = deviceCountryCode();
					Dictionary match = null;
					// setActiveEndpoint sets PPEndpointWasSelected, so this is true until an
					// endpoint has been chosen once, even after a reset.
					boolean firstRun = !new UserDefaults().boolForKey("PPEndpointWasSelected");
					for (Dictionary endpoint : endpoints)
					{
						String autoselectConditions = endpoint.stringForKey("Autoselect Conditions");
						if (autoselectConditions != null)
						{
							boolean vote = true;
							// Example: endpoints A "firstrun:GB", B "*", C "US" and device GB. On
							// first run A matches. Later A is vetoed, B is kept as fallback, C
							// does not match, so B is chosen.
							if (autoselectConditions.contains("firstrun:") && !firstRun)
							{
								vote = false;
							}
							if (autoselectConditions.contains(countryCode) && vote)
							{
								match = endpoint;
								break;
							}
							else if (autoselectConditions.contains("*") && vote)
							{
								match = endpoint;
							}
						}
					}

					// The feed picker branch leaves the active endpoint null, so the splash step
					// below is skipped.
					if (match != null)
					{
						setActiveEndpoint((String) match.objectForKey("URL"));
					}
					else
					{
						showFeedPicker();
					}
				}
			}
		}
		// Runs again after selection, so both an existing endpoint and a new one get their
		// analytics name and the splash screen.
		if (activeEndpoint() != null)
		{
			setActiveEndpointName(activeEndpoint());
			showSplashScreen();
		}
		return handled;
	}

	/**
	 * Only records the click and reports it as handled; promoSlotExecute both records it and
	 * follows the slot's link.
	 */
	public boolean promoSlotClick(PromoSlot promoSlot)
	{
		KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
		return true;
	}

	public void promoSlotExecute(PromoSlot promoSlot)
	{
		KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());

		routeInternalAppURL(promoSlot.link());
	}

	public void refreshDocuments()
	{
		refreshDocumentsAndDownload(false);
	}

	/**
	 * Requests the active endpoint's OPDS feed and merges it into the document manager. The
	 * response reports to setOPDSUpdated, may open the new document once, downloads the first free
	 * or purchased document in state 0 when `download` is true, and restores the state of
	 * documents that were downloaded before.
	 */
	public void refreshDocumentsAndDownload(final boolean download)
	{
		final URL url = URLUtils.URLWithString(activeEndpoint());
		// && binds tighter than ||, so this passes when config lists endpoints, or when the active
		// URL has a non-empty host. Otherwise the missing-feed alert is shown.
		if (PPConfig.sharedConfig().endpoints() != null && PPConfig.sharedConfig().endpoints().size() != 0 || (url != null && url.getHost().length() != 0))
		{
			// A request is skipped while `loading` is set, which includes the 15 s after each
			// response.
			if (url != null && (isLoading() == false))
			{
				this.loading = NetworkReachability.isNetworkReachable();
				opdsUpdated = false;

				PPLog.Log("AppDelegate: Requesting OPDS");

				// Records the UUID and updated date of each downloaded document before the feed
				// merge, so the response can compare them with the merged values.
				final ArrayList<Object> downloadedDocumentProperties = new ArrayList<>();

				ArrayList<Document> docs = DocumentManager.sharedManager().documents();
				for (Document doc : docs)
				{
					if (PPDocumentUtils.isDownloaded(doc))
					{
						HashMap<String, Object> properties = new HashMap<>();
						properties.put("uuid", doc.uuid());
						if (doc.updatedDate() != null)
						{
							properties.put("updatedDate", doc.updatedDate());
						}
						downloadedDocumentProperties.add(properties);
					}
				}

				DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
					@Override
					public void apply(int aFeedCount, Exception error) {

						PPLog.Log("AppDelegate: OPDS response: %s %s", aFeedCount, error != null ? error.getLocalizedMessage() : "");

						setOPDSUpdated(url, error);

						// Clears `loading` 15 s after the response. willEnterForeground cancels
						// this by name when it clears the flag itself.
						PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "finishedLoadingOPDS", null, 15.0);

						final Document doc = newDocument();
						// Opens the document only when automatic opening is still armed, the
						// network is reachable and a new document was recorded. The 100 ms delayed
						// check then also needs the app in the foreground and no deep link
						// handled.
						boolean autoDownload = shouldAutomaticallyOpenDocument && NetworkReachability.isNetworkReachable() && doc != null;
						if (autoDownload)
						{
							shouldAutomaticallyOpenDocument = false;

							PPLog.Log("AppDelegate: openDocumentImmediately %s", doc.uniqueName());

							Dispatch.mainQueue().postDelayed(new Runnable() {
								@Override
								public void run()
								{
									if (appIsInForeground() && hasHandledDeepLink == false) {
										PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
										AppDelegate.this.openDocument(doc);
									}
								}
							}, 100);
						}

						// With `download` set, only the first document is downloaded, and only if
						// it is in state 0 and either needs no authorisation or is purchased.
						if (download == true && DocumentManager.sharedManager().documents().isEmpty() == false)
						{
							final Document firstDocument = DocumentManager.sharedManager().documents().get(0);

							if (firstDocument != null && firstDocument.state() == 0 &&
							    (firstDocument.requiresAuthorisation() == false || firstDocument.isPurchased()))
							{
								firstDocument.authoriseAndDownload();
							}
						}

						// Looks at each document that was downloaded before the request and is in
						// state 0 after it.
						for (Object obj : downloadedDocumentProperties)
						{
							HashMap properties = (HashMap) obj;

							final Document downloadedDoc = DocumentManager.sharedManager().documentWithUuid((String) properties.get("uuid"));
							if (downloadedDoc != null && downloadedDoc.state() == 0)
							{
								// Restore the state of previously downloaded documents on the main thread
								Dispatch.mainQueue().post(new Runnable() {
									@Override
									public void run()
									{
										// State and data source are checked again on the main
										// thread, because they may change before the posted task
										// runs.
										if (downloadedDoc.state() == 0 && PPDocumentUtils.dataSource(downloadedDoc) != null)
										{
											Date oldDate = downloadedDoc.updatedDate();
											Date newDate = (Date) properties.get("updatedDate");
											// Here oldDate is the date after the merge and newDate
											// is the one recorded before it. Example: recorded
											// 10:00 and merged 10:00 gives state 5; merged 11:00
											// gives state 1; a missing recorded date also gives
											// state 1.
											if (newDate != null && oldDate.compareTo(newDate) <= 0)
											{
												PPDocumentUtils.setState(downloadedDoc, 5);
											}
											else
											{
												PPDocumentUtils.setState(downloadedDoc, 1);
											}
										}
									}
								});
							}
						}
					}
				});

			}
		}
		else
		{
			// Shown when config has no endpoints and there is no usable active URL.
			AlertView alert = new AlertView("No OPDS Feed",
			                                "The config seems to be missing an OPDS endpoint.",
			                                null,
			                                PPStringUtils.get(R.string.pugpig_button_ok),
			                                new String[]{null});
			alert.show();
		}
	}


	/**
	 * Starts a full reset: clears the endpoint, records analytics, resets authorisation providers
	 * and the filter index, and shows the splash screen. After 2 s, clearAllDocuments runs by name
	 * and archives every document; finishReset then waits until clearing is done.
	 */
	public void reset()
	{
		resetting = true;

		// This persists a null endpoint, posts the change and starts a refresh attempt.
		setActiveEndpoint(null);

		KGAnalyticsManager.sharedInstance().trackApplicationReset();

		PPPurchasesManager.sharedManager().resetAuthorisationProviders();
		PPPurchasesManager.sharedManager().setup();

		setDocPickerFilterIndex(0);

		showSplashScreen();

		PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2.0);
	}

	/**
	 * Archives each document, then starts the finishReset polling.
	 */
	private void clearAllDocuments()
	{
		// Iterates over a copy, so the loop is not affected if archiving changes the manager's
		// list.
		for (Document document : new ArrayList<>(DocumentManager.sharedManager().documents()))
		{
			PPDocumentUtils.archive(document);
		}
		finishReset();
	}

	/**
	 * Checks again every 2 s while any document is in state 6. Then it removes all documents and
	 * promos, schedules pickEndpoint when a view controller is showing, re-arms the automatic open
	 * and clears `resetting`.
	 */
	private void finishReset()
	{
		if (clearingDocuments())
		{
			PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2.0);
		}
		else
		{
			DocumentManager.sharedManager().removeAllDocuments();
			PromoSlotsManager.sharedInstance().removeAllPromos();
			if (Application.topViewController() != null)
			{
				PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2.0);
			}
			shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();
			resetting = false;
		}
	}

	/**
	 * True when at least one document is in state 6; finishReset waits on this.
	 */
	private boolean clearingDocuments()
	{
		for (Document document : new ArrayList<>(DocumentManager.sharedManager().documents()))
		{
			if (document.state() == 6)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the endpoint, which persists it and refreshes the feed, then shows the splash screen
	 * while the new feed loads.
	 */
	public void resetActiveEndpoint(String url)
	{
		setActiveEndpoint(url);
		showSplashScreen();
	}

	public boolean returnToDocumentPicker()
	{
		return returnToDocumentPicker(null);
	}

	/**
	 * Always returns true. With a picker, reading stops and the stack is cut back to the picker. A
	 * running picker receives the pending filter name and runs the callback on its UI thread;
	 * otherwise a new picker is started with the callback. Without a picker, the first document is
	 * opened when it is in state 5 or 1, otherwise updateCurrentDocument refreshes.
	 */
	public boolean returnToDocumentPicker(final RunnableWith<ViewController> runnable)
	{
		if (hasDocumentPicker)
		{
			DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
			Application.resetActivityStack(
			StartViewController.class,
			DocumentPickerViewController.class);
			// Looked up after the stack was trimmed, so only a picker that survived the trim is
			// reused.
			final DocumentPickerViewController documentPickerViewController = (DocumentPickerViewController)Application.runningActivityOfType(DocumentPickerViewController.class);
			if (documentPickerViewController == null)
			{
				PPAppUtils.startViewController(DocumentPickerViewController.class, runnable);
			}
			else
			{
				documentPickerViewController.applyPendingFilter(_docPickerFilterName);
				if (runnable != null)
				{
					documentPickerViewController.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							runnable.run(documentPickerViewController);
						}
					});
				}
			}
		}
		else
		{
			// Without a picker, the callback is not run on this path.
			Document document = null;
			Application.resetActivityStack(
			StartViewController.class,
			DocumentViewController.class);
			if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0)
				document = DocumentManager.sharedManager().documents().get(0);

			if (document != null && (document.state() == 5 || document.state() == 1))
			{
				// allow, as being treated as new
				openDocument(document);
			}
			else
			{
				updateCurrentDocument();
			}
		}
		return true;
	}

	/**
	 * Persists the endpoint (null clears it), marks that an endpoint was selected, updates the
	 * cache, posts activeEndpointChangedNotification and refreshes the feed.
	 */
	public void setActiveEndpoint(String url)
	{
		UserDefaults preferences = new UserDefaults();
		preferences.setObject(url, "KGActiveEndpoint");
		// Set on every call, including with null, so pickEndpoint's first-run conditions stop
		// applying after the first selection.
		preferences.setBool(true, "PPEndpointWasSelected");
		preferences.synchronize();
		cachedActiveEndpoint = url;
		NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);
		refreshDocuments();
	}

	/**
	 * Updates the cache and preferences together. Passing null removes the preference and clears
	 * the cache, so the next read loads it again and caches "".
	 */
	public void setActiveForcedNetworkCountryCode(String countryCode)
	{
		cachedActiveForcedNetworkCountryCode = countryCode;
		UserDefaults preferences = new UserDefaults();
		if (countryCode != null)
		{
			preferences.setObject(countryCode, "KGPPForcedNetworkCountryCode");
		}
		else
		{
			preferences.remove("KGPPForcedNetworkCountryCode");
		}

		preferences.synchronize();
	}

	/**
	 * Returns true when an activity is already on top, so the caller acts on the link now. On a
	 * cold start it stores the link, restarts StartViewController and gives the link to it as
	 * delayedDeepLink, then returns false, so the caller only reports the link as handled.
	 */
	private boolean appAlreadyRunning(Uri deeplink) {

		if (Application.topActivity() != null) {
			return true;
		}

		// Deep link cold start.  So stage the deep link, re-open the start view controller which will launch the deep link.
		this.deepLink = deeplink;
		Application.resetActivityStack(StartViewController.class);
		PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
			@Override
			public void run(StartViewController vc) {
				vc.delayedDeepLink = deepLink;
				deepLink = null;
			}
		});
		return false;
	}

	/**
	 * Converts to a Uri and routes it without the deep-link analytics event that handleDeepLink
	 * records. A null URL gives false.
	 */
	public boolean routeInternalAppURL(URL url)
	{
		boolean handled = false;
		if (url != null)
		{
			handled = routeInternalAppUri(Uri.parse(url.toExternalForm()));
		}
		return handled;
	}

	/**
	 * Sends a link to a screen by its host, or for http(s) by domain. Returns true for every known
	 * host except a content link with an unknown edition. Unknown hosts are offered first to the
	 * command URL providers, then to the purchases manager.
	 */
	public boolean routeInternalAppUri(Uri deeplink)
	{
		boolean handled = false;

		// Set before any checks, so even a link that is not handled prevents a pending automatic
		// document open.
		hasHandledDeepLink = true;

		if (deeplink != null && deeplink.getScheme() != null)
		{
			PPLog.Log("AppDelegate: routeInternalAppUri: %s", deeplink.toString());
			// Web links: the root of the app's own domain is turned into a storefront link; any
			// other web link restarts the start screen and passes the link to it as
			// contentDeepLink.
			if (deeplink.getScheme().equals("http") || deeplink.getScheme().equals("https"))
			{
				String path = deeplink.getPath();
				if (PPAppUtils.isAppDomainHttpDeeplink(deeplink) && (path == null || path.length() == 0 || path.equals("/")))
				{
					/* the root of the app's own domain maps to the storefront */
					deeplink = Uri.parse("pugpig://storefront");
				}
				else
				{
					Application.resetActivityStack(StartViewController.class);
					final Uri contentDeepLink = deeplink;
					PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
						@Override
						public void run(StartViewController vc) {
							vc.contentDeepLink = contentDeepLink;
						}
					});
					// Reports handled unless the top view controller is already the start screen
					// at this point.
					return !(Application.topViewController() instanceof StartViewController);
				}
			}

			// The Uri returned by Uri.parse("pugpig://account?title=Settings") will have:
			// Scheme: pugpig
			// Host:   account
			// ... So use host, rather than complete url
			switch (deeplink.getHost() != null ? deeplink.getHost() : "")
			{
				// Preview feed: switches to the preview endpoint built from the non-empty "code"
				// query parameter.
				case "previewfeed":
				{
					if (appAlreadyRunning(deeplink) == true)
					{
						String feedCode = deeplink.getQueryParameter("code");
						if (feedCode != null && feedCode.length() > 0)
						{
							setPreviewEndpointWithCode(feedCode);
						}
					}
					handled = true;
					break;
				}
				case "search":
				{
					if (appAlreadyRunning(deeplink) == true)
					{
						openGlobalSearch();
					}
					handled = true;
					break;
				}
				case "subscribe":
				{
					if (appAlreadyRunning(deeplink) == true)
					{
						showSubscribe();
					}
					handled = true;
					break;
				}
				case "storefront":
				{
					if (appAlreadyRunning(deeplink) == true)
					{
						String path = deeplink.getPath();
						if (TextUtils.isEmpty(path) == false)
						{
							// The path without its leading slash becomes the pending picker
							// filter. Example: storefront/latest gives the filter name "latest".
							_docPickerFilterName = path.startsWith("/") ? path.substring(1) : path;
						}
						returnToDocumentPicker();
					}
					handled = true;
					break;
				}
				case "account":
				case "login":
				{
					if (appAlreadyRunning(deeplink) == true)
					{
						// A missing or unparseable index gives -1, which counts as no index.
						int index = PPStringUtils.intFromString(deeplink.getQueryParameter("index"), -1);
						String title = deeplink.getQueryParameter("title");
						String providerName = deeplink.getQueryParameter("provider");
						// With no index, title or provider parameter, the whole query string is
						// used as the provider name, so "account?x" looks up provider "x".
						if (index < 0 && title == null && providerName == null) {
							providerName = deeplink.getQuery();
						}
						// An index takes priority over a provider name, and a provider name over a
						// title. With an index the login host opens the modal and the account host
						// opens the account page.
						if (index >= 0) {
							if (deeplink.getHost().equals("login")) {
								showLoginModal(index);
							}
							else {
								showAccount(index);
							}
						} else if (providerName != null) {
							showAccountForProvider(providerName);
						} else if (title != null) {
							showAccountForTitle(title);
						} else {
							if (deeplink.getHost().equals("login")) {
								showLoginModal();
							}
							else {
								showAccount();
							}
						}
					}
					handled = true;
					break;
				}
				case "settings":
				{
					if (appAlreadyRunning(deeplink) == true) {

						int index = PPStringUtils.intFromString(deeplink.getQueryParameter("index"), -1);
						String title = deeplink.getQueryParameter("title");
						if (index >= 0) {
							showSettings(index);
						} else if (title != null) {
							showSettingsTitle(title);
						} else {
							showSettings();
						}
					}
					handled = true;
					break;
				}
				case "download":
				{
					// Queued to the download service whether or not the app is in the foreground;
					// appAlreadyRunning is not checked.
					DownloadService.enqueueWork(Application.context(), deeplink);
					handled = true;
					break;
				}
				case "register":
				{
					// Opens receipt registration only when the purchases manager has a
					// registration provider, using the top view controller's context.
					PPPugpigAuthorisation auth = PPPurchasesManager.sharedManager().receiptRegistrationProvider();
					if (auth != null)
					{
						RegisterReceiptViewController.launch(Application.topViewController().getContext(), auth);

					}
					handled = true;
					break;
				}
				case "scrapbook":
				{
					if (appAlreadyRunning(deeplink) == true)
					{
						openScrapbook();
					}
					handled = true;
					break;
				}
				case "content":
				{
					if (appAlreadyRunning(deeplink) == true)
					{

						// editionID is used as the document UUID; pageURL is optional and picks
						// the page to open.
						String editionId = deeplink.getQueryParameter("editionID");
						String pageUrl = deeplink.getQueryParameter("pageURL");
						Document doc = DocumentManager.sharedManager().documentWithUuid(editionId);
						if (doc != null) {
							PPDocumentUtils.open(doc, URLUtils.URLWithString(pageUrl));
						} else {
							// An unknown edition returns false at once, so callers can fall back.
							return false;
						}
					}
					handled = true;
					break;
				}
				case "slideshow":
				{
					// Starts the slideshow only when it has asset images; the link counts as
					// handled either way.
					if (SlideshowActivity.assetImages().length > 0)
					{
						Intent intent = new Intent(Application.context(), SlideshowActivity.class);
						// Need to do this as calling for Application context, rather than an Activity context ...
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Application.context().startActivity(intent);
					}
					handled = true;
					break;
				}
				default:
				{
					// The first provider that returns true ends routing with true.
					if (customCommandUrlProviders != null) {
						for (PPCommandUrl custom : customCommandUrlProviders) {
							if (custom.executeCommand(deeplink)) {
								return true;
							}
						}
					}
					// Links no command provider took are passed to the purchases manager; its
					// result decides `handled`.
					boolean forwarded = PPPurchasesManager.sharedManager().forwardExternalUri(deeplink);
					if (forwarded)
					{
						handled = true;
					}
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * Persists the mobile-data auto-download choice and records the change in analytics.
	 */
	public void setAllowMobileAutomaticDownloads(boolean allow)
	{
		UserDefaults preferences = new UserDefaults();
		preferences.setBool(allow, "PPMobileAutomaticDownloads");
		preferences.synchronize();
		KGAnalyticsManager.sharedInstance().trackMobileDownloadsChanged(allow);
	}

	/**
	 * An unset preference counts as allowed.
	 */
	public boolean allowMobileAutomaticDownloads()
	{
		UserDefaults preferences = new UserDefaults();
		return !preferences.keyExists("PPMobileAutomaticDownloads") || preferences.boolForKey("PPMobileAutomaticDownloads");
	}

	/**
	 * Persists the Wi-Fi auto-download choice and records the change in analytics.
	 */
	public void setAllowWifiAutomaticDownloads(boolean allow)
	{
		UserDefaults preferences = new UserDefaults();
		preferences.setBool(allow, "PPWifiAutomaticDownloads");
		preferences.synchronize();
		KGAnalyticsManager.sharedInstance().trackWifiDownloadsChanged(allow);
	}

	/**
	 * An unset preference counts as allowed.
	 */
	public boolean allowWifiAutomaticDownloads()
	{
		UserDefaults preferences = new UserDefaults();
		return !preferences.keyExists("PPWifiAutomaticDownloads") || preferences.boolForKey("PPWifiAutomaticDownloads");
	}

	public Scrapbook scrapbook()
	{
		return _scrapbook;
	}

	/**
	 * Queues a text size change by index into the configured font sizes; a newer pending size
	 * change replaces an older one. Always returns true.
	 */
	public boolean setContentFontSize(final int index)
	{
		PagedDocTask task = new PagedDocTask("PPTextSizeChangeNotification", index);
		return addPagedDocTaskToQueue(task);

	}

	/**
	 * Applies a size from the queue. The index must be valid for the configured font size list.
	 * Nothing happens when the stored scale already equals the new one.
	 */
	private void setContentFontSizeImpl(final int index)
	{

		UserDefaults preferences = new UserDefaults();
		float oldScale = preferences.floatForKey("fontSize");
		float newScale = PPConfig.sharedConfig().fontSizes().get(index);
		// When the size changes, render state is cleared for documents and the scrapbook before
		// the new scale is stored and PPTextSizeChangeNotification is posted, so pages are drawn
		// again at the new size.
		if (oldScale != newScale)
		{
			DocumentManager.sharedManager().clearRenderState();
			if (_scrapbook != null)
				_scrapbook.clearRenderState();
			preferences.setFloat(newScale, "fontSize");
			preferences.synchronize();
			KGAnalyticsManager.sharedInstance().trackTextResize(StringUtils.machineFormat("%.2f", newScale));
			NotificationCenter.postNotification("PPTextSizeChangeNotification", null);
		}
	}

	/**
	 * Persists the archive period in days, which clearOldEditions reads through
	 * autoArchiveDuration, and records the change in analytics.
	 */
	public void setAutoArchiveDuration(int numberOfDays)
	{
		UserDefaults preferences = new UserDefaults();
		preferences.setInteger(numberOfDays, "PPAutoArchiveDuration");
		preferences.synchronize();
		KGAnalyticsManager.sharedInstance().trackAutoArchiveDurationChanged(numberOfDays);
	}

	/**
	 * A stored value, even 0, overrides the configured default.
	 */
	public int autoArchiveDuration()
	{
		UserDefaults preferences = new UserDefaults();
		return preferences.keyExists("PPAutoArchiveDuration") ? preferences.integerForKey("PPAutoArchiveDuration") : PPConfig.sharedConfig().defaultAutoArchiveDuration();
	}

	public void setDocPickerFilterIndex(final int aDocPickerFilterIndex)
	{
		_docPickerFilterIndex = aDocPickerFilterIndex;
	}

	public void setDocPickerFilterName(final String aDocPickerFilterName)
	{
		_docPickerFilterName = aDocPickerFilterName;
	}

	public void setDocPickerPosition(final Dictionary aDocPickerPosition)
	{
		_docPickerPosition = aDocPickerPosition;
	}

	/**
	 * Queues a night mode change; a newer pending one replaces an older one. Always returns true.
	 */
	public boolean setNightMode(final boolean enabled)
	{
		PagedDocTask task = new PagedDocTask("PPNightModeChangeNotification", enabled);
		return addPagedDocTaskToQueue(task);
	}
	/**
	 * Nothing happens when the stored mode already matches. Otherwise render state is cleared for
	 * documents and the scrapbook, the mode is stored, the change is recorded and
	 * PPNightModeChangeNotification is posted.
	 */
	private void setNightModeImpl(final boolean enabled)
	{
		UserDefaults preferences = new UserDefaults();
		if (preferences.boolForKey("KGNightMode") != enabled)
		{
			DocumentManager.sharedManager().clearRenderState();
			if (_scrapbook != null)
				_scrapbook.clearRenderState();
			preferences.setBool(enabled, "KGNightMode");
			preferences.synchronize();
			KGAnalyticsManager.sharedInstance().trackNightModeChanged(enabled);
			NotificationCenter.postNotification("PPNightModeChangeNotification", null);
		}
	}

	/**
	 * Reflects the latest DidBecomeActive or WillResignActive notification received since
	 * didFinishLaunching registered the observers.
	 */
	public boolean appIsInForeground()
	{
		return isAppInForeground;
	}

	protected void onResume()
	{
		isAppInForeground = true;
	}

	protected void onPause()
	{
		isAppInForeground = false;
	}

	/**
	 * Handles a feed response. The URL must be non-null. It records the primary document as the
	 * new one, tracks the check and any error, updates download notifications, posts
	 * PPDocumentSetChanged, sets the feed name, and refreshes subscriptions. Automatic login is
	 * tried only for users who are not subscribers.
	 */
	public void setOPDSUpdated(URL url, Exception error)
	{
		opdsUpdated = true;
		// When no primary document is found, the previous new-document UUID is left in place.
		Document doc = primaryDocument();
		if (doc != null)
		{
			UserDefaults preferences = new UserDefaults();
			preferences.setObject(doc.uuid(), newDocumentKey);
			preferences.synchronize();
		}

		KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());
		if (error != null)
		{
			KGAnalyticsManager.sharedInstance().trackOPDSFeedError(error.getLocalizedMessage());
		}

		DocumentNotificationManager.sharedManager().notifyAllDownloading();
		NotificationCenter.postNotification("PPDocumentSetChanged", null);

		setActiveEndpointName(url.toString());

		// Subscription state is updated before isSubscriber is checked, so the automatic login
		// decision can use the refreshed state.
		for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths)
		{
			auth.updateSubscriptionStateIfPossible();
		}

		if (PPPurchasesManager.sharedManager().isSubscriber() == false)
		{
			for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths)
			{
				auth.loginAutomaticallyIfPossible();
			}
		}
	}

	/**
	 * Returns the first document whose attributes category contains a "primary" key, whatever its
	 * value. Without a document picker, and with none marked, the first document is used. With a
	 * picker and none marked, or with no documents, null is returned.
	 */
	private Document primaryDocument()
	{
		Document primaryDocument = null;
		ArrayList<Document> documents = DocumentManager.sharedManager().documents();
		if (documents != null && documents.size() > 0)
		{
			for (Document document : documents)
			{
				// The attributes are stored as a Pugpig property string under this category scheme
				// and parsed into a Dictionary below.
				String json = document.categoryWithScheme("http://schema.pugpig.com/attributes");
				if (json != null && TextUtils.isEmpty(json) == false)
				{
					Dictionary properties = PPStringUtils.dictionaryFromPugpigPropertyString(json);
					Object primary = properties.objectForKey("primary");
					if (primary != null)
					{
						primaryDocument = document;
						break;
					}
				}
			}
			if (PPConfig.sharedConfig().enableDocPicker() == false && primaryDocument == null)
			{
				return documents.get(0);
			}
		}
		return primaryDocument;
	}

	/**
	 * Builds the preview feed URL from the code and makes it the active endpoint, then returns to
	 * the picker. The code is form-encoded, and the absolute path replaces the endpoint's path:
	 * code "ab c" gives /pugpig_previews/codes/ab+c/endpoint.xml on the endpoint's host.
	 * activeEndpoint accepts this path even though config does not list it. Without an active
	 * endpoint nothing happens.
	 */
	public void setPreviewEndpointWithCode(String code)
	{
		URL endpointBase = URLUtils.URLWithString(activeEndpoint());
		if (endpointBase != null) {

			URL url = null;
			try {
				// If encoding throws, url stays null and the switch is skipped.
				url = URLUtils.URLWithString(String.format("/pugpig_previews/codes/%s/endpoint.xml", URLEncoder.encode(code, "UTF-8")), endpointBase);
			}
			catch (UnsupportedEncodingException e) {}
			if (url != null) {
				resetActiveEndpoint(url.toString());
				returnToDocumentPicker();
			}
		}
	}

	/**
	 * Opens the account page at the position of the first authorisation whose name matches
	 * case-insensitively. A null or unmatched name opens the page without an index.
	 */
	public void showAccountForProvider(String providerName)
	{
		boolean found = false;
		if (providerName != null)
		{
			ArrayList<PPPugpigAuthorisation> auths = PPPurchasesManager.sharedManager().pugpigAuths;
			int index = 0;
			for (PPPugpigAuthorisation auth : auths)
			{
				if (providerName.equalsIgnoreCase(auth.name()))
				{
					found = true;
					showAccount(index);
					break;
				}
				index++;
			}
		}
		if (found == false) {
			showAccount();
		}

	}

	/**
	 * Asks for an app update when the stored minimum supported version is above the running
	 * version. It asks at most once per 24 hours and only when an endpoint is active. The dialog
	 * appears 1 s after the picker is shown.
	 */
	public void showApplicationUpdateRequest()
	{
		// Don't bother without an active endpoint
		if (activeEndpoint() == null)
			return;

		UserDefaults preferences = new UserDefaults();
		String minSupportedVersion = preferences.stringForKey("PPMinSupportedVersion");
		String version = PPConfig.appVersionName(true);
		if (TextUtils.isEmpty(minSupportedVersion) == false && PPStringUtils.versionCompare(version, minSupportedVersion) < 0)
		{
			long lastRequestTime = preferences.longForKey("PPLastApplicationUpdateRequestTime");
			long now = new Date().getTime();
			// 24 * 60 * 60 * 1000 = 86,400,000 ms; the int product fits without overflow.
			if (now - lastRequestTime > 24 * 60 * 60 * 1000)
			{
				// The dialog method is called by name after the picker is reached.
				returnToDocumentPicker(new RunnableWith<ViewController>() {
					@Override
					public void run(ViewController viewController) {
						PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "showApplicationUpdateRequestImpl", null, 1.0);
					}
				});
			}
		}
	}

	/**
	 * Builds an alert on the top activity. The update button opens this package's store listing,
	 * using the alternative store scheme when the configured store name asks for it. Any failure
	 * while building or showing the dialog is logged and ignored.
	 */
	private void showApplicationUpdateRequestImpl()
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(Application.topActivity());
			builder.setTitle(PPStringUtils.get(R.string.pugpig_application_update_alert_title));
			builder.setMessage(PPStringUtils.get(R.string.pugpig_application_update_alert_message));
			builder.setCancelable(true);
			builder.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_application_ignore), null);
			builder.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_application_update), new DialogInterface.OnClickListener() {
				@Override
				@SuppressLint("QueryPermissionsNeeded")
				public void onClick(DialogInterface dialog, int arg1) {
					Uri uri = null;
					boolean completed = false;
					Activity activity = Application.topActivity();
					if (activity != null) {
						String packageName = activity.getPackageName();
						uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
						if (PPConfig.sharedConfig().storeName().equals("amazon")) {
							uri = Uri.parse("amzn://apps/android?p=" + packageName);
						}

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						// resolveActivity returns null when no installed app can handle the link,
						// so the intent is not sent.
						if (intent.resolveActivity(activity.getPackageManager()) != null) {
							activity.startActivity(intent);
							completed = true;
						} else {
							completed = false;
						}
					}
					// If the store could not be opened, the last request time is set to 0, so the
					// next check asks again instead of waiting 24 hours.
					if (completed == false) {
						PPLog.Log("showApplicationUpdateRequest: Could not link to store: %s", uri);
						UserDefaults preferences = new UserDefaults();
						preferences.setLong(0L, "PPLastApplicationUpdateRequestTime");
						preferences.synchronize();
					}
				}
			});

			// The time is recorded after show(), when the dialog appears; a tap that later fails
			// to open the store resets it to 0.
			builder.show();
			UserDefaults preferences = new UserDefaults();
			preferences.setLong(new Date().getTime(), "PPLastApplicationUpdateRequestTime");
			preferences.synchronize();
			PPLog.Log("showApplicationUpdateRequest: Upgrade dialog shown");
		} catch (Throwable aThrowable) {
			PPLog.Log("showApplicationUpdateRequest: Unable to show upgrade dialog: %s", aThrowable.getLocalizedMessage());
		}
	}

	/**
	 * Trims the stack to the start screen and the feed picker, then starts the feed picker.
	 */
	public void showFeedPicker()
	{
		Application.resetActivityStack(
		StartViewController.class,
		FeedPickerViewController.class
		);
		PPAppUtils.startViewController(FeedPickerViewController.class);
	}

	/**
	 * Opens the login modal at the first authorisation option.
	 */
	public void showLoginModal()
	{
		showLoginModal(0);
	}

	/**
	 * Cuts the stack back to the start screen and clears the stored parcelable intent extra. A
	 * running start screen is refreshed in place; otherwise a new one is started and refreshed
	 * once created.
	 */
	public void showSplashScreen()
	{
		Application.resetActivityStack(StartViewController.class);
		PPAppUtils.resetParcelableIntentExtra();

		Activity runningStartActivity = Application.runningActivityOfType(StartViewController.class);
		if (runningStartActivity != null)
		{
			StartViewController startVC = (StartViewController)runningStartActivity;
			startVC.updateSplashScreen();
		}
		else
		{
			PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>() {
			@Override
			public void run(StartViewController vc) {
				vc.updateSplashScreen();
			}
			});
		}
	}

	/**
	 * Returns to the picker, then asks the purchases manager, by method name, to start a
	 * subscription purchase 0.5 s later.
	 */
	public void showSubscribe()
	{
		returnToDocumentPicker(new RunnableWith<ViewController>() {
			@Override
			public void run(ViewController viewController) {
				PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
			}
		});
	}

	/**
	 * Reapplies the configuration only when every document is in state 0 or 5 and a newer dynamic
	 * bundle became active; then it shows the splash screen. When the start screen is on top,
	 * automatic opening is re-armed and `loading` is cleared at once, so the refresh below is not
	 * skipped.
	 */
	@Override
	public void willEnterForeground()
	{
		KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();

		// canReapplyConfiguration is checked first, so applyActiveBundle is not called while a
		// document is in another state.
		if (canReapplyConfiguration() && PPDynamicBundleManager.applyActiveBundle(false)) {
			applyConfiguration();
			showSplashScreen();
		}
		PPDynamicBundleManager.updateBundle();
		if (initialised)
		{
			// The pending 15 s finishedLoadingOPDS call is cancelled by name and run now instead.
			if (Application.topActivity() instanceof StartViewController)
			{
				shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();
				PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this, "finishedLoadingOPDS", null);
				finishedLoadingOPDS();
			}
			if (loading == false)
			{
				PPLog.Log("AppDelegate: Foreground: OPDS refresh");
				refreshDocuments();
			}
		}
	}

	@Override
	public void willResignActive()
	{

	}

	/**
	 * Called by method name after a feed response and from willEnterForeground; it only clears the
	 * in-flight flag.
	 */
	private void finishedLoadingOPDS()
	{
		loading = false;
	}

	/**
	 * Loads the stored endpoint on first use. It stays active only if config lists its URL or its
	 * path is a preview-code path. Otherwise setActiveEndpoint(null) clears it, which persists
	 * null, posts the change and starts a refresh.
	 */
	public String activeEndpoint()
	{
		if (cachedActiveEndpoint == null)
		{
			UserDefaults preferences = new UserDefaults();
			cachedActiveEndpoint = preferences.stringForKey("KGActiveEndpoint");
			// Posted each time the cache is loaded, before validation, so observers may first see
			// an endpoint that is cleared right after.
			NotificationCenter.postNotification("activeEndpointChangedNotification", cachedActiveEndpoint);
			if (cachedActiveEndpoint != null)
			{
				boolean valid = false;
				ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
				if (endpoints != null)
				{
					for (Dictionary endpoint : endpoints)
					{
						String url = endpoint.stringForKey("URL");
						if (cachedActiveEndpoint.equals(url))
						{
							valid = true;
							break;
						}
					}
				}
				URL url = URLUtils.URLWithString(cachedActiveEndpoint);
				// Preview endpoints built by setPreviewEndpointWithCode are not in config, so they
				// are accepted by path.
				if (valid == false && (url != null && url.getPath().startsWith("/pugpig_previews/codes/")))
				{
					/* If this preview URL, then its okay to return it */
					valid = true;
				}
				if (valid == false)
				{
					/* We must have disabled an endpoint, so reset the active one ... */
					setActiveEndpoint(null);
				}
			}
		}
		return cachedActiveEndpoint;
	}


	public String activeGlobalAuthCredentials()
	{
		return activeGlobalAuthCredentials;
	}


	/**
	 * Rebuilds the picker's filters from config and keeps the selected index across the rebuild.
	 * With no filter providers configured, it adds all, downloaded and the dynamic grouped
	 * filters. Otherwise each entry's Class is created; a grouped filter whose entry has no key
	 * but Class adds its dynamic filters, and any other filter is given its parameters. If nothing
	 * was added, an all-documents filter is used.
	 */
	public void addFiltersToManager(PPDocumentPickerFilterManager filterManager)
	{
		// Restored once the filters have been rebuilt
		int currentFilterIndex = filterManager.currentFilterIndex();

		// The index was read before reset clears it; it is set again at the end against the new
		// list.
		filterManager.reset();

		boolean atLeastOneFilterSet = false;

		ArrayList<Dictionary> filterProviders = PPConfig.sharedConfig().filterProviders();
		if (filterProviders == null || filterProviders.isEmpty())
		{
			filterManager.addFilter(new PPAllDocumentFilter());
			filterManager.addFilter(new PPDownloadedDocumentFilter());
			PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
			atLeastOneFilterSet = true;
		}
		else
		{
			boolean didAddFilter = false;

			for (Dictionary filterParam : filterProviders)
			{
				PPDocumentFilter documentFilter = null;

				String className = (String) filterParam.objectForKey("Class");

				if (className != null)
				{
					className = className.trim();
				}

				documentFilter = PPCustomClassHelper.instanceFromName(className, PPDocumentFilter.class);
				if (documentFilter != null) {

					// count() == 1 means the entry holds only the Class key, so there are no
					// parameters to pass to the filter.
					if (documentFilter instanceof PPGroupedDocumentFilter &&
					    filterParam.count() == 1)
					{
						didAddFilter = PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
						atLeastOneFilterSet |= didAddFilter;
					}
					else {
						documentFilter.initWithParameters(filterParam);

						filterManager.addFilter(documentFilter);

						atLeastOneFilterSet = true;
					}
				}
			}
		}

		if (atLeastOneFilterSet == false)
		{
			/* Fall back to showing all documents */
			filterManager.addFilter(new PPAllDocumentFilter());
		}

		/*
		 * After that initialization sequence, restore old filter
		 */
		filterManager.setCurrentFilterIndex(currentFilterIndex);
	}

	/**
	 * True when no document is in any state other than 0 or 5; an empty list is true.
	 */
	private boolean canReapplyConfiguration() {
		ArrayList<Document> docs = DocumentManager.sharedManager().documents();
		for (Document document : docs) {
			if (document.state() != 0 && document.state() != 5) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reloads theme and config, then sets up providers in a required order. Consent comes before
	 * analytics, so configureAnalyticsProviders can apply the consenting providers. Push comes
	 * before analytics, because analytics checks whether the push provider also implements
	 * PPUserData. The credentials are read after purchases setup, so authChangeNotification
	 * compares against current values.
	 */
	private void applyConfiguration() {

		PPTheme.reloadTheme();
		PPConfig.reloadConfig();
		// The consent manager is replaced only when config names a class that can be created;
		// otherwise the previous instance stays.
		configureConsentManager();
		configurePushProvider();
		configureAnalyticsProviders();
		configureUrlCommandProviders();
		PPPurchasesManager.sharedManager().setup();
		AuthManager.get().onAuthChanged();

		// Read here without scheduling a refresh; authChangeNotification refreshes only on later
		// changes.
		this.activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

		boolean enableScrapbooking = PPConfig.sharedConfig().enableScrapbooking();
		if (enableScrapbooking)
		{
			// An existing scrapbook is kept when the configuration is applied again.
			if (_scrapbook == null)
			{
				_scrapbook = (Scrapbook)(new Scrapbook()).initWithPath("scrapbook");
			}
		}
		else
		{
			_scrapbook = null;
		}

		// Also called on entering the foreground - so register fonts after reloading theme in case they have changed
		PPTheme.currentTheme().registerContentFonts();
		// Copies the config's external-browser setting into the browser helper's static flag.
		PPBrowserHelper.linksOpenInExternalBrowser = PPConfig.sharedConfig().openLinksInExternalBrowser();

	}

	/**
	 * Enables analytics at once unless opt-out is configured, then adds every configured provider.
	 * Providers marked Mandatory become internal analytics; all others, and every aggregate
	 * provider, are added normally. A log provider is always added as internal. User-capture rules
	 * are added only with user-details config and a push provider that implements PPUserData.
	 */
	private void configureAnalyticsProviders()
	{
		PPConfig config = PPConfig.sharedConfig();

		KGAnalyticsManager analyticsManager = KGAnalyticsManager.sharedInstance();
		// if opt-out not enabled, activate analytics right away
		if (config.enableAnalyticsOptOut() == false)
		{
			// With opt-out configured, enabling is left to other code.
			analyticsManager.setEnabled(true);
		}
		KGAnalyticsHelper.createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());

		Dictionary analyticsProviders = config.analyticsDictionary();

		if (analyticsProviders.map().isEmpty() == false)
		{
			ArrayList<String> serviceNames = analyticsProviders.allKeys();
			for (String serviceName : serviceNames)
			{
				serviceName = StringUtils.stringByTrimmingWhitespaceCharacters(serviceName);
				Dictionary params = (Dictionary) analyticsProviders.objectForKey(serviceName);
				KGAnalytics analytics = KGAnalyticsHelper.customAnalyticsClass(serviceName, params);
				if (analytics != null)
				{
					// Mandatory is read from each provider's own parameter dictionary.
					if (params.boolForKey("Mandatory"))
					{
						analyticsManager.addInternalAnalytics(analytics);
					}
					else
					{
						analyticsManager.addAnalytics(analytics);
					}
				}
			}
		}

		// Aggregate providers have no Mandatory option; all of them go through addAnalytics.
		Dictionary aggregateAnalyticsProviders = config.aggregateAnalyticsDictionary();
		if (aggregateAnalyticsProviders.map().isEmpty() == false)
		{
			ArrayList<String> serviceNames = aggregateAnalyticsProviders.allKeys();
			for (String serviceName : serviceNames)
			{
				serviceName = StringUtils.stringByTrimmingWhitespaceCharacters(serviceName);
				Dictionary params = (Dictionary) aggregateAnalyticsProviders.objectForKey(serviceName);
				KGAnalytics analytics = KGAnalyticsHelper.customAnalyticsClass(serviceName, params);
				if (analytics != null)
				{
					analyticsManager.addAnalytics(analytics);
				}
			}
		}

		analyticsManager.addInternalAnalytics((KGAnalytics) new KGLogAnalytics().init());

		Dictionary userDetails = config.userDetails();
		if (userDetails.count() > 0)
		{
			if (pushProvider instanceof PPUserData)
			{
				analyticsManager.addInternalAnalytics(new UserCaptureRulesManager().initWithParameters((Dictionary)userDetails.objectForKey("Rules")));
			}
		}

		// Applies the current consent to the providers added above; a null consent manager leaves
		// them as they are.
		if (consentManager != null) {
			ArrayList<String> enabledConsentProviders = consentManager.consentingProviders();
			KGAnalyticsManager.sharedInstance().explictlyEnableProvidersByName(enabledConsentProviders);
		}
		KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
		// Version string of the form "<app version> (Android PP <version> rev <build>)".
		KGAnalyticsManager.sharedInstance().setVersion(StringUtils.machineFormat("%s (Android PP %s rev %s)", PPAppUtils.versionName(), PPConfig.versionString(), PPConfig.versionBuild()));
	}

	/**
	 * Creates the consent manager named by config. Class names are looked up with the given
	 * package, and `this` is passed as the consent callback. A missing or empty class name leaves
	 * the consent manager unchanged.
	 */
	private void configureConsentManager()
	{
		Dictionary consentProviderDict = PPConfig.sharedConfig().consentProviderDictionary();

		if (consentProviderDict != null)
		{
			String className = consentProviderDict.stringForKey("Class");

			if (TextUtils.isEmpty(className) == false)
			{
				className = StringUtils.stringByTrimmingWhitespaceCharacters(className);

				consentManager = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.consent", PPConsentManager.class);

				if (consentManager != null) {
					// Passes `this` as the callback, so consent changes arrive in
					// onConsentChanged.
					consentManager.init(consentProviderDict, this);
				}
			}
		}
	}


	/**
	 * Creates the push provider named by config, gives it its parameters and registers it with the
	 * push provider manager. No provider is added when the dictionary or class name is empty or
	 * the class cannot be created.
	 */
	private void configurePushProvider()
	{
		PPConfig config = PPConfig.sharedConfig();
		KGPushProviderManager pushProviderManager = KGPushProviderManager.sharedInstance();

		Dictionary providerDict = config.pushProviderDictionary();

		if (providerDict != null && providerDict.map().isEmpty() == false)
		{
			String className = (String) providerDict.objectForKey("Class");
			if (className != null && className.equals("") == false)
			{
				className = StringUtils.stringByTrimmingWhitespaceCharacters(className);

				// Class is removed from the dictionary before init, so the provider receives only
				// its own parameters.
				providerDict.removeObjectForKey("Class");
				pushProvider = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.pushnotification", KGPushProvider.class);
				if (pushProvider != null) {
					pushProvider.init(providerDict);
					pushProviderManager.addPushProvider(pushProvider);
				}
			}
		}
	}

	/**
	 * Replaces the provider list with a new one each call. Each config key is a class name, looked
	 * up with the given package, and its value is that provider's parameter dictionary; classes
	 * that cannot be created are skipped.
	 */
	private void configureUrlCommandProviders()
	{
		// Created even when config has no providers, so routeInternalAppUri finds an empty list
		// instead of an older one.
		customCommandUrlProviders = new ArrayList<>();
		Dictionary commandUrlProviders = PPConfig.sharedConfig().commandUrlProviders();

		if (commandUrlProviders != null) {
			ArrayList<String> serviceNames = commandUrlProviders.allKeys();

			for (String serviceName : serviceNames) {
				String className = serviceName.trim();
				// The trimmed name is used to create the class, while the original key is used to
				// read parameters.
				PPCommandUrl commandUrl = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.products", PPCommandUrl.class);

				if (commandUrl != null) {
					Dictionary params = (Dictionary) commandUrlProviders.objectForKey(serviceName);
					commandUrl.initWithParameters(params);
					customCommandUrlProviders.add(commandUrl);
				}
			}
		}
	}

	/**
	 * Does nothing when the login modal is already on top or no authorisations exist. An index
	 * outside the list falls back to 0: with 3 authorisations, 5 becomes 0. The index is passed to
	 * the modal as AUTH_LOGIN_INDEX.
	 */
	public void showLoginModal(int menuOptionIndex)
	{
		if ((Application.topActivity() instanceof LoginModalActivity) == false)
		{
			int count = PPPurchasesManager.sharedManager().pugpigAuths.size();
			if (count == 0)
			{
				return;
			}
			// Negative indexes such as the -1 used for "no index" are also brought back to 0 here.
			if (menuOptionIndex < 0 || menuOptionIndex >= count)
			{
				menuOptionIndex = 0;
			}

			Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(LoginModalActivity.class));
			intent.putExtra("AUTH_LOGIN_INDEX", menuOptionIndex);
			Application.context().startActivity(intent);
		}

	}

	/**
	 * Opens the account page with MENU_OPTION_INDEX; showAccount() passes -1 to mean no index.
	 */
	private boolean showAccount(final int menuPageIndex)
	{
		Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));
		intent.putExtra("MENU_OPTION_INDEX", menuPageIndex);

		return showAccount(intent);
	}

	public boolean showSettings()
	{
		return showSettings(-1);
	}

	/**
	 * Opens the account page at the menu option with this title through MENU_OPTION_TITLE.
	 */
	private boolean showAccountForTitle(String title)
	{
		Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));
		intent.putExtra("MENU_OPTION_TITLE", title);
		return showAccount(intent);
	}

	private boolean showSettingsTitle(String title)
	{
		Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
		intent.putExtra("MENU_OPTION_TITLE", title);
		return showSettings(intent);
	}

	/**
	 * Shared path for settings intents; always returns true.
	 */
	private boolean showSettings(Intent intent)
	{
		showSettingsActivity(SettingsViewController.class, intent);
		return true;
	}

	/**
	 * Opens settings with MENU_OPTION_INDEX; showSettings() passes -1 to mean no index.
	 */
	public boolean showSettings(final int menuPageIndex)
	{
		Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
		intent.putExtra("MENU_OPTION_INDEX", menuPageIndex);

		return showSettings(intent);
	}

    /**
     * Stops reading the current document and closes any open detail screen. A running activity of
     * the given class gets the new intent; otherwise the stack is cut back to the scrapbook level
     * and the intent is added on top.
     */
    private void showSettingsActivity(Class<? extends SettingsViewController> aClass, Intent intent)
    {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

        Activity detailViewControllerActivity = Application.runningActivityOfType(DetailViewController.class);
        if (detailViewControllerActivity != null)
        {
            // This will remove the settings menu option ...
            detailViewControllerActivity.finish();
        }

        // setIntent only replaces the intent that getIntent returns; the running activity is not
        // restarted.
        Activity settingsViewControllerActivity = Application.runningActivityOfType(aClass);
        if (settingsViewControllerActivity != null)
        {
            // Just use new intent ...
            settingsViewControllerActivity.setIntent(intent);
        }
        else
        {
            // Keeps the main screens up to the scrapbook, so going back from settings returns to
            // the screen underneath.
            Application.resetActivityStack(
            StartViewController.class,
            DocumentPickerViewController.class,
            DocumentViewController.class,
            ScrapbookingViewController.class);
            PPAppUtils.addViewController(intent);
        }
    }

	/**
	 * Picks an endpoint when none is active. Otherwise it records a refresh for the document being
	 * read, stops reading it, refreshes the feed and shows the splash screen. Always returns true.
	 */
	public boolean updateCurrentDocument()
	{
		boolean handled = false;

		// pickEndpoint runs when the active endpoint is missing or is not a parseable URL.
		if (URLUtils.URLWithString(activeEndpoint()) == null) {
			pickEndpoint();
			handled = true;
		}
		else {
			Document document = DocumentManager.sharedManager().currentlyReadingDocument();
			if (document != null) {
				KGAnalyticsManager.sharedInstance().trackRefreshAction(document);
			}
			// Stop reading the current document before refreshing
			DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
			refreshDocuments();
			showSplashScreen();
			handled = true;
		}
		return handled;
	}


	/**
	 * Queued setting change. The name is both the queue key and the switch label in
	 * processPagedDocTaskQueue, so it must match one of those case strings. The night mode task
	 * uses toggle, and the text size task uses integer.
	 */
	private class PagedDocTask {

		String name;
		boolean toggle;
		int integer;
		PagedDocTask(String name, int integer) {
			this.name = name;
			this.integer = integer;
		}
		PagedDocTask(String name, boolean toggle) {
			this.name = name;
			this.toggle = toggle;
		}
	}


	/**
	 * Records the deep link in analytics, then routes it; the result is routeInternalAppUri's
	 * result.
	 */
	public boolean handleDeepLink(Uri deeplink)
	{
		KGAnalyticsManager.sharedInstance().trackDeepLinkOpened(deeplink);
		return routeInternalAppUri(deeplink);
	}

	public boolean showAccount()
	{
		return showAccount(-1);
	}

	/**
	 * Reports the feed name to analytics. With one configured endpoint its name is used whatever
	 * the URL. Otherwise the endpoint whose URL equals the argument is used, and "Default" when
	 * none matches. The name is sent only when it differs from the one reported last.
	 */
	private void setActiveEndpointName(String url)
	{
		String endpointName = null;
		ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();

		// Config must list endpoints here, since size() is called on the list.
		if (endpoints.size() == 1)
		{
			endpointName = endpoints.get(0).stringForKey("Name");
		}
		else
		{
			for (Dictionary endpoint : endpoints)
			{
				String name = endpoint.stringForKey("Name");
				String compareURL = endpoint.stringForKey("URL");
				if (compareURL.equals(url))
				{
					endpointName = name;
					break;
				}
			}
		}
		// Covers preview URLs and URLs no longer in config, as well as endpoints without a Name.
		if (endpointName == null)
		{
			endpointName = "Default";
		}

		// Reporting only on change stops a feed response from setting the same name again.
		if (activeEndpointName.equals(endpointName) == false)
		{
			KGAnalyticsManager.sharedInstance().setFeedName(endpointName);
			activeEndpointName = endpointName;
		}
	}

	/**
	 * Shared path for account intents; always returns true.
	 */
	private boolean showAccount(final Intent intent)
	{
		showSettingsActivity(AccountViewController.class, intent);
		return true;
	}

}

/*
 * Sends reading, ad, audio, purchase and settings events to Adobe Mobile analytics
 * (com.adobe.mobile.Analytics). Each reporting method builds a Hashtable of context data inside a
 * SimpleAsyncTask, fills the fields shared by all events through addCommonProps, and sends it with
 * Analytics.trackState for screen views or Analytics.trackAction for user actions. Any exception
 * in the task is caught and passed to logError. Page and action names are pipe-joined strings
 * built by createPageName from the string constants below. Article views in classified sections go
 * through a 500 ms delay on the page view's handler first, and are then tagged with ad tracking
 * codes read from the page by a script.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.UserCredentials;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.utils.DeviceUtils;
import com.altero.pugpig.utils.DisplayUtils;
import com.altero.pugpig.utils.NetworkUtils;
import com.altero.pugpig.utils.SimpleAsyncTask;

import java.io.IOException;
import java.util.Hashtable;

import uk.co.priraro.R;

/**
 * An instance reads Application.context() while it is being constructed, so the application
 * context must already exist when one is created.
 */
class OmnitureAnalyticsImpl implements ExtendedAnalytics, OmnitureAnalytics {
	private static final String TAG = "OmnitureAnalyticsImpl";
	/**
	 * Built once in the constructor and sent unchanged as AppID with every event.
	 */
	private String appId;
	private String appName;
	
	/**
	 * Stays null unless the constructor finds a logged-in user or setUserId sets it. While it is
	 * null or empty, addCommonProps leaves DrupalId out.
	 */
	private String userId;
	/**
	 * Starts as "" rather than null because addCommonProps puts it into a Hashtable with no null
	 * check, and Hashtable rejects null values.
	 */
	private String region = "";
	/**
	 * The delayed classifieds report waiting on the page view's handler. It is null when nothing
	 * is pending, and the next classifieds call uses it to cancel the earlier one.
	 */
	private Runnable screenTimer = null;
	/**
	 * The page number captured when screenTimer was posted. The runnable compares it with the
	 * current page when it fires; -1 means no report is pending.
	 */
	private int pendingScreenPageNumber = -1;
	private Context context;

	/**
	 * Building blocks for page names, channels and templates. YES and NO ("y"/"n") are the values
	 * sent for LoggedIn.
	 */
	public static final String ACCOUNT = "account";
	public static final String ACTIVATION = "activation";
	public static final String AD = "ad";
	public static final String AD_CLICK = "ad_click";
	public static final String AD_EXIT = "ad_exit";
	public static final String AD_EXIT_PREMIUM = "ad_exit_premium";
	public static final String AD_LOAD = "ad_load";
	public static final String AD_RESUME = "ad_resume";
	public static final String AD_RESUME_PREMIUM = "ad_resume_premium";
	public static final String ARTICLE = "article";
	public static final String ARTICLE_SHARE = "article_share";
	public static final String AUDIO = "audio";
	public static final String AUDIO_DOWNLOAD_COMPLETE = "audio_download_complete";
	public static final String AUDIO_PLAY = "audio_play";
	public static final String AUDIO_PLAY_COMPLETE = "audio_play_complete";
	public static final String AUDIO_RESUME = "audio_resume_play";
	public static final String AUDIO_STOP = "audio_stop";
	public static final String CHANNEL = "channel";
	public static final String CLOSE_ARTICLE = "close_page_article";
	public static final String CLOSE_LIBRARY = "close_page_library";
	public static final String CLOSE_PAGE_ = "close_page_";
	public static final String CLOSE_TOC = "close_page_toc";
	public static final String CONTENT_DOWNLOAD_COMPLETE = "content_download_complete";
	public static final String CONTENT_DOWNLOAD_START = "content_download_start";
	public static final String DOWNLOAD = "download";
	public static final String ECON_SUB = "econ_sub";
	public static final String LIBRARY = "library";
	public static final String LOGIN = "login";
	public static final String LOGIN_COMPLETE = "login_complete";
	public static final String NA = "na";
	public static final String NETWORK = "Network";
	public static final String NO = "n";
	public static final String PROMPT_TO_RATE = "prompt_to_rate";
	public static final String REGISTER_COMPLETE = "register_complete";
	public static final String REGISTRATION = "registration";
	public static final String SETTINGS = "settings";
	public static final String SINGLE_ISSUE_COMPLETE = "single_issue_complete";
	public static final String SINGLE_ISSUE_START = "single_issue_start";
	public static final String SINGLE_SUB = "single_sub";
	public static final String SUB = "sub";
	public static final String SUBSCRIPTION_ACTIVATE = "subscription_activate";
	public static final String SUBSCRIPTION_COMPLETE = "subscription_complete";
	public static final String SUBSCRIPTION_START = "subscription_start";
	public static final String TABLE_OF_CONTENTS = "table_of_contents";
	public static final String TEST_AD_LOAD = "test_ad_load";
	public static final String TEST_AD_LOAD_PREMIUM = "test_ad_load_premium";
	public static final String TOC = "toc";
	public static final String WEBVIEW_OPEN = "webview_open";
	public static final String WEBVIEW_OPEN_PREMIUM = "webview_open_premium";
	public static final String YES = "y";
	public static final String _HOMEPAGE = "_homepage";

	public OmnitureAnalyticsImpl() {
		context = Application.context();
		// Adobe's Config must receive a context before any Analytics call, and every later event
		// here relies on that.
		Config.setContext(context);
        // Takes the shape "<app_name_sitecatalyst> 2.10.0 (1300000)". The literals are fixed, so
        // they do not follow the real build.
        appId = String.format("%s %s (%s)", context.getString(R.string.app_name_sitecatalyst), "2.10.0", Integer.valueOf(1300000));
        appName = String.format("%s", context.getString(R.string.app_name_sitecatalyst));
        
        // Seeds userId only when a logged-in user with a non-empty id exists, so events sent
        // before any setUserId call can still carry DrupalId.
        UserCredentials user = AuthManager.get().getLoggedInUserCredentials();
        if (user != null && !TextUtils.isEmpty(user.userId)) {
        	userId = user.userId;
        }
	}

	/**
	 * Fills the fields every event shares into props: page name, advertising id, optional channel,
	 * app identity, optional user id, connection, locale country, device type, login flag,
	 * orientation, region, subscriber type, story title and template. Hashtable throws
	 * NullPointerException on a null value, so pageName, storyTitle and template must be non-null.
	 * Otherwise the calling task's catch logs the error and that event is not sent. Only channel
	 * and userId are checked before they are put.
	 */
	private void addCommonProps(Hashtable<String, Object> props, String pageName,
			String channel, String storyTitle, String template) {
		props.put("&&pageName", pageName);
		// AdvertisingIdClient.getAdvertisingIdInfo blocks while it talks to Play services. Every
		// caller of addCommonProps in this class reaches it from inside a SimpleAsyncTask's run().
		props.put("AdvertisingId", getAdvertisingId());

		// A null channel leaves "&&channel" out entirely. eventAdResume depends on this when it
		// passes null.
		if (channel != null) {
			props.put("&&channel", channel);
		}

		props.put("AppID", appId);
		props.put("AppName", appName);

		// TextUtils.isEmpty covers both null and "", so neither reaches the Hashtable.
		if (!TextUtils.isEmpty(userId)) {
			props.put("DrupalId", userId);
		}

		props.put("connection", NetworkUtils.getConnectionType(context));
		props.put("Country", DeviceUtils.getLocaleCountry(context));
		props.put("DeviceType", DeviceUtils.getDeviceType(context));
		props.put("LoggedIn",
				PPPurchasesManager.sharedManager().isLoggedIn() ? YES : NO);
		props.put("Orientation", DisplayUtils.getOrientation(context));
		props.put("Region", region);
		// SubscriberTYPE combines login and subscription state, while viewstatus (getViewStatus),
		// added by most callers, looks only at subscription.
		props.put("SubscriberTYPE", getSubscriberType());
		props.put("StoryTitle", storyTitle);
		props.put("Template", template);
	}

	/**
	 * Debounced article report for classified sections. A timed call cancels any pending report
	 * and posts a new one 500 ms later. If the reader is still on the same page when it fires, the
	 * method calls itself untimed, runs a script in the page to collect ad tracking codes, and
	 * passes them to the private eventArticleScreen. Paging away within 500 ms, or a newer call,
	 * means the earlier page is never reported.
	 */
	private void asyncEventArticleScreenForClassifieds(
			final PagedDocControl pageControl, final String issueDate,
			final String storyTitle, final String section,
			final boolean isOpenedFromToc, boolean timed) {

		// A newer call replaces the pending report. The old runnable is removed from the current
		// page view's handler and the state is reset, so only the latest page can be reported.
		if (screenTimer != null) {
			View v = pageControl.currentPageView();
			if (v != null) {
				v.getHandler().removeCallbacks(screenTimer);
			}

			pendingScreenPageNumber = -1;
			screenTimer = null;
		}

		if (timed) {
			// Captures the page shown now so the runnable can tell whether the reader has stayed
			// on it.
			pendingScreenPageNumber = pageControl.pageNumber();

			// Report only if the reader is still on the same page after the delay
			screenTimer = new Runnable() {

				public void run() {
					// Example: captured page 4, reader still on page 4 after 500 ms, so the report
					// goes ahead; reader now on page 5, so nothing is sent.
					if (pendingScreenPageNumber == pageControl.pageNumber()) {
						// On re-entry screenTimer still points at this runnable, so the cancel
						// block at the top removes it and resets the state before the untimed
						// script path runs.
						asyncEventArticleScreenForClassifieds(pageControl,
								issueDate, storyTitle, section, isOpenedFromToc, false);
					}

					// Cleared whether or not the report was sent, so the next call starts with
					// nothing pending.
					pendingScreenPageNumber = -1;
					screenTimer = null;
				}
			};

			// If there is no current page view, the runnable is never posted and no report
			// happens. screenTimer and the captured page stay set until the next call clears them.
			View v = pageControl.currentPageView();
			if (v != null) {
				v.getHandler().postDelayed(screenTimer, 500);
			}

			// A timed call returns here; the report, if any, comes from the runnable.
			return;
		}

		// The untimed path needs a live page view to run the script in. Without one nothing is
		// reported.
		if (pageControl != null && pageControl.currentPageView() != null) {
			// The script gathers each distinct, non-empty data-tracking-code attribute from
			// anchors in the page, in document order, and returns them joined with "|". With no
			// such anchors it returns "".
			String script = "(function() {\r\n"
					+ "  var adtags = document.querySelectorAll('a[data-tracking-code]');\r\n"
					+ "  var adids = [];\r\n"
					+ "  if (adtags) {\r\n"
					+ "    for (var i = 0; i < adtags.length; i++) {\r\n"
					+ "      var adid  = adtags[i].getAttribute('data-tracking-code');\r\n"
					+ "      if (adid && adid.length && adids.indexOf(adid) == -1) {\r\n"
					+ "        adids.push(adid);\r\n" + "      }\r\n"
					+ "    }\r\n" + "  }\r\n"
					+ "  return adids.join('|');\r\n" + "}) ()";

			pageControl.evaluateScript(script, new ValueCallback<String>() {

				@Override
				public void onReceiveValue(String value) {
					// Strips one pair of surrounding double quotes from the returned value.
					// Example: "\"a1|b2\"" becomes "a1|b2", and "\"\"" (length 2) becomes "". A
					// null value is passed on unchanged.
					if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length()-1);
					}

					// Runs inside the script callback, so the article event is sent only after the
					// page has answered.
					eventArticleScreen(issueDate, storyTitle, section,
							value, isOpenedFromToc);
				}
			});
		}
	}

	/**
	 * Joins four parts with "|" and turns any null part into "", so there are always exactly three
	 * separators. Example: ("library", null, null, "na") gives "library|||na".
	 */
	private String createPageName(String appState, String appSubState,
			String issueDate, String object) {
		if (appState == null) {
			appState = "";
		}

		if (appSubState == null) {
			appSubState = "";
		}

		if (issueDate == null) {
			issueDate = "";
		}

		if (object == null) {
			object = "";
		}

		return String.format("%s|%s|%s|%s", appState, appSubState, issueDate,
				object);
	}

	/**
	 * Sends the article screen view. When classifiedAdids is non-null it is appended to the page
	 * name after one more "|".
	 */
	@SuppressWarnings("deprecation")
	private void eventArticleScreen(final String issueDate,
			final String storyTitle, final String section,
			final String classifiedAdids, final boolean isOpenedFromToc) {

		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					// Reports whether the reader came from the table of contents or from another
					// article.
					String navigatedBy = isOpenedFromToc ? TABLE_OF_CONTENTS
							: ARTICLE;

					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event66");

					String pageName = createPageName(ARTICLE, CHANNEL,
							issueDate, storyTitle);

          if (null != classifiedAdids) { // only append for classified sections
            // Example: page name "article|channel|<issueDate>|<storyTitle>" with codes "a1|b2"
            // becomes "article|channel|<issueDate>|<storyTitle>|a1|b2". An empty code string
            // leaves a trailing "|".
            pageName = String.format("%s|%s", pageName, classifiedAdids);
          }

					addCommonProps(props, pageName, section, storyTitle, ARTICLE);

					props.put("NavigatedBy", navigatedBy);
					props.put("IssueDate", issueDate);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					// Sent with trackState, so Adobe counts it as a screen view, not as an action.
					Analytics.trackState(pageName, props);
				}
				catch (Exception ex) {
					logError("eventArticleScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Returns the Play services advertising id, or "" when the client returns no info or throws
	 * one of the four caught exception types. Each of those is logged, and the event still goes
	 * out with the empty id.
	 */
	private String getAdvertisingId() {
		String advertisingId = "";

		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(context);

			if (adInfo != null) {
				advertisingId = adInfo.getId();
			}

		}

		catch (NullPointerException err) {
			logError("Error Getting Advertising ID", err);
		}

		catch (IOException err) {
			logError("Error Getting Advertising ID", err);
		}

		catch (GooglePlayServicesRepairableException err) {
			logError("Error Getting Advertising ID", err);
		}

		catch (GooglePlayServicesNotAvailableException err) {
			logError("Error Getting Advertising ID", err);
		}

		return advertisingId;
	}

	/**
	 * Maps the purchase manager's two flags onto four labels. Logged in without a subscription
	 * gives "Registered-Highlights", logged in with one gives "Registered-Digital", and logged out
	 * without one gives "Not-Registered-Highlights".
	 */
	private String getSubscriberType() {
		PPPurchasesManager purchaseManager = PPPurchasesManager
				.sharedManager();

		if (purchaseManager.isLoggedIn() && !purchaseManager.isSubscriber()) {
			return "Registered-Highlights";
		}

		if (purchaseManager.isLoggedIn() && purchaseManager.isSubscriber()) {
			return "Registered-Digital";
		}

		if (!purchaseManager.isLoggedIn() && !purchaseManager.isSubscriber()) {
			return "Not-Registered-Highlights";
		}

		// Reached only when the user is logged out yet isSubscriber() is true.
		return "unknown";
	}

	/**
	 * Exposes Adobe's tracking identifier to other code and turns a null into "" so callers never
	 * receive null.
	 */
	public static String getTrackingIdentifier() {
		String trackingId = Analytics.getTrackingIdentifier();
		return trackingId == null ? "" : trackingId;
	}

	/**
	 * "paid" only while PPPurchasesManager reports a subscriber, otherwise "free". Login state
	 * does not affect it.
	 */
	private String getViewStatus() {
		return PPPurchasesManager.sharedManager().isSubscriber() ? "paid"
				: "free";
	}

	/**
	 * Writes the error to logcat with its stack trace and to PPLog with only the localized
	 * message.
	 */
	private void logError(String mesg, Throwable ex) {
		Log.e(TAG, mesg, ex);
		PPLog.Log("%s %s", mesg, ex.getLocalizedMessage());
	}

	/**
	 * Sends event76 as an action named "subscription_activate|||". Its page name and lnkpagename
	 * are "settings|settings||activation".
	 */
	@SuppressWarnings("deprecation")
	public void eventActivationComplete() {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event76");

					String pageName = createPageName(SETTINGS, SETTINGS, null,
							ACTIVATION);

					addCommonProps(props, pageName, SETTINGS, NA,
							SUBSCRIPTION_ACTIVATE);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(SUBSCRIPTION_ACTIVATE, null, null,
							null), props);
				}
				catch (Exception ex) {
					logError("eventActivationComplete", ex);
				}
			}
		}.execute();
	}

	/**
	 * The four ad methods share this shape: a page name without the ad id, a link page name with
	 * it, and a template chosen by isPremiumAd. Each action is sent under "<issueDate>|<adId>"
	 * rather than under its page name.
	 */
	@SuppressWarnings("deprecation")
	public void eventAdClick(String filePath, final String adId,
			boolean isPremiumAd, final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event87");

					String pageName = createPageName(AD_CLICK, AD, issueDate, null);
					String linkPageName = createPageName(AD_CLICK, AD,
							issueDate, adId);

					addCommonProps(props, pageName, AD, NA,
							isPremiumAd ? WEBVIEW_OPEN_PREMIUM : WEBVIEW_OPEN);

					props.put("ad_id", adId);
					props.put("Ad", adId);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", linkPageName);
					props.put("viewstatus", getViewStatus());

					// Example: issueDate "<issueDate>" and adId "42" give the action key
					// "<issueDate>|42". Clicks, exits, loads and resumes of the same ad therefore
					// share one key and differ only by their "&&events" code.
					String key = String.format("%s|%s", issueDate, adId);
					Analytics.trackAction(key, props);
				}
				catch (Exception ex) {
					logError("eventAdClick", ex);
				}
			}
		}.execute();
	}

	/**
	 * Exit reports event95. The link page name uses AD_EXIT and the template is ad_exit or
	 * ad_exit_premium.
	 */
	@SuppressWarnings("deprecation")
	public void eventAdExit(String filePath, final String adId,
			boolean isPremiumAd, final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event95");

					String pageName = createPageName(AD_LOAD, AD, issueDate, null);
					String linkPageName = createPageName(AD_EXIT, AD,
							issueDate, adId);
					addCommonProps(props, pageName, AD, NA,
							isPremiumAd ? AD_EXIT_PREMIUM : AD_EXIT);

					props.put("ad_id", adId);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", linkPageName);
					props.put("viewstatus", getViewStatus());

					String key = String.format("%s|%s", issueDate, adId);
					Analytics.trackAction(key, props);
				}
				catch (Exception ex) {
					logError("eventAdExit", ex);
				}
			}
		}.execute();
	}

	/**
	 * Load reports event57, marks NavigatedBy as article, and uses test_ad_load or
	 * test_ad_load_premium as the template.
	 */
	@SuppressWarnings("deprecation")
	public void eventAdLoad(String filePath, final String adId,
			boolean isPremiumAd, final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event57");

					String pageName = createPageName(AD_LOAD, AD, issueDate, null);
					String linkPageName = createPageName(AD_LOAD, AD,
							issueDate, adId);

					addCommonProps(props, pageName, AD, NA,
							isPremiumAd ? TEST_AD_LOAD_PREMIUM : TEST_AD_LOAD);

					props.put("ad_id", adId);
					props.put("NavigatedBy", ARTICLE);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", linkPageName);
					props.put("viewstatus", getViewStatus());

					String key = String.format("%s|%s", issueDate, adId);
					Analytics.trackAction(key, props);
				}
				catch (Exception ex) {
					logError("eventAdLoad", ex);
				}
			}
		}.execute();
	}

	/**
	 * Resume reports event82. The page name has an empty sub-state ("ad_resume||<issueDate>|"),
	 * and because the channel is null addCommonProps sends no "&&channel".
	 */
	@SuppressWarnings("deprecation")
	public void eventAdResume(String filePath, final String adId,
			boolean isPremiumAd, final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event82");

					String pageName = createPageName(AD_RESUME, null, issueDate, null);
					String linkPageName = createPageName(AD_RESUME, AD,
							issueDate, adId);
					addCommonProps(props, pageName, null, NA,
							isPremiumAd ? AD_RESUME_PREMIUM : AD_RESUME);

					props.put("Ad", adId);
					props.put("NavigatedBy", ARTICLE);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", linkPageName);
					props.put("viewstatus", getViewStatus());

					String key = String.format("%s|%s", issueDate, adId);
					Analytics.trackAction(key, props);
				}
				catch (Exception ex) {
					logError("eventAdResume", ex);
				}
			}
		}.execute();
	}

	/**
	 * This action is the only one in the class sent without an "&&events" entry, and it is named
	 * "prompt_to_rate|||".
	 */
	@SuppressWarnings("deprecation")
	public void eventAppRatings() {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();

					String pageName = createPageName(PROMPT_TO_RATE, null, null,
							null);

					addCommonProps(props, pageName, PROMPT_TO_RATE, NA,
							PROMPT_TO_RATE);

					String linkPageName = createPageName(SETTINGS, SETTINGS,
							null, REGISTRATION);

					props.put("IssueDate", NA);
					props.put("lnkpagename", linkPageName);
					props.put("ShareType", NETWORK);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(PROMPT_TO_RATE, null, null, null),
							props);
				}
				catch (Exception ex) {
					logError("eventAppRatings", ex);
				}
			}
		}.execute();
	}

	/**
	 * Routes classified sections (matched case-insensitively) with a page control to the 500 ms
	 * debounced path, which adds ad tracking codes. All other article views are sent at once with
	 * no code suffix.
	 */
	@SuppressWarnings("deprecation")
	public void eventArticleScreen(PagedDocControl pageControl,
			final String issueDate, final String storyTitle,
			final String section, final boolean isOpenedFromToc) {
		if (pageControl != null && section != null && section.equalsIgnoreCase("classifieds")) {
			asyncEventArticleScreenForClassifieds(pageControl, issueDate, storyTitle, section, isOpenedFromToc, true);
		}
		else {
			eventArticleScreen(issueDate, storyTitle, section, null, isOpenedFromToc);
		}
	}

	/**
	 * Sends event79 as an action named "article_share|channel|<issueDate>|<storyTitle>". The
	 * article's own page name is reused as lnkpagename.
	 */
	@SuppressWarnings("deprecation")
	public void eventArticleShare(final String section, final String issueDate,
			final String storyTitle) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event79");

					String pageName = createPageName(ARTICLE, CHANNEL,
							issueDate, storyTitle);

					addCommonProps(props, pageName, section, storyTitle,
							ARTICLE_SHARE);

					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("ShareType", NETWORK);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(ARTICLE_SHARE, CHANNEL, issueDate,
							storyTitle), props);
				}
				catch (Exception ex) {
					logError("eventArticleShare", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventAudioClose() {
	}

	/**
	 * The audio play, pause, resume and complete reports share one page name,
	 * "audio|channel|<issueDate>|<storyTitle>". They differ in event code and template, and the
	 * template also names the action. pageId goes out as AudioSegment.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventAudioComplete(final String filePath, int elapsed,
			final String section, final String issueDate,
			final String storyTitle, final String pageId) {

		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event61");

					String pageName = createPageName(AUDIO, CHANNEL, issueDate,
							storyTitle);

					addCommonProps(props, pageName, section, storyTitle,
							AUDIO_PLAY_COMPLETE);

					props.put("AudioSegment", pageId);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(AUDIO_PLAY_COMPLETE, CHANNEL,
							issueDate, storyTitle), props);
				}
				catch (Exception ex) {
					logError("eventAudioComplete", ex);
				}
			}
		}.execute();
	}

	/**
	 * Sends event69 with page name "audio|audio|<issueDate>|download" and channel "audio".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventAudioDownloadComplete(String filePath, int duration,
			final String section, final String issueDate,
			final String storyTitle) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event69");

					String pageName = createPageName(AUDIO, AUDIO, issueDate,
							DOWNLOAD);

					// This local variable shadows the storyTitle parameter inside run(). The
					// template therefore becomes "audio_download_complete|<issueDate>|na", and
					// StoryTitle is sent as "na".
					String storyTitle = AUDIO_DOWNLOAD_COMPLETE + "|"
							+ issueDate + "|" + NA;

					addCommonProps(props, pageName, AUDIO, NA, storyTitle);

					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(AUDIO_DOWNLOAD_COMPLETE, null,
							issueDate, NA), props);
				}
				catch (Exception ex) {
					logError("eventAudioDownloadComplete", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventAudioDownloadError(String url, int errcode, int exceptcode,
			String section, String issueDate) {
	}

	@Override
	public void eventAudioDownloadStart(String filePath, int duration,
			String section, String issueDate, String storyTitle) {
	}

	/**
	 * A pause is reported as event62 with the audio_stop template and action name.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventAudioPause(final String filePath, int elapsed,
			final String section, final String issueDate,
			final String storyTitle, final String pageId) {

		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event62");

					String pageName = createPageName(AUDIO, CHANNEL, issueDate,
							storyTitle);

					addCommonProps(props, pageName, section, storyTitle,
							AUDIO_STOP);

					props.put("AudioSegment", pageId);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(AUDIO_STOP, CHANNEL, issueDate,
							storyTitle), props);
				}
				catch (Exception ex) {
					logError("eventAudioPause", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventAudioPauseClick(String filePath, int elapsed,
			String section, String issueDate, String storyTitle) {
	}

	/**
	 * A play is reported as event60. The page name is built the same way as the other audio
	 * reports, and the action is named with audio_play.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventAudioPlay(final String filePath, int elapsed,
			final String section, final String issueDate,
			final String storyTitle, final String pageId) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event60");

					String pageName = createPageName(AUDIO, CHANNEL, issueDate,
							storyTitle);

					addCommonProps(props, pageName, section, storyTitle,
							AUDIO_PLAY);

					props.put("AudioSegment", pageId);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(AUDIO_PLAY, CHANNEL, issueDate,
							storyTitle), props);
				}
				catch (Exception ex) {
					logError("eventAudioPlay", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventAudioPlayClick(String filePath, int elapsed,
			String section, String issueDate, String storyTitle) {
	}

	@Override
	public void eventAudioRateToggleClick(String filePath, int elapsed,
			String section, String issueDate, String storyTitle) {
	}

	/**
	 * A resume is reported as event97 with the audio_resume_play template and action name.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventAudioResume(final String filePath, int elapsed,
			final String section, final String issueDate,
			final String storyTitle, final String pageId) {

		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event97");

					String pageName = createPageName(AUDIO, CHANNEL, issueDate,
							storyTitle);

					addCommonProps(props, pageName, section, storyTitle,
							AUDIO_RESUME);

					props.put("AudioSegment", pageId);
					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(AUDIO_RESUME, CHANNEL, issueDate,
							storyTitle), props);
				}
				catch (Exception ex) {
					logError("eventAudioResume", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventAudioStopClick(String filePath, int elapsed,
			String section, String issueDate, String storyTitle) {
	}

	/**
	 * Sends the close action under the link page name
	 * "close_page_article|close_page_<section>|<issueDate>|<storyTitle>". This report carries no
	 * "&&events" code and no viewstatus.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventCloseArticleScreen(final String issueDate,
			final String storyTitle, final String section) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();

					String pageName = createPageName(ARTICLE, CHANNEL,
							issueDate, storyTitle);

					// String concatenation turns a null section into "close_page_null" instead of
					// throwing.
					String closeSection = CLOSE_PAGE_ + section;

					String linkPageName = createPageName(CLOSE_ARTICLE,
							closeSection, issueDate, storyTitle);

					addCommonProps(props, pageName, closeSection, storyTitle,
							CLOSE_ARTICLE);

					props.put("lnkpagename", linkPageName);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));

					Analytics.trackAction(linkPageName, props);
				}
				catch (Exception ex) {
					logError("eventCloseArticleScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Page name, link page name and action name are all "close_page_library|||library". No
	 * "&&events" code is sent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventCloseLibraryScreen() {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();

					String pageName = createPageName(CLOSE_LIBRARY, null, null,
							LIBRARY);

					addCommonProps(props, pageName, CLOSE_LIBRARY, NA,
							CLOSE_LIBRARY);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(pageName, props);
				}
				catch (Exception ex) {
					logError("eventCloseLibraryScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Example: page "/Settings" becomes "settings", giving the name
	 * "close_page_settings|||settings_homepage" for the page, the link and the action.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventCloseSettingsHomeScreen(final String page) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {

					// replaceFirst removes only the first "/" wherever it is. A null page throws
					// here, and the catch logs it.
					String lowerPage = page.toLowerCase().replaceFirst("/", "");

					Hashtable<String, Object> props = new Hashtable<String, Object>();

					String pageName = createPageName(CLOSE_PAGE_ + lowerPage,
							null, null, lowerPage + _HOMEPAGE);

					addCommonProps(props, pageName, CLOSE_PAGE_ + lowerPage,
							NA, CLOSE_PAGE_ + lowerPage);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(pageName, props);
				}
				catch (Exception ex) {
					logError("eventCloseSettingsHomeScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Example: page "/settings/about" becomes "close_page_settings|||about" and the section
	 * becomes "close_page_settings". The page must be non-null and non-empty, because substring(1)
	 * on "" throws and the catch then logs it instead of sending.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventCloseSettingsScreen(final String page) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					String pageName = CLOSE_PAGE_
							+ page.toLowerCase().substring(1);
					pageName = pageName.replace("/", "|||");

					String section = CLOSE_PAGE_
							+ (page.contains(ACCOUNT) ? ACCOUNT : SETTINGS);

					Hashtable<String, Object> props = new Hashtable<String, Object>();
					addCommonProps(props, pageName, section, NA, section);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());
					Analytics.trackAction(pageName, props);
				}
				catch (Exception ex) {
					logError("eventCloseSettingsScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * The close action is named "close_page_toc||<issueDate>|toc", while the page name stays that
	 * of the table of contents screen. No "&&events" code or viewstatus is sent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventCloseTocScreen(final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();

					String pageName = createPageName(TABLE_OF_CONTENTS, TOC,
							issueDate, NA);
					String section = CLOSE_TOC;

					addCommonProps(props, pageName, section, NA, section);

					String linkPageName = createPageName(CLOSE_TOC, null,
							issueDate, TOC);

					props.put("lnkpagename", linkPageName);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));

					Analytics.trackAction(linkPageName, props);
				}
				catch (Exception ex) {
					logError("eventCloseTocScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Sends event67 from the library page "library|||na" as the action
	 * "content_download_start|library|<issueDate>|na".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventDownloadContent(final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event67");

					String pageName = createPageName(LIBRARY, null, null, NA);

					addCommonProps(props, pageName, LIBRARY, NA,
							CONTENT_DOWNLOAD_START);

					props.put("IssueDate", issueDate);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(CONTENT_DOWNLOAD_START, LIBRARY,
							issueDate, NA), props);
				}
				catch (Exception ex) {
					logError("eventDownloadContent", ex);
				}
			}
		}.execute();
	}

	/**
	 * The matching completion, event68, is named
	 * "content_download_complete|library|<issueDate>|na".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventDownloadContentComplete(final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event68");

					String pageName = createPageName(LIBRARY, null, null, NA);

					addCommonProps(props, pageName, LIBRARY, NA,
							CONTENT_DOWNLOAD_COMPLETE);

					props.put("IssueDate", issueDate);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(CONTENT_DOWNLOAD_COMPLETE, LIBRARY,
							issueDate, NA), props);
				}
				catch (Exception ex) {
					logError("eventDownloadContentComplet", ex);
				}
			}
		}.execute();
	}

	/**
	 * Screen view "library|library||na" sent with trackState and the screen-view code event66,
	 * which the article, TOC and settings screen reports also use.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventLibraryScreen() {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();

					String pageName = createPageName(LIBRARY, LIBRARY, null, NA);
					props.put("&&events", "event66");

					addCommonProps(props, pageName, LIBRARY, NA, LIBRARY);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackState(pageName, props);
				}
				catch (Exception ex) {
					logError("eventLibraryScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Sends event48 with page name "login|login||na" as the action
	 * "login_complete|login_complete||".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventLoginComplete() {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event48");

					String pageName = createPageName(LOGIN, LOGIN, null, NA);
					addCommonProps(props, pageName, LOGIN_COMPLETE, NA,
							LOGIN_COMPLETE);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("lnkpagename", pageName);
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(LOGIN_COMPLETE, LOGIN_COMPLETE, null,
							null), props);
				}
				catch (Exception ex) {
					logError("eventLoginComplete", ex);
				}
			}
		}.execute();
	}
	
	@Override
	public void eventPushNotificationClick(String id)
	{
	}	
	

	@Override
	public void eventRegistrationActivation() {
	}

	@Override
	public void eventRegistrationClick() {
	}

	/**
	 * Unlike the other completion reports, this one is sent with trackState under its page name
	 * "settings|settings||registration".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventRegistrationComplete() {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event34");

					String pageName = createPageName(SETTINGS, SETTINGS, null,
							REGISTRATION);

					addCommonProps(props, pageName, SETTINGS, NA,
							REGISTER_COMPLETE);

					props.put("IssueDate", NA);
					props.put("lnkpagename", pageName);
					props.put("ShareType", NETWORK);
					props.put("viewstatus", getViewStatus());

					Analytics.trackState(pageName, props);
				}
				catch (Exception ex) {
					logError("eventRegistrationComplete", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventRegistrationStart() {
	}

	/**
	 * Example: page "/Account" gives the screen name "account|account||na", which is also used as
	 * channel and template.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventSettingsHomeScreen(final String page) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					String lowerPage = page.toLowerCase().replaceFirst("/", "");

					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event66");

					String pageName = createPageName(lowerPage, lowerPage,
							null, NA);

					addCommonProps(props, pageName, lowerPage, NA, lowerPage);

					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());
					Analytics.trackState(pageName, props);
				}
				catch (Exception ex) {
					logError("eventSettingsHomeScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Example: page "/settings/about" gives the screen name "settings|||about". The section is
	 * "account" when the original page contains "account", otherwise "settings". The page must be
	 * non-empty for substring(1) to succeed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventSettingsScreen(final String page) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					String pageName = page.toLowerCase().substring(1);
					pageName = pageName.replace("/", "|||");
					String section = page.contains(ACCOUNT) ? ACCOUNT
							: SETTINGS;

					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event66");
					addCommonProps(props, pageName, section, NA, section);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackState(pageName, props);
				}
				catch (Exception ex) {
					logError("eventSettingsScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * Sends event74 with page name "econ_sub|single_sub|<issueDate>|" as the action
	 * "single_issue_start||<issueDate>|na".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventSingleIssuePurchase(final String issueDate) {
		new SimpleAsyncTask() {
			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event74");

					String pageName = createPageName(ECON_SUB, SINGLE_SUB,
							issueDate, null);
					addCommonProps(props, pageName, SINGLE_SUB, NA,
							SINGLE_ISSUE_START);

					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(SINGLE_ISSUE_START, null, issueDate,
							NA), props);
				}
				catch (Exception ex) {
					logError("eventSingleIssuePurchase", ex);
				}
			}
		}.execute();
	}

	/**
	 * The completion, event75, uses the same page name and is sent as
	 * "single_issue_complete||<issueDate>|na".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventSingleIssuePurchaseComplete(final String issueDate) {
		new SimpleAsyncTask() {
			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event75");

					String pageName = createPageName(ECON_SUB, SINGLE_SUB,
							issueDate, null);
					addCommonProps(props, pageName, SINGLE_SUB, NA,
							SINGLE_ISSUE_COMPLETE);

					props.put("IssueDate", issueDate);
					props.put("lnkpagename", pageName);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(SINGLE_ISSUE_COMPLETE, null,
							issueDate, NA), props);
				}
				catch (Exception ex) {
					logError("eventSingleIssuePurchaseComplete", ex);
				}
			}
		}.execute();
	}

	/**
	 * Sends event72 with page name "econ_sub|sub|<issueDate>|" as the action
	 * "subscription_start|sub|<issueDate>|na".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventSubscription(final String issueDate) {
		new SimpleAsyncTask() {
			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event72");

					String pageName = createPageName(ECON_SUB, SUB, issueDate,
							null);
					String linkPageName = createPageName(ECON_SUB,
							SINGLE_SUB, issueDate, null);

					addCommonProps(props, pageName, SUB, NA,
							SUBSCRIPTION_START);

					props.put("IssueDate", issueDate);
					props.put("lnkpagename", linkPageName);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(SUBSCRIPTION_START, SUB, issueDate,
							NA), props);
				}
				catch (Exception ex) {
					logError("eventSingleIssueSubscription", ex);
				}
			}
		}.execute();
	}

	@Override
	public void eventSubscriptionCancel() {
	}

	/**
	 * The completion, event73, uses the same page names and is sent as
	 * "subscription_complete|sub|<issueDate>|na".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventSubscriptionComplete(final String issueDate) {
		new SimpleAsyncTask() {
			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event73");

					String pageName = createPageName(ECON_SUB, SUB, issueDate,
							null);
					String linkPageName = createPageName(ECON_SUB,
							SINGLE_SUB, issueDate, null);

					addCommonProps(props, pageName, SUB, NA,
							SUBSCRIPTION_COMPLETE);

					props.put("IssueDate", issueDate);
					props.put("lnkpagename", linkPageName);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackAction(createPageName(SUBSCRIPTION_COMPLETE, SUB,
							issueDate, NA), props);
				}
				catch (Exception ex) {
					logError("eventSingleIssueSubscriptionComplete", ex);
				}
			}
		}.execute();
	}

	/**
	 * Screen view "table_of_contents|toc|<issueDate>|na" with channel "toc", sent with trackState.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void eventTocScreen(final String issueDate) {
		new SimpleAsyncTask() {

			@Override
			public void run() {
				try {
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("&&events", "event66");

					String pageName = createPageName(TABLE_OF_CONTENTS, TOC,
							issueDate, NA);
					addCommonProps(props, pageName, TOC, NA, TABLE_OF_CONTENTS);

					props.put("IssueDate", issueDate);
					props.put("Device_ID", DeviceUtils.getAndroidID(context));
					props.put("viewstatus", getViewStatus());

					Analytics.trackState(pageName, props);
				}
				catch (Exception ex) {
					logError("eventTocScreen", ex);
				}
			}
		}.execute();
	}

	/**
	 * addCommonProps reads the region when each task runs, so events already queued may pick up
	 * the new value. A null region makes every later event's Hashtable put throw, so those events
	 * are logged and not sent.
	 */
	@Override
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * Like region, this is read when each task runs. A null or empty value only removes DrupalId
	 * from later events.
	 */
	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}
}

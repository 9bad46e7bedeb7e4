/*
 * Hosts a WebView for activation, subscription, terms, password reset, adverts and general pages.
 * Static factories build the launch Intent, choosing the stored URL or a default link and tagging
 * it with a page type. onCreate pings the network, and the WebView is looked up and set up only if
 * the ping succeeds. While pages load, the web client watches for two back URLs. When one appears,
 * the user is sent to login or re-logged in through a service, whose ResultReceiver saves the
 * user, updates the subscriber flag and then opens the library or shows a server error.
 */
package uk.co.priraro.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.SubscriptionUrl;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.ActionBarUtil;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

public class WebActivity extends BaseFragmentActivity implements DialogFactory.NoInternetCallback {

	/**
	 * Intent extra holding the URL to load; getLink reads it back.
	 */
	private static final String LINK = "uk.co.priraro.extra.LINK";

	private static final String ADVERT_ID = "ADVERTID";
	public static final String ISSUE_DATE = "ISSUEDATE";

	/**
	 * Despite the key name, a true value hides the action bar in onCreate.
	 */
	public static final String SHOW_ACTION_BAR = "showActionBar";
	private static final String TYPE = "uk.co.priraro.extra.TYPE";

	/**
	 * For subscription pages this URL is appended as query parameter b, and seeing it loaded in
	 * onLoadResource marks the flow as finished.
	 */
	private static final String BACK_URL = "http://www.priraro.com/";
	private static final String BACK_PARAMETER = "b";

	/**
	 * Loaded once a subscription is done; the user's details are then refreshed.
	 */
	private static final String BACK_URL_HTTP = "http://econ-ipad//android.com";

	private static final int NO_TYPE = -1;
	private static final int ACTIVATION = 0;
	private static final int SUBSCRIPTION = 1;

	private static final int DIALOG_PROGRESS = 2;
	private static final int DIALOG_SERVER_ERROR = 4;

	private WebView vwebView;

	private LinearLayout empty;

	/**
	 * The ResultReceiver is built on this Handler, so its results arrive on the thread that
	 * created the activity.
	 */
	private Handler lifecyle = new Handler();

	/**
	 * Swaps the progress dialog for the server-error dialog, unless the activity is already
	 * finishing.
	 */
	private Runnable showIfNoInternet = new Runnable() {

		@Override
		public void run() {
			if (!isFinishing()) {
				dismissDialog(DIALOG_PROGRESS);
				showDialog(DIALOG_SERVER_ERROR);
			}
		}
	};

	/**
	 * Receives the login service result. Code 0 only logs, code 1 saves the user JSON, sets the
	 * subscriber flag when present and opens Library, and code 2 shows the server-error dialog; in
	 * every case the activity is finished afterwards.
	 */
	private ResultReceiver resultReceiver = new ResultReceiver(lifecyle) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			lifecyle.removeCallbacks(showIfNoInternet);
			dismissDialogSafely(DIALOG_PROGRESS);
			if (Log.infoLoggingEnabled()) {
				Log.i("[Login]: Login receiveed " + resultCode + " " + resultData);
			}
			if (resultCode == 0) {
				Log.e("Bad Web request");
			} else if (resultCode == 1) {
				String response = resultData.getString("response");
				saveToPreference(response);
				if (resultData.containsKey("isSubscriber")) {
					boolean isSub = resultData.getBoolean("isSubscriber");
					setSubscriber(isSub);
				}
				startActivity(Library.createIntent());
				finish();
			} else if (resultCode == 2) {
				showDialog(DIALOG_SERVER_ERROR);
			}
			super.onReceiveResult(resultCode, resultData);
			finish();
		}
	};

	public static Intent getActivationIntent(Context c) {
		String url = PreferenceUtil.getActivateURL(c);
		// The hard-coded link is used only when no activate URL is stored.
		return getIntent(c, url, "http://www.priraro.com/redirect/subscribe/anduniversal", ACTIVATION);
	}

	public static Intent getSubscriptionIntent(Context c) {
		String url = new SubscriptionUrl(c).getUrl();
		return getIntent(c, url, "http://www.priraro.com/redirect/subscribe/anduniversal", SUBSCRIPTION);
	}

	public static Intent getTermsAndConditions(Context c) {
		String url = PreferenceUtil.getTandCUrl(c);
		return getIntent(c, url, "http://www.priraro.com/redirect/tnc/andm");
	}

	public static Intent getForgotPassword(Context c) {
		String url = PreferenceUtil.getForgotPasswordURL(c);
		return getIntent(c, url, "http://www.priraro.com/redirect/resetpassword/andm");
	}

	public static Intent getGeneralIntent(Context c, String url) {
		// No default link is given here, so an empty url leaves LINK null.
		return getIntent(c, url, null, NO_TYPE);
	}

	// Default link used here when no stored url is available
	private static Intent getIntent(Context c, String url, String defaultLink) {
		return getIntent(c, url, defaultLink, NO_TYPE);
	}

	public static Intent getGeneralIntent(Context c, String onlineWebPage, boolean removeActionBar) {
		Intent intent = getGeneralIntent(c, onlineWebPage);
		// The flag is stored under SHOW_ACTION_BAR, so passing true hides the bar.
		intent.putExtra(SHOW_ACTION_BAR, removeActionBar);
		return intent;
	}

	public static Intent getAdvertIntent(Context c, String onlineWebPage, boolean removeActionBar, String issueDate, String advertID) {
		Intent intent = getGeneralIntent(c, onlineWebPage, removeActionBar);
		intent.putExtra(ISSUE_DATE, issueDate);
		intent.putExtra(ADVERT_ID, advertID);
		return intent;
	}

	private static Intent getIntent(Context c, String url, String defaultLink, int type) {
		Intent intent = new Intent(c, WebActivity.class);
		// TextUtils.isEmpty is true for both null and "", so either falls back to defaultLink.
		if (TextUtils.isEmpty(url)) {
			intent.putExtra(LINK, defaultLink);
		} else {
			intent.putExtra(LINK, url);
		}
		intent.putExtra(TYPE, type);
		return intent;
	}

	private String getLink() {
		return getIntent().getStringExtra(LINK);
	}

	private boolean isActivation() {
		// Intents without a TYPE extra read as NO_TYPE and count as neither activation nor
		// subscription.
		int type = getIntent().getIntExtra(TYPE, NO_TYPE);
		return type == ACTIVATION;
	}

	private boolean isSubscription() {
		int type = getIntent().getIntExtra(TYPE, NO_TYPE);
		return SUBSCRIPTION == type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_webview);

		ActionBarUtil.setupCustomTitleWithHomeUpEnabled(this);

		boolean hideBar = getIntent().getBooleanExtra(SHOW_ACTION_BAR, false);
		if (hideBar) {
			ActionBar ab = getActionBar();
			ab.hide();
		}

		initWebView();
	}

	private boolean isLoggedIn() {
		return PreferenceUtil.isLoggedIn(getApplicationContext());
	}

	private void initWebView() {
		// vwebView and empty stay null until the ping succeeds, which is why the save and restore
		// methods check for null.
		NetUtils.isOnline(this, true, new PingUtil.OnPingResultListener() {

			@Override
			public void onPingSuccess() {

				// Runs only on a successful ping; on failure a dialog whose callback finishes this
				// activity is shown instead.
				vwebView = (WebView) findViewById(R.id.webview_main);
				empty = (LinearLayout) findViewById(android.R.id.empty);

				loadUrl();

				// enable javascript
				vwebView.getSettings().setJavaScriptEnabled(true);
				vwebView.getSettings().setAppCacheEnabled(true);
				fixFocusForKeyboard();
				setWebClient();
				setProgressListener();
			}

			@Override
			public void onPingFail() {
				DialogManager dialogManager = new DialogManager(WebActivity.this, getSupportFragmentManager(), WebActivity.this);
				dialogManager.showNoInternetDialogToFinishActivity();
			}
		});

	}

	private void loadUrl() {
		String link = getLink();
		// Activation links load unchanged, while subscription links gain the back parameter.
		if (isActivation()) {
			link = setUrlParametersForActivation(link);
		} else if (isSubscription()) {
			link = setUrlParametersForSubscription(link);
		}
		Log.v("loading : " + link);
		vwebView.loadUrl(link);
	}

	private void setProgressListener() {
		vwebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.v("newProgress : " + newProgress);
				// At 100 percent the page is shown and the empty placeholder hidden; below that
				// the placeholder stays visible.
				if (newProgress == 100) {
					hideLoader();
				}
			}
		});
	}

	private String getIssueDate() {
		// Both advert extras are set only by getAdvertIntent.
		return getIntent().getExtras().getString(ISSUE_DATE);
	}

	private String getAdvertID() {
		return getIntent().getExtras().getString(ADVERT_ID);
	}

	@Override
	public void onBackPressed() {
		// The advert event is sent only when both extras are present, that is, for pages opened
		// through getAdvertIntent.
		if (getAdvertID() != null && getIssueDate() != null) {
			Analytics.track().eventAdvertResume(this, getIssueDate(), getAdvertID());
		}
		super.onBackPressed();
	}

	/**
	 * Keeps the web view focused so its text inputs receive keyboard input.
	 */
	private void fixFocusForKeyboard() {
		vwebView.requestFocus(View.FOCUS_DOWN);
		vwebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is requested on both press and release, and returning false lets the
				// WebView still handle the touch itself.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	private void setWebClient() {
		vwebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				Log.v("loading resource : " + url);
				// onLoadResource fires for each resource, so the back URL is caught even when it
				// is loaded as a sub-resource rather than navigated to.
				if (BACK_URL.equals(url)) {
					// Back from forgotten password or subscription:
					// refresh the user if logged in, otherwise go to login
					trackCompletion();
					if (isLoggedIn()) {
						updateUser();
					} else {
						startActivity(new Intent("uk.co.priraro.actions.ACTIVATION_LOGIN"));
						finish();
					}
				} else if (BACK_URL_HTTP.equals(url)) {
					// Subscription finished: refresh the user if logged in, otherwise go to login
					if (isLoggedIn()) {
						updateUser();
					} else {
						startActivity(new Intent("uk.co.priraro.actions.ACTIVATION_LOGIN"));
						finish();
					}
				} else {
					super.onLoadResource(view, url);
				}

			}

		});
	}

	/**
	 * Tracks the completion of a subscription.
	 */

	protected void trackCompletion() {
		// The issue date comes from the intent extras and is null unless the page was opened as an
		// advert.
		Analytics.track().eventSubscriptionComplete(this, getIssueDate(), null);
	}

	/**
	 * Logs in again with the stored email and password; the service reports back through
	 * resultReceiver, which then leaves this screen.
	 */
	private void updateUser() {
		String email = PreferenceUtil.getEmail(getApplicationContext());
		String password = PreferenceUtil.getPassword(getApplicationContext());
		Intent intent = Intents.getLogin(getApplicationContext(), email, password);
		intent.putExtra("callback", resultReceiver);
		startService(intent);
	}

	private void dismissDialogSafely(int id) {
		try {
			// dismissDialog throws IllegalArgumentException when the dialog was never shown, which
			// is expected here.
			dismissDialog(id);
		} catch (IllegalArgumentException e) {
			// no problem - we have already dismissed the dialog
		}
	}

	protected void saveToPreference(String user) {
		try {
			// The response is parsed first, so only valid JSON is saved; invalid text is logged
			// and nothing is stored.
			JSONObject jObjUser = new JSONObject(user);
			if (jObjUser != null) {
				PreferenceUtil.saveUser(getApplicationContext(), jObjUser.toString());
			}
		} catch (JSONException e) {
			Log.e("Could not save user json: " + user);
		}
	}

	private void setSubscriber(boolean isSubsciber) {
		// Casts the application object, so the Application class must implement SubscriberManager
		// or this throws ClassCastException.
		SubscriberManager subscriberManager = (SubscriberManager) getApplicationContext();
		subscriberManager.setSubscriber(isSubsciber);
	}

	private String setUrlParametersForSubscription(String link) {
		Uri uri = Uri.parse(link);
		Uri computedUrl = uri.buildUpon().appendQueryParameter(BACK_PARAMETER, BACK_URL).build();
		return computedUrl.toString();
	}

	private void hideLoader() {
		vwebView.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
	}

	private String setUrlParametersForActivation(String url) {
		return url;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// WebView state is restored only if the WebView has already been looked up.
		if (vwebView != null)
			vwebView.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (vwebView != null) {
			vwebView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DialogFactory.DialogCodes.NO_INTERNET:
			// The dialog reports back through onNoInternet, which finishes this activity.
			dialog = DialogFactory.noInternet(this, this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onNoInternet() {
		finish();
	}
}

/*
 * Builds the intents that start HttpService for the app's API calls and feed downloads. API calls
 * go through call, which appends a path to the current server address and names the actor class
 * that will read the answer. withParams then adds form parameters as parcelable name-value pairs,
 * and most builders attach a ResultReceiver under the key their actor uses. Feed downloads go
 * through download instead, which takes a full address, a download directory and the broadcast
 * action to send when done. The server address is read again for every intent built, so a changed
 * preference applies to the next call.
 */
package uk.co.priraro.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.novoda.lib.httpservice.utils.ParcelableBasicNameValuePair;
import com.priraro.httpservice.HttpService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.EconomistIntent;
import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Archive;

/**
 * Builds the intents for every API call and feed download; each goes to {@link HttpService}
 * with the actor that reads its answer. Addresses are relative to the server address, which is
 * the preference "server_url" when set, else the resource R.string.server_url.
 */
public class Intents {

	public static final String SERVER_URL_PREFERENCE = "server_url";

	/**
	 * The resource is used only when the preference is absent. Either value is concatenated with
	 * each path as it stands, so a base ending in "/" plus "api/login" gives a well-formed
	 * address.
	 */
	public static String getServerUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SERVER_URL_PREFERENCE, context.getString(R.string.server_url));
	}

	/**
	 * The HTTP method travels as the intent action and the full address as its data; the actor
	 * goes in as its class name string.
	 */
	private static Intent call(Context context, String method, String path, Class<?> actor) {
		Intent intent = new Intent(method, Uri.parse(getServerUrl(context) + path));
		intent.setClass(context, HttpService.class);
		intent.putExtra(HttpService.EXTRA_ACTOR, actor.getName());
		return intent;
	}

	/**
	 * Arguments alternate name, value: ("email", e, "password", p) gives two pairs. An odd count
	 * throws ArrayIndexOutOfBoundsException when the last name looks for its value.
	 */
	private static Intent withParams(Intent intent, String... namesAndValues) {
		ArrayList<ParcelableBasicNameValuePair> params = new ArrayList<ParcelableBasicNameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.add(new ParcelableBasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return intent.putExtra(HttpService.EXTRA_PARAMS, params);
	}

	private static Intent download(Context context, String url, String completeAction) {
		Intent intent = new Intent("GET", Uri.parse(url));
		intent.setClass(context, HttpService.class);
		intent.putExtra("downloadDirectoryPath", new File(context.getCacheDir(), "eco").getAbsolutePath());
		intent.putExtra(HttpService.EXTRA_COMPLETE_ACTION, completeAction);
		return intent;
	}

	/**
	 * Sends a JSON body {"udid": ...} rather than form parameters. A JSONException is rethrown
	 * unchecked so callers need no try block. The build time is attached under the actor's
	 * TIMESTAMP_KEY.
	 */
	public static Intent getApplicationToken(Context context, String udid) {
		Intent intent = call(context, "POST", "api/token", ApplicationTokenActor.class);
		try {
			intent.putExtra(HttpService.EXTRA_BODY, new JSONObject().put("udid", udid).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return intent.putExtra(ApplicationTokenActor.TIMESTAMP_KEY, System.currentTimeMillis());
	}

	public static Intent getAuthorized(Context context, String username, String password, String token,
			boolean refresh, ResultReceiver receiver) {
		// The app token is read from preferences when the intent is built, not when it is sent.
		// The boolean goes as the text "true" or "false".
		Intent intent = withParams(call(context, "POST", "api/authorized", ResponseActor.class),
				"username", username, "password", password, "token", token,
				"refresh", String.valueOf(refresh), "app_token", PreferenceUtil.getToken(context));
		return intent.putExtra(SubscriberActor.RESULT_RECEIVER, receiver);
	}

	public static Intent getUserDetails(Context context, ResultReceiver receiver) {
		Intent intent = withParams(call(context, "GET", "api/user", SubscriberActor.class),
				"key", PreferenceUtil.getUserJsonKey(context), "app_token", PreferenceUtil.getToken(context));
		return intent.putExtra(SubscriberActor.RESULT_RECEIVER, receiver);
	}

	/** The caller adds its receiver under "callback". */
	public static Intent getLogin(Context context, String email, String password) {
		return withParams(call(context, "POST", "api/login", ResponseActor.class),
				"email", email, "password", password, "app_token", PreferenceUtil.getToken(context));
	}

	public static Intent addUser(Context context, String firstName, String lastName, String email,
			String password, boolean marketing, String countryIso, ResultReceiver receiver) {
		// Answered by AddUserActor under its own receiver key, unlike the ResponseActor calls,
		// which share SubscriberActor.RESULT_RECEIVER.
		Intent intent = withParams(call(context, "POST", "api/users", AddUserActor.class),
				"first_name", firstName, "last_name", lastName, "email", email, "password", password,
				"marketing", String.valueOf(marketing), "country", countryIso);
		return intent.putExtra(AddUserActor.RESULT_RECEIVER_KEY, receiver);
	}

	public static Intent activateCRN(Context context, String crn, ResultReceiver receiver) {
		Intent intent = withParams(call(context, "POST", "api/activate", ActivateCRNActor.class),
				"crn", crn, "key", PreferenceUtil.getUserJsonKey(context));
		return intent.putExtra(ActivateCRNActor.RESULT_RECEIVER_KEY, receiver);
	}

	public static Intent resetPassword(Context context, String email, ResultReceiver receiver) {
		Intent intent = withParams(call(context, "POST", "api/password/reset", ResponseActor.class),
				"email", email);
		return intent.putExtra(SubscriberActor.RESULT_RECEIVER, receiver);
	}

	public static Intent getSubscriptionFlow(Context context, ResultReceiver receiver) {
		return call(context, "GET", "api/subscriptions", SubscriptionPingActor.class)
				.putExtra(SubscriptionPingActor.RESULT_RECEIVER_KEY, receiver);
	}

	/**
	 * The purchase JSON is sent as a single form parameter, not as the request body.
	 */
	public static Intent getSubscriptionCompleteIntent(Context context, ResultReceiver receiver, String purchaseJson) {
		Intent intent = withParams(call(context, "POST", "api/subscriptions/complete", SubscriptionCompletionActor.class),
				"purchase", purchaseJson);
		return intent.putExtra(SubscriptionCompletionActor.RESULT_RECEIVER_KEY, receiver);
	}

	public static Intent getClaimIntent(Context context, String orderId, String userJsonKey, ResultReceiver receiver) {
		// Sends orderId and the user key as a JSON body, not as form parameters.
		Intent intent = call(context, "POST", "api/entitlements", SubscriberEntitlementsActor.class);
		try {
			intent.putExtra(HttpService.EXTRA_BODY,
					new JSONObject().put("orderId", orderId).put("key", userJsonKey).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return intent.putExtra(SubscriberEntitlementsActor.RESULT_RECEIVER_KEY, receiver);
	}

	public static Intent getLibraryIntent(Context context) {
		// Feeds use download, not call, so they name no actor; completion is announced by the
		// given broadcast action.
		return download(context, getServerUrl(context) + "AndroidLibrary.xml",
				EconomistIntent.Actions.LIBRARY_DOWNLOADED);
	}

	public static Intent getArchiveIntent(Context context) {
		return download(context, getServerUrl(context) + "AndroidArchive.xml",
				EconomistIntent.Actions.ARCHIVE_DOWNLOADED);
	}

	public static Intent getArchiveDownload(Context context, Archive archive) {
		return getYearDownloadIntent(context, archive.getYear(), archive.getUrl().toString());
	}

	/** The back issues of one year; the address comes from the archive feed. */
	public static Intent getYearDownloadIntent(Context context, int year, String url) {
		// The year is added as an extra, so downloads for different years are told apart by it as
		// well as by address.
		return download(context, url, EconomistIntent.Actions.BACK_ISSUE_DOWNLOADED).putExtra("year", year);
	}
}

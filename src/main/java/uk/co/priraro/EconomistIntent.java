/*
 * Builds the Intents that carry download, unzip, parsing and account events through the app, each
 * tagged with an action string from the nested Actions interface. The download helpers address
 * HttpService with a "GET" action and the target URI as data, and put the destination directory in
 * an extra. getManifestDownload also attaches a time-based MD5 hash when the host starts with
 * "digitaledition". The protected-download methods reuse that Intent and add the edition URI and,
 * optionally, a password before starting the service.
 */
package uk.co.priraro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.priraro.httpservice.HttpService;
import com.novoda.lib.httpservice.utils.ParcelableBasicNameValuePair;

import java.util.ArrayList;

import uk.co.priraro.util.md5.MD5Util;

public class EconomistIntent {

	/**
	 * Action strings shared by senders and receivers; a receiver matches only when its filter
	 * holds the exact same string, so changing a value silently breaks every filter that still
	 * lists the old one.
	 */
	public static interface Actions {

		String ACTION_ACTIVATE = "uk.co.priraro.actions.ACTIVATE";
		String ACTION_AUTOSAVE = "uk.co.priraro.actions.AUTOSAVE";
		String ACTION_DOWNLOAD = "uk.co.priraro.actions.DOWNLOAD";
		String ACTION_NEW_SDCARD = "uk.co.priraro.actions.NEW_SD_CARD";
		String ACTION_PARSING = "uk.co.priraro.actions.PARSE";
		String ACTION_REGION_CHANGED = "uk.co.priraro.REGION_CHANGED";
		String ACTION_REGISTER = "uk.co.priraro.REGISTER";
		String ACTION_RELOGIN = "uk.co.priraro.actions.LOGIN_CONFIRMATION";
		String ACTION_SAFE = "uk.co.priraro.actions.SAFE";
		String ACTION_SUBSCRIBE = "uk.co.priraro.actions.SUBSCRIBE";
		String ACTION_SYNC = "uk.co.priraro.actions.SYNC";
		String ACTION_UNZIP = "uk.co.priraro.actions.UNZIP";

		String LIBRARY_DOWNLOADED = "uk.co.priraro.actions.LIBRARY_MANIFEST_DOWNLOADED";
		String ZIP_DOWNLOADED = "uk.co.priraro.actions.ZIP_DOWNLOADED";
		String ARCHIVE_DOWNLOADED = "uk.co.priraro.actions.ARCHIVE_DOWNLOADED";
		String BACK_ISSUE_DOWNLOADED = "uk.co.priraro.actions.BACK_ISSUE_DOWNLOADED";
		String UNZIP_FINISHED_ACTION = "uk.co.priraro.actions.UNZIP_FINISHED";
		String UNZIP_ACTION = "uk.co.priraro.actions.UNZIP";
		String EDITION_DOWNLOAD_ACTION = "uk.co.priraro.actions.DOWNLOAD_EDITION";
		String UNZIP_FAILED_ACTION = "uk.co.priraro.actions.UNZIP_FAILED";
		String LIBRARY_SYNC_FINISHED = "uk.co.priraro.actions.LIBRARY_SYNC_FINISHED";

		// Authentication Actions
		String ACTIVATE = "uk.co.priraro.actions.ACTIVATE";
		String ACTIVATE_LOG_IN = "uk.co.priraro.actions.ACTIVATE_LOG_IN";
		String ACTIVATE_SIGN_UP = "uk.co.priraro.actions.ACTIVATE_SIGN_UP";
		String WELCOME_LOG_IN = "uk.co.priraro.actions.WELCOME_LOG_IN";
		String WELCOME_SIGN_UP = "uk.co.priraro.actions.ACTIVATE_SIGN_UP";
		String WELCOME_ACTIVATE = "uk.co.priraro.actions.WELCOME_ACTIVATE";
		String TERMS_CONDITIONS = "uk.co.priraro.actions.TERMS_CONDITIONS";
		String PRIVACY_POLICY = "uk.co.priraro.actions.PRIVACY_POLICY";
		String LOGIN_ACCOUNT_SETUP = "uk.co.priraro.actions.LOGIN_ACCOUNT_SETUP";
		String FIND_CRN = "uk.co.priraro.actions.FIND_CRN";
		String ACTION_ACTIVATION_LOGIN = "uk.co.priraro.actions.ACTIVATION_LOGIN";
		
		String PARSING_FAILED = "uk.co.priraro.actions.PARSING_FAILED";
		String PARSING_FINISHED = "uk.co.priraro.actions.PARSING_FINISHED";

		String DOWNLOADING_COVER = "uk.co.priraro.actions.DOWNLOADING_COVER";

		String LOG_IN_HAPPENED = "uk.co.priraro.actions.LOG_IN_HAPPENED";

	}

	/**
	 * The Uri becomes the Intent's data, so receivers read the downloaded location through getData
	 * rather than from an extra.
	 */
	public static Intent libraryDownloaded(Uri dllPath) {
		return new Intent(Actions.LIBRARY_DOWNLOADED, dllPath);
	}

	public static Intent librarySyncFinished() {
		return new Intent(Actions.LIBRARY_SYNC_FINISHED);
	}

	public static Intent zipDownloaded(Uri dllPath) {
		return new Intent(Actions.ZIP_DOWNLOADED, dllPath);
	}

	public static Intent archiveDownloaded(Uri editionUri) {
		return new Intent(Actions.ARCHIVE_DOWNLOADED, editionUri);
	}

	public static Intent backIssueDownloaded(Uri editionUri) {
		return new Intent(Actions.BACK_ISSUE_DOWNLOADED, editionUri);
	}

	/**
	 * Variant without a data URI; receivers get only the output directory, from the "out" extra.
	 */
	public static Intent unzippingFinished(String outLocation) {
		Intent intent = new Intent(EconomistIntent.Actions.UNZIP_FINISHED_ACTION);
		intent.putExtra("out", outLocation);
		return intent;
	}
	
	public static Intent unzippingFinished(String outLocation,
			Uri editionUri) {
		Intent intent = new Intent(EconomistIntent.Actions.UNZIP_FINISHED_ACTION, editionUri);
		intent.putExtra("out", outLocation);
		return intent;
	}

	/**
	 * The extra keys are the contract with whatever handles the unzip action, and the password key
	 * is the same one startProtectedDownload uses for the crn.
	 */
	public static Intent getUnzippingIntent(String password, String zipLocation, String unzipLocation) {
		Intent intent = new Intent(EconomistIntent.Actions.UNZIP_ACTION);
		intent.putExtra("zipPasswordExtra", password);
		intent.putExtra("zipLocationExtra", zipLocation);
		intent.putExtra("unzipLocationExtra", unzipLocation);
		return intent;
	}

	public static Intent getUnzippingIntent(String password, String zipLocation, String unzipLocation,
			Uri uri) {
		Intent intent = new Intent(EconomistIntent.Actions.UNZIP_ACTION, uri);
		intent.putExtra("zipPasswordExtra", password);
		intent.putExtra("zipLocationExtra", zipLocation);
		intent.putExtra("unzipLocationExtra", unzipLocation);
		return intent;
	}

	/**
	 * Unlike getManifestDownload, this adds no hash parameters whatever the host, and starts the
	 * service at once.
	 */
	public static void startDownload(final Context context, String data, String downloadTo) {
		final Intent intent = new Intent("GET", Uri.parse(data));
		intent.setClass(context, HttpService.class);
		intent.putExtra("downloadDirectoryPath", downloadTo);
		context.startService(intent);
	}

	/**
	 * Only builds the Intent; the caller decides when to start the service, as the
	 * startProtectedDownload overloads do after adding their extras.
	 */
	public static Intent getManifestDownload(Context context, String manifestUrl, String to) {

		final Uri manifestUri = Uri.parse(manifestUrl);
		final Intent manifestDownload = new Intent("GET", manifestUri);
		manifestDownload.setClass(context, HttpService.class);
		manifestDownload.putExtra("downloadDirectoryPath", to);

		// The authority is the host part of the URL, so only requests to hosts whose name begins
		// with "digitaledition" get the px-hash and px-time parameters.
		if (manifestUri.getAuthority().startsWith("digitaledition")) {
			ArrayList<ParcelableBasicNameValuePair> nameValuePairs = new ArrayList<ParcelableBasicNameValuePair>(
					2);
			// Whole seconds, for example 12345678 ms gives 12345. The same value is both hashed
			// and sent as px-time, so the two always agree.
			Long epochTime = System.currentTimeMillis() / 1000;

			// PX-Hash =
			// MD5(
			// <!--shared secret-->
			// . <!--unix timestamp-->
			// . MD5( <!--the requested URI path-->
			// ));

			String hash = MD5Util.MD5("YOUR_PX_HASH_SECRET" + epochTime
					+ MD5Util.MD5(manifestUri.getPath()));

			// Both parameters go in one list that is attached under a single extra key below.
			nameValuePairs.add(new ParcelableBasicNameValuePair("px-hash", hash));
			nameValuePairs.add(new ParcelableBasicNameValuePair("px-time", Long.toString(epochTime)));

			// For any other host this extra is never set, and the request carries no hash.
			manifestDownload.putExtra("novoda.lib.httpservice.extra.PARAMS", nameValuePairs);
		}

		return manifestDownload;
	}

	/**
	 * Adds the edition Uri as a parcelable extra alongside the manifest request.
	 */
	public static void startProtectedDownload(Context context, String data, String downloadTo, Uri editionUri) {
		final Intent manifestDownload = getManifestDownload(context, data, downloadTo);
		manifestDownload.putExtra("editionUri", editionUri);
		context.startService(manifestDownload);
	}

	/**
	 * Same as the overload above, plus the crn stored under the key the unzip Intents use for the
	 * password.
	 */
	public static void startProtectedDownload(Context context, String data, String downloadTo, Uri editionUri,
			String crn) {
		final Intent manifestDownload = getManifestDownload(context, data, downloadTo);
		manifestDownload.putExtra("editionUri", editionUri);
		manifestDownload.putExtra("zipPasswordExtra", crn);
		context.startService(manifestDownload);
	}

	/**
	 * Carries the URI as data, so listeners can tell which item failed to unzip.
	 */
	public static Intent unzippingFailed(Uri myUri) {
		return new Intent(Actions.UNZIP_FAILED_ACTION, myUri);
	}

}

/*
 * Background service that builds a set of push tags describing the device, locale, app and
 * subscriber, and hands them to the push manager. Callers use the static starter, and the platform
 * then runs onHandleIntent on a worker thread, where setupTags gathers every tag. Most tags are a
 * fixed prefix followed directly by a value; subscriber tags are bare strings.
 */
package uk.co.priraro.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.util.Query;

public class UATagUtils extends IntentService
{
	private enum YesNoConstant {
		Yes,
		No
	}

	private enum PaidFreeUserConstant {
		Paid_User,
		Free_User
	}

	private static String OSVersionTag = "OSVersion_";
	private static String AppVersionTag = "AppVersion_";
	private static String DeviceTypeTag = "Device_Type_";
	private static String RegionTag = "Region_";
	private static String TimeZoneTag = "Timezone_";
	private static String CountryTag = "Country_";
	private static String LanguageTag = "Language_";
	private static String LoggedInTag = "LoggedIn_";
	private static String SingleIssuePurchaserTag = "Single_Issue_Purchaser";


	public UATagUtils() {
		super(UATagUtils.class.getSimpleName());
	}

	/**
	 * Builds tags such as "Timezone_" plus the zone ID or "Country_" plus the locale country code;
	 * because this is a set, identical tags collapse to one.
	 */
	private Set<String> setupTags() {
		Set<String> tags = new HashSet<String>();
		tags.add(String.format("%s%s", OSVersionTag, DeviceUtil.getDeviceOSVersion()));
		tags.add(String.format("%s%s", AppVersionTag, DeviceUtil.getAppVersion(this)));
		tags.add(String.format("%s%s", TimeZoneTag, TimeZone.getDefault().getID()));
		tags.add(String.format("%s%s", RegionTag, PreferenceUtil.getRegion(this)));
		tags.add(String.format("%s%s", CountryTag, Locale.getDefault().getCountry()));
		tags.add(String.format("%s%s", LanguageTag, Locale.getDefault().getLanguage()));
		tags.add(String.format("%s%s", DeviceTypeTag, DeviceUtil.getDeviceType(this)));
		tags.add(getLoggedInTag(this));
		addSubscriberDetails(tags);
		return tags;
	}

	/**
	 * A user counts as paid when they are a subscriber or hold any purchased issue, and only a
	 * purchaser without a subscription also gets the single-issue tag.
	 */
	private void addSubscriberDetails(Set<String> tags) {
		tags.add(SubscriberTypeEnum.getSubscriberType(this));
		// The application object must be a SubscriberManager, or this cast throws
		// ClassCastException.
		SubscriberManager sm = (SubscriberManager)getApplicationContext();
		
		boolean hasAccessToSingleIssue = Query.isAnyIssuePurchased(getContentResolver());
    	if(sm.isSubscriber() || hasAccessToSingleIssue) {
			tags.add(PaidFreeUserConstant.Paid_User.name());
			if(hasAccessToSingleIssue && !sm.isSubscriber())
				tags.add(SingleIssuePurchaserTag);
    	} else {
			tags.add(PaidFreeUserConstant.Free_User.name());
    	}

	}

	/**
	 * Yields either "LoggedIn_Yes" or "LoggedIn_No" from the saved login state.
	 */
	private static String getLoggedInTag(Context context) {
		String isLoggedin = YesNoConstant.No.name();
		if(PreferenceUtil.isLoggedIn(context)) {
			isLoggedin = YesNoConstant.Yes.name();
		}

		return String.format("%s%s",LoggedInTag, isLoggedin);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the service's worker thread, so the preference, content provider and locale
		// reads in setupTags stay off the caller's thread.
		PushManager.shared().setTags(setupTags());
	}

	public static void startService(Context context) {
		Intent intent = new Intent(context, UATagUtils.class);
		context.startService(intent);
	}
}

/*
 * Maps the stored subscription access level to a subscriber type string used for tagging. Each
 * constant pairs a type string with an access level from 0 to 3, and some levels are shared by two
 * constants. The static lookup combines three inputs: the saved access level, whether any issue
 * has been purchased and the login state.
 */
package uk.co.priraro.util;

import android.content.Context;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.provider.util.Query;

/**
 * Constant names and access levels are not one-to-one, so lookups must go through the static
 * method rather than a level-to-constant search.
 */
public enum SubscriberTypeEnum {
	NO_ACCESS_FREE("not_registered_free", 0),
	NO_ACCESS_SINGLE("not_registered_android_single", 0),
	REGISTERED_FREE("registered_free", 1),
	REGISTERED_SINGLE("registered_android_single", 1),
	DIGITAL_SUBSCRIBER("registered_digital", 2),
	NOT_REGISTERED_DIGITAL_SUBSCRIBER("not_registered_digital", 2),
	PRINT_SUBSCRIBER("registered_print", 3);

	private String subscriberType;
	private int access_level;

	SubscriberTypeEnum(String subscriberType, int access_level) {
		this.subscriberType = subscriberType;
		this.access_level = access_level;
	}

	public String getSubscriberType() {
		return subscriberType;

	}

	public int getAccessLevel() {
		return access_level;
	}

	/**
	 * Levels 0 and 1 split on whether any issue is purchased, level 2 splits on login state, and
	 * level 3 maps directly; for example, level 1 with a purchased issue yields
	 * "registered_android_single".
	 */
	public static String getSubscriberType(Context context){
		// Stays empty and is returned as is when the stored level matches none of 0 to 3.
		String subscriberType = "";
		int access_level = PreferenceUtil.getSubscriptionAccessLevel(context);
		boolean hasAccessToIssue = Query.isAnyIssuePurchased(context.getContentResolver());

		// Both sides compare against level 0, so this branch covers exactly the not-registered
		// case.
		if (access_level == SubscriberTypeEnum.NO_ACCESS_FREE.getAccessLevel() || access_level == SubscriberTypeEnum.NO_ACCESS_SINGLE.getAccessLevel()) {
			if (hasAccessToIssue)
				subscriberType = SubscriberTypeEnum.NO_ACCESS_SINGLE.getSubscriberType();
			else {
				subscriberType = SubscriberTypeEnum.NO_ACCESS_FREE.getSubscriberType();
			}

		} else if (access_level == SubscriberTypeEnum.REGISTERED_FREE.getAccessLevel() || access_level == SubscriberTypeEnum.REGISTERED_SINGLE.getAccessLevel()) {
				if (hasAccessToIssue)
					subscriberType = SubscriberTypeEnum.REGISTERED_SINGLE.getSubscriberType();
				else {
					subscriberType = SubscriberTypeEnum.REGISTERED_FREE.getSubscriberType();
				}
		} else if (access_level == SubscriberTypeEnum.DIGITAL_SUBSCRIBER.getAccessLevel()) {
			// A digital subscriber who is currently logged out still keeps level 2 but gets the
			// separate not-registered digital type.
			if (PreferenceUtil.isLoggedIn(context)) {
				subscriberType = SubscriberTypeEnum.DIGITAL_SUBSCRIBER.getSubscriberType();
			} else {
				subscriberType = SubscriberTypeEnum.NOT_REGISTERED_DIGITAL_SUBSCRIBER.getSubscriberType();
			}
		} else if(access_level == SubscriberTypeEnum.PRINT_SUBSCRIBER.getAccessLevel()){
				subscriberType = SubscriberTypeEnum.PRINT_SUBSCRIBER.getSubscriberType();
		}
		MMLogger.logInfo(" getSubscriberType ", " subscriberType = " + subscriberType);
		return subscriberType;
	}
}

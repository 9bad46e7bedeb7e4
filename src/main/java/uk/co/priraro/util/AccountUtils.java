package uk.co.priraro.util;

import android.app.Activity;
import android.util.Patterns;

/**
 * Account checks and the local log out shared by the login, sign-up and logout screens.
 */
public class AccountUtils {

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Forgets the stored user. SubscriberManager listens for the user preference and resets the
	 * subscriber state and access level when it goes.
	 */
	public static void Logout(Activity activity) {
		PreferenceUtil.clear(activity.getApplicationContext());
	}
}

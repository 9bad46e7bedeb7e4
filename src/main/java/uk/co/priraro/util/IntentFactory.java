/*
 * Builds the intents that open the app's screens: implicit actions for login and sign-up, explicit
 * components for account settings, help, feedback and activation, and a mailto intent for
 * composing email. Nothing is started here; callers decide how to launch each intent.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.co.priraro.R;
import uk.co.priraro.activity.AccountSettingsPref;
import uk.co.priraro.activity.ActivateSelection;
import uk.co.priraro.activity.Feedback;
import uk.co.priraro.activity.Help;

public class IntentFactory {

	public static Intent getLogIn(final Context context) {
		// This is an implicit action, so the context is unused, and whichever activity declares
		// the action handles it.
		final String LOGIN_ACTION = "uk.co.priraro.actions.LOGIN_ACCOUNT_SETUP";
		return new Intent(LOGIN_ACTION);
	}

	public static Intent getSignUp(final Context context) {
        String SIGN_UP_ACTION;
        // Only the tablet layout gets a separate sign-up action. On phones, sign-up opens the same
        // action as getLogIn.
        if (shouldUseTabletUi(context)) {
            SIGN_UP_ACTION = "uk.co.priraro.actions.ACTIVATE_SIGN_UP";
        } else {
            SIGN_UP_ACTION = "uk.co.priraro.actions.LOGIN_ACCOUNT_SETUP";
        }
        return new Intent(SIGN_UP_ACTION);
    }

	public static Intent getAccountPrefs(final Context context) {
		return new Intent(context, AccountSettingsPref.class);
	}

	public static Intent getHelp(final Context context) {
		return new Intent(context, Help.class);
	}

	public static Intent getFeedback(final Context context) {
		return new Intent(context, Feedback.class);
	}

	public static Intent getEmail(final String address, final String title, final String message) {
		// The address is appended to the mailto scheme exactly as given, without encoding.
		// ACTION_SENDTO with a mailto uri offers only apps that handle that scheme.
		final Uri uri = Uri.parse("mailto:" + address);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}

	public static Intent getActivateScreen(final Context context) {
		return new Intent(context, ActivateSelection.class);
	}

	private static boolean shouldUseTabletUi(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_ui);
	}
}

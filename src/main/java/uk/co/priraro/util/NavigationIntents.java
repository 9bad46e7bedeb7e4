package uk.co.priraro.util;

import android.content.Context;
import android.content.Intent;

/**
 * The menu destinations of the newer screens. Each one is the intent IntentFactory builds.
 */
public class NavigationIntents {

	public static Intent loginIntent(final Context context) {
		return IntentFactory.getLogIn(context);
	}

	public static Intent activationIntent(final Context context) {
		return IntentFactory.getActivateScreen(context);
	}

	public static Intent accountSettingsIntent(final Context context) {
		return IntentFactory.getAccountPrefs(context);
	}

	public static Intent helpIntent(final Context context) {
		return IntentFactory.getHelp(context);
	}

	public static Intent feedbackIntent(final Context context) {
		return IntentFactory.getFeedback(context);
	}

	/**
	 * The feedback screen is also where the user finds how to contact the publisher.
	 */
	public static Intent feedbackContactIntent(final Context context) {
		return IntentFactory.getFeedback(context);
	}
}

package uk.co.priraro.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages at the bottom of the screen that holds the given view.
 */
public class SnackbarUtil {

	public static void showSnackbar(View view, int messageId) {
		Snackbar.make(view, messageId, Snackbar.LENGTH_LONG).show();
	}

	public static void showSnackbar(View view, String message) {
		Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
	}
}

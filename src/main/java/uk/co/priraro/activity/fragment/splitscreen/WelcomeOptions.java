/*
 * Builds the welcome screen with three option selectors, each tied to its own layout slot,
 * drawable, title, description and broadcast action.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.priraro.R;

public class WelcomeOptions extends OptionsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_options, container, false);

		// Call order matters: addNewSelector appends when a position is new, so positions 0, 1 and
		// 2 must be added in this sequence to line up with OptionsFragment's indexes and the saved
		// selection.
		addFreeSelector(layout);
		addLoginSelector(layout);
		addActivitateSelector(layout);

		return layout;
	}

	private void addFreeSelector(View layout) {
		int fragmentId = R.id.option_1;
		int drawableId = R.drawable.welcome_free;
		int title = R.string.welcome_free_title;
		int description = R.string.welcome_free_sub;
		// Position 0 is the index that select and the saved state use for this option.
		addNewSelector(layout, "uk.co.priraro.actions.fragments.WELCOME_FREE", 0, fragmentId, drawableId, title, description);
	}

	private void addLoginSelector(View layout) {
		int fragmentId = R.id.option_2;
		int drawableId = R.drawable.welcome_login;
		int title = R.string.welcome_login_title;
		int description = R.string.welcome_login_sub;
		addNewSelector(layout, "uk.co.priraro.actions.fragments.WELCOME_LOGIN", 1, fragmentId, drawableId, title, description);
	}

	private void addActivitateSelector(View layout) {
		int fragmentId = R.id.option_3;
		int drawableId = R.drawable.welcome_activate;
		int title = R.string.welcome_activate_title;
		int description = R.string.welcome_activate_sub;
		addNewSelector(layout, "uk.co.priraro.actions.fragments.WELCOME_ACTIVATE", 2, fragmentId, drawableId, title, description);
	}
}

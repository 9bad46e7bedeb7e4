package uk.co.priraro.activity.fragment.splitscreen;

import uk.co.priraro.R;

/**
 * The free content page of the welcome screen.
 */
public class HighlightsFragment extends AssetHtmlFragment {

	@Override
	protected String getAsset() {
		return "info_pages/highlights.html";
	}

	@Override
	protected int getTitleId() {
		return R.string.welcome_free_title;
	}
}

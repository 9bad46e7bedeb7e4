/*
 * Base class for settings screens: it reads the menu item id that FragmentHelper.createFragment
 * puts in the arguments, builds the view through the init and postStyling hooks with theme styling
 * in between, and reports an analytics screen and section on every resume. The item id decides
 * which titles are reported, and together with the type of the hosting activity it decides which
 * section name wins.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsMenu;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class BaseFragment extends Fragment
{
	/**
	 * Menu item id taken from the arguments; it stays null when the fragment is created without
	 * one, as FragmentHelper's fallback does.
	 */
	String mItemId;

	/**
	 * Section order of precedence: a DetailViewController title first, then a title derived from
	 * the id for detail hosts, and last a Callbacks menu item, which overrides both when it is
	 * found.
	 */
	private void trackScreen()
	{
		FragmentActivity activity = getActivity();
		boolean isDetail = (activity instanceof DetailViewController) || (activity instanceof LoginModalActivity);
		String screen = PPStringUtils.get(R.string.pugpig_title_settings),
				section = null;
		if (activity instanceof AccountViewController ||
				(isDetail && mItemId.contains("account")))
		{
			screen = PPStringUtils.get(R.string.pugpig_title_account);
		}

		if (activity instanceof DetailViewController) {
			section = ((DetailViewController) activity).title();
		}

		if (section == null && isDetail) {
			if (mItemId.contains("settings_general")) {
				section = PPStringUtils.get(R.string.pugpig_title_settings_general);
			} else if (mItemId.contains("settings_webcontent") || mItemId.contains("settings_webcontent")) {
				// Takes the last underscore segment, so "settings_webcontent_About" passes "about"
				// to the indexed lookup.
				int len = mItemId.split("_").length-1;
				section = PPStringUtils.getLocalizedStringIndexed(
						R.string.pugpig_title_settings,
						mItemId.split("_")[len].toLowerCase(Locale.getDefault())
				);
			} else if (mItemId.contains("settings_privacy")) {
				section = PPStringUtils.get(R.string.pugpig_title_settings_privacy);
			} else if (mItemId.contains("account_existing_subscribers")) {
				section = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
			} else if (mItemId.contains("account_inapp_purchases")) {
				section = PPStringUtils.get(R.string.pugpig_title_account_appstore);
			}
		}

		if (activity instanceof Callbacks) {
			SettingsMenu.Item item = ((Callbacks) activity).menuItems().get(mItemId);
			if (item != null) section = item.toString();
		}

		// The analytics call always receives a non-null section.
		if (section == null) section = "";
		KGAnalyticsManager.sharedInstance().setScreen(screen, section);
	}

	void dismissSettings()
	{
		Activity activity = getActivity();
		// Without an activity there is nothing to finish, so control returns to the document
		// picker instead.
		if (activity != null) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			((AppDelegate) Application.delegate()).returnToDocumentPicker();
		}
	}

	/**
	 * Subclasses return the inflated root. onCreateView passes a non-null root to
	 * styleSettingsElements, which dereferences it.
	 */
	ViewGroup init(LayoutInflater inflater, ViewGroup container)
	{
		return null;
	}

	void postStyling(ViewGroup root) { }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey(FragmentHelper.ARG_ITEM_ID)) {
			mItemId = getArguments().getString(FragmentHelper.ARG_ITEM_ID);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup root = init(inflater, container);
		// A null from init means there is no view, and styling is skipped because it dereferences
		// the root.
		if (root == null) return null;
		FragmentHelper.styleSettingsElements(root);
		postStyling(root);
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on each resume, so coming back to the screen reports it again.
		trackScreen();
	}
}

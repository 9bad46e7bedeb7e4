/*
 * Drives the welcome screen's content pane. A broadcast receiver, registered only between onResume
 * and onPause, maps each of twelve action strings to a fragment that replaces whatever sits in
 * R.id.content_view. The free, login and activate actions first clear the whole back stack and add
 * no entry; the rest push an entry so Back returns to the previous pane. setInitialFragment picks
 * the first pane from a separate set of action strings and moves the highlight in the options
 * fragment to match. The instance is retained across configuration changes.
 */
package uk.co.priraro.activity.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.ChangeCRNFragment;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.activity.fragment.FindCRNFragment;
import uk.co.priraro.activity.fragment.PrivacyPolicyFragment;
import uk.co.priraro.activity.fragment.TermsConditionsFragment;
import uk.co.priraro.activity.fragment.splitscreen.ActivateLogIn;
import uk.co.priraro.activity.fragment.splitscreen.ActivateLoggedIn;
import uk.co.priraro.activity.fragment.splitscreen.ActivateMenuFragment;
import uk.co.priraro.activity.fragment.splitscreen.ActivateSignUp;
import uk.co.priraro.activity.fragment.splitscreen.ContactFragment;
import uk.co.priraro.activity.fragment.splitscreen.ForgotPasswordFragment;
import uk.co.priraro.activity.fragment.splitscreen.HighlightsFragment;
import uk.co.priraro.activity.fragment.splitscreen.LoginFragment;
import uk.co.priraro.activity.fragment.splitscreen.OptionsFragment;
import uk.co.priraro.activity.fragment.splitscreen.SignUpFragment;

public class WelcomeFragmentController extends EconomistFragment {

	/**
	 * Every action here must also be listed in getFragmentActionFilter and handled in
	 * optionFragmentReceiver, or broadcasting it does nothing.
	 */
	public static final String ACTION_FREE = "uk.co.priraro.actions.fragments.WELCOME_FREE";
	public static final String ACTION_LOGIN = "uk.co.priraro.actions.fragments.WELCOME_LOGIN";
	public static final String ACTION_ACTIVATE = "uk.co.priraro.actions.fragments.WELCOME_ACTIVATE";
	public static final String ACTION_FORGOT_PASS = "uk.co.priraro.actions.fragments.WELCOME_FORGOT_PASS";
	public static final String ACTION_SIGN_UP = "uk.co.priraro.actions.fragments.WELCOME_SIGN_UP";
	public static final String ACTION_PRIVACY = "uk.co.priraro.actions.fragments.SIGNUP_PRIVACY";
	public static final String ACTION_TERMS = "uk.co.priraro.actions.fragments.SIGNUP_TERMS";
	public static final String ACTION_CRN_CHOOSE_COUNTRY = "uk.co.priraro.actions.fragments.CRN_CHOOSE_COUNTRY";
	public static final String ACTION_CONTACT = "uk.co.priraro.actions.fragments.CONTACT";
	public static final String ACTION_FIND_CRN = "uk.co.priraro.actions.fragments.FIND_CRN";
	public static final String ACTION_ACTIVATE_SIGN_UP = "uk.co.priraro.actions.fragments.ACTIVATE_REGISTER";
	public static final String ACTION_ACTIVATE_LOG_IN = "uk.co.priraro.actions.fragments.ACTIVATE_REGISTERED";

	public WelcomeFragmentController() {
		super();
		// Retaining the instance keeps the controller, and its receiver field, across
		// configuration changes instead of recreating it.
		setRetainInstance(true);
	}

	private void clearBackStack() {
		// Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the content pane
		// with no Back history.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void addContentFragment(Fragment frag, boolean addToBackstack) {
		FragmentManager fragMan = getFragmentManager();
		FragmentTransaction fragTransaction = fragMan.beginTransaction();
		// Replacing removes the previous pane; the tag is the fragment's simple class name, e.g.
		// "LoginFragment".
		fragTransaction.replace(R.id.content_view, frag, frag.getClass().getSimpleName());
		if (addToBackstack)
			fragTransaction.addToBackStack(frag.toString());
		// commit schedules the transaction to run later on the main thread rather than before this
		// method returns.
		fragTransaction.commit();
	}

	private IntentFilter getFragmentActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FREE);
		filter.addAction(ACTION_LOGIN);
		filter.addAction(ACTION_ACTIVATE);
		filter.addAction(ACTION_FORGOT_PASS);
		filter.addAction(ACTION_SIGN_UP);
		filter.addAction(ACTION_PRIVACY);
		filter.addAction(ACTION_TERMS);
		filter.addAction(ACTION_CRN_CHOOSE_COUNTRY);
		filter.addAction(ACTION_CONTACT);
		filter.addAction(ACTION_FIND_CRN);
		filter.addAction(ACTION_ACTIVATE_SIGN_UP);
		filter.addAction(ACTION_ACTIVATE_LOG_IN);
		return filter;
	}

	/** the handler for actions sent from the options view */
	public BroadcastReceiver optionFragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Free, login and activate start a fresh flow: the stack is cleared and the new pane
			// adds no entry, so Back has no earlier pane to return to.
			if (action.equals(ACTION_FREE)) {
				clearBackStack();
				addContentFragment(new HighlightsFragment(), false);
			} else if (action.equals(ACTION_LOGIN)) {
				clearBackStack();
				addContentFragment(new LoginFragment(), false);
			} else if (action.equals(ACTION_ACTIVATE)) {
				clearBackStack();
				addContentFragment(new ActivateMenuFragment(), false);
			} else if (action.equals(ACTION_FORGOT_PASS)) {
				// Every other action drills down from the current pane and is pushed; e.g. sign-up
				// then terms gives two entries, and Back twice returns to the pane shown before
				// sign-up.
				addContentFragment(new ForgotPasswordFragment(), true);
			} else if (action.equals(ACTION_SIGN_UP)) {
				addContentFragment(new SignUpFragment(), true);
			} else if (action.equals(ACTION_PRIVACY)) {
				addContentFragment(new PrivacyPolicyFragment(), true);
			} else if (action.equals(ACTION_TERMS)) {
				addContentFragment(new TermsConditionsFragment(), true);
			} else if (action.equals(ACTION_CRN_CHOOSE_COUNTRY)) {
				addContentFragment(new ChangeCRNFragment(), true);
			} else if (action.equals(ACTION_CONTACT)) {
				addContentFragment(new ContactFragment(), true);
			} else if (action.equals(ACTION_FIND_CRN)) {
				addContentFragment(new FindCRNFragment(), true);
			} else if (action.equals(ACTION_ACTIVATE_SIGN_UP)) {
				addContentFragment(new ActivateSignUp(), true);
			} else if (action.equals(ACTION_ACTIVATE_LOG_IN)) {
				addContentFragment(new ActivateLogIn(), true);
			}
		}
	};

	/**
	 * These action strings differ from the ACTION_ constants; a string matching none of them adds
	 * no pane and changes no selection.
	 */
	public void setInitialFragment(String action) {
		if (action.equals("uk.co.priraro.actions.WELCOME_LOG_IN")) {
			// The number goes to OptionsFragment.select so the highlighted option matches the
			// pane: 1 with login, 0 with sign-up, 2 with activate.
			setSelection(1);
			addContentFragment(new LoginFragment(), false);
		} else if (action.equals("uk.co.priraro.actions.ACTIVATE_SIGN_UP")) {
			setSelection(0);
			addContentFragment(new SignUpFragment(), false);
		} else if (action.equals("uk.co.priraro.actions.WELCOME_ACTIVATE")) {
			setSelection(2);
			addContentFragment(new ActivateMenuFragment(), false);
		} else if (action.equals("uk.co.priraro.actions.ACTIVATE")) {
			// The logged-in activation pane leaves the options selection unchanged.
			addContentFragment(new ActivateLoggedIn(), false);
		}
	}

	private void setSelection(int selection) {
		// The options fragment is found by its container id, so it must already be attached when
		// setInitialFragment runs.
		OptionsFragment fragment = (OptionsFragment) getFragmentManager().findFragmentById(R.id.fragment_welcome_options);
		fragment.select(selection);
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with registering in onResume, so broadcasts that arrive while
		// paused trigger no fragment transaction.
		context.unregisterReceiver(optionFragmentReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		context.registerReceiver(optionFragmentReceiver, getFragmentActionFilter());
	}

}

package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.ViewGroup;

/**
 * A screen in the iOS view-controller style: the Activity base classes (StandardViewController,
 * AppCompatViewController, FragmentViewController) forward their lifecycle through
 * ViewControllerHelper to these hooks.
 */
public interface ViewController
{
	/**
	 * Receives the result of an intent started with launchIntent.
	 */
	interface IntentCompletionHandler
	{
		void run(int resultCode, Intent data);
	}

	void init();

	Context getContext();

	ViewGroup view();

	void presentViewController(ViewLauncher launcher);

	void dismissViewController();

	boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler);

	void viewDidLoad();

	void viewWillAppear();

	void viewDidAppear();

	void viewWillDisappear();

	void viewDidDisappear();

	void viewDidUnload();

	void willRotateToInterfaceOrientation(int toInterfaceOrientation);

	void didRotateFromInterfaceOrientation(int fromInterfaceOrientation);

	void didReceiveMemoryWarning();
}

package com.altero.pugpig.app;

/**
 * The app-wide lifecycle callbacks, named after their iOS counterparts. The class is named by the
 * "ApplicationDelegate" meta-data of the manifest and created by Application.initialise.
 */
public interface ApplicationDelegate
{
	void didFinishLaunching();

	void didBecomeActive();

	void willResignActive();

	void didEnterBackground();

	void willEnterForeground();
}

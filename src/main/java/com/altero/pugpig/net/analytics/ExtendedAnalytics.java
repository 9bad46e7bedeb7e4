/*
 * Contract for analytics back ends that accept named app events beyond screen and page tracking:
 * user id, activation, ads, app ratings, audio playback and downloads, push clicks, registration
 * and subscriptions. Implementations receive plain values rather than document objects, so each
 * method carries the data it reports.
 */
package com.altero.pugpig.net.analytics;

public interface ExtendedAnalytics {

	void setUserId(String userId);
	
	void eventActivationComplete();
	
	/**
	 * Ad clicks pass whether the app was active, while ad loads pass whether the ad had been
	 * clicked.
	 */
	void eventAdClick(String type, String adUnitId, boolean appIsActive, String targetUrl);
	
	void eventAdLoad(String type, String adUnitId, boolean adClicked, String targetUrl);
	
	void eventAppRatings();
	
	void eventAudioClose();
	
	/**
	 * Playback-state events (complete, pause, play, resume) carry an ad unit id, while the click
	 * and download events take the same fields without it.
	 */
	void eventAudioComplete(String targetUrl, int position, String title, String description, String uuid, String adUnitId);
	
	void eventAudioDownloadComplete(String targetUrl, int position, String title, String description, String uuid);
	
	/**
	 * Download errors replace title and uuid with an error code and description.
	 */
	void eventAudioDownloadError(String targetUrl, int position, int errorCode, String errorDescription, String description);
	
	void eventAudioDownloadStart(String targetUrl, int position, String title, String description, String uuid);
	
	void eventAudioPause(String targetUrl, int position, String title, String description, String uuid, String adUnitId);
	
	void eventAudioPauseClick(String targetUrl, int position, String title, String description, String uuid);
	
	void eventAudioPlay(String targetUrl, int position, String title, String description, String uuid, String adUnitId);
	
	void eventAudioPlayClick(String targetUrl, int position, String title, String description, String uuid);
	
	void eventAudioRateToggleClick(String targetUrl, int position, String title, String description, String uuid);
	
	void eventAudioResume(String targetUrl, int position, String title, String description, String uuid, String adUnitId);
	
	void eventAudioStopClick(String targetUrl, int position, String title, String description, String uuid);
	
	void eventPushNotificationClick(String targetUrl);
	
	void eventRegistrationActivation();
	
	void eventRegistrationClick();
	
	void eventRegistrationComplete();
	
	void eventRegistrationStart();
	
	void eventSubscription(String productId);
	
	void eventSubscriptionCancel();
	
	void eventSubscriptionComplete(String productId);
}

/*
 * Passes each AnalyticEvent call on to three trackers built in the constructor, all sharing one
 * DataProvider. Every event goes to Omniture. Only eventSubscriptionComplete,
 * eventSingleIssuePurchased and eventApplicationStarted also go to ADX, and only startSession also
 * goes to Facebook. Calls run one after another on the caller's thread, with Omniture always
 * first. An exception thrown by Omniture therefore keeps any later tracker from seeing that event.
 */
package uk.co.priraro.analytics.composite;

import android.content.Context;

import uk.co.priraro.analytics.adx.ADXAnalytics;
import uk.co.priraro.analytics.dao.DataProvider;
import uk.co.priraro.analytics.facebook.FacebookAnalytics;
import uk.co.priraro.analytics.omniture.OmnitureAnalytics;

public class CompositeAnalytics implements AnalyticEvent {
	
	private OmnitureAnalytics omnitureAnalytics;
	private ADXAnalytics adxAnalytics;
	private FacebookAnalytics fbAnalytics;
	
	/**
	 * All three trackers are created at once and hold the same dataProvider reference for the life
	 * of this object.
	 */
	public CompositeAnalytics(Context context, DataProvider dataProvider) {
		omnitureAnalytics = new OmnitureAnalytics(dataProvider);
		adxAnalytics = new ADXAnalytics(dataProvider);
		fbAnalytics = new FacebookAnalytics(dataProvider);
	}
	
	/**
	 * Omniture first, then Facebook; ADX gets no session calls.
	 */
	@Override
	public void startSession() {
		omnitureAnalytics.startSession();
		fbAnalytics.startSession();
	}

	/**
	 * Only Omniture is told the session ended; Facebook is not called here.
	 */
	@Override
	public void endSession() {
		omnitureAnalytics.endSession();
	}

	@Override
	public void eventEditionContentDownloadStarted(final String issueDate) {
		omnitureAnalytics.eventEditionContentDownloadStarted(issueDate);
	}

	@Override
	public void eventEditionContentDownloaded(final String issueDate) {
		omnitureAnalytics.eventEditionContentDownloaded(issueDate);
	}

	@Override
	public void eventEditionAutoContentDownloadStarted(final String issueDate) {
		omnitureAnalytics.eventEditionAutoContentDownloadStarted(issueDate);
	}

	@Override
	public void eventEditionAutoContentDownloaded(final String issueDate) {
		omnitureAnalytics.eventEditionAutoContentDownloaded(issueDate);
	}

	@Override
	public void eventAudioDownloaded(final String issueDate) {
		omnitureAnalytics.eventAudioDownloaded(issueDate);
	}

	@Override
	public void eventSingleIssueStart(String issueDate) {
		omnitureAnalytics.eventSingleIssueStart(issueDate);
	}
	
	@Override
	public void eventSubscribeBtn(final String issueDate) {
		omnitureAnalytics.eventSubscribeBtn(issueDate);
	}

	/**
	 * Omniture first, then ADX. ADX queries the billing inventory for the product before it
	 * returns, so this call takes as long as that query. A null product ID makes the ADX side do
	 * nothing.
	 */
	@Override
	public void eventSubscriptionComplete(String issueDate, String subproductId) {
		omnitureAnalytics.eventSubscriptionComplete(issueDate, subproductId);
		adxAnalytics.eventSubscriptionComplete(issueDate, subproductId);

	}
	
	/**
	 * ADX handles this exactly like a completed subscription, sending a sale event with the
	 * product's price and currency.
	 */
	@Override
	public void eventSingleIssuePurchased(String issueDate, String productID) {
		omnitureAnalytics.eventSingleIssuePurchased(issueDate, productID);
		adxAnalytics.eventSingleIssuePurchased(issueDate, productID);
	}

	@Override
	public void stopEventAudioPlayed(final String articleId,
			final String audioProgress) {
		omnitureAnalytics.stopEventAudioPlayed(articleId, audioProgress);
	}

	@Override
	public void startEventAudioPlayed(final String articleId) {
		omnitureAnalytics.startEventAudioPlayed(articleId);
	}

	@Override
	public void startEventViewAdvert(String issueDate, String advertID,
			String sectionId, String articleId, String origin) {
		omnitureAnalytics.startEventViewAdvert(issueDate, advertID, sectionId, articleId, origin);
	}

	@Override
	public void startEventViewArticle(String articleId, String origin) {
		omnitureAnalytics.startEventViewArticle(articleId, origin);
	}

	@Override
	public void startEventViewContents(String issueDate) {
		omnitureAnalytics.startEventViewContents(issueDate);
	}

	@Override
	public void eventViewEdition(final long editionID) {
		omnitureAnalytics.eventViewEdition(editionID);
	}

	@Override 
	public void eventViewLibrary() {
		omnitureAnalytics.eventViewLibrary();
	}

	@Override
	public void eventShare(String articleId, String sharedWith) {
		omnitureAnalytics.eventShare(articleId, sharedWith);
	}

	/**
	 * Omniture first, then ADX. ADX sets up its connection and sends the launch and visitor ID
	 * events, reading the visitor ID from the shared Adobe measurement instance.
	 */
	@Override
	public void eventApplicationStarted() {
		omnitureAnalytics.eventApplicationStarted();
		adxAnalytics.eventApplicationStarted();
	}

	@Override
	public void endEventAudioPlayed(String articleId) {
		omnitureAnalytics.endEventAudioPlayed(articleId);
	}

	@Override
	public void advertisementClickTrough(String issueDate, String advertId,
			String sectionId) {
		omnitureAnalytics.advertisementClickTrough(issueDate, advertId, sectionId);
	}

	@Override
	public void eventLoginScreenLoad() {
		omnitureAnalytics.eventLoginScreenLoad();
	}

	@Override
	public void eventActivateSubscriptionSuccessful() {
		omnitureAnalytics.eventActivateSubscriptionSuccessful();
	}

	@Override
	public void eventContentResume(String articleId, String origin) {
		omnitureAnalytics.eventContentResume(articleId, origin);
	}

	@Override
	public void eventAdvertResume(String issueDate, String advertId) {
		omnitureAnalytics.eventAdvertResume(issueDate, advertId);
	}
	
	@Override
	public void eventUserGuideLoad() {
		omnitureAnalytics.eventUserGuideLoad();
	}
	
	@Override
	public void eventSettingsLoad() {
		omnitureAnalytics.eventSettingsLoad();
	}

	/**
	 * Audio progress goes to Omniture only.
	 */
	@Override
	public void eventAudioProgress(String articleId, final String progressPercent) {
		omnitureAnalytics.eventAudioProgress(articleId, progressPercent);
		
	}
}

/*
 * Implements every AnalyticEvent method as an empty method. A subclass overrides only the events
 * it reports and silently ignores the rest. It also keeps the DataProvider given at construction,
 * and subclasses reach it through getDataProvider or the protected field for the Context and other
 * data.
 */
package uk.co.priraro.analytics.composite;

import uk.co.priraro.analytics.dao.DataProvider;

public class BaseAnalytics implements AnalyticEvent {

	/**
	 * Stored exactly as passed, with no null check. A null provider only shows up when a subclass
	 * calls through it.
	 */
	protected DataProvider dataProvider;

	public BaseAnalytics(DataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	/**
	 * Session start and end do nothing here; a tracker that wants session data must override them.
	 */
	@Override
	public void startSession() {
	}

	@Override
	public void endSession() {
	}

	@Override
	public void eventEditionContentDownloadStarted(final String issueDate) {
	}

	@Override
	public void eventEditionContentDownloaded(final String issueDate) {
	}

	@Override
	public void eventEditionAutoContentDownloadStarted(final String issueDate) {
	}

	@Override
	public void eventEditionAutoContentDownloaded(final String issueDate) {
	}

	@Override
	public void eventAudioDownloaded(final String issueDate) {
	}

	@Override
	public void eventSingleIssueStart(final String issueDate) {
	}

	@Override
	public void eventSubscribeBtn(final String issueDate) {
	}

	/**
	 * No-op here. ADXAnalytics overrides this and eventSingleIssuePurchased, sending both through
	 * its sale routine.
	 */
	@Override
	public void eventSubscriptionComplete(final String issueDate,
			final String subproductId) {
	}

	@Override
	public void eventSingleIssuePurchased(final String issueDate,
			final String productID) {
	}

	@Override
	public void stopEventAudioPlayed(final String articleId,
			final String audioProgress) {
	}

	@Override
	public void startEventAudioPlayed(final String articleID) {
	}

	@Override
	public void endEventAudioPlayed(final String articleId) {
	}

	@Override
	public void startEventViewAdvert(final String issueDate,
			final String advertID, final String sectionId,
			final String articleId, final String origin) {
	}

	@Override
	public void startEventViewArticle(final String article,
			final String origin) {
	}

	@Override
	public void startEventViewContents(final String issueDate) {
	}

	@Override
	public void eventViewEdition(final long editionID) {
	}

	@Override
	public void eventViewLibrary() {
	}

	@Override
	public void eventShare(final String articleId, final String sharedWith) {
	}

	/**
	 * No-op here. ADXAnalytics overrides it to set up its connection and send its launch and
	 * visitor ID events.
	 */
	@Override
	public void eventApplicationStarted() {
	}

	@Override
	public void eventLoginScreenLoad() {
	}
	
	/**
	 * Returns the same instance the constructor stored, for subclasses such as ADXAnalytics that
	 * need its Context.
	 */
	protected DataProvider getDataProvider() {
		return dataProvider;
	}

	@Override
	public void advertisementClickTrough(String issueDate, String advertId,
			String sectionId) {
	}

	@Override
	public void eventActivateSubscriptionSuccessful() {
	}
	
	@Override
	public void eventContentResume(String articleId, String origin) {
	}

	@Override
	public void eventAdvertResume(String issueDate, String advertId) {
	}

	@Override
	public void eventUserGuideLoad() {
	}

	@Override
	public void eventSettingsLoad() {
	}
	
	@Override
	public void eventAudioProgress(String articleId, final String progressPercent) {
	}
}

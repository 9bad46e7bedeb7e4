package uk.co.priraro.analytics.composite;

/**
 * Contract between the app and its analytics backends, with one method per user or lifecycle
 * event. Callers never talk to a backend directly; they call these methods and each implementation
 * decides what, if anything, to record. Issue dates are passed as yyyy-MM-dd strings, and article,
 * advert and product IDs as strings. eventViewEdition is the exception and takes a long edition
 * ID. startSession and endSession are meant to be paired on the activity's onResume and onPause,
 * so each start should be matched by an end. Numeric progress values travel as strings:
 * milliseconds in stopEventAudioPlayed and a percentage in eventAudioProgress. A method added here
 * must also get a body in BaseAnalytics and CompositeAnalytics, since both implement this
 * interface directly. The sectionId of startEventViewAdvert may be null. Implementations should
 * tolerate null for the other arguments too, because none of the callers shown check them.
 */
public interface AnalyticEvent {

	// SESSION
	/**
	 * Start session is intended to be used at the onResume stage of the
	 * activity
	 */
	void startSession();

	/**
	 * End session is intended to be used at the onPause stage of the activity.
	 */
	void endSession();

	// DOWNLOADS
	/**
	 * eventEditionContentDownloadStarted is intended to be used when the first
	 * asset download is started (first article, cover image etc)
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 */
	void eventEditionContentDownloadStarted(String issueDate);

	/**
	 * eventEditionContentDownloaded is intended to be used when the edition has
	 * downloaded correctly
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 */
	void eventEditionContentDownloaded(String issueDate);

	/**
	 * eventEditionAutoContentDownloadStarted is intended to be used when the
	 * first asset download is started (first article, cover image etc) This
	 * special event is for automatic edition downloads
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 */
	void eventEditionAutoContentDownloadStarted(String issueDate);

	/**
	 * eventEditionAutoContentDownloaded is intended to be used when the edition
	 * has downloaded correctly This special event is for automatic edition
	 * downloads
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 */
	void eventEditionAutoContentDownloaded(String issueDate);

	/**
	 * eventAudioDownloaded is intended to be used when the audio for an edition
	 * has downloaded correctly
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 **/
	void eventAudioDownloaded(String issueDate);

	// SUBSCRIPTIONS
	/**
	 * eventSingleIssueStart is intended to be used when the user clicks the
	 * purchase single issue button the GIAB payment system
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd
	 */
	void eventSingleIssueStart(String issueDate);

	/**
	 * eventSubscribeBtn is intended to be used when the user clicks the
	 * subscribe now button ready to open the GIAB payment system
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd
	 */
	void eventSubscribeBtn(String issueDate);

	/**
	 * eventSubscriptionComplete is intended when the subscription is complete
	 * either as verified from the GIAB service and non-GIAB activation has
	 * completed
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd
	 * @param subproductId
	 *            The product ID of the purchased subscription
	 */
	void eventSubscriptionComplete(String issueDate, String subproductId);

	/**
	 * eventSingleIssuePurchased is intended when a single issue is purchased
	 * correctly
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd
	 * @param productID
	 *            The product ID of the purchased issue
	 */
	void eventSingleIssuePurchased(String issueDate, String productID);

	// AUDIO
	/**
	 * Audio Stop Event is intended to track when the audio is progressed by the
	 * user by either time change or closing the audio app
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 * @param audioProgress
	 *            The milisecond value of the audio progress
	 */
	void stopEventAudioPlayed(String articleId, String audioProgress);

	/**
	 * Audio Start Event is intended to track when the audio is played by the
	 * user from either new or resuming it
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 */
	void startEventAudioPlayed(String articleId);

	/**
	 * Audio End Event is intended to track when the audio has played to it's
	 * end and is no longer playing
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 */
	void endEventAudioPlayed(String articleId);

	// CONTENT VIEWS

	/**
	 * Intended to track when an adverts is clicked through and opened (in app
	 * or on web).
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 * @param advertId
	 *            The advert ID
	 * @param sectionId
	 *            The section from which the advert originated.
	 */
	void advertisementClickTrough(String issueDate, String advertId, String sectionId);

	/**
	 * Intended to track when an advert is displayed, each time the activity is
	 * resumed. The Analytics engine will take care of logging a single page
	 * view per advert displayed.
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 * @param advertID
	 *            The advertID. in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 * @param sectionId
	 *            The ToC section from which the advert was opened may be null
	 *            if this is not applicable to the section in which the advert
	 *            resides.
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 */
	void startEventViewAdvert(String issueDate, String advertID,
			String sectionId, String articleId, String origin);

	/**
	 * Intended to track when an article is displayed, each time the activity is
	 * resumed. The Analytics engine will take care of logging a single page
	 * view per article displayed.
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 * @param origin
	 *            Specifies which issue this article is from
	 */
	void startEventViewArticle(String articleId, String origin);

	/**
	 * Intended to track when the contents panel is displayed, each time the
	 * activity is resumed. The Analytics engine will take care of logging a
	 * single page view per contents panel displayed.
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being opened
	 */
	void startEventViewContents(String issueDate);

	/**
	 * Intended to track when the a new edition is opened, each time the
	 * activity is started (not restored).
	 * 
	 * @param editionID
	 *            The ID of the edition being opened
	 */
	void eventViewEdition(long editionID);

	/**
	 * Intended to track when the user opens the library main panel, each time
	 * the activity is started (not restored).
	 */
	void eventViewLibrary();

	// SHARING
	/**
	 * Intended to track when content is shared with a partner
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 * @param sharedWith
	 *            An app specific String describing what content sharing partner
	 *            was used.
	 */
	void eventShare(String articleId, String sharedWith);

	/**
	 * Should be marked in the start of the application onCreate calls.
	 */
	void eventApplicationStarted();

	/**
	 * Should be marked at the login screen load.
	 */
	void eventLoginScreenLoad();

	/**
	 * Should be marked when the successful the Entitlement call response is
	 * done.
	 */
	void eventActivateSubscriptionSuccessful();

	/**
	 * Should be marked as to when the user opens an article.
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 * @param origin
	 *            Specifies which issue this article is from
	 */
	void eventContentResume(String articleId, String origin);

	/**
	 * Should be marked as to when the user opens an advert in a web view
	 * 
	 * @param issueDate
	 *            The issue date format yyyy-MM-dd for the edition being
	 *            downloaded
	 * @param advertId
	 *            The advertID. in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 */
	void eventAdvertResume(String issueDate, String advertId);

	/**
	 * Event to be marked when the user start to view th app user interface
	 */

	void eventUserGuideLoad();

	/**
	 * Event to be marked when the user opens settings
	 */

	void eventSettingsLoad();

	/**
	 * Event to record the audio progress.
	 * 
	 * @param articleId
	 *            The articles ID in the Omniture system. This is the same ID as
	 *            is used withing the APIs/JSON object
	 * */
	void eventAudioProgress(String articleId, final String progressPercent);

}

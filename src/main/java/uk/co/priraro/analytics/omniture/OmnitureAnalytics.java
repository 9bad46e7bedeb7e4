package uk.co.priraro.analytics.omniture;

import android.content.pm.PackageManager;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.mutualmobile.androidshared.tests.TestAdapter;
import com.mutualmobile.androidshared.utils.MMLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import uk.co.priraro.R;
import uk.co.priraro.analytics.composite.BaseAnalytics;
import uk.co.priraro.analytics.dao.DataProvider;
import uk.co.priraro.analytics.omniture.util.AudioSegmentEnum;
import uk.co.priraro.analytics.omniture.util.ContentLoadTemplateTypeEnum;

/**
 * Sends the app's analytics events to Adobe Omniture through the shared ADMS_Measurement instance.
 * Each event method builds a fresh Hashtable of context data and passes it to trackEvents.
 * Hashtable rejects null values, so every value put here must be non-null. Optional values such as
 * origin, user ID or product ID are null-checked first, and sanitized values never hold null.
 */
public class OmnitureAnalytics extends BaseAnalytics{

	private static final int TIMEOUT_SESSION = 1800;//in seconds
	private static boolean SET_PROPS = false;
	private static final String BRIEFING_CONSTANT = "Briefing";
	
	public OmnitureAnalytics(DataProvider dataProvider) {
		super(dataProvider);
	}
	
	/**
	 * This method is a core method that wraps up the call to the Omni library to track
	 * events.
	 * @param events OmnitureEvents that aim to be tracked.
	 * @param pageOmnitureName The channel supplied to Omniture.
	 * @param hashContextData The hashtable to contain all relevant information for Omniture.
	 */
	public void trackEvents(OmnitureEventConstants events, String pageOmnitureName, Hashtable<String, Object> hashContextData){
		// Order matters. Common props go in before the page name is built. For every event except
		// EVENT_CONTENT_LOAD they overwrite TEMPLATE_TYPE with the event's key name, and that
		// template becomes the first page-name field.
		ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
		addCommonProps(hashContextData, events);
		String pageName = createPageName(hashContextData, pageOmnitureName);
		if(SET_PROPS){
			updatePropValues(hashContextData);
			hashContextData = null;
		}
		
		// A null or empty channel leaves the channel unset for this hit.
		if(pageOmnitureName != null && !pageOmnitureName.equalsIgnoreCase("")){
			measurement.setChannel(pageOmnitureName);
		}

		// Content loads go out as a page view with the event attached. All other events set the
		// page name as app state and are sent as custom events.
		if(events == OmnitureEventConstants.EVENT_CONTENT_LOAD){
			measurement.setEvents(events.getEventName());
			measurement.trackAppState(pageName, hashContextData);
		}else{
			measurement.setAppState(pageName);
			measurement.trackEvents(events.getEventName(), hashContextData);
		}
		
		// Resets the shared instance so the channel, events and props set for this hit are not
		// carried into the next one.
		measurement.clearVars();
	}

	@Override
	public void startSession() {
		ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
		measurement.startActivity(this.dataProvider.getContext());
	}
	
	@Override
	public void endSession() {
		ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
		measurement.stopActivity();
	}

	private void updatePropValues(Hashtable<String, Object> hashContextData) {
		Enumeration<String> en = hashContextData.keys();
		while (en.hasMoreElements()) {
			String propValue = en.nextElement();
			setProp(OmniturePropConstants.valueOf(propValue).getValue(),
					(String) hashContextData.get(propValue));
		}

	}

	/**
	 * This is the method that deals with the page name that is submitted to Omniture. It is created using a combination of data and is further amended depending on certain conditions.
	 * @param hashContextData The hashtable to contain all relevant information for Omniture.
	 * @param pageOmnitureName The channel that becomes part of the page name.
	 */
	private String createPageName(Hashtable<String, Object> hashContextData, String pageOmnitureName) {
		String pageIssueDate = "";
		if(hashContextData.containsKey(OmniturePropConstants.ISSUE_DATE.getName()) && hashContextData.get(OmniturePropConstants.ISSUE_DATE.getName()) != null){
			pageIssueDate = (String) hashContextData.get(OmniturePropConstants.ISSUE_DATE.getName());
		}
		
		String pageName;
		// Any AD_NAME key, even one holding "", selects the advert form and ignores the channel,
		// template and title.
		boolean isAdvertRelated = hashContextData.containsKey(OmniturePropConstants.AD_NAME.getName());
		if(isAdvertRelated){
			String pageAdName = "";
			if(hashContextData.containsKey(OmniturePropConstants.AD_NAME.getName()) && hashContextData.get(OmniturePropConstants.AD_NAME.getName()) != null){
				pageAdName = (String) hashContextData.get(OmniturePropConstants.AD_NAME.getName());
			}
			// Advert page name, e.g. issue date "D" and ad "promo_1" give "D|promo_1". With no
			// issue date this is "|promo_1".
			pageName = String.format("%s|%s", pageIssueDate,pageAdName);
		}else{
			String pageTemplate = "";
			String pageStoryTitle = "";
			if(pageOmnitureName == null){
				pageOmnitureName = "";
			}
			if(hashContextData.containsKey(OmniturePropConstants.TEMPLATE_TYPE.getName()) && hashContextData.get(OmniturePropConstants.TEMPLATE_TYPE.getName()) != null){
				pageTemplate = (String) hashContextData.get(OmniturePropConstants.TEMPLATE_TYPE.getName());
			}
			if(hashContextData.containsKey(OmniturePropConstants.ISSUE_STORY_TITLE.getName()) && hashContextData.get(OmniturePropConstants.ISSUE_STORY_TITLE.getName()) != null){
				pageStoryTitle = (String) hashContextData.get(OmniturePropConstants.ISSUE_STORY_TITLE.getName());
			}
			// Absent values leave their field empty but keep the separators. A template "t" alone
			// gives "t|||". With everything present: "article|science__tech|D|some_title".
			pageName = String.format("%s|%s|%s|%s", pageTemplate,pageOmnitureName,pageIssueDate,pageStoryTitle);
		}

		return pageName;
	}

	/**
	 * This method gets the 'channel' data for an article.
	 * @param articleID The ID of the article.
	 */
	private String getChannelInformation(String articleID) {
		// The section title must not be null. Every title starting with "Briefing" collapses to
		// one channel, which sanitizes to "briefing". Other titles are only sanitized, e.g.
		// "Science & tech" becomes "science__tech".
		String channelName = getDataProvider().getSectionTitleFromArticleId(articleID);
		if(channelName.startsWith(BRIEFING_CONSTANT)){
			channelName = BRIEFING_CONSTANT;
		}
		return sanitizeString(channelName);
	}

	private void setProp(int propID, String value) {
		ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
		measurement.setProp(propID, value);
	}

	/**
	 * This is the only call that passes a Context to sharedInstance; every other method uses the
	 * no-argument form. It also sets the report suite and tracking server from the provider, so it
	 * should run before any event is tracked.
	 */
	@Override
	public void eventApplicationStarted() {
		//Get the instance
		ADMS_Measurement measurement = ADMS_Measurement.sharedInstance( getDataProvider().getContext());
		
		// Debug logging is on in every test mode except SILENT.
		if(TestAdapter.testMode != TestAdapter.TestModes.SILENT){
			measurement.setDebugLogging(true);
		}
		
		// Session timeout of 30 mins
		measurement.setLifecycleSessionTimeout(TIMEOUT_SESSION);
		
		// Enable offline tracking
		measurement.setOfflineTrackingEnabled(true);
		
		//Configure the measurement variables
		measurement.configureMeasurement(getDataProvider().getOmnitureRSID(), getDataProvider().getOmnitureServer());

	}
	
	 /**
	  * Adds the fields sent with every hit. Provider values stored unsanitized must be non-null;
	  * the user ID is the only one checked. For events other than EVENT_CONTENT_LOAD,
	  * TEMPLATE_TYPE is replaced by the sanitized event key name. A template set by the caller
	  * therefore survives only for content loads.
	  */
	 private void addCommonProps(Hashtable<String, Object> hashContextData, OmnitureEventConstants event) {
    	hashContextData.put(OmniturePropConstants.LOGGED_ID.getName(), getDataProvider().getLoginStatus());
    	hashContextData.put(OmniturePropConstants.DEVICE_ID.getName(), getDataProvider().getAndroidID());
    	// App name is the resource string directly followed by the version suffix, e.g. "<name>
    	// (<versionName>)". When no version is found it is the bare name.
    	hashContextData.put(OmniturePropConstants.APP_NAME.getName(),String.format("%s%s",getDataProvider().getContext().getResources().getString(R.string.app_name_sitecatalyst),getAppVersion()));
    	hashContextData.put(OmniturePropConstants.CONTENT_REGION_SELECTION.getName(), sanitizeString(getDataProvider().getRegion()));
		hashContextData.put(OmniturePropConstants.ORIENTATION.getName(), getDataProvider().getOrientation());
		String userID = getDataProvider().getUserId();
		if (userID != null) {
			hashContextData.put(OmniturePropConstants.DRUPAL_ID.getName(),userID);
		}
		
		if(event != OmnitureEventConstants.EVENT_CONTENT_LOAD){
			hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(event.getKeyName()));	
		}
		
		hashContextData.put(OmniturePropConstants.DEVICE_TYPE.getName(), getDataProvider().getDeviceType());
		
	}
	 
	/**
	 * Returns the version in brackets with a leading space, e.g. " (<versionName>)". It returns ""
	 * when the package lookup fails or the version name is empty, so no bare brackets are added.
	 */
	private String getAppVersion(){
		 String appVersionName = "";
		 try {
			appVersionName = getDataProvider().getContext().getPackageManager().getPackageInfo(getDataProvider().getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			MMLogger.logError("TheEconomist", e.getMessage());
		}
		 
		if(appVersionName.length() > 0){
			appVersionName = String.format("%s%s%s"," (",appVersionName,")");
		}
		return appVersionName;
	 }

	private void addCommonEditionProps(Hashtable<String, Object> hashContextData, String issueDate) {
		// A null issue date adds none of the edition fields, which leaves the issue field of the
		// page name empty. Edition type and subscriber type must be non-null.
		if(issueDate != null){
			hashContextData.put(OmniturePropConstants.ISSUE_TYPE_PAID_FREE.getName(), getDataProvider().getEditionType(issueDate));
			hashContextData.put(OmniturePropConstants.ISSUE_DATE.getName(), issueDate);
			hashContextData.put(OmniturePropConstants.SUBSCRIBER_TYPE.getName(), getDataProvider().getSubscriberType());
		}
	}
	
	@Override
	public void eventViewEdition(long editionID) {
		String issueDate = getDataProvider().getIssueDateFromEditionId(editionID);
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_OPEN_ISSUE, null, hashContextData);
	}

	@Override
	public void eventEditionContentDownloaded(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_DOWNLOAD_COMPLETE, null, hashContextData);
	}

	@Override
	public void eventEditionAutoContentDownloaded(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_AUTO_CONTENT_DOWNLOAD_COMPLETE, null, hashContextData);
	}
	 

	@Override
	public void eventEditionContentDownloadStarted(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_DOWNLOAD_START, null, hashContextData);
	}

	 
	@Override
	public void eventEditionAutoContentDownloadStarted(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_AUTO_CONTENT_DOWNLOAD_START, null, hashContextData);
	}
	
	/**
	 * The data passed to Omniture when we wish to notify the engine that an article has been loaded in the Economist app.
	 * @param articleId The ID of the article.
	 * @param origin The location in the app that has spawned the request.
	 */
	@Override
	public void startEventViewArticle(String articleId, String origin) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		long editionID = getDataProvider().getEditionId(articleId);
		String issueDate = getDataProvider().getIssueDateFromEditionId(editionID);
		addCommonEditionProps(hashContextData, issueDate);
		// Content loads keep the caller's template, so the article view must set its own.
		hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(ContentLoadTemplateTypeEnum.ARTICLE.toString()));
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		if(origin != null){
			hashContextData.put(OmniturePropConstants.NAVIGATED_BY.getName(), origin);
		}
		String pageOmnitureName = getChannelInformation(articleId);
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_LOAD, pageOmnitureName, hashContextData);
	}

	/**
	 * The data passed to Omniture when we wish to notify the engine that an audio stream has been initiated.
	 * @param articleId The unique ID linked to the article
	 */
	@Override
	public void startEventAudioPlayed(String articleId) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		long editionID = getDataProvider().getEditionId(articleId);
		String issueDate = getDataProvider().getIssueDateFromEditionId(editionID);
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		// The start of playback is marked by the zero-percent segment value; progress checkpoints
		// send the same event.
		hashContextData.put(OmniturePropConstants.AUDIO_SEGMENTS.getName(),AudioSegmentEnum.SEGMENT_PROGRESS_ZERO_PERCENT.getPercentageComplete());
		
		String pageOmnitureName = getChannelInformation(articleId);
		trackEvents(OmnitureEventConstants.EVENT_AUDIO_PLAY, pageOmnitureName, hashContextData);
	}

	/**
	 * The data passed to Omniture when we wish to notify the engine that an audio stream has completed fully.
	 * @param articleId The unique ID linked to the article
	 */
	@Override
	public void endEventAudioPlayed(String articleId) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		long editionID = getDataProvider().getEditionId(articleId);
		String issueDate = getDataProvider().getIssueDateFromEditionId(editionID);
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		hashContextData.put(OmniturePropConstants.AUDIO_SEGMENTS.getName(),AudioSegmentEnum.SEGMENT_PROGRESS_HUNDRED_PERCENT.getPercentageComplete());
		
		String pageOmnitureName = getChannelInformation(articleId);
		trackEvents(OmnitureEventConstants.EVENT_AUDIO_COMPLETE, pageOmnitureName, hashContextData);
	}

	/**
	 * The data passed to Omniture when we wish to notify the engine that the audio has reached a progress checkpoint.
	 * @param articleId The unique ID linked to the article
	 * @param progressPercent The new point that the audio stream has reached completion.
	 */
	@Override
	public void eventAudioProgress(String articleId, String progressPercent) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		long editionID = getDataProvider().getEditionId(articleId);
		String issueDate = getDataProvider().getIssueDateFromEditionId(editionID);
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		// The progress value is stored as given, unsanitized, and must not be null.
		hashContextData.put(OmniturePropConstants.AUDIO_SEGMENTS.getName(),progressPercent);
		
		String pageOmnitureName = getChannelInformation(articleId);
		// Progress checkpoints reuse EVENT_AUDIO_PLAY. Only the AUDIO_SEGMENTS value tells them
		// apart from the start of playback.
		trackEvents(OmnitureEventConstants.EVENT_AUDIO_PLAY, pageOmnitureName, hashContextData);
	}

	/**
	 * The data passed to Omniture when we wish to notify the engine that the audio of an issue has been downloaded.
	 * @param issueDate The 'value' of the Issue date.
	 */
	@Override
	public void eventAudioDownloaded(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_AUDIO_DOWNLOAD_COMPLETE, null, hashContextData);
	}
	
	/**
	 * The data passed to Omniture when we wish to notify the engine that the user has stopped an audio stream.
	 * @param articleId The unique ID linked to the article
	 * @param audioProgress Given as a percentage value, this is the point that the stream was stopped.
	 */
	@Override
	public void stopEventAudioPlayed(String articleId, String audioProgress) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		long editionID = getDataProvider().getEditionId(articleId);
		String issueDate = getDataProvider().getIssueDateFromEditionId(editionID);
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		// The stop position is stored as given, unsanitized, and must not be null.
		hashContextData.put(OmniturePropConstants.AUDIO_SEGMENTS.getName(),audioProgress);
		
		String pageOmnitureName = getChannelInformation(articleId);
		trackEvents(OmnitureEventConstants.Event_AUDIO_STOP, pageOmnitureName, hashContextData);
		
	}

	/**
	 * The data passed to Omniture when the library has been loaded.
	 */
	@Override
	public void eventViewLibrary() {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(ContentLoadTemplateTypeEnum.LIBRARY.toString()));
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_LOAD, null, hashContextData);

	}

	/**
	 * The data passed to Omniture when we wish to notify the engine that a subscription purchase has began for an Issue.
	 * @param issueDate The 'value' of the Issue date.
	 */
	@Override
	public void eventSubscribeBtn(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_SUBSCRIPTION_START, null, hashContextData);
	}

	@Override
	public void eventSubscriptionComplete(String issueDate, String subproductId) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		if(subproductId != null){
			hashContextData.put(OmniturePropConstants.SUBSCRIPTION_PRODUCT_ID.getName(), subproductId);
		}
		trackEvents(OmnitureEventConstants.EVENT_SUBSCRIPTION_COMPLETE, null, hashContextData);
	}
	
	@Override
	public void eventSingleIssueStart(String issueDate){
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENT_BUY_SINGLE_ISSUE, null, hashContextData);
	}
	
	@Override
	/**
	 * The data passed to Omniture when we wish to notify the engine that a share has occurred.
	 * @param articleId The unique ID for the article that has been shared.
	 * @param sharedWith The name of the social network that has been utilised.
	 */
	public void eventShare(String articleId, String sharedWith) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		String issueDate = getDataProvider().getIssueDateFromEditionId(getDataProvider().getEditionId(articleId));
		addCommonEditionProps(hashContextData, issueDate);
		// The network name is sanitized, so a null name is sent as "" rather than failing the put.
		hashContextData.put(OmniturePropConstants.SHARE_TYPE.getName(), sanitizeString(sharedWith));
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		String channelName =  getChannelInformation(articleId);
		trackEvents(OmnitureEventConstants.EVENT_ARTICLE_SHARE, channelName, hashContextData);
	}

	/**
	 * The data passed to Omniture when we wish to notify the engine that the table of contents has loaded.
	 * @param issueDate The 'value' of the Issue date.
	 */
	@Override
	public void startEventViewContents(String issueDate) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(ContentLoadTemplateTypeEnum.TABLE_OF_CONTENTS.toString()));
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_LOAD, null, hashContextData);

	}

	@Override
	public void eventSingleIssuePurchased(String issueDate, String productID) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		trackEvents(OmnitureEventConstants.EVENTS_SINGLE_ISSUE_PURCHASED, null, hashContextData);
	}

	@Override
	public void eventLoginScreenLoad() {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(ContentLoadTemplateTypeEnum.LOGIN.toString()));
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_LOAD, null, hashContextData);
		
	}

	@Override
	public void eventActivateSubscriptionSuccessful() {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		// Only the common props are sent, so the page name is the event's key name followed by
		// three empty fields.
		trackEvents(OmnitureEventConstants.EVENT_ACTIVATE_SUBSCRIPTION, null, hashContextData);
	}

	@Override
	public void eventContentResume(String articleId, String origin) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		String issueDate = getDataProvider().getIssueDateFromEditionId(getDataProvider().getEditionId(articleId));
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.ISSUE_STORY_TITLE.getName(), sanitizeString(getDataProvider().getArticleStoryTitle(articleId)));
		if(origin != null){
			hashContextData.put(OmniturePropConstants.NAVIGATED_BY.getName(), origin);
		}
		String channelName =  getChannelInformation(articleId);
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_RESUME, channelName, hashContextData);
	}

	@Override
	public void eventAdvertResume(String issueDate, String advertId) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		// An AD_NAME key makes the page name take the advert form built from issue date and ad
		// name.
		hashContextData.put(OmniturePropConstants.AD_NAME.getName(), sanitizeString(advertId));
		trackEvents(OmnitureEventConstants.EVENT_AD_RESUME, null, hashContextData);
	}

	@Override
	public void startEventViewAdvert(String issueDate, String advertID, String sectionId, String articleId, String origin) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.AD_NAME.getName(), sanitizeString(advertID));

		if(origin != null){
			hashContextData.put(OmniturePropConstants.NAVIGATED_BY.getName(), origin);
		}

		trackEvents(OmnitureEventConstants.EVENT_AD_LOAD, null, hashContextData);
	}

	@Override
	public void advertisementClickTrough(String issueDate, String advertId, String sectionId) {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		addCommonEditionProps(hashContextData, issueDate);
		hashContextData.put(OmniturePropConstants.AD_NAME.getName(), sanitizeString(advertId));
		trackEvents(OmnitureEventConstants.EVENT_WEBVIEW_OPEN, null, hashContextData);
	}

	@Override
	public void eventUserGuideLoad() {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(ContentLoadTemplateTypeEnum.SETTINGS.toString()));
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_LOAD, null, hashContextData);
	}

	@Override
	public void eventSettingsLoad() {
		Hashtable<String, Object> hashContextData = new Hashtable<String, Object>();
		hashContextData.put(OmniturePropConstants.TEMPLATE_TYPE.getName(), sanitizeString(ContentLoadTemplateTypeEnum.SETTINGS.toString()));
		trackEvents(OmnitureEventConstants.EVENT_CONTENT_LOAD, null, hashContextData);
	}

	/**
	 * Removes all bad string characters, rendering a string that Omniture can read.
	 * @param value The dirty value that needs cleansing
	 */
	private String sanitizeString(String value) {
		if(value != null){
			// Lowercases with the default locale and turns each space into "_". It then drops
			// every character outside a-z, 0-9 and "_", e.g. "Book Review: Ideas" becomes
			// "book_review_ideas". Under a Turkish default locale, "I" lowercases to a dotless i,
			// which the filter then removes. Tabs and other whitespace are removed, not converted.
			return value.toLowerCase(Locale.getDefault()).replaceAll(" ", "_").replaceAll("[^a-z0-9_]", "");
		}else{
			return "";
		}
	}
	
}

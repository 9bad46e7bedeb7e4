/*
 * Turns an Intent that describes an analytics event into one call on an AnalyticEvent. The
 * Intent's type extra picks the event by comparing it with the string values in Events, and the
 * other extras named in Params supply that call's arguments. A sender must put an Events value
 * under Params.type, plus the extras that event's branch reads; an Intent whose type matches no
 * branch is dropped without any call. The controller keeps no state, so each Intent is handled on
 * its own.
 */
package uk.co.priraro.analytics;

import android.content.Intent;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.analytics.composite.AnalyticEvent;

public class AnalyticsServiceController {

	/**
	 * Only issueDate is read for every Intent; other extras are read inside the branch that needs
	 * them. An absent extra comes back as null and is passed on as null, so AnalyticEvent methods
	 * receive null arguments for anything the sender left out. For example, an Intent with type
	 * "eventShare", articleId "42" and no sharedWith ends in eventShare("42", null).
	 */
	public void onHandleIntent(Intent intent,AnalyticEvent analytics) {
		// A null Intent, or one without a type extra, is ignored. Only the key's presence is
		// checked, so a type extra stored as null still enters the chain but matches nothing,
		// because equals is called on the constant.
		if (intent != null && intent.hasExtra(Params.type)) {
			String type = intent.getStringExtra(Params.type);
			// Read once up front because many branches take the issue date; branches that do not
			// use it simply ignore it.
			String issueDate = intent.getStringExtra(Params.issueDate);
			if (Events.startSession.equals(type)) {
				analytics.startSession();
			} else if (Events.endSession.equals(type)) {
				analytics.endSession();
			} else if (Events.eventEditionContentDownloaded.equals(type)) {
				analytics.eventEditionContentDownloaded(issueDate);
			} else if (Events.eventEditionAutoContentDownloaded.equals(type)) {
				analytics.eventEditionAutoContentDownloaded(issueDate);
			} else if (Events.eventAudioDownloaded.equals(type)) {
				analytics.eventAudioDownloaded(issueDate);
			} else if (Events.eventSingleIssueStart.equals(type)) {
				analytics.eventSingleIssueStart(issueDate);
			} else if (Events.eventSubscribeButtonIssueDate.equals(type)) {
				analytics.eventSubscribeBtn(issueDate);
			} else if (Events.eventsSubscriptionComplete.equals(type)) {
				// The product id travels under the key "subproductId", so senders must use
				// Params.productId rather than typing "productId".
				String productId = intent.getStringExtra(Params.productId);
				analytics.eventSubscriptionComplete(issueDate, productId);
			} else if (Events.eventSingleIssuePurchased.equals(type)) {
				String productID = intent.getStringExtra(Params.productId);
				analytics.eventSingleIssuePurchased(issueDate, productID);
			} else if (Events.stopEventAudioPlayed.equals(type)) {
				String articleId = intent.getStringExtra(Params.articleId);
				// Progress stays a String here; nothing parses or range-checks it before it
				// reaches AnalyticEvent.
				String audioProgress = intent.getStringExtra(Params.audioProgress);
				analytics.stopEventAudioPlayed(articleId, audioProgress);
			} else if (Events.eventStartAudioPlayed.equals(type)) {
				String articleId = intent.getStringExtra(Params.articleId);
				analytics.startEventAudioPlayed(articleId);
			} else if (Events.startEventViewAdvert.equals(type)) {
				String advertID = intent.getStringExtra(Params.advertID);
				String origin = intent.getStringExtra(Params.origin);
				String sectionId = intent.getStringExtra(Params.sectionId);
				String articleId = intent.getStringExtra(Params.articleId);
				// Argument order differs from read order: sectionId is passed before articleId,
				// and origin is passed last.
				analytics.startEventViewAdvert(issueDate, advertID, sectionId,
						articleId, origin);

			} else if (Events.startEventViewArticle.equals(type)) {
				String articleId = intent.getStringExtra(Params.articleId);
				String origin = intent.getStringExtra(Params.origin);
				analytics.startEventViewArticle(articleId, origin);
			} else if (Events.startEventViewContents.equals(type)) {
				analytics.startEventViewContents(issueDate);
			} else if (Events.eventViewEdition.equals(type)) {
				try {
					// Long.parseLong throws NumberFormatException for a missing extra as well as
					// for non-numeric text, so both land in the catch below. For example, "123" is
					// reported as 123L, while "abc" or an absent editionID is logged and no event
					// is sent.
					long editionID = Long.parseLong(intent.getStringExtra(Params.editionID));
					analytics.eventViewEdition(editionID);
				} catch (NumberFormatException err) {
					// The failure is logged under this class's simple name and the event is
					// skipped; this is the only branch in the chain wrapped in a catch.
					MMLogger.logError(getClass().getSimpleName(),
							"Event View Edition", err);
				}
			} else if (Events.eventViewLibrary.equals(type)) {
				analytics.eventViewLibrary();
			} else if (Events.eventShare.equals(type)) {
				String sharedWith = intent.getStringExtra(Params.sharedWith);
				String articleId = intent.getStringExtra(Params.articleId);
				analytics.eventShare(articleId, sharedWith);
			} else if (Events.eventApplicationStarted.equals(type)) {
				analytics.eventApplicationStarted();
			} else if (Events.endEventAudioPlayed.equals(type)) {

				String articleId = intent.getStringExtra(Params.articleId);
				analytics.endEventAudioPlayed(articleId);
			} else if (Events.eventAudioProgress.equals(type)) {
				String articleId = intent.getStringExtra(Params.articleId);
				// Uses the same audioProgress key as the stop event, so a sender reuses
				// Params.audioProgress for both.
				String progressPercent = intent
						.getStringExtra(Params.audioProgress);
				analytics.eventAudioProgress(articleId, progressPercent);
			} else if (Events.adClick.equals(type)) {
				String advertID = intent.getStringExtra(Params.advertID);
				String sectionId = intent.getStringExtra(Params.sectionId);
				// Ad clicks report issue, advert and section, but read no article or origin
				// extras, unlike startEventViewAdvert.
				analytics.advertisementClickTrough(issueDate, advertID,
						sectionId);
			} else if (Events.eventEditionContentDownloadStarted.equals(type)) {
				analytics.eventEditionContentDownloadStarted(issueDate);
			} else if (Events.eventEditionAutoContentDownloadStarted
					.equals(type)) {
				analytics.eventEditionAutoContentDownloadStarted(issueDate);

			} else if (Events.eventLoginScreenLoad.equals(type)) {
				analytics.eventLoginScreenLoad();
			} else if (Events.eventActivateSubscriptionSuccessful.equals(type)) {
				analytics.eventActivateSubscriptionSuccessful();
			} else if (Events.eventContentResume.equals(type)) {
				String articleId = intent.getStringExtra(Params.articleId);
				String origin = intent.getStringExtra(Params.origin);
				analytics.eventContentResume(articleId, origin);

			} else if (Events.eventAdResume.equals(type)) {
				String advertId = intent.getStringExtra(Params.advertID);
				analytics.eventAdvertResume(issueDate, advertId);
			} else if (Events.eventUserGuideLoad.equals(type)) {
				analytics.eventUserGuideLoad();
			} else if (Events.eventSettingsLoad.equals(type)) {
				analytics.eventSettingsLoad();
			}
		}
	
	
	}

	/**
	 * Keys for Intent extras. It is the string values, not the field names, that must match
	 * between the sender and this controller.
	 */
	public interface Params {
		public static final String type = "type";
		public static final String productId = "subproductId";
		public static final String description = "description";
		public static final String audioProgress = "audioProgress";
		public static final String articleId = "articleId";
		public static final String issueDate = "issueDate";
		public static final String editionID = "editionID";
		public static final String origin = "origin";
		public static final String advertID = "advertID";
		public static final String sectionId = "sectionId";
		public static final String sectionCode = "sectionCode";
		public static final String sharedWith = "sharedWith";
		public static final String source = "source";
		public static final String eventSource = "eventSource";

	}

	/**
	 * Event type strings compared against the type extra. Matching is exact and case-sensitive on
	 * the value, and some values differ from their field names (eventSingleIssuePurchased is
	 * "eventSingleEditionPurchased"), so senders should use these constants instead of typing the
	 * names.
	 */
	public interface Events {

		public static final String startSession = "startSession";
		public static final String endSession = "endSession";
		public static final String readingOptionsChanged = "readingOptionsChanged";
		public static final String eventSubscribeButtonIssueDate = "eventSubscribeButtonIssueDate";
		public static final String eventBuySingleIssueBtn = "eventBuySingleIssueBtn";
		public static final String eventSingleIssueStart = "eventSingleIssueStart";
		public static final String eventsSubscriptionComplete = "eventSubscriptionComplete";
		public static final String eventSingleIssuePurchased = "eventSingleEditionPurchased";
		public static final String stopEventViewContents = "stopEventViewContents";
		public static final String startEventViewContents = "startEventViewContents";
		public static final String eventSubscribeBtnDisplayed = "eventSubscribeBtnDisplayed";
		public static final String startEventViewArticle = "startEventViewArticle";
		public static final String endEventViewArticle = "endEventViewArticle";
		public static final String startEventViewAdvert = "startEventViewAdvert";
		public static final String endEventViewAdvert = "endEventViewAdvert";
		public static final String eventViewEdition = "eventViewEdition";
		public static final String eventImageClick = "eventImageClick";
		public static final String eventAudioDownloaded = "eventAudioDownloaded";
		public static final String eventEditionContentDownloaded = "eventEditionContentDownloaded";
		public static final String eventEditionAutoContentDownloaded = "eventEditionAutoContentDownloaded";
		public static final String eventAudioDownloadFailed = "eventAudioDownloadFailed";
		public static final String eventEditionContentDownloadFailed = "eventEditionContentDownloadFailed";
		public static final String eventStartAudioPlayed = "eventStartAudioPlayed";
		public static final String stopEventAudioPlayed = "stopEventAudioPlayed";
		public static final String eventAudioProgress = "eventAudioProgress";
		public static final String eventManifestDownloaded = "eventManifestDownloaded";
		public static final String eventManifestDownloadFailed = "eventManifestDownloadFailed";
		public static final String eventViewLibrary = "eventViewLibrary";
		public static final String eventSetRegion = "eventSetRegion";
		public static final String eventApplicationStarted = "eventApplicationStarted";
		public static final String eventLoginBtn = "eventLoginBtn";
		public static final String eventBuySingleIssueBtnDisplayed = "eventBuySingleIssueBtnDisplayed";
		public static final String eventActivateSubscriptionBtn = "eventActivateSubscriptionBtn";
		public static final String eventShare = "eventShare";
		public static final String viewUserGuide = "viewUserGuide";
		public static final String endEventAudioPlayed = "endEventAudioPlayed";
		public static final String eventLoginScreenLoad = "eventLoginScreenLoad";
		public static final String eventActivateSubscriptionSuccessful = "eventActivateSubscriptionSuccesful";
		public static final String eventAdvertDownloaded = "eventAdvertDownloaded";
		public static final String eventAdvertDownloadFailed = "eventAdvertDownloadFailed";
		public static final String adClick = "adClick";
		public static final String eventEditionContentDownloadStarted = "eventEditionContentDownloadStarted";
		public static final String eventEditionAutoContentDownloadStarted = "eventEditionAutoContentDownloadStarted";
		public static final String eventAccountActivation = "eventAccountActivation";
		public static final String eventLearnAboutSubscriptionBtn = "eventLearnAboutSubscriptionBtn";
		public static final String eventContentResume = "eventContentResume";
		public static final String eventAdResume = "eventAdResume";
		public static final String eventUserGuideLoad = "eventUserGuideLoad";
		public static final String eventSettingsLoad = "eventSettingsLoad";

	}

}

/*
 * Turns each tracked app event into an Intent that starts the analytics service class chosen at
 * construction. Every public method builds a string map whose "type" entry names the event, adds
 * event-specific fields such as issueDate, articleId, source or advertID, then hands it to start,
 * which copies each entry into an Intent extra and calls startService. No state beyond the target
 * class is kept, so each call is independent of the others. Wire type names do not always equal
 * method names, e.g. eventSubscribeBtn sends "eventSubscribeButtonIssueDate".
 */
package uk.co.priraro.analytics;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import uk.co.priraro.analytics.omniture.util.AudioSegmentEnum;

public class AnalyticsCallFactory {

    /**
     * Service class every Intent targets; fixed per factory, e.g. Analytics.class when built by
     * Analytics.track().
     */
    private Class<? extends AnalyticsService> clazz;

    public AnalyticsCallFactory(Class<? extends AnalyticsService> clazz) {
        this.clazz = clazz;
    }

    public void startSession(Context c) {
        // Session start and end carry only the type entry.
        start(c, getMap("startSession"));
    }

    public void endSession(Context c) {
        start(c, getMap("endSession"));
    }

    public void eventEditionContentDownloadStarted(Context c, String key) {
        // The two-argument getMap stores the key under "issueDate".
        start(c, getMap("eventEditionContentDownloadStarted", key));
    }

    public void eventEditionContentDownloaded(Context c, String key) {
        start(c, getMap("eventEditionContentDownloaded", key));
    }

    public void eventEditionAutoContentDownloadStarted(Context c, String key) {
        start(c, getMap("eventEditionAutoContentDownloadStarted", key));
    }

    public void eventEditionAutoContentDownloaded(Context c, String key) {
        start(c, getMap("eventEditionAutoContentDownloaded", key));
    }

    public void eventEditionContentDownloadFailed(Context c, String key) {
        start(c, getMap("eventEditionContentDownloadFailed", key));
    }

    public void eventAudioDownloaded(Context c, String key) {
        Map<String, String> map = getMap("eventAudioDownloaded", key);
        start(c, map);
    }

    public void eventAudioDownloadFailed(Context c, String key) {
        start(c, getMap("eventAudioDownloadFailed", key));
    }

    public void eventAdvertDownloaded(Context c, String key) {
        start(c, getMap("eventAdvertDownloaded", key));
    }

    public void eventAdvertDownloadFailed(Context c, String key) {
        start(c, getMap("eventAdvertDownloadFailed", key));
    }

    /**
     * A screen coming to the front starts a session, as BaseActivity does in onResume.
     */
    public void onActivityResumed(Context c) {
        startSession(c);
    }

    /**
     * Resume and pause go through the session methods, so they send the same startSession and
     * endSession types.
     */
    public void onActivityPaused(Context c) {
        endSession(c);
    }

    public void eventSingleIssueStart(Context c, String key) {
        Map<String, String> map = getMap("eventSingleIssueStart", key);
        start(c, map);
    }

    public void eventSubscribeBtn(Context c, String key) {
        // Uses the one-argument getMap and puts the key itself, giving the same issueDate field
        // under a type that differs from the method name.
        Map<String, String> map = getMap("eventSubscribeButtonIssueDate");
        map.put("issueDate", key);
        start(c, map);
    }

    public void eventSubscriptionComplete(Context c, String issueDate, String subproductId) {
        Map<String, String> map = getMap("eventSubscriptionComplete");
        map.put("issueDate", issueDate);
        // Issue date and subproduct id arrive as separate arguments and become two separate
        // extras.
        map.put("subproductId", subproductId);
        start(c, map);
    }

    public void eventSetRegion(Context c) {
        Map<String, String> map = getMap("eventSetRegion");
        start(c, map);
    }

    public void eventSingleIssuePurchased(Context c, String key, String productId) {
        // The wire type says Edition rather than Issue; productId is sent as subproductId, the
        // same field eventSubscriptionComplete uses.
        Map<String, String> map = getMap("eventSingleEditionPurchased", key);
        map.put("subproductId", productId);
        start(c, map);
    }

    public void eventLoginBtn(Context c) {
        start(c, getMap("eventLoginBtn"));
    }

    public void eventLoginScreenLoaded(Context c) {
        start(c, getMap("eventLoginScreenLoad"));
    }

    public void stopEventAudioPlayed(Context c, long contentId, AudioSegmentEnum totalPercentageComplete) {
        Map<String, String> map = getMap("stopEventAudioPlayed");
        map.put("articleId", String.valueOf(contentId));
        // The enum supplies the progress value as text through getPercentageComplete.
        map.put("audioProgress", totalPercentageComplete.getPercentageComplete());
        start(c, map);
    }

    public void eventManifestDownloadFailed(Context c, String key) {
        start(c, getMap("eventManifestDownloadFailed", key));
    }

    public void eventManifestDownloaded(Context c, String key) {
        start(c, getMap("eventManifestDownloaded", key));
    }

    public void startEventAudioPlayed(Context c, long contentId) {
        // The wire type is eventStartAudioPlayed, not the method name; the numeric id becomes
        // text, e.g. 42L gives "42".
        Map<String, String> map = getMap("eventStartAudioPlayed");
        map.put("articleId", String.valueOf(contentId));
        start(c, map);
    }

    public void eventAudioProgress(Context c, long contentId, AudioSegmentEnum segmentEnum) {
        Map<String, String> map = getMap("eventAudioProgress");
        map.put("articleId", String.valueOf(contentId));
        // Same fields as stopEventAudioPlayed under a different type, so progress checkpoints and
        // the stop event stay apart.
        map.put("audioProgress", segmentEnum.getPercentageComplete());
        start(c, map);
    }

    public void startEventViewAdvert(Context c, String issueDateId, String advertID, Long sectionId, String previousContentId, String origin) {
        Map<String, String> map = getMap("startEventViewAdvert", issueDateId);
        map.put("advertID", advertID);
        map.put("origin", origin);
        // Concatenating with "" turns a null sectionId into the text "null" rather than throwing;
        // e.g. 7L gives "7".
        map.put("sectionId", sectionId + "");
        // The id of the content shown before the advert is reported as articleId.
        map.put("articleId", previousContentId);
        start(c, map);
    }

    public void endEventViewAdvert(Context c) {
        start(c, getMap("endEventViewAdvert"));
    }

    public void startEventViewArticle(Context c, String articleId, String origin) {
        Map<String, String> map = getMap("startEventViewArticle");
        map.put("articleId", articleId);
        map.put("origin", origin);
        start(c, map);
    }

    public void endEventViewArticle(Context c) {
        start(c, getMap("endEventViewArticle"));
    }

    public void startEventViewContents(Context c, String key) {
        start(c, getMap("startEventViewContents", key));
    }

    public void stopEventViewContents(Context c) {
        start(c, getMap("stopEventViewContents"));
    }

    public void eventViewEdition(Context c, long editionID) {
        Map<String, String> map = getMap("eventViewEdition");
        map.put("editionID", Long.toString(editionID));
        start(c, map);
    }

    public void eventViewLibrary(Context c) {
        start(c, getMap("eventViewLibrary"));
    }

    public void endEventAudioPlayed(Context c, String contenID) {
        Map<String, String> map = getMap("endEventAudioPlayed");
        // Concatenating with "" makes a null id the text "null".
        map.put("articleId", "" + contenID);
        start(c, map);
    }

    public void eventShare(Context c, long contentId, String providerName) {
        Map<String, String> map = getMap("eventShare");
        map.put("articleId", String.valueOf(contentId));
        map.put("sharedWith", providerName);
        start(c, map);
    }

    public void eventImageTapped(Context c, Long contentId) {
        // The content id is sent in the issueDate field, since the two-argument getMap always uses
        // that name; a null id becomes "null".
        start(c, getMap("eventImageClick", "" + contentId));
    }

    public void eventApplicationStarted(Context c) {
        start(c, getMap("eventApplicationStarted"));
    }

    public void eventActivateSubscriptionBtn(Context c) {
        start(c, getMap("eventActivateSubscriptionBtn"));
    }

    public void eventAccountActivationBtn(Context c, String description) {
        Map<String, String> map = getMap("eventAccountActivation");
        map.put("description", description);
        start(c, map);
    }

    public void eventSubscribeBtnDisplayed(Context c, String simpleName) {
        Map<String, String> map = getMap("eventSubscribeBtnDisplayed");
        // source is whatever name the caller passes for the screen showing the button.
        map.put("source", simpleName);
        start(c, map);
    }

    public void eventBuySingleIssueBtnDisplayed(Context c, String simpleName) {
        Map<String, String> map = getMap("eventBuySingleIssueBtnDisplayed");
        map.put("source", simpleName);
        start(c, map);
    }

    public void eventBuySingleIssueBtn(Context c, String coverDate, String source) {
        Map<String, String> map = getMap("eventBuySingleIssueBtn");
        map.put("issueDate", coverDate);
        map.put("source", source);
        start(c, map);
    }

    public void eventLearnAboutSubscriptionBtn(Context c, String coverDate, String source) {
        Map<String, String> map = getMap("eventLearnAboutSubscriptionBtn");
        map.put("issueDate", coverDate);
        map.put("source", source);
        start(c, map);
    }

    public void eventActivateSubscriptionSuccessful(Context c) {
        Map<String, String> map = getMap("eventActivateSubscriptionSuccesful");
        start(c, map);
    }

    public void viewUserGuide(Context c) {
        Map<String, String> map = getMap("viewUserGuide");
        start(c, map);
    }

    public void eventUserGuideLoaded(Context c) {
        Map<String, String> map = getMap("eventUserGuideLoad");
        start(c, map);
    }
    
	public void onAdClick(Context c, String issueDate, String advertId, String sectionId) {
		// sectionId arrives here already as text, unlike startEventViewAdvert which converts a
		// Long.
		Map<String, String> map = getMap("adClick");
		map.put("issueDate", issueDate);
		map.put("advertID", advertId);
		map.put("sectionId", sectionId);
		start(c, map);
	}

    public void eventContentResume(Context context, long contentId, String origin) {
        Map<String, String> map = getMap("eventContentResume");
        map.put("articleId", String.valueOf(contentId));
        map.put("origin", origin);
        start(context, map);
    }

    public void eventAdvertResume(Context context, String issueDate, String advertId) {
        Map<String, String> map = getMap("eventAdResume", issueDate);
        map.put("advertID", advertId);
        start(context, map);
    }

    public void eventReadingOptionsChanged(Context context, String articleId, String issueDate) {
        Map<String, String> map = getMap("readingOptionsChanged");
        map.put("articleId", articleId);
        map.put("issueDate", issueDate);
        start(context, map);
    }

    public void eventSettingsLoaded(Context c) {
        Map<String, String> map = getMap("eventSettingsLoad");
        start(c, map);
    }

    public void trackScreen(Context c) {
        // The screen is named by its class, as the "displayed" events name their source.
        Map<String, String> map = getMap("trackScreen");
        // For an Activity passed as c this is that activity's class name; an application context
        // would report the application class instead.
        map.put("source", c.getClass().getSimpleName());
        start(c, map);
    }

    /**
     * Builds the base map, then adds key under "issueDate"; a later put with the same name
     * overwrites it.
     */
    private Map<String, String> getMap(String type, String key) {
        Map<String, String> map = getMap(type);
        map.put("issueDate", key);
        return map;
    }

    private Map<String, String> getMap(String type) {
        // A fresh map per call, so events never share fields; every map starts with the "type"
        // entry.
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", type);
        return map;
    }

    private void start(Context c, Map<String, String> map) {
        // Explicit Intent to the configured service class, so only that component receives it.
        Intent i = new Intent(c, clazz);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Each value goes in as a String extra under its map key; a null value is kept as a
            // null extra.
            i.putExtra(entry.getKey(), entry.getValue());
        }
        // startService queues the Intent; for an IntentService subclass such as AnalyticsService
        // the work runs later on its worker thread, so this method returns before the event is
        // processed.
        c.startService(i);
    }

}

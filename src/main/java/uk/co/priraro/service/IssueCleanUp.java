/*
 * Resets the stored download and audio state of an edition and deletes its files, running on the
 * worker thread of an IntentService. Intents from the static factories name either an edition id
 * or a publication date, and a date is turned into an edition id through the issue table. Audio
 * cleanup runs first; the full cleanup after it resets section and edition status, clears the
 * issue's saved flag and removes content files. cleanIssue then broadcasts the id and mode to
 * receivers of CLEAN_UP_END_FILTER, while the old-issues action picks its edition by query and
 * sends no broadcast.
 */
package uk.co.priraro.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import uk.co.priraro.Economist;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.util.PreferenceUtil;

public class IssueCleanUp extends IntentService {

	/**
	 * onHandleIntent treats any action other than OLD_ISSUES_ACTION as a request to clean one
	 * edition.
	 */
	private static final String ACTION = "uk.co.priraro.actions.CLEAN_UP_ISSUE";

	private static final String OLD_ISSUES_ACTION = "uk.co.priraro.actions.CLEAN_OLD_ISSUES";

	public static final String EXTRA_ID_ACTION = "uk.co.priraro.extras.ID";

	public static final String PUBLICATION_DATE_EXTRA = "uk.co.priraro.extras.PUBLICATION_DATE";

	public static final String ONLY_AUDIO_EXTRA = "uk.co.priraro.extras.AUDIO";

	private static final String CLEAN_UP_END = "uk.co.priraro.actions.CLEAN_UP_ISSUE_END";

	/**
	 * Prefix of the section selection; with id 42 it gives "edition_id=42".
	 */
	private static final String EDITION = "edition_id=";

	/**
	 * Receivers register with this filter to hear the end broadcast, which carries EXTRA_ID_ACTION
	 * and ONLY_AUDIO_EXTRA.
	 */
	public static final IntentFilter CLEAN_UP_END_FILTER = new IntentFilter(CLEAN_UP_END);

	/**
	 * Full cleanup by edition id: audioOnly is false here, unlike the true default cleanIssue uses
	 * when the extra is absent.
	 */
	public static Intent createIntent(long id) {
		return createIntent(id, false);
	}

	/**
	 * Full cleanup by publication date; the service looks up the edition id for that date.
	 */
	public static Intent getIntent(String publicationDate) {
		return createIntent(publicationDate, false);
	}

	public static Intent createIntent(String publicationDate, boolean audioOnly) {
		Intent i = new Intent(ACTION).setClassName("uk.co.priraro", IssueCleanUp.class.getName());
		i.putExtra(PUBLICATION_DATE_EXTRA, publicationDate);
		i.putExtra(ONLY_AUDIO_EXTRA, audioOnly);
		return i;
	}

	public static Intent createIntent(long id, boolean audioOnly) {
		Intent i = new Intent(ACTION).setClassName("uk.co.priraro", IssueCleanUp.class.getName());
		i.putExtra(EXTRA_ID_ACTION, id);
		i.putExtra(ONLY_AUDIO_EXTRA, audioOnly);
		return i;
	}
	
	/**
	 * Carries no extras, because onHandleIntent dispatches on the action alone.
	 */
	public static Intent createIntentToRemoveOldIssue() {
		return new Intent(OLD_ISSUES_ACTION).setClassName("uk.co.priraro", IssueCleanUp.class.getName());
	}

	public IssueCleanUp() {
		super("IssueCleanUp");
	}

	public IssueCleanUp(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			if(isIntentAskingForCleanOldIssues(intent)) {
				cleanOldIssues();
			} else {
				cleanIssue(intent);
			}
		}
	}

	/**
	 * Only the first row of the query is cleaned per intent, with both the audio and the content
	 * steps.
	 */
	private void cleanOldIssues() {
		Cursor c = null;
		
		try {
			c = getContentResolver().query(Economist.Edition.URI, null, getSelection(), null, null);
			if(c.moveToFirst())	{
				long id = c.getLong(c.getColumnIndex("_id"));
				cleanAudio(id);
				clean(id);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Picks editions with download_status 6 in the user's region whose issue is not saved (saved
	 * != 1) and is not among the 8 issues with the latest publication_date_ut; for region 3 the
	 * text begins "download_status = 6 and region=3 and issue_id in (".
	 */
	private String getSelection() {
		int region = PreferenceUtil.getRegionValue(getApplicationContext());
		String selection =  "download_status = 6 and region=" + region + 
							" and issue_id in ( select _id from " + Economist.Issue.NAME + " where saved != 1)" + 
							" and issue_id not in ( select _id from " + Economist.Issue.NAME + " order by publication_date_ut desc limit 8)";
		return selection;
	}
	
	private boolean isIntentAskingForCleanOldIssues(Intent intent) {
		return OLD_ISSUES_ACTION.equals(intent.getAction());
	}

	private void cleanIssue(Intent intent) {
		// A missing id extra yields -1, which sends the lookup to the publication date; if that
		// also returns -1 the intent is dropped without any cleanup or broadcast.
		Long id = intent.getLongExtra(EXTRA_ID_ACTION, -1);
		
		if (id.intValue() == -1) {
			id = getIdFromDate(intent);
			if (id.intValue() == -1) return;
		}
		cleanAudio(id);
		// Defaults to true when the extra is absent, so such an intent removes audio only; both
		// factories set it explicitly.
		boolean onlyAudio = intent.getBooleanExtra(ONLY_AUDIO_EXTRA, true);
		if(onlyAudio) {
			sendEndBroadcast(id, true);
		} else {
			clean(id);
			sendEndBroadcast(id, false);
		}
	}

	/**
	 * Resets section and then edition download_status to -1 and clears the saved flag before
	 * deleting files; the file step still finds the date from the edition id, since these updates
	 * change only status columns.
	 */
	private void clean(long id) {
		cleanSectionDownloadStatus(id);
		cleanEdition(id);
		cleanSavedFlag(id);
		cleanUpContentFiles(id);
	}

	private void cleanAudio(long id) {
		cleanSectionAudioStatus(id);
		cleanUpArticleAudio(id);
		cleanUpAudioFiles(id);
	}

	private void sendEndBroadcast(long id, boolean audioOnly) {
		Intent i = new Intent(CLEAN_UP_END);
		i.putExtra(EXTRA_ID_ACTION, id);
		i.putExtra(ONLY_AUDIO_EXTRA, audioOnly);
		sendBroadcast(i);
	}

	/**
	 * Maps the date to an issue id and then the issue id to an edition id; returns -1 directly
	 * only when there is no date extra.
	 */
	private long getIdFromDate(Intent intent) {
		String publicationDate = intent.getStringExtra(PUBLICATION_DATE_EXTRA);
		if (publicationDate == null) return -1;
		long issueid = Query.getIssueIdByDate(this, publicationDate);
		return Query.getEditionId(this, issueid);
	}

	/**
	 * The issue row is keyed by issue id, so the edition id is converted first; saved set to -1
	 * also matches the saved != 1 clause of the old-issues selection.
	 */
	private void cleanSavedFlag(long id) {
		long issueId = Query.getIssueId(this, id + "");
		ContentValues values = new ContentValues(1);
		values.put("saved", -1);
		getContentResolver().update(Economist.Issue.URI.buildUpon().appendPath(issueId + "").build(), values, null, new String[0]);
	}

	private void cleanUpContentFiles(long id) {
		String date = Query.getIssueDateFromEditionId(getContentResolver(), id);
		// A null date skips the deletion.
		if(date != null) {
			FileManager.deleteEditionFiles(date);
		}
	}
	
	private void cleanUpAudioFiles(long id) {
		String date = Query.getIssueDateFromEditionId(getContentResolver(), id);
		if(date != null) {
			FileManager.deleteAudioFiles(date);
		}
	}
	
	private void cleanUpArticleAudio(long id) {
		ContentValues values = new ContentValues(2);
        values.put("audio_status", -1);
        values.put("playlist_status", -1);
        // Articles are matched through their section's edition_id; for id 42 every article whose
        // section has edition_id 42 is updated.
        String selection = "section_id in (select _id from section where edition_id = " + id + ")";
        getContentResolver().update(Economist.Article.URI, values, selection, null);
	}
	
	private void cleanSectionDownloadStatus(long id) {
		ContentValues values = new ContentValues(1);
		values.put("download_status", -1);
		getContentResolver().update(Economist.Section.URI, values, EDITION + id, null);
	}

	private void cleanSectionAudioStatus(long id) {
		ContentValues values = new ContentValues(2);
		values.put("audio_status", -1);
		values.put("playlist_status", -1);
		getContentResolver().update(Economist.Section.URI, values, EDITION + id, null);
	}

	private void cleanEdition(long id) {
		ContentValues values = new ContentValues(1);
		values.put("download_status", -1);
		getContentResolver().update(Economist.Edition.URI, values, "_id=" + id, null);
	}
}

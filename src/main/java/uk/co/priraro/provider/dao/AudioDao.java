package uk.co.priraro.provider.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import uk.co.priraro.Economist;
import uk.co.priraro.provider.util.Query;

/**
 * Counts audio sections by audio_status. The javadocs below use 0 for not started, 1 for
 * downloading and 5 for downloaded.
 */
public class AudioDao extends BaseDao {

	private final Context context;

	/**
	 * This projection is shared by the count queries, which use only the row count.
	 */
	private final String[] projection;

	public AudioDao(Context context) {
		super(context);
		this.context = context;
		projection = new String[] { "audio",
				"audio_status", "edition_id" };
	}

	/**
	 * 
	 * @return true if the audio of the article's section has been downloaded
	 */
	public boolean isAudioDownloaded(String articleId) {

		String[] projection = { "audio_status" };

		String[] selectionArgs = { articleId };

		// The subquery picks the section of the given article, limited to sections that have
		// audio.
		Cursor cursor = query(Economist.Section.URI, projection,
				"audio"
						+ " NOT NULL and _id in (select section_id from article where _id =? )",
				selectionArgs, null);

		boolean ret = false;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(cursor
					.getColumnIndex("audio_status")) == 5;
		}
		close(cursor);

		return ret;
	}

	/**
	 * The sel argument is appended verbatim as SQL, so callers pass a complete condition. The
	 * count is also limited by the access-level selection for the edition's section URI.
	 */
	public int getAudioStatus(String editionId, String sel) {
		
		Uri sectionUri = Uri
				.parse("content://uk.co.priraro/edition").buildUpon()
				.appendPath(editionId).appendPath("section")
				.build();	
		
		String selection = Query
				.getAccessLevelSelectionForSection(context, sectionUri.toString())
				+ " AND "
				+ "audio" + " IS NOT null"
				+ " AND "
				+ "edition_id" + " = ?"
				+ " AND " + sel;

		String[] arguments = new String[] { editionId };

		Cursor c = query(sectionUri, projection, selection, arguments, null);

		int count = c.getCount();
		close(c);
		return count;
	}

	/**
	 * 
	 * @param editionId
	 * @return true if any audio sections are downloading
	 */
	public boolean isAudioDownloading(String editionId) {
		int count = getAudioStatus(editionId,
				"audio_status" + " = " + 1);
		return count > 0;
	}

	/**
	 * 
	 * @param editionId
	 * @return true if any audio sections have not started downloading
	 */
	public boolean isAudioToDownload(String editionId) {
		int count = getAudioStatus(editionId,
				"audio_status" + " = " + 0);
		return count > 0;
	}

	/**
	 * 
	 * @param editionId
	 * @return true if the download complete button should be shown.
	 */
	public boolean isAudioReady(String editionId) {
		int downloaded = getNoOfDownloadedAudioSections(editionId);
		int toDowload = getNoOfAudioSections(editionId);
		// Both counts share the same base selection, so downloaded never exceeds the total. With
		// zero audio sections this returns false.
		return downloaded > 0 && downloaded == toDowload;
	}

	/**
	 * 
	 * @param editionId
	 * @return the number of sections that need to be downloaded for the
	 *         selected edition.
	 */
	public int getNoOfAudioSections(String editionId) {
		Uri sectionUri = Uri
				.parse("content://uk.co.priraro/edition").buildUpon()
				.appendPath(editionId).appendPath("section")
				.build();	

		String selection = Query
				.getAccessLevelSelectionForSection(context, sectionUri.toString())
				+ " AND "
				+ "audio" + " IS NOT null"
				+ " AND " + "edition_id" + " = ?";

		Cursor c = query(sectionUri, projection, selection,
				new String[] { editionId }, null);

		int count = c.getCount();
		close(c);

		return count;
	}

	/**
	 * 
	 * @param editionId
	 * @return the number of sections that have downloaded sucessfully and are
	 *         ready to play.
	 */
	public int getNoOfDownloadedAudioSections(String editionId) {
		int count = getAudioStatus(editionId,
				"audio_status" + " = " + 5);
		return count;
	}

	/**
	 * The publication date becomes a path segment, "issue/<date>/playlist", which matches
	 * PLAYLISTS. Returns null when the edition is not found.
	 */
	public Uri getPlayList(String editionId) {

		Uri playlistUri = null;
		Cursor cur = query(Economist.IssueEdition.URI, new String[]{"publication_date"}, "_id" + "=?", new String[]{editionId}, null);
		if (cur.moveToFirst()) {
			int date = cur.getInt(0);
			playlistUri = Economist.Issue.URI.buildUpon().appendPath(Integer.toString(date)).appendPath("playlist").build();
		}
		close(cur);
		return playlistUri;
	}

	/**
	 * For example, 3 of 4 sections downloaded gives 75. With no audio sections, 0/0 is NaN and
	 * Math.round(NaN) returns 0.
	 */
	public int getDownloadProgress(String editionId) {
		double numerator = (double) (getNoOfDownloadedAudioSections(editionId) * 100);
		double denominator = (double) getNoOfAudioSections(editionId);
		double complete = (numerator / denominator);
		return (int) Math.round(complete);
	}

	/**
	 * @return true if the article (selected by id) has an audio file
	 */
	public boolean hasAudio(String articleId) {
		String[] projection = { "audio" };

		String[] selectionArgs = { articleId };

		Cursor cursor = query(Economist.Article.URI, projection, "_id"
				+ "=?", selectionArgs, null);

		boolean ret = false;
		if (cursor.moveToFirst()) {
			String audioUrl = cursor.getString(cursor
					.getColumnIndex("audio"));
			ret = (audioUrl != null && !audioUrl.isEmpty()) ? true : false;
		}
		close(cursor);
		return ret;
	}
}

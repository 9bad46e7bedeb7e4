/*
 * Reads single article values from the content provider: ids, titles, headlines, tracking text and
 * the data for a share. The Context-taking lookups open a cursor, read only its first row and
 * close it in finally, so no cursor outlives its call. When no row matches, they return -1 for
 * ids, an empty string for text and null for a share. The Cursor-taking overloads read the current
 * row, and the lookups reuse them once they have moved to the first row.
 */
package uk.co.priraro.provider.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.Economist;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.util.CustomShare;
import uk.co.priraro.util.Log;

public class ArticleDao {

	/**
	 * Shared by the tracking lookup and the share lookup; each reads back only some of these
	 * columns.
	 */
	private static final String[] ARTICLE_SHARE_DATA_PROJECTION = {
			"fly", "headline",
			"advert_type", "sharing_url",
			"advert_identifier",
			"_id",
			"tracking" };

	public long getSectionId(Context context, Intent intent, long articleId) {
		final ContentResolver cr = context.getContentResolver();
		Cursor articles = null;
		long sectionId = -1;
		try {

			// Swaps the segment after "article/" for the wanted id and keeps the rest of the
			// intent's URI, so .../article/12 with articleId 15 becomes .../article/15.
			// String.replace changes every occurrence of that text, not only the last one.
			final Uri uri = Uri.parse(intent.getDataString().replace("article" + "/" + intent.getData().getLastPathSegment(),
					"article" + "/" + articleId));

			articles = cr.query(uri, new String[] { "section_id" },
					null, null, null);
			if (articles.moveToFirst()) {
				sectionId = articles.getLong(articles
						.getColumnIndex("section_id"));
			}

		} finally {
			if (articles != null) {
				articles.close();
			}
		}

		return sectionId;
	}
	
	/**
	 * Looks the article up by _id in SectionArticles and returns its edition_id, or -1 when no row
	 * matches.
	 */
	public long getEditionId(Context context, long articleId) {
		Cursor articles = null;
		long sectionId = -1;
		try {

			articles = context
					.getContentResolver()
					.query(Economist.SectionArticles.URI,
							new String[] { "edition_id" },
							"_id" + "=?",
							new String[] { String.valueOf(articleId) }, null);
			if (articles.moveToFirst()) {
				sectionId = articles.getLong(articles
						.getColumnIndex("edition_id"));
			}

		} finally {
			if (articles != null) {
				articles.close();
			}
		}

		return sectionId;
	}

	/**
	 * Returns the _id of the first SectionArticles row for the edition; since no sort order is
	 * passed, "first" is whatever order the provider gives. Returns -1 when there is no row or the
	 * id cannot be read.
	 */
	public long getArticleId(Context context, String editionId) {

		Cursor articles = null;
		long articleId = -1;
		try {

			articles = context
					.getContentResolver()
					.query(Economist.SectionArticles.URI,
							new String[] { "_id" },
							"edition_id" + "=?",
							new String[] { String.valueOf(editionId) }, null);
			if (articles.moveToFirst()) {
				articleId = getArticleId(articles);
			}

		} finally {
			if (articles != null) {
				articles.close();
			}
		}

		return articleId;

	}

	/**
	 * Reads _id from the current row; a missing column makes getColumnIndexOrThrow throw, which is
	 * logged and turned into -1.
	 */
	public long getArticleId(Cursor articles) {
		try {
			return articles.getLong(articles
					.getColumnIndexOrThrow("_id"));
		} catch (Exception err) {
			MMLogger.logError(getClass().getSimpleName(),
					"Error getting article id", err);
		}

		return -1;
	}

	public String getSectionTitle(Context context, long aritcleId) {
		Cursor articles = null;

		String sectionTitle = "";

		try {

			articles = context.getContentResolver().query(
					Economist.Article.URI,
					new String[] { "title" },
					"_id" + "=?",
					new String[] { String.valueOf(aritcleId) }, null);

			if (articles.moveToFirst()) {
				sectionTitle = articles.getString(articles
						.getColumnIndex("title"));

			}

		} finally {
			if (articles != null) {
				articles.close();
			}
		}

		return sectionTitle;
	}

	/**
	 * Unlike the lookups above, this method logs any exception from the query or the read and
	 * returns an empty string.
	 */
	public String getArticleStoryTitle(Context context, long articleID) {
		Cursor articles = null;

		String storyTitle = "";
		try {

			articles = context.getContentResolver().query(
					Economist.Article.URI,
					new String[] { "headline" },
					"_id" + "=?",
					new String[] { String.valueOf(articleID) }, null);
			if (articles.moveToFirst()) {

				storyTitle = getArticleStory(articles);
			}

		} catch (Exception err) {
			MMLogger.logError(getClass().getSimpleName(),
					"Error Getting Story Title", err);
		} finally {
			if (articles != null) {
				articles.close();
			}
		}

		return storyTitle;
	}

	public String getArticleStory(Cursor articles) {
		String storyTitle = "";
		try {

			storyTitle = articles.getString(articles
					.getColumnIndexOrThrow("headline"));

		} catch (Exception err) {
			MMLogger.logError(getClass().getSimpleName(),
					"Error Getting Story Title", err);
		}

		return storyTitle;
	}

	public String getArticleTracking(Context context, long articleId) {
		
		// Builds Article.URI with the id appended as a segment, for example .../42 for id 42, and
		// reads tracking through the URI overload.
		return getArticleTracking(
				context,
				Uri.withAppendedPath(Economist.Article.URI,
						String.valueOf(articleId)));
	}

	public String getArticleTracking(Context context, Uri articleUri) {

		String shareString = "";
		Cursor shareCursor = null;

		final ContentResolver cr = context.getContentResolver();

		try {
			shareCursor = cr.query(articleUri, ARTICLE_SHARE_DATA_PROJECTION,
					null, null, null);

			if (shareCursor.moveToFirst()) {
				shareString = getArticleTracking(shareCursor);
			}

		} finally {
			if (shareCursor != null) {
				shareCursor.close();
			}
		}
		return shareString;
	}

	public CustomShare prepareArticleCustomShare(Context context,
			Uri articleUri, long editionId) {

		final ContentResolver cr = context.getContentResolver();

		Cursor shareCursor = null;

		final CustomShare customShare;

		try {

			shareCursor = cr.query(articleUri, ARTICLE_SHARE_DATA_PROJECTION,
					null, null, null);

			// A fresh cursor sits before the first row, so moveToNext reaches row one. With no
			// rows the method returns null, and finally still closes the cursor.
			if (!shareCursor.moveToNext()) {
				return null;
			}

			final String fly = shareCursor.getString(shareCursor
					.getColumnIndex("fly"));
			final String headline = shareCursor.getString(shareCursor
					.getColumnIndex("headline"));
			final String shareUrl = shareCursor.getString(shareCursor
					.getColumnIndex("sharing_url"));
			final Long articleId = shareCursor.getLong(shareCursor
					.getColumnIndex("_id"));

			// The issue date comes from a separate query keyed by the edition id, not from the
			// article row.
			final String issueDate = Query.getIssueDateFromEditionId(cr,
					editionId);

			customShare = new CustomShare(context, issueDate, fly, headline,
					articleId, shareUrl);

		} finally {

			if (shareCursor != null) {
				shareCursor.close();
			}

		}

		return customShare;
	}

	/**
	 * Returns the tracking value of the current row, or "" when it is null or empty. If the column
	 * is missing or the read throws, the result is "N/A".
	 */
	public String getArticleTracking(Cursor shareCursor) {
		StringBuilder shareBuilder = new StringBuilder();
		try {

			int advertTrackingIndex = shareCursor.getColumnIndexOrThrow("tracking");
			String advertIdentifier = shareCursor
					.getString(advertTrackingIndex);
			if (!TextUtils.isEmpty(advertIdentifier)) {
				shareBuilder.append(advertIdentifier);
			}
		} catch (Exception e) {
			shareBuilder.append("N/A");
			if (Log.infoLoggingEnabled()) {
				Log.i("Failed to prepare the Article title");
				e.printStackTrace();
			}
		}
		return shareBuilder.toString();
	}

}

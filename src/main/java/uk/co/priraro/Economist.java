package uk.co.priraro;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import uk.co.priraro.xml.model.Region;

/**
 * Contract of the "uk.co.priraro" content provider. Each NAME is the table or view behind the
 * URI, so the provider can use the last path segment as the table name.
 */
public final class Economist {

	public static final String AUTHORITY = "uk.co.priraro";

	public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	private Economist() {
	}

	private static Uri uriFor(String name) {
		return Uri.withAppendedPath(BASE_URI, name);
	}

	public static final class Edition {
		public static final String NAME = "edition";
		public static final Uri URI = uriFor(NAME);
		public static final Uri CONTENT_URI = URI;

		/** download_status of an edition whose sections are all unpacked and parsed. */
		private static final int END_PARSING = 6;

		/** The edition of an issue: issue/&lt;date&gt;/&lt;REGION&gt;. */
		public static Uri from(int date, Region region) {
			return Issue.URI.buildUpon().appendPath(Integer.toString(date)).appendPath(region.name()).build();
		}

		public static Uri coverFor(Uri edition) {
			return edition.buildUpon().appendPath("COVER.jpg").build();
		}

		public static Uri smallCoverFor(Uri edition) {
			return edition.buildUpon().appendPath("SMALL_COVER.cov").build();
		}

		/** True when the edition row reached the end of parsing. */
		public static boolean isDownloaded(Context context, long editionId) {
			Cursor cursor = context.getContentResolver().query(URI, new String[] { "download_status" }, "_id=?",
					new String[] { Long.toString(editionId) }, null);
			if (cursor == null) {
				return false;
			}
			try {
				return cursor.moveToFirst() && cursor.getInt(0) == END_PARSING;
			} finally {
				cursor.close();
			}
		}
	}

	public static final class Issue {
		public static final String NAME = "issue";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class Section {
		public static final String NAME = "section";
		public static final Uri URI = uriFor(NAME);

		/** The sections of an issue: issue/&lt;date&gt;/section. */
		public static Uri forEdition(int date) {
			return Issue.URI.buildUpon().appendPath(Integer.toString(date)).appendPath(NAME).build();
		}
	}

	public static final class Article {
		public static final String NAME = "article";
		public static final Uri URI = uriFor(NAME);

		/** Marks a class that reads the article columns of a playlist cursor. */
		public interface Column {
		}
	}

	public static final class Advert {
		public static final String NAME = "advert";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class IssueEdition {
		public static final String NAME = "issue_edition";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class CurrentEditions {
		public static final String NAME = "current_editions";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class SavedEditions {
		public static final String NAME = "saved_editions";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class YearlyEditions {
		public static final String NAME = "editions_per_year";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class BackIssueEditions {
		public static final String NAME = "back_issue_editions";
		public static final Uri URI = uriFor(NAME);

		public static Uri createBackIssueMonthlyUri(int year) {
			return URI.buildUpon().appendPath(Integer.toString(year)).build();
		}
	}

	public static final class SectionEdition {
		public static final String NAME = "section_articles";
		public static final Uri URI = uriFor(NAME);
		public static final Uri CONTENT_URI = URI;
	}

	public static final class SectionArticles {
		public static final String NAME = "section_articles";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class SectionThumbnail {
		public static final String NAME = "section_thumbnail";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class Playlist {
		public static final String NAME = "playlist";
	}

	public static final class Archive {
		public static final String NAME = "archive";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class AdBundle {
		public static final String NAME = "ad_bundle";
		public static final Uri URI = uriFor(NAME);
	}

	public static final class Creative {
		public static final String NAME = "creative";
		public static final Uri URI = uriFor(NAME);

		/** Creatives of one advert, by advert_id and edition_id, whatever their type. */
		public static final String where_withoutType = "advert_id=(select _id from advert where advert_id=? AND edition_id=?)";

		/** Lowest type ordinal first, so an online creative comes before the offline one. */
		public static final String orderBy = "type ASC";
	}
}

/*
 * Describes the Section table: its content URI, its column names, helpers that read those columns
 * from the cursor's current row, and the SQL that creates and drops it.
 */
package uk.co.priraro.provider.cursor;

import android.net.Uri;

public class Section {
	public static final String NAME = Section.class.getSimpleName();
	private static final String URL = "uk.co.priraro";

	public static final Uri URI = Uri.parse("content://" + URL + "/" + NAME);

	public interface Column {
		String id = "_id";
		String title = "title";
	}

	public static class Cursor {
		public static final Long getId(android.database.Cursor c) {
			return c.getLong(c.getColumnIndex(Column.id));
		}

		public static final String getTitle(android.database.Cursor c) {
			return c.getString(c.getColumnIndex(Column.title));
		}
	}

	public static final String CREATE_STM = "create table if not exists Section("
			+ Column.id + " integer primary key autoincrement," + Column.title
			+ " text" + ", edition_id integer"
			+ ");";

	public static final String DROP_STM = "drop table if exists Section;";

}

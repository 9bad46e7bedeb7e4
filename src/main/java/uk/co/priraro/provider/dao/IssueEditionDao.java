/*
 * Reads the publication date and region of one edition from issue_edition and returns them as a
 * pair.
 */
package uk.co.priraro.provider.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Pair;

import com.priraro.parser.model.Edition;

public class IssueEditionDao extends BaseDao {

	public IssueEditionDao(Context context) {
		super(context);
	}

	public Pair<Integer, Edition.Region> getDateAndRegionFor(long editionId) {
		String selection = "_id" + "=?";
		String[] selectionArg = { Long.toString(editionId) };
		Uri uri = Uri.parse("content://uk.co.priraro/issue_edition");
		Cursor cursor = query(uri, new String[] { "publication_date",
				"region" }, selection, selectionArg, null);
		if (!cursor.moveToFirst()) {
			throw new SQLiteException("No date and region for edition id: "
					+ editionId);
		}
		try {
			// Column 0 is publication_date read as an int. Column 1 is an index into
			// Edition.Region.values(), so its value must lie within that array. When no row
			// matches, the method throws SQLiteException.
			return Pair.create(cursor.getInt(0),
					Edition.Region.values()[cursor.getInt(1)]);
		}
		finally {
			cursor.close();
		}
	}

}

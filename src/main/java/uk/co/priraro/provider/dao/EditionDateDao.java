/*
 * Turns an edition id into a short formatted publication date: it reads publication_date_ut from
 * issue_edition and hands it to IssueUtils.
 */
package uk.co.priraro.provider.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import uk.co.priraro.util.IssueUtils;

public class EditionDateDao extends BaseDao {

	public EditionDateDao(Context context) {
		super(context);
	}
	
	private long getDateInMillis(String editionId) {
		String selection = "_id" + "=?";
        String[] selectionArg = {editionId};
        Uri uri = Uri.parse("content://uk.co.priraro/issue_edition");
        Cursor c = query(uri,
                new String[]{"publication_date", "publication_date_ut", "_id"},
                selection,
                selectionArg, null);
        // Long.MIN_VALUE marks a missing row, which becomes a null result instead of being
        // formatted.
        long pubDate = Long.MIN_VALUE;
        if (c.moveToNext()) {
            pubDate = c.getLong(c.getColumnIndex("publication_date_ut"));
        }
        close(c);
        return pubDate;
	}

	public String getFormattedDateWithShortMonth(String editionId) {
		long  ms = getDateInMillis(editionId);
        return ms == Long.MIN_VALUE
                ? null
                : IssueUtils.formatToEconomistShortDateFormat(ms);
	}

}

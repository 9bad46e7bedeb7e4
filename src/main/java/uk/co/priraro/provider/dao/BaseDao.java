/*
 * Holds the Context through which subclasses query the content resolver, and adds helpers for
 * closing cursors and for single-value lookups.
 */
package uk.co.priraro.provider.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class BaseDao {
	
	private Context context;

	public BaseDao(Context context) {
		this.context = context;
	}
	
	/**
	 * Wrapper of the {@link ContentResolver} query method;
	 * @see {@link ContentResolver#query(Uri, String[], String, String[], String)}
	 * 
	 */
	protected Cursor query(
			Uri uri, 
			String[] projection, 
			String selection,
			String[] selectionArgs, 
			String sortOrder) {
		return context.getContentResolver().query(
				uri, projection, selection, selectionArgs, sortOrder);
	}

	
	protected void close(Cursor c) {
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Selects rows where key equals selectionValue, with all columns because the projection is
	 * null. Returns columnName from the first row as a string, or defaultValue when nothing
	 * matches; the cursor is closed even on the early return.
	 */
	protected String oneKeyLookup(String columnName, Uri data, String key, String selectionValue, String defaultValue) {
		
		Cursor c = null;
		try {
			
			String selection = key + "= ?";
			String[] args = { selectionValue };

			c = query(data, null, selection, args, null);

			if (c.moveToNext()) {
				return c.getString(c.getColumnIndex(columnName));
			} else {
				return defaultValue;
			}

		} finally {
			
			close(c);
			
		}
		
	}

}

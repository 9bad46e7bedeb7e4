/*
 * Binds one row per year with a cover image and an issues-per-year text, using a view binder keyed
 * on cursor column index. The superclass is given null rather than the constructor's cursor, so
 * the adapter starts without one. Item ids are years rather than _id values.
 */
package uk.co.priraro.activity.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.view.EcoRegularText;

public class BackIssueYearAdapter extends SimpleCursorAdapter {

	private static final int VIEW_ID = R.layout.list_item_archive_issue_year;
	
	/**
	 * Static and reassigned by each constructor, so all instances share the format string of the
	 * latest one.
	 */
	private static String COUNT_ISSUE_PER_YEAR;

	private static final String[] COLUMS = new String[] {
			"year", "count(year)",  "_id" };

	private static final int[] VIEW_IDS = new int[] {
			R.id.list_item_archive_date, R.id.list_item_archive_subtitle,
			R.id.list_item_archive_img };

	public BackIssueYearAdapter(Context context, Cursor cursor) {
		super(context, VIEW_ID, null, COLUMS, VIEW_IDS, 0);
		COUNT_ISSUE_PER_YEAR = context.getString(R.string.nb_issues_per_year);
		setViewBinder(binder);
	}

	private ViewBinder binder = new ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor c, int columnIndex) {

			// Binds by cursor column index; other columns use the default binding.
			switch (columnIndex) {
			// Index 0 becomes the cover URI built by appending _id to YearlyEditions.URI; index 2
			// fills count and then year as the format's two arguments.
			case 0:
				int columnIndexID = c.getColumnIndex("_id");
				int articleId = c.getInt(columnIndexID);
				android.net.Uri.Builder uriBuilder = ContentUris.appendId(
						Economist.YearlyEditions.URI.buildUpon(), articleId);
				((ImageView) view).setImageURI(uriBuilder.build());
				return true;
			case 2:
				int year = c.getInt(c
						.getColumnIndex("year"));
				
				int count = c.getInt(c
						.getColumnIndex("count(year)"));

				((EcoRegularText) view).setText(String.format(COUNT_ISSUE_PER_YEAR, count, year));
				return true;
			default:
				// case to not override default
				return false;
			}
		}
	};
	
	@Override
	public long getItemId(int position) {
		Cursor c = getCursor();
		boolean movedToPosition = c != null ? c.moveToPosition(position)
				: false;
		if (movedToPosition) {
			return c.getInt(c.getColumnIndex("year"));
		} else {
			return -1;
		}
	}

}

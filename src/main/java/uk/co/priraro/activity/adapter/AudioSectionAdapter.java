/*
 * Binds audio section rows to a title and a checkbox whose checked and enabled states come from
 * audio_status, and turns checkbox clicks into section updates through the content resolver.
 */
package uk.co.priraro.activity.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;

public class AudioSectionAdapter extends SimpleCursorAdapter {

	private static final int VIEW_ID = R.layout.list_item_audio_section;

	private static final String[] COLUMS = new String[] { "_id", "title",
			"audio_status" };

	private static final int[] VIEW_IDS = new int[] {
			R.id.list_item_audio_item_title, R.id.list_item_audio_item_checkbox };

	public AudioSectionAdapter(final Context context, Cursor cursor) {
		super(context, VIEW_ID, cursor, COLUMS, VIEW_IDS, FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		final CheckBox downloadedCheckbox = (CheckBox) view
				.findViewById(R.id.list_item_audio_item_checkbox);

		int status = cursor
				.getInt(cursor.getColumnIndex("audio_status"));

		final String id = cursor
				.getString(cursor.getColumnIndex("_id"));

		// Any status other than -1 counts as selected; statuses 1 to 5 also lock the checkbox, so
		// only -1, 0 and values outside 1 to 5 can be changed by the user.
		if (status == -1) {
			downloadedCheckbox.setChecked(false);
		} else {

			downloadedCheckbox.setChecked(true);
		}

		if (status == 1 || status == 2 || status == 3 || status == 4
				|| status == 5) {
			downloadedCheckbox.setEnabled(false);
		} else {
			downloadedCheckbox.setEnabled(true);
		}

		// A new listener is set on every bind so a recycled row writes to its current _id. The
		// checkbox has already toggled when this runs, so checking stores 0 and unchecking stores
		// -1 on the section URI with that id appended.
		downloadedCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();

				int status = -1;
				if (((CheckBox) v).isChecked())
					status = 0;

				cv.put("audio_status", status);

				context.getContentResolver().update(
						Uri.withAppendedPath(Economist.Section.URI, id), cv,
						null, null);
			}
		});

		String title = cursor.getString(cursor
				.getColumnIndex("title"));

		TextView titleTextView = (TextView) view
				.findViewById(R.id.list_item_audio_item_title);

		titleTextView.setText(title);

	}

}

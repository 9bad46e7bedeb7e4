/*
 * Lists saved back issues as cover thumbnails, each with a formatted publication date. bindView
 * builds the cover URI from the issue URI, the row's publication_date and the region read once in
 * the constructor. It loads a small cover bitmap from that URI and wires the image to the
 * EditionHandler given through setEditionHandler. A tap loads the edition by _id, and the image is
 * registered for a context menu. With no handler set, taps do nothing and no context menu is
 * registered.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.PreferenceUtil;

public class SavedBackIssueAdapter extends SimpleCursorAdapter {

	private static final int VIEW_ID = R.layout.list_item_archive_issue_saved;
	private static final String[] COLUMS = {"_id", "publication_date"};
	private static final int[] VIEW_IDS = new int[] { R.id.list_item_archive_img, R.id.list_item_archive_subtitle };
	private EditionHandler editionHandler;
	private String region;
	
	public interface EditionHandler {
		public void deleteSavedIssued(Long editionId);
		public void load(Long editionId);
		public void registerForContextMenu(ImageView imageView);
	}
	
	public SavedBackIssueAdapter(Context context, Cursor c) {
		// Flags 0 means the cursor is neither auto-requeried nor observed for content changes.
		super(context, VIEW_ID, c, COLUMS, VIEW_IDS, 0);
		// The region is fixed here, so a later change to the region preference is not seen by this
		// adapter instance.
		region = PreferenceUtil.getRegion(context).name();
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final String publicationDate = cursor.getString(cursor.getColumnIndex("publication_date"));
		final Long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// Builds the path "<publication_date>/<region>/COVER.jpg" under the issue URI.
		String uri = Economist.Issue.URI.buildUpon()
				.appendPath(publicationDate)
				.appendPath(region)
				.appendPath("COVER.jpg")
				.build().toString();
		ImageView image = (ImageView) view.findViewById(R.id.list_item_archive_img);
		if (editionHandler != null) {
			// The tag carries the publication date for the context menu registered on the next
			// line.
			image.setTag(publicationDate);
			editionHandler.registerForContextMenu(image);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The handler field is read at click time, so a handler set after binding still
				// receives the tap.
				if (editionHandler != null) {
					editionHandler.load(id);
				}
			}
		});
		image.setImageBitmap(EconomistApplication.getSmallCover(context, uri));
		// The subtitle comes from the publication_date_ut column, which is not in COLUMS, so the
		// cursor must also supply that column.
		long publicationDate_ut = cursor.getLong(cursor.getColumnIndex("publication_date_ut"));
		TextView subtitleTextView = (TextView) view.findViewById(R.id.list_item_archive_subtitle);
		String simpleDate = IssueUtils.formatToEconomistDateFormat(publicationDate_ut);
		super.setViewText(subtitleTextView, simpleDate);
	}
	
	public void setEditionHandler(EditionHandler editionHandler) {
		this.editionHandler = editionHandler;
	}
	
}

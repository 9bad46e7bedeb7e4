/*
 * Binds article rows from a cursor through a view binder that decides, column by column, what is
 * shown, hidden, checked or enabled. A row is enabled only when its download_status is 2. In
 * either playlist mode, each bound view is instead enabled by section_audio_status. Section titles
 * act as group headers by comparing each row with the previous one. The playlist checkbox writes
 * its state back through the content resolver, and subclasses supply the context and subscriber
 * flag while callers push the playing id and play state.
 */
package uk.co.priraro.activity.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;

public abstract class ArticleAdapter extends SimpleCursorAdapter {

	private static final int VIEW_ID = R.layout.list_item_article;

	/**
	 * Each column binds to the view at the same index in VIEW_IDS, so section_audio_status feeds
	 * the audio_status_playing view.
	 */
	private static final String[] COLUMS = new String[] { "fly",
			"headline", "title",
			"playlist_status",
			"section_audio_status" };

	private static final int[] VIEW_IDS = new int[] { R.id.article_fly,
			R.id.article_title, R.id.section_title,
			R.id.audio_status_checkbox, R.id.audio_status_playing };

	private boolean playListEditMode = false;
	private boolean playListMode = false;

	public ArticleAdapter(Context context, Cursor cursor) {
		super(context, VIEW_ID, cursor, COLUMS, VIEW_IDS,
				FLAG_REGISTER_CONTENT_OBSERVER);
		// Java runs the viewBinder field initializer after super() and before this line, so it is
		// non-null here; the six-argument constructor sets no binder.
		this.setViewBinder(viewBinder);
	}

	/**
	 * Moves the shared cursor to the asked row, reads download_status and moves back, so a row
	 * being bound keeps its position.
	 */
	@Override
	public boolean isEnabled(int position) {

		Cursor cursor = getCursor();
		int oldPosition = cursor.getPosition();

		cursor.moveToPosition(position);

		int dllStatus = cursor.getInt(cursor
				.getColumnIndex("download_status"));

		cursor.moveToPosition(oldPosition);

		if (dllStatus == 2)
			return true;
		else
			return false;
	}

	private SimpleCursorAdapter.ViewBinder viewBinder = new ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor c, int columnIndex) {

			// Check whether it is the play list image. If it is, return.
			if (view instanceof ImageSwitcher) {

				// The icon is updated only in playlist mode with a playing id above zero, but true
				// is returned regardless so default binding never touches the switcher.
				if (isPlayListMode()) {

					if (currentlyPlayingArticleId > 0) {

						setAudioIcon(c, view);

					}

				}

				return true;

			} 

			if (isEnabled(c.getPosition())) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}

			// This overrides the result above: in playlist modes a view is enabled only when
			// section_audio_status is 5.
			if (playListEditMode || playListMode) {
				disableIfNotArticleAudioIdDownloaded(c, view);
			}

			// if fly or headline is empty, hides the view
			if (columnIndex == c.getColumnIndex("fly")
					|| columnIndex == c
							.getColumnIndex("headline")) {

				String value = c.getString(columnIndex);
				if (TextUtils.isEmpty(value)) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
				// Returning false lets SimpleCursorAdapter still write the text into the view that
				// was just shown or hidden.
				return false;
			} else if (columnIndex == c
					.getColumnIndex("title")) {

				String sectionTitle = c.getString(columnIndex);
				((TextView) view).setText(sectionTitle);

				// very important to hide sectionTitle which is duplicated
				if (peekSectionCursor(sectionTitle, c)) {
					view.setVisibility(View.GONE);
				} else if(isSubscriber()){
					view.setVisibility(View.VISIBLE);
				}else {
					view.setVisibility(View.GONE);
				}

				return true;

			} else if (columnIndex == c
					.getColumnIndex("playlist_status")
					&& playListEditMode) {

				view.setVisibility(View.VISIBLE);

				final CheckBox cb = (CheckBox) view;
				int playlistStatus = c.getInt(columnIndex);

				if (playlistStatus == 0) {
					((CheckBox) view).setChecked(false);
				} else {
					((CheckBox) view).setChecked(true);
				}

				// Set on every bind so a recycled checkbox writes to the current row's _id.
				final long id = c.getLong(c
						.getColumnIndex("_id"));

				cb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						updateArticlePlayListStatus(id, cb);

					}
				});

				return true;
			}
			return false;
		}

	};

	private long currentlyPlayingArticleId = -1;
	private boolean isPlaying = false;
	
	/**
	 * Stores the id and returns true only when it differs, compared as int values; neither this
	 * nor isPlaying rebinds views.
	 */
	public boolean setCurrentlyPlaying(long articleID) {

		if (new Long(currentlyPlayingArticleId).intValue() != new Long(
				articleID).intValue()) {
			currentlyPlayingArticleId = articleID;
			return true;
		} else {
			return false;

		}

	}
	
	public void isPlaying(boolean isPlaying) {
		
		this.isPlaying = isPlaying;
		
	}

	/**
	 * Only the row whose _id matches the playing id shows the switcher; other rows hide it, which
	 * also clears recycled views. While playing, the switcher shows its second child, otherwise its
	 * first.
	 */
	private void setAudioIcon(Cursor c, View view) {

		Cursor cursor = getCursor();
		int oldPosition = cursor.getPosition();

		cursor.moveToPosition(cursor.getPosition());

		long sectionId = cursor.getLong(cursor
				.getColumnIndex("_id"));

		cursor.moveToPosition(oldPosition);

		if (new Long(sectionId).intValue() == new Long(
				currentlyPlayingArticleId).intValue()) {
			
			view.setVisibility(View.VISIBLE);

			((ImageSwitcher) view).setDisplayedChild(isPlaying ? 1 : 0);
			

		} else {
			view.setVisibility(View.GONE);
		}

	}

	private void disableIfNotArticleAudioIdDownloaded(Cursor c, View view) {

		Cursor cursor = getCursor();
		int oldPosition = cursor.getPosition();

		cursor.moveToPosition(cursor.getPosition());

		int dllStatus = cursor.getInt(cursor
				.getColumnIndex("section_audio_status"));

		cursor.moveToPosition(oldPosition);

		if (dllStatus == 5)
			view.setEnabled(true);
		else
			view.setEnabled(false);

	}

	/**
	 * CheckBox toggles before its click listener runs, so checked stores 1 and unchecked 0.
	 */
	private void updateArticlePlayListStatus(long id, CheckBox cb) {

		int status = 0;

		if (cb.isChecked()) {
			status = 1;
		}

		ContentValues cv = new ContentValues();
		cv.put("playlist_status", status);

		getContext().getContentResolver().update(Economist.Article.URI, cv,
				"_id=?", new String[] { "" + id });

	}

	protected boolean isPlayListMode() {
		return playListMode;
	}

	protected abstract Context getContext();

	public ArticleAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	// returns whether the previous row in the cursor has the same section
	// title
	private boolean peekSectionCursor(String sectionTitle, Cursor cursor) {

		// The first row has no predecessor; otherwise the cursor steps back one row, and the
		// finally block steps forward so the caller's position is restored. Titles compare
		// ignoring case.
		if (cursor.isBeforeFirst() || cursor.isFirst()
				|| !cursor.moveToPrevious())
			return false;
		try {

			String currenttitle = cursor.getString(cursor
					.getColumnIndex("title"));
			return currenttitle.equalsIgnoreCase(sectionTitle);

		} finally {
			// reset cursor position
			cursor.moveToNext();
		}
	}

	public ArticleAdapter(Context context, Cursor cursor,
			boolean playListEditMode, boolean playListMode) {
		this(context, cursor);
		this.playListEditMode = playListEditMode;
		this.playListMode = playListMode;
	}

	protected abstract boolean isSubscriber();

}

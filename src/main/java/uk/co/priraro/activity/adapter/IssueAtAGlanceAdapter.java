/*
 * Binds each row of an article cursor to one of two layouts inside the same item view. A row whose
 * title differs from the previous row's title gets the section layout, with the section title and
 * image. Every other row gets the plain fly-and-headline layout. bindView reads the row, hides
 * both layouts, then asks isSectionFirstEntry which one to show. The section layout also asks
 * isSectionSingleEntry whether to show the "also in the section" view. Both helpers step to a
 * neighbouring row and step back, so they rely on the cursor sitting on the row being bound.
 */
package uk.co.priraro.activity.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;

public class IssueAtAGlanceAdapter extends SimpleCursorAdapter{
	
	/**
	 * Empty mappings mean the base adapter binds no columns itself; bindView does all the binding.
	 */
	private static final String[] from = new String[] { };
	private static final int[] to = new int[] {};
	
	public IssueAtAGlanceAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String fly = cursor.getString(cursor.getColumnIndex("fly"));
		String headline = cursor.getString(cursor.getColumnIndex("headline"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		
		// Hide both templates
		view.findViewById(R.id.issue_glance_default_div).setVisibility(View.GONE);
		view.findViewById(R.id.issue_glance_section_div).setVisibility(View.GONE);
		
		// Item views are recycled and may still show the layout of the row they last displayed, so
		// only the chosen layout is made visible again.
		if (isSectionFirstEntry(title, cursor)) {
			setupSectionDiv(view, cursor, fly, headline, title);
		} else {
			setupDefaultDiv(view, fly, headline);
		}
	}

	private void setupSectionDiv(View view, Cursor cursor, String fly, String headline, String title) {
		view.findViewById(R.id.issue_glance_section_div).setVisibility(View.VISIBLE);
		setText(view, R.id.issue_glance_article_fly, fly);
		setText(view, R.id.issue_glance_article_headline, headline);
		setText(view, R.id.issue_glance_section_title, title);
		setImage(cursor, view);
		
		// Hides the "also in the section" view when there is no next row or the next row has a
		// different title.
		if (isSectionSingleEntry(title, cursor)) {
			view.findViewById(R.id.issue_glance_also_in_the_section).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.issue_glance_also_in_the_section).setVisibility(View.VISIBLE);
		}
	}
	
	private void setImage(Cursor cursor, View view) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// The image URI is the section-edition content URI with the row's _id appended, so id 42
		// gives URI/42.
		Uri uri = ContentUris.withAppendedId(Economist.SectionEdition.URI, id);
		ImageView imageView = (ImageView) view.findViewById(R.id.issue_glance_section_image);
		imageView.setImageURI(uri);
	}
	
	private void setupDefaultDiv(View view, String fly, String headline) {
		view.findViewById(R.id.issue_glance_default_div).setVisibility(View.VISIBLE);
		// Adds a colon only when fly is non-empty, so "Europe" shows "Europe:". A null or empty
		// fly stays empty, and setText then hides the view.
		setText(view, R.id.issue_glance_default_fly, TextUtils.isEmpty(fly) ? fly : (fly + ":"));
		setText(view, R.id.issue_glance_default_headline, headline);
	}
	
	/**
	 * Null or empty text hides the view rather than leaving text from a recycled row visible.
	 */
	private void setText(View view, int id, String text) {
		if (TextUtils.isEmpty(text)) {
			view.findViewById(id).setVisibility(View.GONE);
		} else {
			view.findViewById(id).setVisibility(View.VISIBLE);
			((TextView) (view.findViewById(id))).setText(text);
		}
	}
	
	/**
	 * Check if first position or does not match previous.
	 * The cursor is restored to its current position afterwards.
	 */
	private boolean isSectionFirstEntry(String title, Cursor cursor) {
		boolean result = true;
		// Before the first row, or on row 0, there is no previous row, so this row starts a
		// section.
		if (cursor.isBeforeFirst() || cursor.isFirst()) {
			return result;
		} else if (!cursor.moveToPrevious()) {
			return result;
		} else {
			try {
				int columnIndex = cursor.getColumnIndex("title");
				// The comparison ignores case, so "Europe" and "EUROPE" count as one section.
				boolean sectionIsTheSame = cursor.getString(columnIndex).equalsIgnoreCase(title);
				result = !sectionIsTheSame;
			}finally {
				// Stepping forward in finally returns the cursor to the bound row even if reading
				// the title throws, so setImage's later _id read uses the right row.
				cursor.moveToNext();
			}
		}
		return result;
	}
	
	private boolean isSectionSingleEntry(String title, Cursor cursor) {
		boolean result = true;
		// With no row after this one, the section holds only this entry.
		if (cursor.isAfterLast() || cursor.isLast()) {
			return result;
		} else if (!cursor.moveToNext()) {
			return result;
		} else {
			try {
				int columnIndex = cursor.getColumnIndex("title");
				String value = cursor.getString(columnIndex);
				boolean sectionIsTheSame = value.equalsIgnoreCase(title);
				result = !sectionIsTheSame;
			}finally {
				// Steps back so the cursor is again on the row being bound.
				cursor.moveToPrevious();
			}
		}
		return result;
	}
	
}

/*
 * Feeds the results of one content query to a SectionsCallback. The constructor stores the URI,
 * selection and sort order, and onCreateLoader builds a CursorLoader from them. onLoadFinished
 * passes each loaded cursor straight to the callback.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import uk.co.priraro.activity.SectionsCallback;

/**
 * Basic CursorLoader manager
 */
public class MMLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {


	Uri data_uri;
	String selection;
	String order;
	SectionsCallback callBack;
	Context context;
	
	public MMLoaderManager(Context context, SectionsCallback callBack, Uri data_uri, String selection, String order){
		this.context = context;
		this.callBack = callBack;
		this.data_uri = data_uri;
		this.selection = selection;
		this.order = order;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection returns every column, and the null selection arguments mean the
		// selection string must hold no ? placeholders.
		return new CursorLoader(context, data_uri, null, selection, null, order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Nothing here closes or keeps the cursor, and onLoaderReset drops nothing, so the
		// callback must stop using it once the loader resets.
		callBack.sectionsReceived(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}

/*
 * Details page for an issue the user is subscribed to. On view creation it starts a loader for the
 * issue's overview column and starts loading the cover. When the load finishes, the overview text
 * fills its view; the cursor is then closed and the loader destroyed, so the overview is loaded
 * once per view creation.
 */
package uk.co.priraro.activity.fragment.content;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

public class ContentSubscribedDetails extends ContentDetails implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id for the overview query.
     */
    public static final int OVERVIEW_CURSOR_ID = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_content_details, container, false);
        getLoaderManager().initLoader(OVERVIEW_CURSOR_ID, null, this);
        setImageCover(layout);
        return layout;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Region region = PreferenceUtil.getRegion(getActivity());
        // Integer.valueOf throws if issueDate is not numeric. The issue URI is built the same way
        // as for the cover.
        Uri issue = Economist.Edition.from(Integer.valueOf(issueDate), region);
        String projection[] = {"overview"};
        return new CursorLoader(getActivity(), issue, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        TextView overview = (TextView) getView().findViewById(R.id.content_on_cover_overview);
        // An empty cursor leaves the overview view unchanged.
        if (cursor.moveToFirst()) {
            int overviewIndex = cursor.getColumnIndex("overview");
            String overviewText = cursor.getString(overviewIndex);
            overview.setText(overviewText);
        }
        cursor.close();
        // Destroying the loader stops any further deliveries for this id.
        getLoaderManager().destroyLoader(OVERVIEW_CURSOR_ID);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Declared to return the base type. The date string is stored under ISSUE_DATE, where
     * ContentDetails.onCreate reads it.
     */
    public static ContentDetails newInstance(String issueDate) {
        ContentSubscribedDetails details = new ContentSubscribedDetails();
        Bundle data = new Bundle(1);
        data.putString(ISSUE_DATE, issueDate);
        details.setArguments(data);
        return details;
    }
}

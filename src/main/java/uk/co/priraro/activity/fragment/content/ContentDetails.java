/*
 * Base fragment for an issue's details page. It reads the issue date string from its arguments in
 * onCreate. It can then load the issue cover into a layout's cover image on the thread pool
 * executor, using a URI built from the date parsed as an int and the region stored in preferences.
 */
package uk.co.priraro.activity.fragment.content;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.priraro.asynctask.AsyncTaskForImageViews;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

public class ContentDetails extends EconomistFragment {

    protected static final String ISSUE_DATE = "issue_date";

    protected String issueDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueDate = getArguments().getString(ISSUE_DATE);
    }

    protected void setImageCover(View layout) {
        Uri coverUri = getCoverUri();
        ImageView coverView = (ImageView) layout.findViewById(R.id.content_details_cover);
        AsyncTaskForImageViews views = new AsyncTaskForImageViews(getActivity(), coverUri, coverView, EconomistApplication.getImageCache());
        // The thread pool executor lets cover loads run in parallel instead of on AsyncTask's
        // serial default executor.
        views.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Uri getCoverUri() {
        Region region = PreferenceUtil.getRegion(getActivity());
        // issueDate must be a decimal integer string; otherwise parseInt throws
        // NumberFormatException.
        int date = Integer.parseInt(issueDate);
        Uri edition = Economist.Edition.from(date, region);
        return Economist.Edition.coverFor(edition);
    }

}

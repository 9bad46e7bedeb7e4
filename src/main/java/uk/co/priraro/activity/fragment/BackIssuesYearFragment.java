/*
 * Lists years of back issues, newest first. Tapping a year replaces the back-issues area with a
 * BackIssuesMonthFragment for that year and adds the change to the back stack, so Back returns to
 * the year list.
 */
package uk.co.priraro.activity.fragment;

import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import android.view.View;
import android.widget.ListView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.adapter.BackIssueYearAdapter;

public class BackIssuesYearFragment extends AbstractIssuesFragment {

    public static final String TAG = "BackIssuesYearFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new BackIssueYearAdapter(getActivity(), null);
        setListAdapter(adapter);
        getListView().setDividerHeight(0);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked row's id is cast to int and passed as the year, so the yearly cursor's id
        // column has to hold the year.
        BackIssuesMonthFragment monthlyFragment = BackIssuesMonthFragment.newInstance((int) id);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.backissues_area, monthlyFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Adding the transaction to the back stack lets the back key restore this year list.
        ft.addToBackStack(null);
        commitSafely(ft);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        switchFragment();
        // Sorting by "year DESC" puts the most recent year at the top.
        return createCursorLoader(Economist.YearlyEditions.URI, null, null, null, "year DESC");
    }

    public static BackIssuesYearFragment newInstance() {
        BackIssuesYearFragment fragment = new BackIssuesYearFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getMainViewId() {
        return R.layout.fragment_back_issues_year;
    }

}

/*
 * Base list fragment for the sections of one edition. On activity creation it decides whether the
 * user has full access to the edition. It then starts a loader for the section rows with a
 * matching selection and order, and lets subclasses configure the list and pick the adapter.
 * Clicking a section queries the edition's articles and scrolls the article list fragment to the
 * first article of that section. While the fragment is resumed, a content observer on the edition
 * URI requeries the adapter's cursor; onResume registers it and onPause unregisters it.
 */
package uk.co.priraro.activity.fragment.content;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.SectionsCallback;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.EconomistUriMatcher;
import uk.co.priraro.util.MMLoaderManager;

public abstract class BaseSectionsFragment extends ListFragment implements SectionsCallback {

    /**
     * Arguments key for the sections URI. The edition id is extracted from it, and the article URI
     * is built from it by dropping "/section".
     */
    protected static final String DATA_URI = "data_uri";
    /**
     * Only _id and section_id are needed to count rows up to the start of a section.
     */
    private static final String[] PROJECTION = new String[]{"_id", "section_id"};
    protected CursorAdapter adapter;
    protected boolean userHasAccessToIssue;
    /**
     * The handler is created with the fragment, so change callbacks run on the thread that
     * constructed it. The observer requeries the current cursor so content changes appear without
     * a new load.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (adapter != null) {
                Cursor cur = adapter.getCursor();
                if (cur != null) {
                    cur.requery();
                }
                adapter.notifyDataSetChanged();
            }
            super.onChange(selfChange);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_sections, container, false);
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // Access must be known before the loader and adapter are set up, because both the query
        // and the subclass adapter choice depend on it.
        userHasAccessToIssue = getUserAccess();
        initDataLoader();
        setupSectionList();
    }

    private void setupSectionList() {
        configureSectionList();
        setupListAdapter();
    }

    private void initDataLoader() {
        final Uri dataUri = getArguments().getParcelable(DATA_URI);
        String selection = getQuerySelection();
        // With full access, no order is given. Without it, rows are ordered by access ascending.
        String order = userHasAccessToIssue ? null : "access ASC";
        // The loader callbacks object is given this fragment as its SectionsCallback.
        MMLoaderManager loadManager = new MMLoaderManager(getActivity(), this, dataUri, selection, order);
        getLoaderManager().initLoader(0, null, loadManager);
    }

    abstract protected void configureSectionList();

    abstract protected void setupListAdapter();

    private boolean getUserAccess() {
        Uri sections = getArguments().getParcelable(DATA_URI);
        long editionId = EconomistUriMatcher.extractId(Economist.Edition.NAME, sections);
        SubscriberManager manager = (SubscriberManager) getActivity().getApplication();
        // Full access comes either from a subscription or from access to this edition id.
        return manager.isSubscriber() || manager.hasAccessToEditionId(editionId);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Uri dataUri = getArguments().getParcelable(DATA_URI);
        // Every "/section" substring is removed, so "/article" can be appended to the remaining
        // base.
        String uri = dataUri.toString().replace("/section", "");

        ListFragment articles = (ListFragment) getFragmentManager().findFragmentById(R.id.content_articles);
        ListView articlesList = articles.getListView();
        // Article list positions include header views, so the first article sits right after them.
        int firstArticlePosition = articlesList.getHeaderViewsCount();
        Cursor c = null;
        try {
            int positionToSet = firstArticlePosition;
            String selection = getQuerySelection();
            String order = userHasAccessToIssue ? null : "access ASC";
            // Selection and order follow the same access rules as the article list's loader. The
            // number of rows before the first match is then used as the offset from the first
            // article.
            c = getActivity().getContentResolver().query(Uri.parse(uri + "/article"), PROJECTION, selection, null, order);
            while (c.moveToNext()) {
                // The clicked item's id is compared with each row's section_id. Example: with one
                // header and the first match at row 3, the selection becomes position 4.
                if (id == c.getInt(c.getColumnIndex("section_id"))) {
                    articlesList.setSelection(positionToSet);
                    return;
                }
                positionToSet++;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached when no article row has the clicked section id; the list goes back to its first
        // article.
        articlesList.setSelection(firstArticlePosition);
    }

    private String getQuerySelection() {
        String selection = "";
        if (userHasAccessToIssue) {
            // Full access restricts rows to access>0. Without it, no access filter is added.
            selection += "access>0";
        }
        return selection;
    }

    @Override
    public void onResume() {
        // Requerying on resume picks up changes made while the observer was unregistered.
        if (adapter != null) {
            Cursor cur = adapter.getCursor();
            if (cur != null) {
                cur.requery();
            }
            adapter.notifyDataSetChanged();
        }
        registerObserver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterObserver();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void unregisterObserver() {
        try {
            // Any throwable is swallowed, so pausing continues whatever the resolver throws.
            getActivity().getContentResolver().unregisterContentObserver(observer);
        } catch (Throwable e) {
        }
    }

    private void registerObserver() {
        try {
            // notifyForDescendants is true, so changes to URIs below the edition URI also trigger
            // the observer.
            getActivity().getContentResolver().registerContentObserver(getEditionUri(), true, observer);
        } catch (Throwable e) {
        }
    }

    protected Uri getEditionUri() {
        Uri sections = getArguments().getParcelable(DATA_URI);
        long editionId = EconomistUriMatcher.extractId(Economist.Edition.NAME, sections);
        // Example: an extracted edition id of 42 gives the section-edition base URI with /42
        // appended.
        return ContentUris.withAppendedId(Economist.SectionEdition.URI, editionId);
    }

    @Override
    public void sectionsReceived(Cursor data) {
        // Cursors without a title column are ignored. swapCursor hands back the previous cursor
        // rather than closing it.
        if (data != null && data.getColumnIndex("title") != -1) {
            adapter.swapCursor(data);
            adapter.notifyDataSetChanged();
            // The first row is checked only when nothing is checked yet, so an existing choice
            // survives reloads.
            if (getListView().getCheckedItemPosition() == ListView.INVALID_POSITION) {
                getListView().setItemChecked(0, true);
            }
        }
    }
}

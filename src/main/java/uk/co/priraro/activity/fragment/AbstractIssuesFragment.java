/*
 * Base list fragment that inflates a subclass layout and shows a loading view until data arrives.
 * The layout holds a ViewSwitcher, and each finished cursor load swaps the new cursor into the
 * subclass-created adapter and moves the switcher to its next child. Resuming requeries the
 * current cursor. Subclasses must create the adapter before their loader delivers results, because
 * onLoadFinished uses it without a null check.
 */
package uk.co.priraro.activity.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import uk.co.priraro.R;
import uk.co.priraro.application.SubscriberManager;

public abstract class AbstractIssuesFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {
  protected static final String URI = "uri";

  protected abstract int getMainViewId();

  protected ViewSwitcher switcher;
  protected SimpleCursorAdapter adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
    View view = inflater.inflate(getMainViewId(), container, false);
    // The switcher must exist in the main layout under getViewSwitcherId, or later calls on it
    // fail.
    switcher = (ViewSwitcher) view.findViewById(getViewSwitcherId());
    onRegisterForContextMenu();
    onInflate(view);
    return view;
  }

  @Override
  public void onResume() {
    // Refreshes existing data on every resume; does nothing before the first load supplies a
    // cursor.
    update();
    super.onResume();
  }

  protected void onInflate(View v) {
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    adapter.swapCursor(data);
    // Advances the switcher, normally from the loading child to the list.
    switcher.showNext();
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    adapter.swapCursor(null);
  }

  protected int getViewSwitcherId() {
    return R.id.view_switcher;
  }

  protected int getFragmentId() {
    return R.id.list_content;
  }

  protected void switchFragment() {
    // Steps back only when the list child is showing, so repeated calls don't move past the
    // loading view.
    if (switcher.getCurrentView().getId() == getFragmentId()) {
      switcher.showPrevious();
    }
  }

  protected CursorLoader createCursorLoader(Uri contentUri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return new CursorLoader(getActivity(), contentUri, projection, selection, selectionArgs,
        sortOrder);
  }

  protected CursorLoader createCursorLoader(Uri contentUri, String[] projection, String selection,
      String[] selectionArgs) {
    return new CursorLoader(getActivity(), contentUri, projection, selection, selectionArgs, null);
  }

  protected CursorLoader createCursorLoader(Uri contentUri) {
    return new CursorLoader(getActivity(), contentUri, null, null, null, null);
  }

  protected void update() {
    if (adapter != null && adapter.getCursor() != null) {
      adapter.getCursor().requery();
      adapter.notifyDataSetChanged();
    }
  }

  protected String getUriFromArguments() {
    // Expects the "uri" argument to have been set when the fragment was created.
    return getArguments().getString(URI);
  }

  protected Uri toUri(String str) {
    return Uri.parse(str);
  }

  protected ContentResolver getContentResolver() {
    return getActivity().getContentResolver();
  }

  protected void showDialog(int dialogId) {
    getActivity().showDialog(dialogId);
  }

  protected Context getApplicationContext() {
    return getActivity().getApplicationContext();
  }

  protected SubscriberManager getSubscriberManager() {
    // The cast requires the application object to implement SubscriberManager; otherwise it throws
    // ClassCastException.
    return (SubscriberManager) getApplicationContext();
  }

  protected void onRegisterForContextMenu() {
  }

  protected void commitSafely(FragmentTransaction trans) {
    // An IllegalStateException from commit, such as after state has been saved, is swallowed and
    // the transaction is not applied.
    try {
      trans.commit();
    } catch (IllegalStateException ex) {
    }
  }
}

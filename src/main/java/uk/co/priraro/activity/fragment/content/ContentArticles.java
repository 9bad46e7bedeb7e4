/*
 * List fragment showing the articles of one edition, loaded by a CursorLoader on the edition's
 * section URI, with a spacer header and footer. Each load first records which section every row
 * belongs to, then swaps the cursor into the adapter. In dual-pane layouts, touches and finished
 * scrolls ask a SectionSelectionUpdater to update the sections list. Tapping a readable article
 * shows a loading dialog and opens the article 500 ms later; otherwise a subscriber warning
 * appears. While the fragment is resumed, a content observer requeries the cursor and a purchase
 * broadcast finishes the activity.
 */
package uk.co.priraro.activity.fragment.content;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.adapter.ContentArticlesAdapter;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.EconomistUriMatcher;

public class ContentArticles extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Must match the key that newInstance writes.
	 */
	private static final String DATA_URI = "data_uri";

	private ContentArticlesAdapter adapter;

	/**
	 * Refilled on every load and handed to the selection updater.
	 */
	private final ArticleSectionPositionFinder sectionPositionFinder = new ArticleSectionPositionFinder();

	/**
	 * Only set in dual-pane mode. The touch and scroll listeners that call it are attached only
	 * there, and onResume checks it for null.
	 */
	private SectionSelectionUpdater selectionUpdater;

	private final Handler handler = new Handler();

	private DialogFragment progressDialogFragment;

	private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the purchase action closes the hosting activity.
			getActivity().finish();
		}
	};

	private final ContentObserver observer = new ContentObserver(new Handler()) {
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

	private final View.OnTouchListener updateSectionSelectorOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			selectionUpdater.update();
			// Returning false lets the list still handle the touch itself.
			return false;
		}
	};

	private final AbsListView.OnScrollListener updateSectionSelectorOnScrollFinished = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			// Updates run once scrolling stops, not on every scroll callback.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				selectionUpdater.update();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// not used
		}
	};

	/**
	 * Decides both the loader's selection and order and what the adapter allows, so it is set
	 * before either is created.
	 */
	private boolean userHasFullAccessToIssue = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_content_articles, container, false);
	}

	@Override
	public void onActivityCreated(Bundle inState) {
		super.onActivityCreated(inState);
		setSubscriptionStatus();
		setupListView();
		setupListAdapter();
		getLoaderManager().initLoader(0, null, this);
		initLoadingDialog();
	}

	private void initLoadingDialog() {
		progressDialogFragment = new LoadingDialog();
		progressDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
		// The dialog cannot be cancelled by the user; onPause dismisses it if it is visible.
		progressDialogFragment.setCancelable(false);
	}

	/** The fragment manager recreates a dialog fragment from its class: a public static one. */
	public static class LoadingDialog extends DialogFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.article_progress_dialog, container, false);
			// A transparent window background leaves only the inflated layout visible.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			return view;
		}
	}

	private void setSubscriptionStatus() {
		Uri sections = getArguments().getParcelable(DATA_URI);
		long editionId = EconomistUriMatcher.extractId(Economist.Edition.NAME, sections);
		// The application context must implement SubscriberManager, or the cast throws
		// ClassCastException.
		SubscriberManager subscriptionManager = (SubscriberManager) getActivity().getApplicationContext();
		userHasFullAccessToIssue = subscriptionManager.isSubscriber() || subscriptionManager.hasAccessToEditionId(editionId);
	}

	private void setupListView() {
		ListView list = getListView();
		list.setEmptyView(getActivity().findViewById(android.R.id.empty));
		list.setSelector(R.drawable.one_pixel_transparent);
        list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// The same layout serves as a non-selectable footer and header. The header shifts every
		// list position by one, and this is subtracted before positions reach the adapter or the
		// article intent.
		View emptyView = getLayoutInflater(null).inflate(R.layout.header_footer_content_articles, list, false);
		list.addFooterView(emptyView, null, false);
		list.addHeaderView(getLayoutInflater(null).inflate(R.layout.header_footer_content_articles, list, false), null, false);
		if (((Content) getActivity()).isDualPane()) {
			setupSectionSelectorUpdates(list);
		}
	}

	private void setupSectionSelectorUpdates(ListView list) {
		ContentSections sections = (ContentSections) getFragmentManager().findFragmentById(R.id.content_sections);
		selectionUpdater = new SectionSelectionUpdater(this, sections, sectionPositionFinder);
		list.setOnTouchListener(updateSectionSelectorOnTouch);
		list.setOnScrollListener(updateSectionSelectorOnScrollFinished);
	}

	private void setupListAdapter() {
		String issueDate = ((Content) getActivity()).getIssueDate();
		adapter = new ContentArticlesAdapter(getActivity(), issueDate, userHasFullAccessToIssue);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(final ListView list, View v, final int position, final long id) {
		super.onListItemClick(list, v, position, id);
		// The position still includes the header here; userHasAccessToArticle converts it.
		if (userHasAccessToArticle(list, position)) {
			progressDialogFragment.show(getFragmentManager(), "loading");
			Handler handle = new Handler();
			try {
				// list, position and id are final so the delayed runnable can capture them.
				handle.postDelayed(new Runnable() {
					@Override
					public void run() {
						openArticle(list, position, id);
					}
				}, 500L);
			} catch (Exception ex) {
			}
		} else {
			showSubscriberContentWarningDialog();
		}
	}

	private void showSubscriberContentWarningDialog() {
		DialogManager.ActivityFragmentStatus activityFragmentStatus = (DialogManager.ActivityFragmentStatus) getActivity();
		DialogManager dialogManager = new DialogManager(getActivity(), getFragmentManager(), activityFragmentStatus);
		dialogManager.showSubscriberContentWarning();
	}

	private boolean userHasAccessToArticle(ListView list, int position) {
		// Example: list position 3 with one header asks the adapter about row 2.
		return adapter.hasAccessToArticle(position - list.getHeaderViewsCount());
	}

	private void openArticle(ListView list, int position, long id) {
		Uri dataUri = getArguments().getParcelable(DATA_URI);
		// Example: article id 17 gives the data URI with /17 appended.
		Uri articleUri = Uri.withAppendedPath(dataUri, Long.toString(id));
		Intent intent = new Intent(Intent.ACTION_VIEW, articleUri);
		intent.putExtra("uk.co.priraro.Extra.ARTICLE_ID_EXTRA", id);
		// Zero-based cursor row, with the header excluded.
		intent.putExtra("uk.co.priraro.Extra.POSITION_EXTRA", position - list.getHeaderViewsCount());
        intent.putExtra("Table of contents", true);
		startActivity(intent);
	}

	private void registerObserver() {
		// onCreateLoader and onResume both register; onPause unregisters once.
		getActivity().getContentResolver().unregisterContentObserver(observer);
		getActivity().getContentResolver().registerContentObserver(getEditionUri(), true, observer);
	}

	private Uri getEditionUri() {
		Uri sections = getArguments().getParcelable(DATA_URI);
		long editionId = EconomistUriMatcher.extractId(Economist.Edition.NAME, sections);
		return ContentUris.withAppendedId(Economist.SectionEdition.URI, editionId);
	}

	@Override
	public void onPause() {
		getActivity().getContentResolver().unregisterContentObserver(observer);
		// This pairs with registerReceiver in onResume. Unregistering a receiver that is not
		// registered throws.
		getActivity().unregisterReceiver(purchaseReceiver);
		if (progressDialogFragment.isVisible()) {
			// Allowing state loss avoids an exception if the state has already been saved.
			progressDialogFragment.dismissAllowingStateLoss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		getActivity().registerReceiver(purchaseReceiver, new IntentFilter("uk.co.priraro.PURCHASE_RECEIVER_ACTION"));
		if (adapter != null) {
			Cursor cur = adapter.getCursor();
			if (cur != null) {
				// Requerying catches content changes made while the observer was unregistered.
				cur.requery();
			}
			adapter.notifyDataSetChanged();
		}
		registerObserver();
		super.onResume();
		// In dual-pane mode, the section highlight is synced 300 ms after resuming, posted to the
		// fragment's handler.
		if (selectionUpdater != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					selectionUpdater.update();
				}
			}, 300);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Registering here as well as in onResume is safe because registerObserver unregisters
		// first.
		registerObserver();
		String selection = null;
		String order = null;
		// Full access shows only rows with access>0 in provider order. Otherwise all rows show,
		// ordered by access ascending.
		if (userHasFullAccessToIssue) {
			selection = "access>0";
		} else {
			order = "access ASC";
		}
		// A null projection returns all columns, including the section_id that the section finder
		// reads.
		return new CursorLoader(getActivity(), getEditionUri(), null, selection, null, order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Section indices are computed before the cursor is swapped in; find puts the cursor back
		// at its original position.
		sectionPositionFinder.find(data);
		adapter.swapCursor(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter lets go of the loader's cursor when the loader is reset.
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The data URI is stored in the arguments, where onActivityCreated and the other helpers read
	 * it.
	 */
	public static ContentArticles newInstance(Uri dataUri) {
		ContentArticles f = new ContentArticles();
		Bundle args = new Bundle();
		args.putParcelable(DATA_URI, dataUri);
		f.setArguments(args);
		return f;
	}

}

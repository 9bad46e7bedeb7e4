/*
 * Lists a section's articles that have audio so the user can add them to a playlist or remove
 * them, using the base fragment's loader and switcher flow. The section URI passed to newInstance
 * is rewritten into an article URI. The edition id taken from it decides subscriber access, which
 * filters the query and tells the adapter whether the user is a subscriber. A header checkbox sets
 * the playlist flag for every audio article in the edition. A content observer, registered only
 * while resumed, requeries the list when articles change. The done button moves the enclosing tab
 * host to the next tab.
 */
package uk.co.priraro.activity.fragment;

import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.adapter.ArticleAdapter;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.view.EcoBoldText;

public class AudioPlaylistEdit extends AbstractIssuesFragment {

	private boolean hasAccess = false;

	public static AudioPlaylistEdit newInstance(String sectionUri) {
		AudioPlaylistEdit frag = new AudioPlaylistEdit();
		Bundle args = new Bundle();
		// Swaps the section name segment for the article name, so the loader queries articles
		// under the same path.
		args.putString(URI, sectionUri.replace(Economist.Section.NAME,
				Economist.Article.NAME));
		frag.setArguments(args);
		return frag;
	}

	private ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			update();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		getContentResolver().registerContentObserver(Economist.Article.URI,
				true, observer);
	}

	@Override
	public void onPause() {
		getContentResolver().unregisterContentObserver(observer);
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// hasAccess is set before the adapter is built because the adapter's isSubscriber override
		// reads it. The loader starts last, once the switcher views and adapter exist.
		Uri editionUri = getEditionUriFromArgumentsSectionUri();

		hasAccess = getSubscriberManager().hasAccessToEditionUriWithId(
				editionUri);
		super.onActivityCreated(savedInstanceState);
		setAllCheckbox();
		setDoneButton();
		setListAdapter();
		getLoaderManager().initLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Combines the access filter with the audio filter; a subscriber gets "access>0 AND audio
		// NOT NULL and section_audio_status>=0".
		String stringUri = getUriFromArguments();
		String selection = getSelectionAccess();
		selection = addToSelection(selection);
		return createCursorLoader(toUri(stringUri), null, selection, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
	}

	@Override
	protected int getMainViewId() {
		return R.layout.fragment_audio;
	}

	protected boolean isPlaylist() {
		return false;
	}

	protected boolean isPlaylistEditMode() {
		return true;
	}

	protected void save() {
		// Requires the hosting activity's parent to be a TabActivity; moves from the current tab
		// to the next one, for example tab 0 to tab 1.
		TabActivity activity = (TabActivity) getActivity().getParent();
		TabHost tabHost = activity.getTabHost();
		if (tabHost != null) {
			int currentTab = tabHost.getCurrentTab() + 1;
			tabHost.setCurrentTab(currentTab);
		}
	}

	private void setAllCheckbox() {
		((EcoBoldText) switcher
				.findViewById(R.id.list_item_section_head_checkbox_txt))
				.setText(R.string.list_item_playlist_head_checkbox_txt);
		final CheckBox cb = (CheckBox) switcher
				.findViewById(R.id.list_item_section_head_checkbox);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAllArticle(cb.isChecked());
			}
		});
	}

	private void setDoneButton() {
		Button btn = (Button) switcher.findViewById(R.id.list_footer_button);
		btn.setText(R.string.list_item_playlist_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void setListAdapter() {
		adapter = new ArticleAdapter(getActivity(), null,
				isPlaylistEditMode(), isPlaylist()) {

			@Override
			protected boolean isSubscriber() {
				return hasAccess;
			}

			@Override
			protected Context getContext() {
				return getActivity();
			}
		};

		setListAdapter(adapter);
	}

	protected String getSelectionAccess() {

		Uri editionUri = getEditionUriFromArgumentsSectionUri();

		// Also refreshes hasAccess, so each loader creation rechecks access.
		hasAccess = ((SubscriberManager) getActivity()
				.getApplicationContext()).hasAccessToEditionUriWithId(
				editionUri);

		String selectionAccess = "access<2";

		if (hasAccess) {
			selectionAccess = "access>0";
		}
		return selectionAccess;
	}

	private Uri getEditionUriFromArgumentsSectionUri() {
		Uri sectionUri = toUri(getUriFromArguments());
		// The edition id is the second path segment; for a path "/article/42" it is "42", which is
		// appended to the edition URI.
		String editionId = sectionUri.getPathSegments().get(1);
		String stringUri = Economist.Edition.URI.buildUpon()
				.appendPath(editionId).build().toString();

		return toUri(stringUri);
	}

	protected String addToSelection(String selection) {
		return selection + " AND audio NOT NULL and section_audio_status>=0";
	}

	protected void updateAllArticle(boolean isChecked) {
		// A checked box writes 1 and an unchecked box writes 0.
		int playlistStatus = 0;
		if (isChecked) {
			playlistStatus = 1;
		}
		ContentValues cv = new ContentValues();
		cv.put("playlist_status", playlistStatus);

		Uri sectionUri = toUri(getUriFromArguments());
		String editionId = sectionUri.getPathSegments().get(1);

		// Applies to every audio article in sections of this edition whose audio_status is at
		// least 5, not just the shown section. The registered observer then triggers a requery.
		String selection = "audio NOT NULL and section_id in (select _id from section where edition_id = "
				+ editionId + " and audio_status >=5 )";
		getContentResolver().update(Economist.Article.URI, cv, selection, null);
	}
}

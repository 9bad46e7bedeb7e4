/*
 * Section list shown next to the article list. It is a single-choice list with a non-selectable
 * footer, and the adapter depends on whether the user has full access to the edition. A public
 * method checks a given section and scrolls to it when needed.
 */
package uk.co.priraro.activity.fragment.content;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import uk.co.priraro.R;
import uk.co.priraro.activity.adapter.ContentSectionsBasicAdapter;
import uk.co.priraro.activity.adapter.ContentSectionsFullAccessAdapter;

public class ContentSections extends BaseSectionsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_content_sections, container, false);
	}

	@Override
	protected void configureSectionList() {
		ListView list = getListView();
		list.setSelector(R.drawable.one_pixel_transparent);
        list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// Single choice lets the checked item mark the current section.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setHeaderDividersEnabled(false);
		// The base class calls configureSectionList before setupListAdapter, so the footer is
		// added before the adapter is set.
		addFooter();
	}

	private void addFooter() {
		ListView list = getListView();
		View emptyItem = getLayoutInflater(null).inflate(R.layout.footer_content_sections, list, false);
		list.addFooterView(emptyItem, null, false);
	}

	@Override
	protected void setupListAdapter() {
		if (userHasAccessToIssue) {
			adapter = new ContentSectionsFullAccessAdapter(getActivity());
		} else {
			adapter = new ContentSectionsBasicAdapter(getActivity());
		}
		setListAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static ContentSections newInstance(Uri dataUri) {
		ContentSections f = new ContentSections();
		Bundle args = new Bundle();
		args.putParcelable(DATA_URI, dataUri);
		f.setArguments(args);
		return f;
	}

	public void setHighlightedSection(int position) {
		ListView listView = getListView();
		listView.setItemChecked(position, true);
		// Scrolls only when the position is not well inside the visible range. Example: with items
		// 2 to 8 visible, positions 3 to 7 stay put, while 2 or 8 scroll.
		if (((listView.getLastVisiblePosition() - 1) < position) || ((listView.getFirstVisiblePosition() + 1) > position)) listView.smoothScrollToPosition(position);
	}
}

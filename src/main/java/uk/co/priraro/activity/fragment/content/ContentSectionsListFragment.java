/*
 * Section list shown as a panel over the content. Tapping the surrounding container, or picking a
 * section, asks the Content activity to hide the panel. A pick first lets the base class scroll
 * the article list to that section. It uses one adapter type whatever the user's access and adds
 * no footer.
 */
package uk.co.priraro.activity.fragment.content;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.adapter.ContentSectionsListAdapter;

public class ContentSectionsListFragment extends BaseSectionsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sections_title_list, container, false);
		// Clicks that land on the container itself, outside the list rows, hide the panel.
		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.sectionlist_container);
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Content) getActivity()).hideSectionsFragment();
			}
		});
		return view;
	}

	@Override
	protected void configureSectionList() {
		ListView list = getListView(); // android.R.id.list
		list.setSelector(R.drawable.one_pixel_transparent);
        list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setHeaderDividersEnabled(false);
	}

	@Override
	protected void setupListAdapter() {
		adapter = new ContentSectionsListAdapter(getActivity());
		setListAdapter(adapter);
	}

	public static ContentSectionsListFragment newInstance(Uri dataUri) {
		ContentSectionsListFragment f = new ContentSectionsListFragment();
		Bundle args = new Bundle();
		args.putParcelable(DATA_URI, dataUri);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The base click runs first, so the article list is scrolled before the panel is hidden.
		super.onListItemClick(l, v, position, id);
		((Content) getActivity()).hideSectionsFragment();
	}
}

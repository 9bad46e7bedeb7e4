/*
 * Keeps a list of option selectors, of which at most one is marked selected, and lets subclasses
 * fill it from their layout. A subclass calls addNewSelector for each option while building its
 * view. A click on a selector broadcasts that option's action inside the app package and then
 * selects it. The chosen index is saved in the instance state and reapplied in onActivityCreated,
 * once the view and its selectors exist.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.EconomistFragment;

public abstract class OptionsFragment extends EconomistFragment {

	/**
	 * Indexed by option position. addNewSelector appends, so positions must be added in order 0,
	 * 1, 2 for an index to match its selector.
	 */
	private final ArrayList<FragmentSelector> options = new ArrayList<FragmentSelector>(3);
	/**
	 * Stays -1 until an option is picked, and unselect treats -1 as nothing to clear.
	 */
	private int currentSelection = DEFAULT_UNSELECTED_OPTION;

	protected static final int DEFAULT_UNSELECTED_OPTION = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		restoreSelectedOption(savedInstanceState);
	}

	private void restoreSelectedOption(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentSelection = savedInstanceState.getInt("fragment_selection");

			if (currentSelection != DEFAULT_UNSELECTED_OPTION) {
				select(currentSelection);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fragment_selection", currentSelection);
	}

	public void select(int position) {
		unselect(currentSelection);
		options.get(position).setSelected(true);
		currentSelection = position;
	}

	public void unselect(int position) {
		if (position != DEFAULT_UNSELECTED_OPTION) {
			options.get(position).setSelected(false);
		}
	}

	protected int getCurrentSelection() {
		return currentSelection;
	}

	protected void broadcastAction(String action) {
		Intent activityBroadcast = new Intent();
		activityBroadcast.setAction(action);
		activityBroadcast.setPackage("uk.co.priraro");
		context.sendBroadcast(activityBroadcast);
	}

	protected final void addNewSelector(View layout, final String action, final int position, int fragmentId, int drawableId, int title, int description) {
		FragmentSelector selector = (FragmentSelector) layout.findViewById(fragmentId);
		selector.setContent(title, description, drawableId);

		selector.findViewById(R.id.fragment_selector).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				broadcastAction(action);
				select(position);
			}
		});

		// When the view is rebuilt, an existing position is replaced rather than appended.
		if (position < options.size()) {
			options.set(position, selector);
		} else {
			options.add(selector);
		}
	}
}

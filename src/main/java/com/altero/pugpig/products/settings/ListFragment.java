/*
 * Shows the settings menu as a list. The host activity must implement Callbacks, which supply the
 * menu and receive the id of a chosen item. onAttach stores the callbacks before onCreate builds
 * the adapter over the menu's list, and dataChanged and setActivatedPosition rely on that adapter.
 * Rows are styled by item type, and only cells can be clicked. On tablets the activated row is
 * drawn as selected, and its index survives recreation through the saved state.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

import java.util.List;

public class ListFragment extends androidx.fragment.app.ListFragment {
  private static final String STATE_ACTIVATED_POSITION = "activated_position";

  /**
   * Index of the highlighted row in the menu list. It stays INVALID_POSITION until a row is
   * clicked, restored or matched by id.
   */
  private int mActivatedPosition = ListView.INVALID_POSITION;
  private boolean mTwoPane;

  private Callbacks mCallbacks = null;

  private ArrayAdapter<SettingsMenu.Item> adapter = null;

  public ListFragment() {
    // Two-pane mode is fixed when the fragment is constructed. It decides whether the activated
    // row is drawn selected and whether clicking it again is ignored.
    mTwoPane = PPTheme.isTablet();
  }

  /**
   * An INVALID_POSITION argument keeps the old index but still reapplies the selection. The item
   * is marked unchecked, so the highlight comes from getView comparing each row with
   * mActivatedPosition after notifyDataSetInvalidated forces a redraw.
   */
  private void setActivatedPosition(int position) {
    if (position != ListView.INVALID_POSITION) {
      mActivatedPosition = position;
    }

    getListView().setItemChecked(mActivatedPosition, false);
    getListView().setSelection(mActivatedPosition);
    getListView().setSelected(true);

    adapter.notifyDataSetInvalidated();
  }

  public void dataChanged() {
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getListView().setDivider(null);
    getListView().setDividerHeight(0);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    if (!(context instanceof Callbacks))
      throw new IllegalStateException("Activity must implement fragment's callbacks.");

    mCallbacks = (Callbacks) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The adapter wraps the menu's own list, so a change to that list appears after dataChanged
    // without building a new adapter. Without callbacks, no adapter is set.
    if (mCallbacks != null) {
            adapter = new ArrayAdapter<SettingsMenu.Item>(
                getActivity(),
                R.layout.settings_list_item,
                R.id.settings_text_label,
                mCallbacks.menuItems().list()) {

            @Override
            public boolean isEnabled(int position) {
              return getItem(position).type.equals(SettingsMenu.ItemType.cell);
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
              // Example: with mActivatedPosition 3, row 3 is styled selected only on a tablet; on
              // a phone every cell is styled unselected.
              boolean selectedItem = (position == mActivatedPosition) && mTwoPane;

              // The cast requires the root of settings_list_item to be a SettingsListItem.
              SettingsListItem view = (SettingsListItem)super.getView(position, convertView, parent);

              PPTheme theme = PPTheme.currentTheme();
              int backgroundColor = theme.colorForKey("Settings.BackgroundColor");

              switch(getItem(position).type) {
                case subheader:
                  theme.styleTextViewWithName(view.textLabel(), "Settings.Menu.Subtitle", 16, backgroundColor);

                  break;

                case header:
                  theme.styleTextViewWithName(view.textLabel(), "Settings.Menu.Header", 32, backgroundColor);
                  break;

                case cell:
                  theme.styleSettingsMenuItems(view, selectedItem, position);
                  break;
              }
              return view;
            }
          };

          setListAdapter(adapter);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    mCallbacks = null;
  }

  @Override
  public void onListItemClick(@NonNull ListView listView, View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);

    // Removes the offset added by list header views, so position becomes an index into the menu
    // list.
    position -= getListView().getHeaderViewsCount();

    // In two-pane mode, clicking the item already shown does nothing, so the same detail is not
    // opened again.
    if (mTwoPane && position == mActivatedPosition) {
      return;
    }

    if (mCallbacks != null) {
      // get(int) returns null past the end of the menu, so such a click notifies nothing but still
      // moves the highlight.
      SettingsMenu.Item detailItem = mCallbacks.menuItems().get(position);
      if (detailItem != null) {
        mCallbacks.onItemSelected(detailItem.id);
      }
    }

    setActivatedPosition(position);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a real selection is saved. onViewCreated restores it when the key is present.
    if (mActivatedPosition != ListView.INVALID_POSITION)
      outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
      setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
    }
  }

  public void setActivateOnItemClick(boolean activateOnItemClick) {
    getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
  }

  /**
   * Activates the first row whose id equals itemId, for example "settings_privacy" at index 4
   * activates row 4. A null id, missing callbacks or menu, or no match leaves the selection
   * unchanged.
   */
  public void setActivatedItemId(String itemId) {
    if (itemId == null || mCallbacks == null) return;

    SettingsMenu menu = mCallbacks.menuItems();

    if (menu == null) return;

    List<SettingsMenu.Item> items = menu.list();

    for (int i = 0; i < items.size(); i++) {
      SettingsMenu.Item menuItem = items.get(i);

      if (itemId.equals(menuItem.id)) {
        setActivatedPosition(i);
        break;
      }
    }
  }
}

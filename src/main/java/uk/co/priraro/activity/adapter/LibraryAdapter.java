/*
 * Shows one list row per LibraryModel, filling a heading view and a link view from the item at
 * that position; rows are inflated only when the list has none to reuse.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.priraro.R;
import uk.co.priraro.xml.model.LibraryModel;

/**
 * One row per external library: its heading and its link.
 */
public class LibraryAdapter extends ArrayAdapter<LibraryModel> {

    public LibraryAdapter(Context context, List<LibraryModel> libraries) {
        super(context, R.layout.external_lib_list_item, libraries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has this layout, so only missing rows are inflated; attachToRoot
        // is false because the list adds the returned row itself.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.external_lib_list_item, parent, false);
        }
        LibraryModel library = getItem(position);
        ((TextView) row.findViewById(R.id.ext_lib_heading)).setText(library.heading);
        ((TextView) row.findViewById(R.id.lib_url)).setText(library.url);
        return row;
    }
}

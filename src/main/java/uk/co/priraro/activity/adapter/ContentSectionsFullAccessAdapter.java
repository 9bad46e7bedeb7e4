/*
 * Binds the full-access sections list by mapping the "title" column to the section title view
 * through SimpleCursorAdapter, and shows a subscribed header title above the first row only.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.priraro.R;

public class ContentSectionsFullAccessAdapter extends SimpleCursorAdapter {

    private static final String[] CURSOR_COLUMNS = {
        "title"
    };

    private static final int[] VIEW_IDS = {
        R.id.content_section_title
    };

    private static final int NO_FLAGS = 0;

    public ContentSectionsFullAccessAdapter(Context context) {
        super(context, R.layout.list_item_content_section, null, CURSOR_COLUMNS, VIEW_IDS, NO_FLAGS);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Runs after the superclass has bound the title, whether the view is new or recycled.
        setupSectionHeaderTitle(position, view);

        return view;
    }

    private void setupSectionHeaderTitle(int position, View view) {
        TextView headerTitle = (TextView) view.findViewById(R.id.content_section_header_title);

        if (position == 0) {
            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.setText(R.string.content_section_header_title_subscribed);
        } else {
            // Hiding the header at other positions clears one left on a recycled view from row 0.
            headerTitle.setVisibility(View.GONE);
        }
    }

}

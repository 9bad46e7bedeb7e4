package uk.co.priraro.activity.adapter;

import android.content.Context;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import uk.co.priraro.R;

/**
 * Section titles of the overlay list, the same for every access level. The cursor arrives later
 * through swapCursor.
 */
public class ContentSectionsListAdapter extends SimpleCursorAdapter {

    private static final String[] CURSOR_COLUMNS = {
        "title"
    };

    private static final int[] VIEW_IDS = {
        R.id.content_section_title
    };

    public ContentSectionsListAdapter(Context context) {
        super(context, R.layout.list_item_content_section, null, CURSOR_COLUMNS, VIEW_IDS, 0);
    }
}

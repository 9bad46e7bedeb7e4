/*
 * Binds a contents list of sections grouped by the "basic" column, showing each row's title,
 * header titles, and a bottom fade at the border between the groups. When a cursor is swapped in,
 * its rows are scanned once to find where the "basic" value first changes. The two positions found
 * there decide which rows show the first or second header title and which row shows the fade.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.priraro.R;

public class ContentSectionsBasicAdapter extends CursorAdapter {

    /**
     * Both positions are recomputed on each non-null swapCursor and stay 0 until then.
     */
    private int lastBasicStatusPosition;
    private int firstNonBasicStatusPosition;

    public ContentSectionsBasicAdapter(Context context) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            int oldPosition = cursor.getPosition();
            // The scan starts before the first row so that moveToNext visits row 0; the old
            // position is restored before the cursor goes to the superclass.
            cursor.moveToPosition(-1);

            findBasicStatusBorderPosition(cursor);

            cursor.moveToPosition(oldPosition);
        }

        return super.swapCursor(cursor);
    }

    private void findBasicStatusBorderPosition(Cursor cursor) {
        lastBasicStatusPosition = 0;
        firstNonBasicStatusPosition = 0;
        // Starting at 1 treats rows with basic 1 as the leading group. Example: values 1,1,0,0
        // give last=1 and first non-basic=2; a row 0 value of 0 gives -1 and 0; if no value
        // changes, both stay 0.
        int previousBasicStatus = 1;

        int currentBasicStatus;
        while (cursor.moveToNext()) {
            currentBasicStatus = cursor.getInt(cursor.getColumnIndex("basic"));
            if (previousBasicStatus != currentBasicStatus) {
                lastBasicStatusPosition = cursor.getPosition() - 1;
                firstNonBasicStatusPosition = cursor.getPosition();
                // Only the first change is recorded; any later change is ignored.
                break;
            }
            previousBasicStatus = currentBasicStatus;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_content_section, null, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindSectionTitle(view, cursor);

        int position = cursor.getPosition();
        bindHeaderTitle(view, position);

        setHeaderAreaBottomFadeVisibility(view, position);
    }

    private void bindHeaderTitle(View view, int position) {
        TextView headerTitle = (TextView) view.findViewById(R.id.content_section_header_title);

        // Row 0 always gets a header, and bindHeaderTitleText tests position 0 first, so when
        // firstNonBasicStatusPosition is also 0 the first header title wins.
        if (position == 0 || position == firstNonBasicStatusPosition) {
            headerTitle.setVisibility(View.VISIBLE);

            bindHeaderTitleText(position, headerTitle);
        } else {
            headerTitle.setVisibility(View.GONE);
        }
    }

    private void bindHeaderTitleText(int position, TextView headerTitle) {
        if (position == 0) {
            headerTitle.setText(R.string.content_section_header_title_unsubscribed);
        } else {
            headerTitle.setText(R.string.content_section_second_header_title);
        }
    }

    private void setHeaderAreaBottomFadeVisibility(View view, int position) {
        View bottomFade = view.findViewById(R.id.header_content_sections_unsubscribed_bottom_fade);
        // The fade shows on a single row; every other row hides it, which clears the fade from
        // recycled views.
        if (position == lastBasicStatusPosition) {
            bottomFade.setVisibility(View.VISIBLE);
        } else {
            bottomFade.setVisibility(View.GONE);
        }
    }

    private void bindSectionTitle(View view, Cursor cursor) {
        TextView sectionTitleField = (TextView) view.findViewById(R.id.content_section_title);
        int titleColumnIndex = cursor.getColumnIndex("title");
        String sectionTitle = cursor.getString(titleColumnIndex);

        sectionTitleField.setText(sectionTitle);
    }

}

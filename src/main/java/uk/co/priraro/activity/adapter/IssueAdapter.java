/*
 * Feeds a gallery of issue covers from a cursor of editions, caps the item count at a preference,
 * and recycles item views through a view holder. For each position, getView moves the cursor to
 * that row and sets the caption to the formatted publication date. It then loads the cover
 * asynchronously, dims the cover while it is touched, and sets a pin progress button from download
 * and access state. The position-based getters also move the shared cursor and leave it on the row
 * they read. resetAlphaedView restores full opacity on the last cover dimmed by a touch.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.asynctask.AsyncTaskForImageViews;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.view.PinProgressButton;
import uk.co.priraro.xml.model.Region;

public class IssueAdapter extends SimpleCursorAdapter {

    private static final String[] FROM = new String[] {};
    private static final int[] TO = new int[] {};
    private LayoutInflater inflater;
    private Context context;
    /**
     * Last cover dimmed by a touch-down, kept so resetAlphaedView can restore it; it is null after
     * a reset.
     */
    private View alphaedView;

    public IssueAdapter(Context context, Cursor c, boolean isSubscriber) {
        super(context, R.layout.gallery_item_issue_cover, c, FROM, TO, 0);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Example: 30 editions with a preference of 12 give 12, 5 editions give 5, and a null
        // cursor gives 0.
        int cursorCount = 0;

        if (this.getCursor() != null) {
            cursorCount = this.getCursor().getCount();
        }

        int prefCount = PreferenceUtil.getLibraryNumberOfCovers(this.context);

        if (cursorCount >= prefCount) {
            cursorCount = prefCount;
        }
        return cursorCount;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no cursor or the move fails; on success the cursor is left on
        // that row.
        long id = -1;
        if (this.getCursor() != null && this.getCursor().getCount() >= position - 1) {
            Cursor cursor = this.getCursor();
            if (cursor.moveToPosition(position)) {
                id = cursor.getLong(this.getCursor().getColumnIndex("_id"));
            }
        }
        return id;
    }

    public void resetAlphaedView() {
        if (this.alphaedView != null) {
            this.alphaedView.setAlpha(1.0f);
            this.alphaedView = null;
        }
    }

    public void updateSelected(int position, View view) {
        // Rebinds the given view in place with the current cursor data; the returned view is
        // discarded.
        getView(position, view, null);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Cursor cursor = this.getCursor();
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_item_issue_cover, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.issue_cover_caption);
            holder.pinProgressbtn = (PinProgressButton)convertView.findViewById(R.id.pin_progress);
            holder.cover = (ImageView)convertView.findViewById(R.id.issue_cover_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // A missing cursor or a position past the last row shows the loading placeholder, with no
        // caption and no image task.
        if (cursor == null || cursor.getCount() <= position) {
            holder.cover.setImageResource(R.drawable.issue_cover_loading);
        } else {
            if (cursor.moveToPosition(position)) {

                holder.cover.setBackgroundResource(R.drawable.bg_cover);
                holder.cover.setImageResource(R.drawable.issue_cover_loading);

                if (holder.title != null) {
                    holder.title.setText(getDateForDisplay(position));
                }
                // Each bind starts a new load on the thread pool, so covers load in parallel; no
                // cache is passed here.
                new AsyncTaskForImageViews(context, generateImageUri(cursor), holder.cover, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // A new listener is set on every bind. It dims the cover to 0.8 on down, restores it on up
        // or cancel, and returns false so the touch still reaches click handling.
        holder.cover.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    IssueAdapter.this.alphaedView = v;
                    setImageAlpha(v, 0.8f);
                } else if ((e.getAction() == MotionEvent.ACTION_UP) || (e.getAction() == MotionEvent.ACTION_CANCEL)) {
                    setImageAlpha(v, 1f);
                }
                return false;
            }
        });

        // getItemId moves the cursor to this position and gives -1 for a missing row. Downloaded
        // editions show a full pin (100 of 100), and accessible editions for a non-subscriber show
        // progress -100. All other editions hide the pin with INVISIBLE, which keeps its space.
        if (Economist.Edition.isDownloaded(mContext, getItemId(position))) {
            holder.pinProgressbtn.setVisibility(View.VISIBLE);
            holder.pinProgressbtn.setMax(100);
            holder.pinProgressbtn.setProgress(100);
        } else if (((SubscriberManager)mContext.getApplicationContext()).hasAccessToEditionId(getItemId(position))
                   && !((SubscriberManager)mContext.getApplicationContext()).isSubscriber()) {
            holder.pinProgressbtn.setVisibility(View.VISIBLE);
            holder.pinProgressbtn.setMax(100);
            holder.pinProgressbtn.setProgress(-100);
        } else {
            holder.pinProgressbtn.setVisibility(View.INVISIBLE);

        }

        return convertView;
    }

    private Uri generateImageUri(Cursor cursor) {
        // The "region" column holds a Region ordinal used as an array index, so an out-of-range
        // value throws; getColumnIndexOrThrow throws IllegalArgumentException for a missing
        // column.
        Region region = Region.values()[cursor.getInt(cursor.getColumnIndexOrThrow("region"))];
        int date = cursor.getInt(cursor.getColumnIndexOrThrow("publication_date"));
        return Economist.Edition.coverFor(Economist.Edition.from(date, region));
    }

    /**
     * Returns an empty string when there is no cursor or the row cannot be reached.
     */
    public String getOverview(int position) {
        String title = "";
        if (this.getCursor() != null && this.getCursor().moveToPosition(position)) {
            title = this.getCursor().getString(this.getCursor().getColumnIndex("overview"));
        }
        return title;
    }

    public String getDateForDisplay(int position) {
        String date = "";
        if (this.getCursor() != null && this.getCursor().moveToPosition(position)) {
            long publishDate =
                    this.getCursor().getLong(this.getCursor().getColumnIndex("publication_date_ut"));
            date = IssueUtils.formatToEconomistDateFormat(publishDate);
        }
        return date;
    }

    public String getEditionDate(int position) {
        String date = "";
        if (this.getCursor() != null && this.getCursor().moveToPosition(position)) {
            date = this.getCursor().getString(this.getCursor().getColumnIndex("publication_date"));
        }
        return date;
    }

    private void setImageAlpha(View view, float alpha) {
        view.setAlpha(alpha);
        // invalidate requests a redraw so the new alpha shows at once.
        view.invalidate();
    }

    /**
     * Scans from the first row for a matching "_id" and stops at the first match, returning its
     * zero-based index or -1 when nothing matches or the cursor is empty. For ids 7, 9, 4,
     * searching for 9 gives 1. The cursor must be non-null and is left one row past the match.
     */
    public int getUpdatedPositionforIssues(long issueID) {
        Cursor cursor = this.getCursor();
        if (cursor.moveToFirst()) {
            int index = -1;
            int position = -1;
            boolean found = false;
            do {
                index++;
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                if (id == issueID) {
                    found = true;
                    position = index;
                }
            } while (cursor.moveToNext() && !found);
            return position;
        }
        return -1;
    }

    /**
     * Holds the three child views found once per inflated item, so a recycled view skips
     * findViewById.
     */
    static class ViewHolder {
        PinProgressButton pinProgressbtn;
        ImageView cover;
        TextView title;
    }

}

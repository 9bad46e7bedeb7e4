/*
 * Binds each article row of an issue's contents list from a cursor, showing fly, rubric and
 * headline text and either a large section photo or a small thumbnail. A row counts as the first
 * of its section when its "title" differs, ignoring case, from the previous row's title. Such rows
 * get the section top area and the large photo, and other rows get only the small image. When the
 * reader lacks full access to the issue, rows whose "access" value is SUBSCRIBER_ACCESS get a
 * padlock after the headline and a background with no pressed state. Images load asynchronously
 * through a shared cache on the serial executor.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.asynctask.AsyncTaskForImageViews;
import com.priraro.provider.EconomistUriMatcher;

import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.image.ImageCache;

public class ContentArticlesAdapter extends SimpleCursorAdapter {

    /**
     * Value of the "access" column that marks a subscriber-only article; hasAccessToArticle also
     * compares the "download_status" column against it.
     */
    public static final int SUBSCRIBER_ACCESS = 2;

    private ImageCache imgCache;
    private final String issueDate;
    private final String issueRegion;
    private final boolean userHasFullAccessToIssue;
    private Context context;

    /**
     * Loaded only when the issue is not fully accessible and null otherwise; the padlock is drawn
     * only for rows where full access is false, so the null value never reaches ImageSpan.
     */
    private final Drawable padlock;

    public ContentArticlesAdapter(Context context, String issueDate, boolean userHasFullAccessToIssue) {
        // An empty from/to mapping means SimpleCursorAdapter binds nothing itself, so bindView
        // must fill every view; the cursor stays null until one is swapped in.
        super(context, R.layout.list_item_content_article, null, new String[] {}, new int[] {}, 0);
        this.context = context;
        imgCache = new ImageCache(context);
        this.issueDate = issueDate;
        // The region is read once, in upper case, and used in every thumbnail URI, so a later
        // preference change only takes effect in a new adapter.
        this.issueRegion = PreferenceUtil.getRegion(context).toString().toUpperCase();
        this.userHasFullAccessToIssue = userHasFullAccessToIssue;
        if(userHasFullAccessToIssue) {
            padlock = null;
        } else {
            padlock = context.getResources().getDrawable(R.drawable.padlock);
            // ImageSpan draws the drawable at its bounds, so they are set here once to the
            // intrinsic size rather than on every row.
            padlock.setBounds(0, 0, padlock.getIntrinsicWidth(), padlock.getIntrinsicHeight());
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindDefaultViews(view, cursor);

        String sectionText = cursor.getString(cursor.getColumnIndex("title"));

        // Example: rows titled "Britain", "britain", "Europe" get the large photo at positions 0
        // and 2 only.
        if (isSectionFirstEntry(sectionText, cursor)) {
            bindSectionPhoto(view, cursor, sectionText);
        } else {
            bindArticlePhoto(view, cursor);
        }
    }

    private void bindDefaultViews(View view, Cursor cursor) {
        bindText("fly", R.id.content_article_fly, view, cursor);
        bindText("rubric", R.id.content_article_rubric, view, cursor);

        // Both branches set the headline and the background, because recycled rows would otherwise
        // keep a previous row's padlock or background.
        if (userDoesNotHaveAccessToArticle(cursor)) {
            bindHeadlineWithPadlock(view, cursor);
            setArticleBackgroundWithNoPressedState(view);
        } else {
            setArticleBackgroundWithPressedState(view);
            bindText("headline", R.id.content_article_headline, view, cursor);
        }
    }

    private void bindText(String columnName, int viewId, View layout, Cursor cursor) {
        int columnIndex = cursor.getColumnIndex(columnName);

        String text = cursor.getString(columnIndex);

        setText(layout, viewId, text);
    }

    private void setText(View view, int id, String text) {
        // Null or empty text hides the view with GONE so it takes no space; non-empty text makes
        // it visible again, which recycled rows need.
        if (TextUtils.isEmpty(text)) {
            view.findViewById(id).setVisibility(View.GONE);
        } else {
            view.findViewById(id).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(id)).setText(text);
        }
    }

    private boolean userDoesNotHaveAccessToArticle(Cursor cursor) {
        int accessIndex = cursor.getColumnIndex("access");
        boolean onlySubscribersCanReadArticle = cursor.getInt(accessIndex) == SUBSCRIBER_ACCESS;

        // Full access to the issue overrides the per-article flag: an access value of 2 with full
        // access still returns false.
        return !userHasFullAccessToIssue && onlySubscribersCanReadArticle;
    }

    private void bindHeadlineWithPadlock(View view, Cursor cursor) {
        SpannableStringBuilder spanBuilder = getHeadlineSpannableBuilder(cursor);

        addPadlockToSpannable(spanBuilder);

        TextView headline = (TextView) view.findViewById(R.id.content_article_headline);

        headline.setText(spanBuilder);
    }

    private void addPadlockToSpannable(SpannableStringBuilder spanBuilder) {
        int originalTextLength = spanBuilder.length();
        // U+FFFC, the object replacement character, is the placeholder the image span covers, so
        // the padlock appears right after the headline text.
        spanBuilder.append("\uFFFC");
        int newTextLength = spanBuilder.length();

        ImageSpan padlockSpan = new ImageSpan(padlock);
        spanBuilder.setSpan(padlockSpan, originalTextLength, newTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private SpannableStringBuilder getHeadlineSpannableBuilder(Cursor cursor) {
        int headlineIndex = cursor.getColumnIndex("headline");
        String headlineText = cursor.getString(headlineIndex);
        return new SpannableStringBuilder(headlineText);
    }

    private void setArticleBackgroundWithNoPressedState(View view) {
        int resId = R.drawable.bg_content_article_default;
        setArticleDetailsBackground(view, resId);
    }

    private void setArticleBackgroundWithPressedState(View view) {
        int resId = R.drawable.bg_content_article_statelist;
        setArticleDetailsBackground(view, resId);
    }

    private void setArticleDetailsBackground(View view, int resId) {
        View articleDetailsArea = view.findViewById(R.id.content_article_details_area);
        articleDetailsArea.setBackgroundResource(resId);
    }

    private boolean isSectionFirstEntry(String section, Cursor cursor) {
        boolean isFirst = true;

        // The result stays true on the first row or when the cursor cannot move back; otherwise
        // the title is compared with the previous row's title.
        if (!cursor.isBeforeFirst() && !cursor.isFirst() && cursor.moveToPrevious()) {
            try {
                String sectionStr =
                        cursor.getString(cursor.getColumnIndex("title"));

                isFirst = !sectionStr.equalsIgnoreCase(section);
            } finally {
                // Moving forward in finally returns the cursor to the row being bound, even if
                // reading the title throws, so later column reads still see that row.
                cursor.moveToNext();
            }
        }

        return isFirst;
    }

    private void bindSectionPhoto(View layout, Cursor cursor, String sectionText) {
        layout.findViewById(R.id.content_article_section_top_area).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.content_article_small_image).setVisibility(View.GONE);
        setText(layout, R.id.content_article_section_title, sectionText);

        Uri uri = getThumbnailUri(cursor);

        ImageView view = (ImageView) layout.findViewById(R.id.content_article_section_large_photo);
        // The old bitmap is cleared first so a recycled view does not show another section's photo
        // while the task runs.
        view.setImageBitmap(null);
        new AsyncTaskForImageViews(context, uri, view, this.imgCache).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private Uri getThumbnailUri(Cursor cursor) {
        String thumbnail = cursor.getString(cursor.getColumnIndex("sharing_thumbnail"));
        Uri uri;
        if (TextUtils.isEmpty(thumbnail)) {
            // An empty thumbnail column gives a URI parsed from an empty string instead of a file
            // URI built from issue date, region and file name.
            uri = Uri.parse("");
        } else {
            uri = EconomistUriMatcher.thumbnailFileFor(this.issueDate, this.issueRegion, thumbnail);
        }
        return uri;
    }

    private void bindArticlePhoto(View layout, Cursor cursor) {
        Uri uri = getThumbnailUri(cursor);

        ImageView view = (ImageView) layout.findViewById(R.id.content_article_small_image);
        // The small image is shown only for a non-null URI that is not Uri.EMPTY; otherwise it is
        // hidden with GONE.
        if (uri != null && !uri.equals(Uri.EMPTY)) {
            view.setVisibility(View.VISIBLE);
            view.setImageBitmap(null);

            new AsyncTaskForImageViews(context, uri, view, this.imgCache).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            view.setVisibility(View.GONE);
        }
        // Non-first rows always hide the section top area, undoing what bindSectionPhoto set on a
        // recycled view.
        layout.findViewById(R.id.content_article_section_top_area).setVisibility(View.GONE);
    }

    /**
     * Takes a list position and returns true when the issue is fully accessible or that row's
     * "download_status" equals SUBSCRIBER_ACCESS (2).
     */
    public boolean hasAccessToArticle(int position) {
        int dllStatus = getDownloadStatus(position);

        return this.userHasFullAccessToIssue || (dllStatus == SUBSCRIBER_ACCESS);
    }

    private int getDownloadStatus(int position) {
        Cursor cursor = getCursor();
        // The cursor is shared with list binding, so its position is saved before the read and
        // restored after it.
        int oldPosition = cursor.getPosition();
        cursor.moveToPosition(position);

        int dllStatus = cursor.getInt(cursor.getColumnIndex("download_status"));

        cursor.moveToPosition(oldPosition);

        return dllStatus;
    }

}

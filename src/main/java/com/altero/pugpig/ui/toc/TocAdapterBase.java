/*
 * Turns a list of ToCArticle entries into table-of-contents rows for a RecyclerView, with sticky
 * section headers. onCreateViewHolder picks a row layout by device kind (phone or tablet), first
 * or normal row, and day or night mode. onBindViewHolder sets the lock and audio button state and
 * click handlers that report to the ToCArticleClickListener. Each header holder is recorded in
 * stickyHeaders as it is bound. A touch interceptor installed in the constructor hit-tests those
 * recorded headers, so a tap on a header is consumed and a tap on its visible play button reports
 * the section's audio articles.
 */
package com.altero.pugpig.ui.toc;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import com.bumptech.glide.request.target.Target;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.MarkReadProvider;
import com.altero.pugpig.ui.ToCArticleClickListener;
import com.altero.pugpig.ui.custom.EcoButton;
import com.altero.pugpig.ui.custom.EcoTextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.R;

public class TocAdapterBase extends RecyclerView.Adapter<TocAdapterBase.ViewHolder> implements StickyRecyclerHeadersAdapter<TocAdapterBase.HeaderHolder> {
    /**
     * Item view types 0 to 3 choose a row layout in onCreateViewHolder. This class does not
     * override getItemViewType, so RecyclerView reports type 0, the phone layout.
     */
    protected static final int ITEM_TYPE_ARTICLE_PHONE = 0;
    protected static final int ITEM_TYPE_FIRST_ARTICLE_PHONE = 1;
    protected static final int ITEM_TYPE_ARTICLE_TABLET = 2;
    protected static final int ITEM_TYPE_FIRST_ARTICLE_TABLET = 3;
    /**
     * Header types come from getHeaderType; they choose the header layout and how bound headers
     * are recorded.
     */
    protected static final int HEADER_TYPE_ARTICLE_PHONE = 4;
    protected static final int HEADER_TYPE_ARTICLE_TABLET = 5;
    protected final boolean nightMode;
    protected final ToCArticleClickListener clickListener;
    protected List<ToCArticle> articles;
    /**
     * Headers bound so far, in bind order. The touch interceptor scans every entry. Each phone
     * header bind appends one, and nothing in this class removes them.
     */
    private ArrayList<HeaderHolder> stickyHeaders = new ArrayList<>();

    TocAdapterBase(RecyclerView tocView, boolean nightMode, ToCArticleClickListener clickListener) {
        this.nightMode = nightMode;
        this.clickListener = clickListener;
        // Hit-tests recorded headers on each press, so a tap on a header is handled here instead
        // of reaching the row beneath it.
        tocView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only the initial press is tested. Returning true makes the RecyclerView hand the
                // rest of the gesture to this listener, whose onTouchEvent ignores it.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    for (HeaderHolder header : stickyHeaders) {
                        View view = header.itemView;
                        Button audioButton = header.playAudioButton;
                        // The vertical test uses the header's y and measured height, with both
                        // ends included. A header at y 0 with height 120 catches taps at y 0
                        // through 120. The first matching header in the list wins.
                        if ((e.getY() <= view.getY() + view.getMeasuredHeight())
                                && (e.getY() >= view.getY())) {
                            // Header tap
                            if (audioButton.getVisibility() == View.VISIBLE &&
                                    (e.getX() <= (audioButton.getX() + audioButton.getMeasuredWidth()))
                                    && (e.getX() >= audioButton.getX())) {
                                // 'Play audio'
                                clickListener.onAudioSectionClicked(tocView, view, header.getSectionName(), header.getAudioArticles());
                            }
                            // Any tap inside a header's band is consumed, whether or not it hit
                            // the audio button.
                            return true;
                        }

                    }
                }
                // Non-press events, and presses outside every recorded header, pass through to the
                // list.
                return false;
            }
        });
    }

    private void onAudioArticleTapped(ToCArticle articleItem, View view) {
        clickListener.onAudioArticleClicked(view, articleItem);
    }

    private void onItemTapped(int position, View view) {
        clickListener.onItemClicked(view, position);
    }

    /**
     * This version ignores the position and returns an empty list. setAudioArticles then hides the
     * header's play button.
     */
    protected ArrayList<ToCArticle> getAudioArticles(int position) {
        return new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // Reports zero until setData supplies a list, so no rows or headers are bound before then.
        if (articles != null) {
            return articles.size();
        }
        return 0;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position gets header id 0, so all rows share one section header.
        return 0;
    }

    protected ViewHolder getViewHolder(@NonNull ViewGroup parent, int rid) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(rid, parent, false);
        return new ViewHolder(v);
    }

    protected void setData(List<ToCArticle> articles) {
        // Keeps the caller's list reference. This method does not notify the RecyclerView of the
        // change.
        this.articles = articles;
    }


    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        // The section name comes from the article at the bound position. The audio list is fetched
        // with the header id, which is 0 here for every position.
        holder.setSectionName(articles.get(position).section);
        holder.setAudioArticles(getAudioArticles((int) getHeaderId(position)));
        // getHeaderType returns the phone type, so each bind appends the holder. The tablet branch
        // replaces slot 0, which needs at least one element already in the list.
        switch (getHeaderType()) {
            case HEADER_TYPE_ARTICLE_PHONE:
                stickyHeaders.add(holder);
                break;
            case HEADER_TYPE_ARTICLE_TABLET:
                stickyHeaders.set(0, holder);
                break;
            default:
                break;
        }
    }

    private int getHeaderType() {
        return HEADER_TYPE_ARTICLE_PHONE;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ToCArticle articleItem = articles.get(position);

        // A locked article shows the lock and never the audio button. An unlocked one shows the
        // audio button only if it has an audio item.
        if (!articleItem.locked) {
            holder.lock.setVisibility(View.INVISIBLE);
            if (articleItem.audioItem != null) {
                holder.audioButton.setVisibility(View.VISIBLE);
                // The listener is replaced on each bind, so a recycled holder reports the article
                // it now shows.
                holder.audioButton.setOnClickListener((View view) -> onAudioArticleTapped(articleItem, view));
            } else {
                // GONE rather than INVISIBLE, so the button takes no space in the row.
                holder.audioButton.setVisibility(View.GONE);
            }
        } else {
            holder.lock.setVisibility(View.VISIBLE);
            holder.audioButton.setVisibility(View.GONE);
        }

        // The click reports the position captured at bind time, not the holder's current adapter
        // position.
        holder.itemView.setOnClickListener((View view) -> onItemTapped(position, view));
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Starts from the day phone header; the night variant is used only for the phone type.
        int id = R.layout.section_entry_phone;
        switch (getHeaderType()) {
            case HEADER_TYPE_ARTICLE_PHONE:
                if (nightMode) {
                    id = R.layout.section_entry_phone_night;
                }
                break;
            case HEADER_TYPE_ARTICLE_TABLET:
                id = R.layout.section_header_tablet;
                break;
            default:
                break;
        }

        final View header = LayoutInflater.from(parent.getContext())
                .inflate(id, parent, false);

        return new HeaderHolder(header);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This default covers any view type outside 0 to 3.
        int rid = R.layout.article_phone;

        switch (viewType) {
            case ITEM_TYPE_ARTICLE_PHONE:
                rid = nightMode ? R.layout.article_phone_night : R.layout.article_phone;
                break;
            case ITEM_TYPE_FIRST_ARTICLE_PHONE:
                rid = nightMode ? R.layout.article_first_phone_night : R.layout.article_first_phone;
                break;
            case ITEM_TYPE_ARTICLE_TABLET:
                rid = nightMode ? R.layout.article_tablet_night : R.layout.article_tablet;
                break;
            case ITEM_TYPE_FIRST_ARTICLE_TABLET:
                rid = nightMode ? R.layout.article_first_tablet_night : R.layout.article_first_tablet;
                break;
        }

        return getViewHolder(parent, rid);
    }

    /**
     * Holds one section header's title and play button, plus the section name and audio articles
     * the touch interceptor reads on a tap.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        private String sectionName;
        private ArrayList<ToCArticle> audioArticles = new ArrayList<>();
        final EcoTextView header;
        final EcoButton playAudioButton;

        HeaderHolder(View v) {
            super(v);
            header = v.findViewById(R.id.sectionTitle);
            playAudioButton = v.findViewById(R.id.play_section_audio_button);
        }

        public ArrayList<ToCArticle> getAudioArticles() {
            return audioArticles;
        }

        public String getSectionName() {
            return sectionName;
        }

        /**
         * Setting the list also sets the play button: hidden when the list is empty, shown
         * otherwise. The list must not be null.
         */
        public void setAudioArticles(ArrayList<ToCArticle> audioArticles) {
            this.audioArticles = audioArticles;
            playAudioButton.setVisibility(audioArticles.isEmpty() ? View.GONE : View.VISIBLE);
        }

        public void setSectionName(String sectionName) {
            this.sectionName = sectionName;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        Target imageTarget;

        @BindView(R.id.articleTitle)
        public TextView titleTxt;

        @BindView(R.id.article_title_read_image)
        public ImageView titleIsReadImg;

        @BindView(R.id.article_subtitle_container)
        public ViewGroup subtitleContainer;

        @BindView(R.id.articleSummary)
        public TextView summaryTxt;

        @BindView(R.id.articleSubTitle)
        public TextView subtitleTxt;

        @BindView(R.id.article_subtitle_read_image)
        public ImageView subtitleIsReadImg;

        @BindView(R.id.article_separator)
        public View articleSeparator;

        @BindView(R.id.article_image_container)
        public RelativeLayout imageContainer;

        @BindView(R.id.article_image)
        public ImageView image;

        @BindView(R.id.article_locked_image)
        public ImageView lock;

        @BindView(R.id.article_audio_button)
        public ImageButton audioButton;

        ViewHolder(View v) {
            super(v);

            ButterKnife.bind(this, v);
        }

        /**
         * Fills in title, summary and subtitle, and places the read marker. The read state is
         * looked up for articleId in the document DocumentManager reports as currently being read.
         */
        void setTitlesAndSummary(String articleId, String title, String summary, String subtitle) {

            // subtitle isRead
            int isRead = View.INVISIBLE;
            if (MarkReadProvider.isPageReadInDocument(articleId, DocumentManager.sharedManager().currentlyReadingDocument())) {
                isRead = View.VISIBLE;
            }

            titleTxt.setText(title);
            summaryTxt.setText(summary);

            // A non-empty summary is shown and gets the larger title size. A null or empty summary
            // is removed from layout and the title shrinks.
            if (!TextUtils.isEmpty(summary)) {
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.getResources().getDimensionPixelSize(R.dimen.article_title_big));
                summaryTxt.setVisibility(View.VISIBLE);
            } else {
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.getResources().getDimensionPixelSize(R.dimen.article_title_small));
                summaryTxt.setVisibility(View.GONE);
            }

            // The read marker goes on the subtitle line when there is a subtitle, and on the title
            // line otherwise. For a read article with a subtitle, the subtitle marker is VISIBLE
            // and the title marker INVISIBLE. Without a subtitle, the whole container is GONE, so
            // at most one marker shows.
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleContainer.setVisibility(View.VISIBLE);
                subtitleTxt.setText(subtitle);
                subtitleIsReadImg.setVisibility(isRead);
                titleIsReadImg.setVisibility(View.INVISIBLE);
            } else {
                subtitleContainer.setVisibility(View.GONE);
                titleIsReadImg.setVisibility(isRead);
            }
        }
    }
}

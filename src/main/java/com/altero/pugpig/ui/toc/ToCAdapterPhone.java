/*
 * Binds the phone table of contents: a flat list of articles from TocAdapterBase, grouped under
 * sticky section headers, with one selected row's title drawn in red. The header id of a row is
 * the hashCode of its article's section string. onBindHeaderViewHolder turns that id back into
 * text through the sections map, so that map must be keyed by the same hash as
 * ToCArticle.getSectionId. setData must run before any header is bound, because sections is only
 * assigned there and a null map makes onBindHeaderViewHolder throw.
 */
package com.altero.pugpig.ui.toc;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.altero.pugpig.ui.ToCArticleClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.priraro.R;

public class ToCAdapterPhone extends TocAdapterBase {

    /**
     * Color resource ids, not color values, resolved at bind time: index 0 is the normal title
     * color (white in night mode, black otherwise), index 1 is the red used for the selected row.
     */
    private final int[] textColors = new int[]{ 0, 0 };
    private Map<Integer, String> sections;
    /**
     * Starts at 0, so row 0 is highlighted until setSelectedItem is called.
     */
    private int selectedItem;

    public ToCAdapterPhone(RecyclerView recyclerView, boolean nightMode, @NonNull ToCArticleClickListener articleClickListener) {
        super(recyclerView, nightMode, articleClickListener);

        textColors[0] = nightMode ? R.color.economist_text_white : R.color.economist_text_black;
        textColors[1] = R.color.economist_text_red;
    }

    public ToCArticle getArticle(int pos) {
        // Any index outside 0..size-1, or a list not yet set, yields null instead of throwing.
        if (articles != null && pos > -1 && pos < articles.size()) {
            return articles.get(pos);
        }
        return null;
    }

    @Override
    protected ArrayList<ToCArticle> getAudioArticles(int sectionId) {
        // Keeps list order and selects only unlocked articles that carry audio and belong to the
        // given section, e.g. sectionId equal to "Business".hashCode() matches every article whose
        // section is "Business".
        ArrayList<ToCArticle> result = new ArrayList<>();
        for (ToCArticle article : articles) {
            if (article.getSectionId() == sectionId && !article.locked && article.audioItem != null) {
                result.add(article);
            }
        }
        return result;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same section string share an id and so one sticky header; two different
        // section names with colliding hashCodes would be merged under one header.
        if (articles != null) {
            return articles.get(position).section.hashCode();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the first article of a section and 0 marks any other, giving the base class
        // two kinds of row to tell apart.
        return articles.get(position).firstArticle ? 1 : 0;
    }

    @Override
    protected ViewHolder getViewHolder(@NonNull ViewGroup parent, int articleLayout) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(articleLayout, parent, false);
        return new ViewHolder(v) {
            @Override
            void setTitlesAndSummary(String pageId, String title, String summary, String subtitle) {
                super.setTitlesAndSummary(pageId, title, summary, subtitle);

                // Only RelativeLayout params support rules, so other layouts keep their own
                // positioning.
                if (titleTxt.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) titleTxt.getLayoutParams();
                    // A title with neither summary nor subtitle is centered vertically. Otherwise
                    // the rule is reset to 0 because holders are recycled, and a holder last used
                    // for a title-only row would stay centered.
                    if (TextUtils.isEmpty(summary) && TextUtils.isEmpty(subtitle)) {
                        lparams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                    } else {
                        lparams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    }
                }
            }
        };
    }

    public void setData(List<ToCArticle> articles, Map<Integer, String> sections) {
        super.setData(articles);
        this.sections = sections;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int selectedIndex) {
        // Both old and new positions are rebound so the old row returns to the normal color and
        // the new one turns red; when they are equal the same row is simply rebound twice.
        int oldSelection = selectedItem;
        selectedItem = selectedIndex;
        notifyItemChanged(oldSelection);
        notifyItemChanged(selectedIndex);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        super.onBindHeaderViewHolder(holder,position);
        long id = getHeaderId(position);
        // hashCode is an int widened to long by getHeaderId, so casting back to int restores the
        // exact key, e.g. -5 becomes -5L and then -5 again.
        final String sectionName = sections.get((int)id);
        holder.header.setText(sectionName);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final ToCArticle article = articles.get(position);

        holder.setTitlesAndSummary(article.pageId, article.title, article.summary, article.subtitle);

        // Color must be set on every bind, in both branches, because a recycled holder keeps
        // whatever color it had before.
        if (position == selectedItem) {
            holder.titleTxt.setTextColor(holder.titleTxt.getContext().getResources().getColor(textColors[1]));
        } else {
            holder.titleTxt.setTextColor(holder.titleTxt.getContext().getResources().getColor(textColors[0]));
        }

        // Cancels any Glide load still attached to this recycled holder so an image for its
        // previous article cannot land after the new one is bound.
        if (holder.imageTarget != null) {
            Glide.with(holder.itemView.getContext()).clear(holder.imageTarget);
        }

        // Only the URL's path string is passed to Glide, not the full URL; a null URL or an empty
        // path hides the whole image container.
        if (article.imageUrl != null && !TextUtils.isEmpty(article.imageUrl.getPath())) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            holder.imageTarget = Glide.with(holder.itemView.getContext()).load(article.imageUrl.getPath())
                    .apply(new RequestOptions().transform(new CenterCrop()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
        } else {
            holder.imageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Night mode picks a separate header layout.
        int layoutId = nightMode ? R.layout.section_entry_phone_night : R.layout.section_entry_phone;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        return new HeaderHolder(view);
    }
}

/*
 * Binds the tablet article list for a single section, with that section's title as the only
 * header. setData stores both the articles and the section, then rebinds the header holder it kept
 * from onCreateHeaderViewHolder, so the title updates at once without waiting for the header to be
 * recreated. Images and titles bind as on phone, and the separator line is hidden on the last row.
 */
package com.altero.pugpig.ui.toc;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.altero.pugpig.ui.ToCArticleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ToCAdapterTablet extends TocAdapterBase {

    /**
     * Set on the first header creation and reused by setData; until then setData skips the header
     * rebind.
     */
    private HeaderHolder headerHolder;
    private ToCSection section;
    private int selectedItem;

    public ToCAdapterTablet(RecyclerView recyclerView, boolean nightMode, ToCArticleClickListener articleClickListener) {
        super(recyclerView, nightMode, articleClickListener);
    }

    public ToCArticle getArticle(int pos) {
        // Any index outside 0..size-1, or a list not yet set, yields null instead of throwing.
        if (articles != null && pos > -1 && pos < articles.size()) {
            return articles.get(pos);
        }
        return null;
    }

    /**
     * Returns the index of the first article whose pageNumber matches. A missing page and a null
     * list both return 0, which cannot be told apart from a match on the first row.
     */
    public int getArticlePositionByPage(int page) {
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                if (articles.get(i).pageNumber == page) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected ArrayList<ToCArticle> getAudioArticles(int sectionId) {
        ArrayList<ToCArticle> result = new ArrayList<>();
        for (ToCArticle article : articles) {
            // sectionId is not consulted: every unlocked article with audio in the current list is
            // returned, in list order.
            if (!article.locked && article.audioItem != null) {
                result.add(article);
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 3 and 2 stand for first and other articles, a pair of values distinct from the
        // phone adapter's 1 and 0.
        return articles.get(position).firstArticle ? 3 : 2;
    }

    public void setData(List<ToCArticle> articles, ToCSection section) {
        super.setData(articles);
        this.section = section;
        notifyDataSetChanged();

        if (headerHolder != null) {
            // Header position is fixed at 0 because there is only one header for the whole list.
            onBindHeaderViewHolder(headerHolder, 0);
        }
    }

    public void setSelectedItem(int selectedIndex) {
        // Both the old and the new positions are rebound; with equal values the same row is
        // rebound twice.
        int oldSelection = selectedItem;
        selectedItem = selectedIndex;
        notifyItemChanged(oldSelection);
        notifyItemChanged(selectedIndex);
    }

    // --------------------------------------------------------------------------------------------
    // Header stuff
    // --------------------------------------------------------------------------------------------

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        super.onBindHeaderViewHolder(holder,position);
        // Requires setData to have supplied a section first; a null section throws here.
        holder.header.setText(this.section.title);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final ToCArticle article = articles.get(position);

        holder.setTitlesAndSummary(article.pageId, article.title, article.summary, article.subtitle);

        // Clears an in-flight Glide load tied to this recycled holder before binding the new
        // article.
        if (holder.imageTarget != null) {
            Glide.with(holder.itemView.getContext()).clear(holder.imageTarget);
        }

        if (article.imageUrl != null && !TextUtils.isEmpty(article.imageUrl.getPath())) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            holder.imageTarget = Glide.with(holder.itemView.getContext()).load(article.imageUrl.getPath())
                    .apply(new RequestOptions().transform(new CenterCrop()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
        } else {
            holder.imageContainer.setVisibility(View.GONE);
        }

        // Compares against the current item count, so a row that was last and then gets rows
        // appended below it keeps a hidden separator until it is rebound.
        if (position == getItemCount() - 1) {
            holder.articleSeparator.setVisibility(View.GONE);
        } else {
            holder.articleSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Keeps the holder so setData can rebind the section title later.
        return headerHolder = super.onCreateHeaderViewHolder(parent);
    }
}

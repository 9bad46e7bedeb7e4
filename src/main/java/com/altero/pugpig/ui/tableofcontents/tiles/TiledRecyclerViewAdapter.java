/*
 * Feeds a RecyclerView with one row per section, where each row's articles are looked up by the
 * section's title. Binding passes the row's section, its articles, the edit flag, the selected
 * article token and a key counter to the view holder. Creating and binding are both wrapped in a
 * push and pop of the table of contents' theme namespace. This makes theme lookups made while
 * inflating and binding resolve in that namespace. Setters change adapter state and then redraw
 * every row.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.SimpleArrayMap;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;
import java.util.Collections;

public class TiledRecyclerViewAdapter extends RecyclerView.Adapter<TiledRecyclerViewHolder> {

    protected final ArrayList<Section> _sections = new ArrayList<Section>();
    /**
     * Keyed by section title, so sections that share a title share one article list.
     */
    protected final SimpleArrayMap<String, ArrayList<Article>> _articles = new SimpleArrayMap<String, ArrayList<Article>>();
    protected final RecyclerViewDelegate _recyclerViewDelegate;
    protected PPUniquePageToken selectedArticleToken;
    /**
     * Goes up with each invalidateArticles call and is passed to every bind.
     */
    private int viewHolderUseKey;
    private boolean _editMode = false;
    private TiledTableOfContents tocProvider;

    public SimpleArrayMap<String, ArrayList<Article>> articles() {
        return _articles;
    }

    @Override
    public int getItemCount() {
        return sections().size();
    }

    public void invalidateArticles(){
        // Changes only the key given to later binds and does not redraw by itself.
        viewHolderUseKey++;
    }

    public TiledRecyclerViewAdapter(TiledTableOfContents tocProvider) {
        _recyclerViewDelegate = tocProvider;
        this.tocProvider = tocProvider;
    }

    /**
     * Does nothing outside edit mode. Otherwise it moves the section with adjacent swaps, shifting
     * those in between by one; moving 0 to 2 in [A,B,C] gives [B,A,C] and then [B,C,A].
     */
    public void moveSection(int fromPosition, int toPosition){
        if (!_editMode){
            return;
        }
        if (fromPosition > toPosition) {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(sections(), i, i - 1);
            }
        }
        else {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(sections(), i, i + 1);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<Section> sections() {
        return _sections;
    }

    public void setEditMode(boolean editMode){
        _editMode = editMode;
        notifyDataSetChanged();
    }

    public void setSelectedArticle(PPUniquePageToken pageToken){
        selectedArticleToken = pageToken;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TiledRecyclerViewHolder viewHolder, int position) {
        PPTheme.currentTheme().pushThemeNamespace(tocProvider.themeNamespace());
        Section section = sections().get(position);
        // The map returns null for a title with no entry, and that null is passed on to the
        // holder.
        ArrayList<Article> articles = articles().get(section.title());
        viewHolder.bindData(viewHolderUseKey,section, articles, _editMode, selectedArticleToken);
        // Must pop the same namespace it pushed, so theme lookups outside this adapter are not
        // left in it.
        PPTheme.currentTheme().popThemeNamespace(tocProvider.themeNamespace());
    }

    @NonNull
    @Override
    public TiledRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        PPTheme.currentTheme().pushThemeNamespace(tocProvider.themeNamespace());

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        View rootView = inflater.inflate(R.layout.tableofcontents_tiled_section_item, null);
        TiledRecyclerViewHolder tiledRecyclerViewHolder = new TiledRecyclerViewHolder(rootView, _recyclerViewDelegate);
        PPTheme.currentTheme().popThemeNamespace(tocProvider.themeNamespace());

        return tiledRecyclerViewHolder;
    }
}

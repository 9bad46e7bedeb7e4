/*
 * Shows the list of sections on phone. Every row and the single sticky header are inflated from
 * the same layout, through one helper that picks the night or day variant. Because getHeaderId is
 * constant, all rows sit under one header whose text is a fixed heading in red, while each row
 * shows a section title from the list given to setData.
 */
package com.altero.pugpig.ui.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import uk.co.priraro.application.EconomistApplication;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.List;

import uk.co.priraro.R;

public class ToCSectionAdapterPhone extends RecyclerView.Adapter<ToCSectionAdapterPhone.SectionViewHolder> implements
        StickyRecyclerHeadersAdapter<ToCSectionAdapterPhone.SectionViewHolder> {

    private boolean nightMode;
    private List<ToCSection> sections;

    public ToCSectionAdapterPhone(boolean nightMode) {
        this.nightMode = nightMode;
    }

    private SectionViewHolder getSectionViewHolder(ViewGroup parent) {
        int layoutId = nightMode ? R.layout.section_navigation_entry_night : R.layout.section_navigation_entry;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Before setData runs, the list is empty rather than failing.
        return sections != null ? sections.size() : 0;
    }

    public void setData(List<ToCSection> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        // One constant id means the header library draws a single header shared by every row.
        return 1;
    }

    @Override
    public SectionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return getSectionViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(SectionViewHolder holder, int position) {
        holder.title.setText(R.string.toc_section_navigation_heading);
        // The color comes from the application context rather than the holder's view context, and
        // is the same in night and day mode.
        holder.title.setTextColor(EconomistApplication.getContext().getResources().getColor(R.color.economist_text_red));
    }


    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getSectionViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        // Only the title is bound here; the locked flag and start index are ignored in this
        // adapter.
        ToCSection section = sections.get(position);
        holder.title.setText(section.title);
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.sectionTitle)
        public TextView title;

        SectionViewHolder(View itemView) {
            super(itemView);
            // Fills title from R.id.sectionTitle in the inflated view.
            ButterKnife.bind(this, itemView);
        }

    }

}

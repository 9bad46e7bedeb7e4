/*
 * Shows the list of sections on tablet, one row per ToCSection, with one selected row drawn on a
 * highlighted background. setSelectedItem rebinds the old and new rows so only one shows the
 * highlight, and night mode swaps both the row layout and the background resources.
 */
package com.altero.pugpig.ui.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import uk.co.priraro.R;

public class ToCSectionAdapterTablet extends RecyclerView.Adapter<ToCSectionAdapterTablet.SectionViewHolder> {

    /**
     * Starts at 0, so the first section is highlighted until setSelectedItem is called.
     */
    private int selectedItem;
    private boolean nightMode;
    private List<ToCSection> sections;

    public ToCSectionAdapterTablet(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public int getItemCount() {
        return sections != null ? sections.size() : 0;
    }

    public void setData(List<ToCSection> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int selectedIndex) {
        // Both positions are rebound so the previous row drops its highlight and the new row gains
        // it.
        int oldSelection = selectedItem;
        selectedItem = selectedIndex;
        notifyItemChanged(oldSelection);
        notifyItemChanged(selectedIndex);
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = nightMode ? R.layout.section_entry_tablet_night : R.layout.section_entry_tablet;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        ToCSection section = sections.get(position);
        holder.title.setText(section.title);

        // Both branches set a background because holders are recycled; without the else branch a
        // reused row would keep the selected drawable.
        if (selectedItem == position) {
            int backGroundId = nightMode ? R.drawable.section_selected_background_night : R.drawable.section_selected_background;
            holder.rootView.setBackgroundResource(backGroundId);
        } else {
            int backGroundId = nightMode ? R.color.economist_black : R.color.economist_white;
            holder.rootView.setBackgroundResource(backGroundId);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so locked and unlocked rows lay out
        // the same way.
        holder.locked.setVisibility(section.locked ? View.VISIBLE : View.INVISIBLE);
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.rootView)
        public RelativeLayout rootView;
        @BindView(R.id.sectionTitle)
        public TextView title;
        @BindView(R.id.section_locked_image)
        public ImageView locked;

        public SectionViewHolder(View itemView) {
            super(itemView);
            // Fills rootView, title and locked from the inflated row.
            ButterKnife.bind(this, itemView);
        }
    }

}

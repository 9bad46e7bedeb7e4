/*
 * Displays a list of ExternalLibrary entries in a RecyclerView, with one inflated row per entry
 * showing a heading and a URL row that is hidden when the URL is empty. setData replaces the whole
 * list and redraws it. Until then the item count is zero, so no rows are bound.
 */
package com.altero.pugpig.activity.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.content.model.ExternalLibrary;

import java.util.List;

import uk.co.priraro.R;

public final class ExternalLibraryAdapter extends RecyclerView.Adapter<ExternalLibraryAdapter.ViewHolder> {

    private List<ExternalLibrary> data;

    /**
     * Keeps the given list itself rather than a copy, then asks the RecyclerView to rebind every
     * row.
     */
    public void setData(final List<ExternalLibrary> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.external_lib_list_item, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry binds nothing, so the recycled row keeps the text it showed before.
        final ExternalLibrary item = data.get(position);
        if (item != null) {
            holder.bind(item.heading, item.url);
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero before setData is called or when setData is given null.
        return data != null ? data.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView heading;
        public LinearLayout urlContainer;
        public TextView url;

        /**
         * Looks up the row's views once, so that binding does not search the view tree each time a
         * row is reused.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            heading = (TextView) itemView.findViewById(R.id.ext_lib_heading);
            urlContainer = (LinearLayout) itemView.findViewById(R.id.url_container);
            url = (TextView) itemView.findViewById(R.id.lib_url);
        }

        public void bind(final String heading, final String url) {
            this.heading.setText(heading);
            // TextUtils.isEmpty is true for null or zero length, so a library with no url element
            // has no URL row. VISIBLE has to be set again in the other branch because rows are
            // recycled.
            if (TextUtils.isEmpty(url)) {
                urlContainer.setVisibility(View.GONE);
            } else {
                urlContainer.setVisibility(View.VISIBLE);
                this.url.setText(url);
            }
        }

    }
}

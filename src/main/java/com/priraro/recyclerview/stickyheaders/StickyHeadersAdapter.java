package com.priraro.recyclerview.stickyheaders;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * getItemId has the same signature as RecyclerView.Adapter.getItemId, so an adapter implementing
 * both uses one method for both ids.
 */
public interface StickyHeadersAdapter<HeaderViewHolder extends RecyclerView.ViewHolder> {

	/**
	 * Returns the header id for the item at the given position.
	 *
	 * @param position the item position
	 * @return the header id
	 */
	public long getItemId(int position);

	/**
	 * Returns a new {@link RecyclerView.ViewHolder} to display a
	 * sticky header.
	 *
	 * @param recyclerView the RecyclerView to which the ViewHolder will be attached
	 * @return a new ViewHolder that can bind header views
	 */
	public HeaderViewHolder createHeaderViewHolder(ViewGroup recyclerView);

	/**
	 * Updates the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the header for the item at the
	 * given position.
	 *
	 * @param viewholder the ViewHolder which should be updated to represent the header for the item at the given position
	 * @param position the position of the item for which the header should be bound
	 */
	public void bindHeaderViewHolder(HeaderViewHolder viewholder, int position);
}

/*
 * Turns RecyclerView scrolls into hide and show callbacks by summing only the scroll that goes in
 * the direction that would change control visibility.
 */
package com.altero.pugpig.utils;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

	private static final int HIDE_THRESHOLD = 20;

	private int scrolledDistance = 0;
	private boolean controlsVisible = true;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

		super.onScrolled(recyclerView, dx, dy);

		// The check runs before this dy is added: dy 15 then 10 sums to 25, and onHide fires on
		// the next scroll event, after which the sum resets.
		if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {

			onHide();
			controlsVisible = false;
			scrolledDistance = 0;

		} else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {

			onShow();
			controlsVisible = true;
			scrolledDistance = 0;
		}

		if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {

			scrolledDistance += dy;
		}
	}

	public abstract void onHide();

	public abstract void onShow();
}

/*
 * Overlay view that copies every touch event it receives to an optional target view and then
 * handles the same event itself, so both views see one stream of touches.
 */
package com.altero.pugpig.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DispatchTouchOverlayView extends View
{
	// A view to send touches onto
	private View dispatchView;

	public DispatchTouchOverlayView(Context context)
	{
		super(context);
	}

	public DispatchTouchOverlayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DispatchTouchOverlayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The target's return value is ignored; only the overlay's own result decides whether the
		// event counts as consumed.
		if (dispatchView != null) dispatchView.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void setDispatchView(View dispatchView)
	{
		this.dispatchView = dispatchView;
	}
}

/*
 * Places child views from a frame (origin and size, floats truncated to ints) inside
 * AbsoluteLayout, RelativeLayout or FrameLayout parents, and moves them later by replacing their
 * layout params. For RelativeLayout parents, a mask of flexible edges and dimensions becomes
 * parent-alignment rules plus margins worked out from the parent's current size. Other helpers
 * read a view's solid background color, keep that color when giving the view rounded corners, and
 * cache the display density.
 */
package com.altero.pugpig.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;

public class ViewUtils
{
	/**
	 * Bit flags ORed into the mask passed to addSubview; a clear flag keeps that margin or
	 * dimension fixed.
	 */
	final static int FlexibleLeftMargin   = 0x01;
	final static int FlexibleWidth        = 0x02;
	final static int FlexibleRightMargin  = 0x04;
	final static int FlexibleTopMargin    = 0x08;
	final static int FlexibleHeight       = 0x10;
	final static int FlexibleBottomMargin = 0x20;

	/**
	 * layout() gives the view bounds at once, before the parent's next layout pass assigns them
	 * from the params.
	 */
	static void addSubview(ViewGroup parent, View view, Rect frame)
	{
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height,
																			 (int)frame.origin.x, (int)frame.origin.y);
		view.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
		parent.addView(view, lp);
	}

	static void addSubview(ViewGroup parent, View view, Rect frame, int mask)
	{
		ViewGroup.LayoutParams lp = null;

		if (parent instanceof RelativeLayout)
		{
			// These sizes are read at call time; before the parent is laid out they are 0, which
			// makes r and b negative.
			int parentWidth = parent.getWidth();
			int parentHeight = parent.getHeight();

			float w = frame.size.width,  h = frame.size.height;
			// Worked case for a 400-wide parent with x=50 and width 100: l=50 and r=250.
			float l = frame.origin.x, r = parentWidth  - w - l;
			float t = frame.origin.y, b = parentHeight - h - t;

			// A flexible dimension is MATCH_PARENT, so it fills the parent
			// and its margins are not adjusted below.
			if ((mask & ViewUtils.FlexibleWidth)  != 0) w = ViewGroup.LayoutParams.MATCH_PARENT;
			if ((mask & ViewUtils.FlexibleHeight) != 0) h = ViewGroup.LayoutParams.MATCH_PARENT;

			RelativeLayout.LayoutParams rlp =
				new RelativeLayout.LayoutParams((int)w, (int)h);
			lp = rlp;
			rlp.alignWithParent = true;
			// With l=50 and r=250: no flags gives ALIGN_PARENT_LEFT with margins (50, 0).
			// Left-only gives ALIGN_PARENT_RIGHT with (0, 250). Both flags subtract the smaller
			// margin, giving CENTER_HORIZONTAL with (0, 200).
			if ((mask & ViewUtils.FlexibleWidth) == 0)
			{
				if ((mask & ViewUtils.FlexibleLeftMargin) != 0)
				{
					if ((mask & ViewUtils.FlexibleRightMargin) != 0)
					{
						float min = Math.min(l, r);
						l -= min; r -= min;
						rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}
					else { rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); l = 0; }
				}
				else     { rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); r = 0; }
			}
			// Same choice as the horizontal case, using the top and bottom distances.
			if ((mask & ViewUtils.FlexibleHeight) == 0)
			{
				if ((mask & ViewUtils.FlexibleTopMargin) != 0)
				{
					if ((mask & ViewUtils.FlexibleBottomMargin) != 0)
					{
						float min = Math.min(t, b);
						t -= min; b -= min;
						rlp.addRule(RelativeLayout.CENTER_VERTICAL);
					}
					else { rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); t = 0; }
				}
				else     { rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP); b = 0; }
			}

			rlp.setMargins((int)l, (int)t, (int)r, (int)b);
		}
		else if (parent instanceof FrameLayout)
		{
			// The frame and mask do not affect these params: the view fills the parent, with
			// centered gravity.
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
											  Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}

		view.layout((int) frame.origin.x, (int) frame.origin.y, (int) frame.origin.x + (int) frame.size.width,
					(int) frame.origin.y + (int) frame.size.height);
		parent.addView(view, lp);
	}

	/**
	 * isAssignableFrom also accepts subclasses; a null or any other background yields transparent
	 * 0.
	 */
	static int getBackgroundColor(View view)
	{
		Drawable d = view.getBackground();

		if (d != null)
		{
			if (PaintDrawable.class.isAssignableFrom(d.getClass())) return ((PaintDrawable) d).getPaint().getColor();
			if (ColorDrawable.class.isAssignableFrom(d.getClass())) return ((ColorDrawable) d).getColor();
		}

		return 0x00000000;
	}

	static Rect getViewFrame(View view)
	{
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

		return new Rect(params.x, params.y, params.width, params.height);
	}

	/**
	 * 0 marks the density as not yet read; the first call fetches it from the application context.
	 */
	private static float screenDensity = 0;

	static float screenDensity()
	{
		if (screenDensity == 0) screenDensity = Application.context().getResources().getDisplayMetrics().density;

		return screenDensity;
	}

	/**
	 * The view must already have a PaintDrawable or ColorDrawable background, or the rounded
	 * background is transparent. Running this again keeps the color, because the new PaintDrawable
	 * is recognised.
	 */
	static void setCornerRadius(View view, float cornerRadius)
	{
		PaintDrawable d = new PaintDrawable();
		d.getPaint().setColor(ViewUtils.getBackgroundColor(view));
		d.setCornerRadius(cornerRadius);

		view.setBackground(d);
	}

	/**
	 * Fresh params replace the old ones only when the frame differs. For RelativeLayout this drops
	 * any alignment rules, and right and bottom margins become 0. A view without params gets plain
	 * ViewGroup params; any other params type throws.
	 */
	static void setViewFrame(View view, Rect frame)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();

		if (params instanceof AbsoluteLayout.LayoutParams)
		{
			AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height,
																					(int)frame.origin.x, (int)frame.origin.y);

			AbsoluteLayout.LayoutParams abs = (AbsoluteLayout.LayoutParams)params;
			if ((newParams.x     != abs.x)     || (newParams.y      != abs.y) ||
				(newParams.width != abs.width) || (newParams.height != abs.height))
			{
				view.setLayoutParams(newParams);
				view.layout(newParams.x, newParams.y, newParams.x + newParams.width, newParams.y + newParams.height);
			}
		}
		else if (params instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams((int)frame.size.width, (int)frame.size.height);
			newParams.setMargins((int)frame.origin.x, (int)frame.origin.y, 0, 0);

			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)params;
			if ((newParams.topMargin  != rl.topMargin) || (newParams.leftMargin != rl.leftMargin) ||
				(newParams.width      != rl.width)     || (newParams.height     != rl.height))
			{
				view.setLayoutParams(newParams);
				// The right edge comes from the float sum truncated once: x=0.5 and width 0.5 give
				// 1 here, but 0 in the AbsoluteLayout branch.
				view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
			}
		}
		else if (params == null)
		{
			ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams((int)frame.size.width, (int)frame.size.height);
			view.setLayoutParams(newParams);
			view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
		}
		else throw new UnsupportedOperationException();
	}
}

package com.priraro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

import uk.co.priraro.AppStyleables;

public class ParallaxScrollView extends ScrollView {

	private int parallaxViewLimit = 1;
	private float parallaxStep = 1.9F;
	private float parallaxStart = 1.9F;
	/**
	 * A value of -1 turns fading off; onScrollChanged skips setFade while the running factor
	 * equals -1.
	 */
	private float fadeFactor = -1;

	private ArrayList<ParallaxedView> parallaxedViews = new ArrayList<ParallaxedView>();

	/**
	 * Callback for ScrollView scroll events
	 */
	public static interface OnScrollChangedCallback {
		public void onScrolled(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedCallback scrollCallback;

	/**
	 * Created without attributes, so the field defaults above apply.
	 */
	public ParallaxScrollView(Context context) {
		super(context);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	protected void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.ParallaxScroll);

		// Indices follow the order of the ParallaxScroll styleable array; the defaults match the
		// field initialisers.
		parallaxStart = a.getFloat(0, 1.9F);
		fadeFactor = a.getFloat(1, -1F);
		parallaxStep = a.getFloat(2, 1.9F);
		parallaxViewLimit = a.getInt(3, 1);

		// A TypedArray must be recycled after reading so the framework can reuse it.
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the parallaxed views are collected here.
		initParallaxViews();
	}

	/**
	 * Go trough all child views of the ScrollView and keep a reference on the
	 * number of views defined with parallaxViewLimits
	 */
	private void initParallaxViews() {
		// First child has to be a container, because ScrollView can only have
		// one direct child
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			// Get child view of the parent of the scrollview
			// This has to be our view container
			ViewGroup viewsHolder = (ViewGroup) getChildAt(0);

			// Get the minimum of the childcount of the view container and the
			// view limit
			int numOfParallaxViews = Math.min(parallaxViewLimit, viewsHolder.getChildCount());

			// Iterate the ParallaxView child views and initialize
			for (int i = 0; i < numOfParallaxViews; i++) {
				// Indices start at 0, so the container's first child is parallaxed first.
				ParallaxedView parallaxedView = new ParallaxedChildView(viewsHolder.getChildAt(i));
				parallaxedViews.add(parallaxedView);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollCallback != null) {
			// The callback runs before any view is translated or faded.
			scrollCallback.onScrolled(l, t, oldl, oldt);
		}

		float pFactor = parallaxStart;
		float fFactor = fadeFactor;

		// Iterate through all parallaxViews and translate/fade them according
		// to the set parameters
		for (ParallaxedView view : parallaxedViews) {
			// Each later view divides by a larger factor and moves less. With start and step 1.9
			// and t=190, the first view moves 100 and the second about 52.6.
			view.setTranslation(t / pFactor);
			pFactor *= parallaxStep;

			if (fFactor != -1) {
				// With no scroll the fade is 1. For example, fadeFactor 2 at t=100 gives the first
				// view 100/(100*2)=0.5.
				view.setFade(t <= 0 ? 1 : 100 / (t * fFactor));
				fFactor /= fadeFactor;
			}
			view.update();

		}
	}

	/**
	 * Define a listener on scroll changed
	 * 
	 * @param onScrollChangedCallback
	 *            the callback
	 */
	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		scrollCallback = onScrollChangedCallback;
	}

	// Getter

	/**
	 * Returns the number of {@link ParallaxedView}
	 * 
	 * @return integer number of parallaxedViews
	 */
	public int getParallaxedViewsCount() {
		return parallaxedViews.size();
	}

	/**
	 * Is the child of this scrollView still under the windows action bar?
	 * Returns false also if no parallaxedViews exist. Only works if
	 * getChildAt(0) and getChildAt(2) exist.
	 * 
	 * @return true if under Action bar
	 * 
	 */
	public boolean isUnderActionBar() {
		boolean underActionBar = false;
		if (parallaxedViews.size() != 0) {
			View v = ((ViewGroup) getChildAt(0)).getChildAt(2);
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			int actionbarHeight = 0;
			TypedValue tv = new TypedValue();
			// If actionBarSize does not resolve, the threshold stays 0 and the status bar height
			// is not added.
			if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getContext().getResources().getDisplayMetrics());
				// check status bar
				int statusbarheight = 0;
				int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					statusbarheight = getContext().getResources().getDimensionPixelSize(resourceId);
				}
				actionbarHeight += statusbarheight;
			}
			// loc[1] is the view's top in screen coordinates, which is why the status bar height
			// is part of the threshold.
			underActionBar = loc[1] < actionbarHeight;
		}

		return underActionBar;
	}

	protected class ParallaxedChildView extends ParallaxedView {
		public ParallaxedChildView(View view) {
			super(view);
		}
	}
}

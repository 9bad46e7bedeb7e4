/*
 * Scroll container that places every added child inside a single FixedAbsoluteLayout content view,
 * whose size set through setContentSize defines the scrollable area. Registered gesture and scale
 * detectors see each touch before normal dispatch and can consume it. Scrolling can be pinned to a
 * fixed x or y, and scroll requests made while the view is laying out or resizing are dropped.
 * After destroy the content view is gone, so calls that use it directly must come before that.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

class ScrollView extends ScrollView2D {

	private FixedAbsoluteLayout contentView;
    private ArrayList gestures = new ArrayList();
	/**
	 * True only while the superclass onLayout or onSizeChanged is running; scrollTo checks it.
	 */
	private boolean inLayout;
    private boolean isLockedX;
    private boolean isLockedY;
    // fields to lock scroll to a particular value
    private float xLock;
    private float yLock;

	ScrollView(Context context) {
		super(context);
        createContentView();
	}

	ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
        createContentView();
	}

	ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        createContentView();
	}

    private void createContentView() {
		// basic view configuration
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Calls super.addView directly because contentView is still null here, then reads the new
        // view back as child 0.
        super.addView(new FixedAbsoluteLayout(getContext()));
		contentView = (FixedAbsoluteLayout) getChildAt(0);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setBackground(null);
	}

	// gesture detectors are fed from dispatchTouchEvent
	public void addGestureListener(GestureDetector.OnGestureListener listener){
		gestures.add(new GestureDetector(getContext(),listener));
	}

	public void addGestureListener(ScaleGestureDetector.OnScaleGestureListener listener){
		gestures.add(new ScaleGestureDetector(getContext(),listener));
	}

	@Override
	public void addView(View child) {
		// While contentView is null, before createContentView or after destroy, the child goes to
		// the scroll view itself; otherwise it lands in the content view.
		if (contentView != null) {
			contentView.addView(child);
		}
		else {
			super.addView(child);
		}
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (contentView != null) {
			contentView.addView(child, params);
		}
		else {
			super.addView(child, params);
		}
	}

	@Override
	public void addView(View child, int index) {
		if (contentView != null) {
			contentView.addView(child, index);
		}
		else {
			super.addView(child, index);
		}
	}

	@Override
	public void bringChildToFront(View child) {
		contentView.bringChildToFront(child);
	}

	public Size contentSize() {
		return new Size(contentView.getWidth(), contentView.getHeight());
	}

	FixedAbsoluteLayout contentView() {
		return contentView;
	}

	protected void destroy() {
		if (contentView != null) {
			super.removeViewInLayout(contentView);
            contentView = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		for (Object g : gestures){
			// Detectors are tried in the order they were added, and the first to consume the event
			// ends dispatch, so later detectors and the scroll view never see it.
			if (GestureDetector.class.isAssignableFrom(g.getClass())){
				if (((GestureDetector)(g)).onTouchEvent(event)) return true;
			} else if (ScaleGestureDetector.class.isAssignableFrom(g.getClass())){
				ScaleGestureDetector scale = (ScaleGestureDetector)(g);
				// A scale detector consumes only while a pinch is actually in progress, which lets
				// single-finger events reach scrolling.
				if (scale.onTouchEvent(event) && scale.isInProgress()) return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	public void layoutSubviews() {
        // hook called after layout; nothing to do here
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		inLayout = true;
		super.onLayout(changed, l, t, r, b);
		inLayout = false;
		// Runs after inLayout is cleared, so scrolls made from an overriding layoutSubviews are
		// not dropped.
		layoutSubviews();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		inLayout = true;
		super.onSizeChanged(w, h, oldw, oldh);
		inLayout = false;
	}

	@Override
	public void removeAllViews() {
		contentView.removeAllViews();
	}

	@Override
	public void removeViewInLayout(View view)
	{
		contentView.removeViewInLayout(view);
	}

    // lock the scroll view to a particular value; two flags
    // record the locked state.
    public void lockToX(float x) {
        xLock = x;
        isLockedX = true;
        // The two locks exclude each other: locking one axis frees the other.
        isLockedY = false;
        setContentOffset(new Point(x,contentOffset().y));
    }

    public void lockToY(float y) {
        yLock = y;
        isLockedY = true;
        isLockedX = false;
        setContentOffset(new Point(contentOffset().x,yLock));
    }

    public void unlock(){
        isLockedX = false;
        isLockedY = false;
    }

	@Override
	public void scrollTo(int x, int y) {
        // hold the scroll view at a locked position
        if (isLockedX)
            x = (int) xLock;
        if (isLockedY)
            y = (int) yLock;
		// ignore scrolls requested while laying out or resizing
		if (!inLayout) {
			super.scrollTo(x, y);
		}
	}

    public void setContentSize(Size contentSize) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) contentSize.width, (int) contentSize.height);
		contentView.setLayoutParams(params);
		// Lays the content view out at once as well as setting its params, so contentSize reports
		// the new size without waiting for a layout pass.
		contentView.layout(0, 0, (int)contentSize.width, (int)contentSize.height);
	}

	View subviewAtIndex(int index) {
		return contentView.getChildAt(index);
	}

    int numberOfSubviews() {
        return contentView.getChildCount();
    }


    ArrayList<View> subviews() {
        int i;
        int count = numberOfSubviews();
        ArrayList<View> subviews = new ArrayList<>(count);
        for(i=0;i<count;i++){
            subviews.add(subviewAtIndex(i));
        }
        return subviews;
    }
}

/*
 * Touch handling is split between onInterceptTouchEvent, which watches a gesture until it passes
 * the touch slop along a scrollable axis, and onTouchEvent, which then moves the content by finger
 * deltas clamped to the child's size. Both share the touch, dragging and pointer fields. On
 * release, endDragging starts the OverScroller as a fling or a page settle, and computeScroll
 * steps it each frame until it finishes and the delegate hears of the end.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Mimic ios UIScrollView: a FrameLayout whose first child is scrolled in both directions by
 * dragging and flinging, with optional paging by the view size. Every move goes through
 * scrollTo(int, int), so subclasses can hold or ignore it. The delegate is told when a drag
 * begins and ends, of every scroll, and when a fling or an animated move begins and ends.
 */
public abstract class ScrollView2D extends FrameLayout {

    /**
     * Decay factors per millisecond of fling speed; setDecelerationRate maps them to OverScroller
     * friction.
     */
    public static final float DecelerationRateNormal = 0.998f;
    public static final float DecelerationRateFast = 0.99f;

    /**
     * Length in milliseconds of animated moves and page settles.
     */
    private static final int AnimationDuration = 300;

    /**
     * When false, touches are left to the children (a zoomed page, for example) and not scrolled.
     */
    public boolean interceptTouches = true;

    private ScrollViewDelegate delegate;
    private boolean pagingEnabled;
    /**
     * True from beginDragging to endDragging; while true, onInterceptTouchEvent claims the
     * gesture.
     */
    private boolean dragging;
    /**
     * True while the scroller runs a fling, a page settle or an animated move; computeScroll
     * clears it and reports the end.
     */
    private boolean decelerating;
    /**
     * Set on a down and cleared on up or cancel; a drag may only begin while it is set.
     */
    private boolean touchDown;
    /**
     * Last position of the active pointer, from which each move's delta is taken.
     */
    private float lastX;
    private float lastY;
    /**
     * Where the gesture began, measured against the touch slop.
     */
    private float downX;
    private float downY;
    /**
     * The pointer whose moves scroll the content; it passes to another finger when this one lifts.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumVelocity;
    private int maximumVelocity;

    ScrollView2D(Context context) {
        super(context);
        initScrollView();
    }

    ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollView();
    }

    ScrollView2D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollView();
    }

    private void initScrollView() {
        scroller = new OverScroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        setFocusable(true);
        setWillNotDraw(false);
    }

    public void setDelegate(ScrollViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isDecelerating() {
        return decelerating;
    }

    /**
     * A rate per millisecond as in UIKit: DecelerationRateFast stops a fling five times sooner
     * than DecelerationRateNormal.
     */
    public void setDecelerationRate(float rate) {
        // The platform friction is scaled by (1 - rate) / 0.002, so Normal gives a factor of 1 and
        // Fast gives 0.01 / 0.002 = 5, five times the friction. Rates nearer 1 give longer flings.
        scroller.setFriction(ViewConfiguration.getScrollFriction() * (1 - rate) / (1 - DecelerationRateNormal));
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public void setContentOffset(Point offset) {
        scrollTo(offset, false);
    }

    public void setContentOffset(Point offset, boolean animated) {
        scrollTo(offset, animated);
    }

    /**
     * Moves the content to the offset. An animated move ends with scrollViewDidEndDecelerating.
     */
    public void scrollTo(Point offset, boolean animated) {
        // Offsets are truncated to whole pixels and are not clamped here.
        int x = (int) offset.x;
        int y = (int) offset.y;
        // Stops a running fling or animation. A non-animated move then clears decelerating, so the
        // interrupted motion gets no scrollViewDidEndDecelerating.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // A move to the current offset is not animated and fires no decelerating callbacks.
        if (animated && (x != getScrollX() || y != getScrollY())) {
            decelerating = true;
            scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), AnimationDuration);
            // Starts the frames in which computeScroll steps the scroller.
            postInvalidateOnAnimation();
        } else {
            decelerating = false;
            scrollTo(x, y);
        }
    }

    /**
     * Content width is the first child's width plus horizontal padding, and the limit is never
     * below 0. Example: a child of 2000, no padding and a view of 800 give 1200.
     */
    private int maxScrollX() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        int contentWidth = child != null ? child.getWidth() + getPaddingLeft() + getPaddingRight() : 0;
        return Math.max(0, contentWidth - getWidth());
    }

    private int maxScrollY() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        int contentHeight = child != null ? child.getHeight() + getPaddingTop() + getPaddingBottom() : 0;
        return Math.max(0, contentHeight - getHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every offset change arrives here, whether from a drag, a fling step or setContentOffset.
        if (delegate != null) {
            delegate.scrollViewDidScroll((ScrollView) this);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the animation to the current time and is true until it
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (decelerating) {
            decelerating = false;
            if (delegate != null) {
                delegate.scrollViewDidEndDecelerating((ScrollView) this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With this off, children get every event, and onTouchEvent refuses new gestures unless a
        // drag is already under way.
        if (!interceptTouches) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                // A touch stops a fling at once and takes over the scrolling.
                if (decelerating) {
                    scroller.abortAnimation();
                    decelerating = false;
                    beginDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move starts a drag only once it passes the slop along an axis that can scroll.
                if (!dragging && touchDown && beyondTouchSlop(event)) {
                    beginDragging();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap that never dragged ends here and releases the tracker; the end of a drag
                // is handled in onTouchEvent.
                if (!dragging) {
                    touchDown = false;
                    recycleVelocityTracker();
                }
                break;
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        // Returning true once dragging takes the rest of the gesture from the children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down means no more events of this gesture come here.
        if (!interceptTouches && !dragging) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                if (decelerating) {
                    scroller.abortAnimation();
                    decelerating = false;
                    beginDragging();
                }
                // Claiming the down lets this view get the moves when no child took the gesture.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                // The newest finger takes over from its own position, so the content does not
                // jump.
                activePointerId = event.getPointerId(index);
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // The other of the first two pointers takes over: index 1 if index 0 is
                    // lifting, else index 0.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move without the active pointer is skipped.
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                if (!dragging && touchDown && beyondTouchSlop(event)) {
                    beginDragging();
                }
                if (dragging) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    // A finger moving 10 pixels left gives lastX - x = 10, which raises scrollX by
                    // 10; the result is kept between 0 and the maximum.
                    int newX = clamp(getScrollX() + (int) (lastX - x), maxScrollX());
                    int newY = clamp(getScrollY() + (int) (lastY - y), maxScrollY());
                    lastX = x;
                    lastY = y;
                    scrollTo(newX, newY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Units of 1000 give pixels per second, capped at the platform maximum; the
                    // signs flip because the content moves opposite to the finger.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    endDragging(-velocityTracker.getXVelocity(activePointerId), -velocityTracker.getYVelocity(activePointerId));
                }
                touchDown = false;
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag gets no fling, but with paging it still snaps to the
                    // nearest page.
                    endDragging(0, 0);
                }
                touchDown = false;
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void touchDown(MotionEvent event) {
        touchDown = true;
        // The first pointer of the down becomes the active one.
        activePointerId = event.getPointerId(0);
        downX = lastX = event.getX();
        downY = lastY = event.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            // Clearing drops the movements of the previous gesture.
            velocityTracker.clear();
        }
    }

    private boolean beyondTouchSlop(MotionEvent event) {
        int index = event.findPointerIndex(activePointerId);
        if (index < 0) {
            return false;
        }
        float dx = Math.abs(event.getX(index) - downX);
        float dy = Math.abs(event.getY(index) - downY);
        // Slop along an axis counts only if that axis can scroll. Example: slop 16, dx 20 with
        // maxScrollX 0, and dy 5 give false.
        return (dx > touchSlop && maxScrollX() > 0) || (dy > touchSlop && maxScrollY() > 0);
    }

    private void beginDragging() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps ancestors from taking the gesture once this view is scrolling it.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (delegate != null) {
            delegate.scrollViewWillBeginDragging((ScrollView) this);
        }
    }

    /**
     * The velocities are in content pixels per second. With paging the content settles on the
     * page the fling points to, or else on the nearest page.
     */
    private void endDragging(float velocityX, float velocityY) {
        dragging = false;
        int startX = getScrollX();
        int startY = getScrollY();
        boolean decelerate;
        if (pagingEnabled) {
            // Each axis is paged by the view size and clamped to the content, so the last page may
            // settle short of a full page.
            int targetX = clamp(pageTarget(startX, getWidth(), velocityX), maxScrollX());
            int targetY = clamp(pageTarget(startY, getHeight(), velocityY), maxScrollY());
            // Already on target means no animation and no decelerating callbacks.
            decelerate = targetX != startX || targetY != startY;
            if (decelerate) {
                scroller.startScroll(startX, startY, targetX - startX, targetY - startY, AnimationDuration);
            }
        } else {
            // A slow release counts as no fling on that axis.
            if (Math.abs(velocityX) < minimumVelocity) velocityX = 0;
            if (Math.abs(velocityY) < minimumVelocity) velocityY = 0;
            decelerate = velocityX != 0 || velocityY != 0;
            if (decelerate) {
                scroller.fling(startX, startY, (int) velocityX, (int) velocityY, 0, maxScrollX(), 0, maxScrollY());
            }
        }
        if (delegate != null) {
            // The delegate always hears the drag end, with whether motion follows, before any
            // deceleration begins.
            delegate.scrollViewDidEndDragging((ScrollView) this, decelerate);
        }
        if (decelerate) {
            decelerating = true;
            if (delegate != null) {
                delegate.scrollViewWillBeginDecelerating((ScrollView) this);
            }
            postInvalidateOnAnimation();
        }
    }

    /**
     * Example: offset 1300 with page 800 is page 1.625. A fast forward release goes to ceil 2,
     * which is 1600, a fast backward one to floor 1, which is 800, and a slow one rounds to 1600.
     */
    private int pageTarget(int offset, int pageSize, float velocity) {
        // A view with no size yet keeps its offset.
        if (pageSize <= 0) {
            return offset;
        }
        float page = (float) offset / pageSize;
        if (velocity > minimumVelocity) {
            return (int) Math.ceil(page) * pageSize;
        } else if (velocity < -minimumVelocity) {
            return (int) Math.floor(page) * pageSize;
        }
        return Math.round(page) * pageSize;
    }

    private static int clamp(int value, int max) {
        // With a maximum of 0, every value becomes 0.
        return Math.max(0, Math.min(value, max));
    }

    /**
     * The tracker is pooled and must be recycled once; nulling it makes later calls do nothing.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}

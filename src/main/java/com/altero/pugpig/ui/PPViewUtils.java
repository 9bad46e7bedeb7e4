/*
 * Static geometry helpers for views that use the package's Rect, Point and Size types, with frames
 * given as an origin plus a width and height. addSubview maps a bit mask of flexible margins and
 * sizes onto FrameLayout gravity and MATCH_PARENT sizes, and hands every other case to ViewUtils.
 * The rect helpers do plain arithmetic on origins and sizes, and the replace helpers swap a view
 * inside its parent while keeping its index.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PPViewUtils {

    public static Rect bounds(View view) {
        float [] matrix = new float[9];
        view.getMatrix().getValues(matrix);
        // Reads the view's transform matrix, so the origin is its translation and the size is the
        // unscaled size times the x and y scale factors.
        return new Rect(matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y], view.getWidth() * matrix[Matrix.MSCALE_X], view.getHeight() * matrix[Matrix.MSCALE_Y]);
    }

    public static Point convertPoint(View toView, Point point, View fromView) {
        // Only scroll offsets are taken into account, not where the views sit in the layout; a
        // point at 10 in a view scrolled by 5, mapped to an unscrolled view, becomes 5.
        return new Point(toView.getScrollX()+point.x-fromView.getScrollX(), toView.getScrollY()+point.y-fromView.getScrollY());
    }

    public static Rect convertRect(View toView, Rect rect, View fromView) {
        return new Rect(toView.getScrollX()+rect.origin.x-fromView.getScrollX(), toView.getScrollY()+rect.origin.y-fromView.getScrollY(), rect.size.width, rect.size.height);
    }

    /**
     * Bit flags that can be combined; in the FrameLayout branch of addSubview the left and right
     * margin bits do not change the gravity.
     */
    public final static int FlexibleLeftMargin = 0x01;
    public final static int FlexibleWidth = 0x02;
    public final static int FlexibleRightMargin = 0x04;

    public final static int FlexibleTopMargin = 0x08;
    public final static int FlexibleHeight = 0x10;
    public final static int FlexibleBottomMargin = 0x20;

    public static void addSubview(ViewGroup parent, View child, Rect frame, int mask) {
        // An index of -1 appends the child at the end.
        addSubview(parent, child, frame, mask, -1);
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame, int mask, int index) {
        // Gravity comes from which vertical margins may stretch: both flexible centres the child,
        // only a flexible top pins it to the bottom, and only a flexible bottom pins it to the
        // top.
        if (parent instanceof FrameLayout && mask != 0) {
            int parentGravity = Gravity.NO_GRAVITY;
            if ((mask & (FlexibleTopMargin|FlexibleBottomMargin)) == (FlexibleTopMargin|FlexibleBottomMargin)) {
                parentGravity = Gravity.CENTER;
            }
            else if (((mask & FlexibleTopMargin)) != 0) {
                parentGravity = Gravity.BOTTOM;
            }
            else if ((mask & FlexibleBottomMargin) != 0) {
                parentGravity = Gravity.TOP;
            }

            int childWidth = (int) frame.size.width;
            int childHeight = (int) frame.size.height;

            // A flexible axis fills the parent; for FlexibleTopMargin|FlexibleWidth the child is
            // bottom-aligned, full width, and keeps the frame's height.
            if ((mask & FlexibleWidth) != 0) {
                childWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if ((mask & FlexibleHeight) != 0) {
                childHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            FrameLayout.LayoutParams params  = new FrameLayout.LayoutParams(childWidth, childHeight, parentGravity);
            int left = (int) frame.origin.x;
            int top = (int) frame.origin.y;
            // The child is laid out at the frame at once so it has bounds before the parent's next
            // layout pass.
            child.layout(left, top, left + (int)frame.size.width, top + (int)frame.size.height);
            if (index >= 0) {
                parent.addView(child, index, params);
            }
            else {
                parent.addView(child, params);
            }
        }
        else {
            ViewUtils.addSubview(parent, child, frame, mask);
        }
    }

    public static int orientationForSize(Size size) {
        // Returns 1 when the width is greater and 2 otherwise, so a square size gives 2.
        return (size.width > size.height) ? 1 : 2;
    }

    public static boolean rectContainsPoint(Rect rect, Point point) {
        // Points on an edge count as inside.
        return (rect.origin.x <= point.x && point.x <= rect.origin.x + rect.size.width)
                && (rect.origin.y <= point.y && point.y <= rect.origin.y + rect.size.height);
    }

    public static Rect rectInset(Rect rect, float dx, float dy) {
        // Moves each edge in by dx or dy; (0, 0, 100, 50) inset by 10 and 5 gives (10, 5, 80, 40),
        // and negative values grow the rect.
        Rect newRect = new Rect();
            
        newRect.origin.x = rect.origin.x + dx;
        newRect.origin.y = rect.origin.y + dy;
        newRect.size.width = rect.size.width - dx * 2;
        newRect.size.height = rect.size.height - dy * 2;
        
        return newRect;
    }

    public static boolean rectIntersectsRect(Rect rect1, Rect rect2) {
        // Rects that only touch along an edge count as intersecting.
        return rect1.origin.x <= rect2.origin.x + rect2.size.width
                && rect2.origin.x <= rect1.origin.x + rect1.size.width
                && rect1.origin.y <= rect2.origin.y + rect2.size.height
                && rect2.origin.y <= rect1.origin.y + rect1.size.height;
    }

    public static Rect rectUnion(Rect rect1, Rect rect2) {
        Rect newRect = new Rect();
        
        // Takes the smaller origin and the larger far edge on each axis; (0, 0, 10, 10) with (5,
        // 5, 10, 10) gives (0, 0, 15, 15).
        newRect.origin.x = (rect1.origin.x < rect2.origin.x) ? rect1.origin.x : rect2.origin.x;
        newRect.origin.y = (rect1.origin.y < rect2.origin.y) ? rect1.origin.y : rect2.origin.y;
        newRect.size.width = ((rect1.origin.x + rect1.size.width > rect2.origin.x + rect2.size.width) ? (rect1.origin.x + rect1.size.width) : (rect2.origin.x + rect2.size.width)) - newRect.origin.x;
        newRect.size.height = ((rect1.origin.y + rect1.size.height > rect2.origin.y + rect2.size.height) ? (rect1.origin.y + rect1.size.height) : (rect2.origin.y + rect2.size.height)) - newRect.origin.y;
        
        return newRect;
    }

    public static void removeFromSuperView(View view) {
        ViewGroup superview = view != null ? ((ViewGroup)view.getParent()) : null;
        if (superview != null)
            superview.removeView(view);
    }

    private static void replaceView(View currentView, View newView) {
        ViewGroup parent = (ViewGroup)(currentView.getParent());
        // Reusing the old index keeps the new view in the same place among its siblings.
        int index = parent.indexOfChild(currentView);
        parent.removeView(currentView);

        parent.addView(newView, index);
    }

    public static void replaceViewWithParams(View currentView, View newView) {
        if (currentView != null && newView != null) {
            // The id, tag and layout params are read before the swap and set on the new view
            // afterwards; if either view is null nothing happens.
            ViewGroup.LayoutParams params = currentView.getLayoutParams();
            int containerId = currentView.getId();
            Object tag = currentView.getTag();

            replaceView(currentView, newView);

            newView.setId(containerId);
            newView.setTag(tag);
            newView.setLayoutParams(params);
        }
    }

    public static Rect getViewFrame(View view) { return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()); }

    public static void setCenter (View view, Point center) {
        if (view != null) {
            // Translation is measured from the view's laid-out position, so the centre lands at
            // center offset from the view's left and top.
            view.setTranslationX(center.x - view.getWidth() * 0.5f);
            view.setTranslationY(center.y - view.getHeight() * 0.5f);
        }
    }
    
    public static void setViewFrame(View view, final float width, final float height, final float margin) {
        // The margin comes off both sides, so 100 by 50 with margin 5 gives a 90 by 40 view with 5
        // margins, laid out at 0, 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width - margin * 2), (int)(height - margin * 2));
        params.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
        view.setLayoutParams(params);
        view.layout(0, 0, params.width, params.height);
    }

    public static void setViewFrame(View view, Rect frame) {
        // For LinearLayout children only the frame's size is used and its origin is ignored.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            setViewFrame(view, frame.size.width, frame.size.height, 0);

        } else {
            ViewUtils.setViewFrame(view, frame);
        }
    }
}

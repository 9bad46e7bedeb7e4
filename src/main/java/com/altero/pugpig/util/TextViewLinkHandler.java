/*
 * Makes links in a TextView report taps to onLinkClick instead of using the default link handling.
 * On a finger-up event, the touch point is moved into layout coordinates by removing padding and
 * adding scroll, then turned into a character offset. The first URLSpan at that offset, if any, is
 * passed on.
 */
package com.altero.pugpig.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkHandler extends LinkMovementMethod {
    public abstract void onLinkClick(final String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            URLSpan[] linkSpans = buffer.getSpans(off, off, URLSpan.class);
            if (linkSpans.length != 0) {
                onLinkClick(linkSpans[0].getURL());
            }
            // Every finger-up is consumed, even when no link was hit.
            return true;
        } else {
            // Other touch actions keep LinkMovementMethod's default behaviour.
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}

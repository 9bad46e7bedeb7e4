package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Cover gallery of the library. A fling moves exactly one cover, the same step as the arrow
 * buttons, instead of scrolling freely past several.
 */
@SuppressWarnings("deprecation")
public class IssueGallery extends Gallery {

    public IssueGallery(Context context) {
        super(context);
    }

    public IssueGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A leftward fling (negative velocity) shows the next cover.
        int keyCode = velocityX < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        onKeyDown(keyCode, null);
        return true;
    }
}

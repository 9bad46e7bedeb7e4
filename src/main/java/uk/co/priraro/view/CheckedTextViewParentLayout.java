/*
 * A LinearLayout that reports and changes its checked state by forwarding every Checkable call to
 * its first direct CheckedTextView child, found once when inflation finishes.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckedTextViewParentLayout extends LinearLayout implements Checkable {

    private CheckedTextView checkedText;

    public CheckedTextViewParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findCheckedTextView();
    }

    private void findCheckedTextView() {
        int childCount = getChildCount();
        // Only direct children are searched, and the first match wins; a nested CheckedTextView is
        // not found.
        for (int i = 0; i < childCount && checkedText == null; i++) {
            View v = getChildAt(i);
            if (v instanceof CheckedTextView) {
                checkedText = (CheckedTextView) v;
                return;
            }
        }
    }

    @Override
    public boolean isChecked() {
        // checkedText is set only in onFinishInflate, so these calls need an XML-inflated layout
        // with such a child.
        return checkedText.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkedText.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkedText.toggle();
    }

}

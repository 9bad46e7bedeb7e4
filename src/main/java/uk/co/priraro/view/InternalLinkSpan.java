package uk.co.priraro.view;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link inside a text that is handled in the app: a tap goes to the given listener with the
 * TextView that holds the text.
 */
public class InternalLinkSpan extends ClickableSpan {

    private final View.OnClickListener listener;

    public InternalLinkSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(widget);
    }
}

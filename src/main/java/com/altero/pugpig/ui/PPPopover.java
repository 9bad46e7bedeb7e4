package com.altero.pugpig.ui;

import android.view.MotionEvent;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A fragment shown by PPPopoverManager.
 */
public interface PPPopover {
    /**
     * A touch outside the popover. Returns true when the popover consumed it.
     */
    boolean onOutsideTouch(MotionEvent event);

    void setDelegate(PPPopoverDelegate delegate);

    void setDocument(Document document);

    void setPageToken(PPUniquePageToken token);
}

package com.altero.pugpig.ui;

import java.net.URL;

public interface PagedDocControlDelegate {
    /**
     * A link in a page was clicked. Returns true when the delegate handled it.
     */
    boolean documentDidClickLink(PagedDocControl control, URL url);

    /**
     * A pugpig:// command was loaded by a page.
     */
    void documentDidExecuteCommand(PagedDocControl control, URL url);
}

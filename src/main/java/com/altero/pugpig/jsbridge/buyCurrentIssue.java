package com.altero.pugpig.jsbridge;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/**
 * Starts a user-requested purchase of the document currently being read.
 */
class buyCurrentIssue implements JavascriptBridgeInterface
{
    /// A string that references this class
    private static final String TAG = "buyCurrentIssue";

    /// Overrides default method
    @Override
    public void didExecuteCommand(PagedDocControl docControl, URL u) {
        PPDocumentUtils.purchase(DocumentManager.sharedManager().currentlyReadingDocument(), PPDocumentUtils.RequestedBy.User);
    }
}

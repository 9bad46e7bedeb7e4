/*
 * Bridge command that starts a subscription tied to the issue date of the document currently being
 * read.
 */
package com.altero.pugpig.jsbridge;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.utils.DateUtils;

import java.net.URL;

public class custom_subscribe implements JavascriptBridgeInterface
{
    /// A string that references this class
    private static final String TAG = "custom_subscribe";

    /// Overrides default method
    @Override
    public void didExecuteCommand(PagedDocControl docControl, URL u) {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        // When no document is being read, the command does nothing and starts no subscription.
        if (document != null) {
            // The issue date is passed as an eight-digit year, month and day string, following the
            // yyyyMMdd pattern.
            SubsManager.startSubscription(DateUtils.getFormattedDate(document.issueDate(), "yyyyMMdd"));
        }
    }


}

/*
 * Keeps only unpinned documents whose state() is 5 or 1, shown under the localized "downloaded"
 * label; parameters are ignored.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDownloadedDocumentFilter extends PPDocumentFilterBase
{
    public String internalName()
    {
        return "PPDownloadedDocumentFilter";
    }
    
    public String displayName()
    {
        return PPStringUtils.get(R.string.pugpig_button_filter_downloaded);
    }
    
    public void initWithParameters(Dictionary parameters)
    {
    }
    
    // Return the list of documents that match this filter.
    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents)
    {
        // The result is a fresh list in input order, so the caller's list is not changed.
        ArrayList<Document> newArray=new ArrayList<Document>();
        // A document is kept only when both tests pass: it has no category under the pinned
        // scheme, and its state() is 5 or 1. Any other state drops it.
        for (Document document : documents)
        {
            //Don't add pinned docs
            if ((document.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned")==null)
                && (document.state() == 5 ||
                    document.state() == 1))
                newArray.add(document);
        }
        return newArray;
    }
}

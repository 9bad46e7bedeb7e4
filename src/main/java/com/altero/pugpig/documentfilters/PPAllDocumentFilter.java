/*
 * Passes through every document except pinned ones, and shows itself under the localized "all
 * issues" label. A document counts as pinned when categoriesWithScheme returns non-null for the
 * pinned filtergroup scheme. Parameters are ignored.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPAllDocumentFilter extends PPDocumentFilterBase
{
        public String internalName()
        {
            return "PPAllDocumentFilter";
        }
        
        public String displayName()
        {
            return PPStringUtils.get(R.string.pugpig_button_filter_allissues);
        }

        public void initWithParameters(Dictionary parameters)
        {
        }
        
        /**
         * Builds a new list, so the caller's list is left as it was. Kept documents stay in input
         * order, and empty input gives an empty list.
         */
        public ArrayList<Document> applyToDocuments(ArrayList<Document> documents)
        {
            ArrayList<Document> newArray=new ArrayList<Document>();
            for (Document doc : documents)
            {
                if (doc.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned")==null)
                    newArray.add(doc);
            }
            return newArray;
        }
}

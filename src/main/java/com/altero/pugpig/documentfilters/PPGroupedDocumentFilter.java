/*
 * Derives one filter per document group from the categories of the available documents, and
 * matches documents against those groups. keyFromCategory turns each category whose scheme starts
 * with the filtergroup prefix into a key "ref~#~term". That key becomes a filter's internal name
 * and is what applyToDocuments and documentMatchesFilterNames compare against.
 * addDynamicFiltersToManager scans every available document, then creates and registers one filter
 * per distinct key in sorted order. An instance needs its label and key set through init or
 * initWithParameters before displayName or applyToDocuments are called.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 Check the super class documentation for each of these methods
 Documents match this filter if they have a filter category that matches the internalName
 */

public class PPGroupedDocumentFilter extends PPDocumentFilterBase
{
    /**
     * Display text; displayName strips any prefix up to the first '#'.
     */
    private String label;
    /**
     * Group key in "ref~#~term" form, matched in applyToDocuments and returned as the internal
     * name.
     */
    private String filterName;

    /**
     * Returns true only when at least one group filter was added to the manager.
     */
    public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager documentPickerFilterManager)
    {
        // Add also a filter for each document group
        // It collects all possible groups from all documents.
        
        Map<String, String> groups = new HashMap<String, String>();
        for (Document doc : PPDocumentManagerFilters.availableDocuments())
        {
            if (doc.categories() == null)
                continue;

            for (Dictionary category : doc.categories()) {
                String filterKey=keyFromCategory(category);
                // The first category seen for a key supplies its label, and later duplicates are
                // ignored.
                if (filterKey!=null && !groups.containsKey(filterKey)) {
                    String filterName=(String)category.objectForKey("label");
                    if (filterName==null)
                    {
                        // With no "label", the name falls back to the text after "~#~". For
                        // example, scheme ".../filtergroup#region" with term "north" gives key
                        // "region~#~north" and name "north".
                        int hashindex=filterKey.indexOf("~#~");
                        filterName=(hashindex==-1)?filterKey:filterKey.substring(hashindex+3);
                    }
                    groups.put(filterKey,filterName);
                }
            }
        }
        // Keys are sorted so that filters are added in a stable alphabetical order, whatever order
        // the HashMap iterates in.
        List<String> orderedGroups = new ArrayList<String>(groups.keySet());
        Collections.sort(orderedGroups);
        
        //Spin through document group and add a filter for each of them
        for (String groupKey : orderedGroups)
        {
            PPGroupedDocumentFilter filter = new PPGroupedDocumentFilter();
            filter.init(groups.get(groupKey),groupKey);
            documentPickerFilterManager.addFilter(filter);
        }

        return (orderedGroups.size()>0);
    }
    
    /**
     * Returns true when any category of doc yields a key contained in filterNames. A null
     * document, or one without categories, gives false.
     */
    public static boolean documentMatchesFilterNames(Document doc, ArrayList<String> filterNames)
    {
        if(doc == null || doc.categories() == null) return false;
        
        for (Dictionary category : doc.categories()) {
            String filterKey=keyFromCategory(category);
            if (filterKey!=null && filterNames.contains(filterKey)) return true;
        }
        return false;
    }

    private void init(String label, String filterName) {
        this.label=label;
        this.filterName=filterName;
    }

    // Given a category, return a key that can be used to group documents
    private static String keyFromCategory(Dictionary category) {
        // Categories outside the filtergroup scheme, or with no scheme, produce no key.
        String scheme=(String) category.objectForKey("scheme");
        if (scheme==null || !scheme.startsWith("http://schema.pugpig.com/filtergroup"))
            return null;

        URL schemeUrl=URLUtils.URLWithString(scheme);

        // ref is the URL fragment, or empty when the scheme fails to parse or has no '#'. Such
        // schemes give keys like "~#~term".
        String ref=(schemeUrl==null)?"":(schemeUrl.getRef()==null)?"":schemeUrl.getRef();

        String term=(String)category.objectForKey("term");
        // A category without a term cannot form a key.
        return (term==null)?null:ref+"~#~"+term;
    }

    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents)
    {
        ArrayList<Document> newArray=new ArrayList<Document>();
        for (Document document : documents)
        {
            if (document.categories()==null)
                continue;

            for (Dictionary category : document.categories()) {
                String filterKey=keyFromCategory(category);
                // The break adds each document at most once, even when several of its categories
                // match.
                if (filterKey!=null && filterKey.equals(filterName))
                {
                    newArray.add(document);
                    break;
                }
            }
        }
        return newArray;
    }

    public String displayName() {
        // Drops everything up to and including the first '#'; for example, label "grp#Sport" shows
        // "Sport".
        int index=label.indexOf('#');
        return (index==-1)?label:label.substring(index+1);
    }

    public void initWithParameters(Dictionary parameters)
    {
        // Reads the capitalized keys "Label" and "Key", unlike the lowercase "label" read from
        // categories.
        init((String)parameters.objectForKey("Label"),(String)parameters.objectForKey("Key"));
    }

    public String internalName() {
        return filterName;
    }
}

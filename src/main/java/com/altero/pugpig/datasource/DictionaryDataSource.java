/*
 * Serves pages from a list of dictionaries, one per page, whose values are read through the string
 * keys declared as constants here. initWithDictionaries has to run before any accessor; each typed
 * accessor goes through objectForPageNumber, which returns null for a page number at or beyond the
 * list size and otherwise casts whatever the page holds under the key. The static
 * pageDictionaryForPageNumber works the other way, copying one page of any extended data source
 * into a Dictionary laid out with these same keys, which this class can then read.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DictionaryDataSource implements DocumentExtendedDataSource {



    /**
     * Keys of a page Dictionary. The value under each must have the type its accessor casts to,
     * e.g. a Date under Date, a URL under URL and ExternalURL, and a Dictionary under Properties
     * and Links; any other type throws ClassCastException when read.
     */
    public static final String Author       = "Author";
    public static final String Date         = "Date";
    public static final String ExternalURL  = "ExternalURL";
    public static final String Links        = "Links";
    public static final String Manifest     = "Manifest";
    public static final String PageType     = "PageType";
    public static final String Properties   = "Properties";
    public static final String Section      = "Section";
    public static final String Summary      = "Summary";
    public static final String Title        = "Title";
    public static final String URL          = "URL";
    public static final String UniqueId     = "UniqueId";

    /**
     * The caller's list itself, not a copy, so later changes to it show through.
     */
    protected ArrayList<Dictionary> pages;

    /**
     * The data source must also implement DocumentExtendedDataSource, or the cast below throws
     * ClassCastException. Values the source reports as null are left out of the result rather than
     * stored.
     */
    public static Dictionary pageDictionaryForPageNumber(int pageNumber, DocumentDataSource dataSource) {

        DocumentExtendedDataSource src = (DocumentExtendedDataSource) dataSource;

        Dictionary result = new Dictionary();

        URL url = src.urlForPageNumber(pageNumber);
        if (url !=null) {
            result.setObject(url, DictionaryDataSource.URL);
        }

        String title =  src.titleForPageNumber(pageNumber);
        if (title!=null) {
            result.setObject(title, DictionaryDataSource.Title);
        }
        String summary =  src.summaryForPageNumber(pageNumber);
        if (summary !=null) {
            result.setObject(summary, DictionaryDataSource.Summary);
        }

        String author =  src.authorForPageNumber(pageNumber);
        if (author!=null) {
            result.setObject(author, DictionaryDataSource.Author);
        }

        Date date =  src.dateForPageNumber(pageNumber);

        if (date!=null ) {
            result.setObject(date, DictionaryDataSource.Date);
        }

        String section =  src.sectionForPageNumber(pageNumber);
        if (section!=null) {
            result.setObject(section, DictionaryDataSource.Section);
        }

        URL externalurl =  src.externalURLForPageNumber(pageNumber);
        if (externalurl!=null) {
            result.setObject(externalurl, DictionaryDataSource.ExternalURL);
        }

        String uniqueid =  src.uniqueIdForPageNumber(pageNumber);
        if (uniqueid!=null) {
            result.setObject(uniqueid, DictionaryDataSource.UniqueId);
        }

        String pagetype =  src.pageTypeForPageNumber(pageNumber);
        if (pagetype !=null) {
            result.setObject(pagetype, DictionaryDataSource.PageType);
        }

        Dictionary properties =  src.propertiesForPageNumber(pageNumber);
        if (properties!=null) {
            result.setObject(properties, DictionaryDataSource.Properties);
        }

        Dictionary links =  src.relatedLinksForPageNumber(pageNumber);
        if (links!=null) {
            result.setObject(links, DictionaryDataSource.Links);
        }

        URL manifest = null;
        // The manifest link is not part of the extended interface, so it is read by concrete type:
        // an Atom source gives its entry's related link of type text/cache-manifest, a dictionary
        // source gives its Manifest value, and any other source gives none.
        if (AtomFeedDataSource.class.isAssignableFrom(src.getClass())) {
            AtomFeedDataSource atomsrc = (AtomFeedDataSource) src;
            AtomEntry entry =  atomsrc.entryForPageNumber(pageNumber);
            manifest =  entry.relatedLinkOfType("text/cache-manifest");

        } else if (DictionaryDataSource.class.isAssignableFrom(src.getClass())) {
            DictionaryDataSource dictsrc = (DictionaryDataSource) src;
            manifest =  (URL)dictsrc.objectForPageNumber(pageNumber, DictionaryDataSource.Manifest);
        }

        if (manifest != null) {
            result.setObject(manifest, DictionaryDataSource.Manifest);
        }

        return result;
    }

    public String authorForPageNumber(int pageNumber) {
        return (String)this.objectForPageNumber(pageNumber, DictionaryDataSource.Author);
    }

    public Date dateForPageNumber(int pageNumber) {
        return (Date)this.objectForPageNumber(pageNumber, DictionaryDataSource.Date);
    }

    public URL externalURLForPageNumber(int pageNumber) {
        return (URL)this.objectForPageNumber(pageNumber, DictionaryDataSource.ExternalURL);
    }

    public DictionaryDataSource initWithDictionaries(ArrayList<Dictionary> dictionaries) {
        this.pages = dictionaries;
        return this;
    }

    public URL linkForPageNumber(int pageNumber, String type) {
        ArrayList links = this.linksForPageNumber(pageNumber, type);
        // First link of the type, or null when there is none or the list is empty.
        if (links != null && links.size()>0) {
            return (URL)links.get(0);
        }
        return null;
    }

    public ArrayList<URL> linksForPageNumber(int pageNumber, String type) {
        Dictionary links = this.relatedLinksForPageNumber(pageNumber);
        if (links != null) {
            Object object = links.objectForKey(type);
            if (object!=null) {
                // A single link may be stored directly instead of in a list
                if (object instanceof URL) {
                    // Wraps the single URL in a new list, so callers always get a list.
                    return new ArrayList(Arrays.asList(new URL[]{(URL)object}));
                } else {
                    // This is the list stored in the page Dictionary, so changing it changes the
                    // page.
                    return (ArrayList<URL>)object;
                }
            }
        }
        return null;
    }

    public int numberOfPages() {
        return this.pages.size();
    }

    public Object objectForPageNumber(int pageNumber, String key) {

        // Only the upper bound is checked.
        if (pageNumber >= this.numberOfPages()) return null;
        Dictionary page = this.pages.get(pageNumber);
        return page.objectForKey(key);
    }

    /**
     * Unlike the Atom source, only paths are compared, so "/a?x=1" and "/a?x=2" both match the
     * first page whose path is "/a". Each page Dictionary needs a URL under the URL key, or
     * getPath throws NullPointerException; no match gives -1.
     */
    public int pageNumberForURL(URL url) {

        int item = -1;

        for (int i= 0; item==-1 && i<this.pages.size(); i++) {
            URL url2 = (URL)this.pages.get(i).objectForKey(DictionaryDataSource.URL);
            if (url.getPath().equals(url2.getPath())) {
                item = i;
            }
        }

        return item;
    }

    public String pageTypeForPageNumber(int pageNumber) {
        return (String)this.objectForPageNumber(pageNumber, DictionaryDataSource.PageType);
    }

    public Dictionary propertiesForPageNumber(int pageNumber) {
        return (Dictionary)this.objectForPageNumber(pageNumber, DictionaryDataSource.Properties);
    }

    public Dictionary relatedLinksForPageNumber(int pageNumber) {
        return (Dictionary)this.objectForPageNumber(pageNumber, DictionaryDataSource.Links);
    }

    public String sectionForPageNumber(int pageNumber) {
        return (String)this.objectForPageNumber(pageNumber, DictionaryDataSource.Section);
    }

    public String summaryForPageNumber(int pageNumber) {
        return (String)this.objectForPageNumber(pageNumber, DictionaryDataSource.Summary);
    }

    public String titleForPageNumber(int pageNumber) {
        return (String)this.objectForPageNumber(pageNumber, DictionaryDataSource.Title);
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        return (String)this.objectForPageNumber(pageNumber, DictionaryDataSource.UniqueId);
    }

    public java.net.URL urlForPageNumber(int pageNumber) {
        return (URL)this.objectForPageNumber(pageNumber, DictionaryDataSource.URL);
    }

    public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
        Dictionary properties = this.propertiesForPageNumber(pageNumber);
        // Properties hold a list of terms per scheme, the layout built by the Atom source; null
        // when the page has no properties or no entry for the scheme.
        return properties != null ? (ArrayList)properties.objectForKey(scheme) : null;
    }
    
        
    /**
     * Returns this without setting pages, so initWithDictionaries still has to run before any
     * accessor.
     */
    protected DictionaryDataSource init() {
        return this;
    }

}

/*
 * Presents an Atom feed as a numbered list of pages and answers per-page questions about title,
 * author, date, section, page type, links and category properties. One of the init methods has to
 * run first: initWithPath resolves a relative path against the bundle path and turns it into a
 * file URL, initWithURL loads the feed from that URL, and initWithFeed fills two parallel lists,
 * entries and urls, so that index i in both describes page i. Every per-page accessor returns null
 * for a page number at or beyond numberOfPages and otherwise reads from the stored entry.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AtomFeedDataSource implements DocumentExtendedDataSource {

    /**
     * Feed entries that have an alternate link, in feed order; the index in this list is the page
     * number.
     */
    protected ArrayList entries;
    /**
     * Alternate link of the entry at the same index in entries; pageNumberForURL searches this
     * list.
     */
    protected ArrayList urls;
    protected String sectionScheme;
    protected String pageTypeScheme;

    private ArrayList entries() {
        return entries;
    }

    private void setEntries(ArrayList value_) {
        entries = value_;
    }

    private void setUrls(ArrayList value_) {
        urls = value_;
    }

    private ArrayList urls() {
        return urls;
    }


    public String authorForPageNumber(int pageNumber) {
        // Only the upper bound is checked here, as in the other accessors.
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.author();
    }

    public Date dateForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        Date date = entry.publishedDate();
        // Falls back to the updated date when no published date is present; null when both are
        // absent.
        if (date == null) date = entry.updatedDate();
        return date;
    }

    public AtomEntry entryForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        return ((AtomEntry)this.entries.get(pageNumber));
    }

    public URL externalURLForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.urlFromQuery("atom:link[@rel='bookmark']/@href");
    }

    public Object initWithFeed(AtomFeed feed) {

        // These scheme URIs pick out the atom:category elements that hold the section and the page
        // type; calling the setters after this call replaces them.
        this.setSectionScheme("http://schema.pugpig.com/section");
        this.setPageTypeScheme("http://schema.pugpig.com/pagetype");


        // Capacity covers every feed entry, though fewer may be kept.
        this.setEntries(new ArrayList(feed.numberOfEntries()));
        this.setUrls(new ArrayList(feed.numberOfEntries()));

        // Only entries with an alternate link become pages
        for (int i=0; i<feed.numberOfEntries(); i++)
        {
            AtomEntry entry = feed.entryAtIndex(i);

            URL url = entry.alternateLink();

            if (url != null) {
                // Both lists are appended together, which keeps them aligned by index. A skipped
                // entry shifts later page numbers: with entries 0, 1, 2 where entry 1 has no
                // alternate link, pages 0 and 1 are entries 0 and 2.
                this.entries.add(entry);
                this.urls.add(url);

            }
        }

        return this;

    }
    public Object initWithPath(String path) {

        URL url;

        // Handle both relative and absolute paths
        if (!path.startsWith("/")) {
            // For example "feed.xml" becomes the bundle path joined with "feed.xml", while
            // "/data/feed.xml" is used as given.
            path = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
        }

        url = URLUtils.fileURLWithPath(path);

        return this.initWithURL(url);
    }

    public Object initWithURL(URL url) {
        AtomFeed feed = new AtomFeed(url);
        return this.initWithFeed(feed);
    }


    public URL linkForPageNumber(int pageNumber, String type) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = this.entryForPageNumber(pageNumber);
        // The type is inserted as the rel value of the query, so only links whose rel equals it
        // match.
        return entry.urlFromQuery("atom:link[@rel='"+type+"']/@href");
    }

    public ArrayList<URL> linksForPageNumber(int pageNumber, String type) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));

        // Reads the attributes of every link with the given rel, one Dictionary per link element.
        ArrayList links = entry.attributesForNodeFromQuery("atom:link[@rel='"+type+"']");

        ArrayList urlarray = null;
        if (links != null) {
            for (Object linkobj : links)
            {
                Dictionary link = (Dictionary)linkobj;
                // Each href is resolved against the feed's base URL; links whose href does not
                // yield a URL are skipped.
                URL url = URLUtils.URLWithString((String)link.objectForKey("href"), entry.feed().baseURL());
                if (url!=null) {
                    if (urlarray==null) urlarray = new ArrayList();
                    urlarray.add(url);
                }                
            }
        }

        // Null rather than an empty list when no link resolved.
        return urlarray;
    }

    public int numberOfPages() {
        return this.entries.size();
    }

    /**
     * Returns the first page whose stored URL has the same path and either no query on both sides
     * or an equal query; host, scheme and fragment are not compared. For example "/a.html?x=1"
     * matches a stored "/a.html?x=1" but not "/a.html", and no match gives -1.
     */
    public int pageNumberForURL(URL url) {

        String path = url.getPath();
        String query = url.getQuery();
        int item = -1;

        // The item==-1 test ends the loop at the first match.
        for (int i= 0; item==-1 && i<this.urls.size(); i++) {
            URL url2 = this.urlForPageNumber(i);
            if (url2.getPath().equals(path)) {
                String query2 = url2.getQuery();
                if ((query == null && query2 == null) || (query2 != null && query2.equals(query))) {
                    item = i;
                }
            }
        }

        return item;
    }

    public String pageTypeForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;
        
        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.categoryWithScheme(this.pageTypeScheme);
    }
    
    public String pageTypeScheme() {
        return this.pageTypeScheme;
    }
    
    /**
     * Groups the terms of the entry's categories by scheme, e.g. two categories with scheme S and
     * terms a and b give {S: [a, b]}. Categories without a scheme are dropped and a missing term
     * becomes "". The result is null only when the query returns no list; an empty list gives an
     * empty Dictionary.
     */
    public Dictionary propertiesForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;
        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        ArrayList categories = entry.attributesForNodeFromQuery("atom:category");
        
        Dictionary result = null;
        if (categories!=null) {
            result = new Dictionary();
            for (int i=0; i<categories.size(); i++)
            {
                Dictionary category = (Dictionary)categories.get(i);
                String scheme = (String)category.objectForKey("scheme");
                String term   = (String)category.objectForKey("term");
                if (term==null) term = "";
                
                if (scheme != null) {
                    ArrayList array = (ArrayList)result.objectForKey(scheme); 
                    if (array != null) {
                        array.add(term);
                    } else {
                        // Arrays.asList alone gives a fixed-size list, so it is copied into an
                        // ArrayList that later terms for the same scheme can be added to.
                        array = new ArrayList(Arrays.asList(new String[] {term}));
                    }
                    // For an existing scheme this stores the same list object again.
                    result.setObject(array, scheme);
                }
            }
        }
        
        return result;
    }

    /**
     * Groups resolved link URLs by their rel value, each rel mapping to a list in document order.
     * Links without a rel or whose href does not resolve against the feed's base URL are skipped;
     * null when nothing is kept.
     */
    public Dictionary relatedLinksForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        ArrayList links = entry.attributesForNodeFromQuery("atom:link");
        Dictionary result = null;

        if (links != null) {
            for (Object linkobj : links)
            {
                Dictionary link = (Dictionary)linkobj;
                String rel = (String)link.objectForKey("rel");
                if (rel != null) {
                    URL url = URLUtils.URLWithString((String)link.objectForKey("href"), entry.feed().baseURL());
                    if (url != null) {
                        if (result==null) result = new Dictionary();
                        ArrayList array = (ArrayList)result.objectForKey(rel);
                        if (array==null) {
                            array = new ArrayList();
                            result.setObject(array, rel);
                        }
                        array.add(url);
                    }
                }
            }
        }

        return result;
    }

    public String sectionForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.categoryWithScheme(this.sectionScheme);
    }

    public String sectionScheme() {
        return this.sectionScheme;
    }


    public void setPageTypeScheme(String value_) {
        this.pageTypeScheme = value_;
    }

    public void setSectionScheme(String value_) {
        this.sectionScheme = value_;
    }

    public String summaryForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.summary();
    }

    public String titleForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.title();
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.uniqueId();
    }

    public URL urlForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;

        return (URL)this.urls.get(pageNumber);
    }

    public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
        if (pageNumber >= this.numberOfPages()) return null;
        
        AtomEntry entry = ((AtomEntry)this.entries.get(pageNumber));
        return entry.categoriesWithScheme(scheme);
    }
    
    /**
     * Returns this without filling the lists, so one of the init methods above still has to run
     * before any accessor.
     */
    protected Object init() {
        return this;
    }
}

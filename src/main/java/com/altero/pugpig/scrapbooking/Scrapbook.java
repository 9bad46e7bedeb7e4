/*
 * Keeps an ordered list of page dictionaries copied out of documents, each tagged with its source
 * document's uuid and original page URL, and saves that list plus an updated date by Java
 * serialization under one scrapbook directory. Adding a page copies the page file, its manifest,
 * the manifest's assets and any file links from the document's cache into a per-document scrapbook
 * cache, then rewrites those URLs to point there. Each insert, swap or removal stamps updatedDate,
 * sets dirty so dataSource() rebuilds, posts ScrapbookChangeNotification and writes the list back
 * to disk. initWithPath must run before anything else, since it sets scrapbookPath and
 * scrapbookPages.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class Scrapbook {
    /**
     * Posted with this scrapbook as the object after each insert, swap or removal.
     */
    public static final String ScrapbookChangeNotification = "KGScrapbookChangeNotification";

    /**
     * Added to every stored page dictionary; together with the original URL it identifies which
     * document page an entry came from.
     */
    static final String ScrapbookPageDocumentUUID = "KGScrapbookPageDocumentUUID";
    static final String ScrapbookPageOriginalURL = "KGScrapbookPageOriginalURL";

    /**
     * Each entry is a page dictionary from DictionaryDataSource plus the two keys above; list
     * position is the scrapbook index. Stays null until initWithPath.
     */
    protected ArrayList<Dictionary> scrapbookPages;
    protected Date updatedDate;
    protected String scrapbookPath;

    /**
     * Set by every mutation so the next dataSource() call rebuilds dataSourceCache from
     * scrapbookPages.
     */
    protected boolean dirty;
    protected DictionaryDataSource dataSourceCache;

    protected Object init() {
        return this;
    }

    /**
     * Returns false instead of throwing on any failure, including a root that cannot be
     * serialized; the finally block closes the file stream even when writing failed part way.
     */
    public static boolean archiveRootObject(Object root, String path) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            BufferedOutputStream out = new BufferedOutputStream(fos, 8192);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(root);
            oos.close();
            return true;
        }
        catch (Exception e) { return false; }
        finally { if (fos != null) try { fos.close(); } catch (Exception e) {} }
    }

    private String cachePath() {
        return StringUtils.stringByAppendingPathComponent(scrapbookPath, "Content");
    }

    /**
     * Called only after the page has left scrapbookPages, so the loop below sees just the
     * remaining pages. For example, if the removed page needs {a.html, m.manifest, img.png} and a
     * remaining page of the same document needs {b.html, m.manifest, img.png}, only a.html is
     * removed.
     */
    private void clearDataForPage(Dictionary page) {
        // Clears any files belonging to this page that aren't shared by other pages in document

        String documentUUIDStr = page.stringForKey(ScrapbookPageDocumentUUID);
        DocumentCache cache = scrapbookCacheForUUID(documentUUIDStr);
        HashSet<URL> assets = requiredAssetsForPage(page, cache);
        HashSet<URL> pageAssets = new HashSet<URL>();

        for (Dictionary p : scrapbookPages)
            if (p.objectForKey(ScrapbookPageDocumentUUID).equals(documentUUIDStr))
                pageAssets.addAll(requiredAssetsForPage(p, cache));

        // Whatever is left is used by no remaining page of this document.
        assets.removeAll(pageAssets);

        // The cache is keyed by remote URL, so each cache URL is mapped back before removal.
        for (URL aURL : assets)
            cache.removeURL(remoteURLForCacheURL(aURL, cache));
    }

    /**
     * Merges p2 into p1 by appending each of p2's lists to p1's list under the same key; p1 is
     * changed in place and returned, and duplicates are kept. Example: p1 {s:[a]} and p2 {s:[a,b],
     * t:[c]} give {s:[a,a,b], t:[c]}.
     */
    private Dictionary combinedPropertiesFromPage(Dictionary p1, Dictionary p2) {
        if (p1 == null && p2 == null)
            return null;
        else if (p1 == null)
            return p2;
        else if (p2 == null)
            return p1;
        else {
            for (String key : p2.allKeys()) {
                ArrayList<String> p1prop = (ArrayList<String>)p1.objectForKey(key);
                if (p1prop == null) p1prop = new ArrayList<String>();
                ArrayList<String> p2prop = (ArrayList<String>)p2.objectForKey(key);
                if (p2prop != null) { p1prop.addAll(p2prop); p1.setObject(p1prop, key); }
            }
            
            return p1;
        }
    }

    private String dataSourcePath() {
        return StringUtils.stringByAppendingPathComponent(scrapbookPath, "DataSource");
    }

    private String imageStorePath() {
        return StringUtils.stringByAppendingPathComponent(scrapbookPath, "ImageStore");
    }

    private String infoPath() {
        return StringUtils.stringByAppendingPathComponent(scrapbookPath, "Info");
    }

    private void postScrapbookChangeNotification() {
        NotificationCenter.postNotification(ScrapbookChangeNotification, this);
    }

    /**
     * Groups category terms by scheme, skipping categories missing either one. Example:
     * [{scheme:s, term:a}, {scheme:s, term:b}] gives {s:[a,b]}. Returns null when the document has
     * no category list, and an empty dictionary when none is usable.
     */
    private Dictionary propertiesForDocument(Document aDocument) {
        // Pull out all the categories we can find, and index them by scheme

        ArrayList<Dictionary> categories = aDocument.categories();
        
        if (categories != null) {
            Dictionary properties = new Dictionary();
            for (int i = 0; i < categories.size(); i++) {
                Dictionary aCat = categories.get(i);
                String scheme = (String)aCat.objectForKey("scheme");
                String term = (String)aCat.objectForKey("term");
                if (scheme != null && term != null) {
                    ArrayList<String> p = (ArrayList<String>)properties.objectForKey(scheme);
                    if (p != null) p.add(term);
                    else p = new ArrayList<String>(Arrays.asList(new String[] { term }));
                    properties.setObject(p, scheme);
                }
            }

            return properties;
        }
        else return null;
    }

    private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
        URL rootURL = URLUtils.URLWithString("http:///");
        String base = cache.cacheURLForURL(rootURL).getPath();
        return URLUtils.URLWithString(cacheURL.getPath().substring(base.length()), rootURL);
    }

    /**
     * The page URL and manifest URL are already cache URLs, while manifest entries are mapped into
     * the cache here, so every member of the set is a cache URL.
     */
    private HashSet<URL> requiredAssetsForPage(Dictionary page, DocumentCache cache) {
        // Gather up all the URLs which are required for this page (taking it to include any external manifest files)

        HashSet<URL> assets = new HashSet<URL>();
        assets.add((URL)page.objectForKey("URL"));

        URL manifestURL = (URL)page.objectForKey("Manifest");
        if (manifestURL != null) {
            assets.add(manifestURL);

            HTMLManifest manifest = new HTMLManifest(manifestURL);
            // The base is the manifest's remote location, so relative manifest entries resolve to
            // remote URLs before cacheURLForURL maps them.
            manifest.setBaseURL(remoteURLForCacheURL(manifestURL, cache));

            for (URL aURL : manifest.cacheURLs())
                assets.add(cache.cacheURLForURL(aURL));
        }

        return assets;
    }

    /**
     * Goes through the remote URL because the two caches only share that key: the source cache
     * path is stripped, then the target cache's mapping is applied.
     */
    private URL rewriteCacheURL(URL sourceURL, DocumentCache srcCache, DocumentCache targetCache) {
        // Remaps a URL pointing to the Document's cache to point to the equivalent page in the Scrapbook pages cache

        URL remoteURL = remoteURLForCacheURL(sourceURL, srcCache);
        return targetCache.cacheURLForURL(remoteURL);
    }

    /**
     * Run after loading, this rebuilds every page's Links so each value is a fresh ArrayList; a
     * single URL becomes a one-element list, and null values are dropped because only non-null
     * relations reach processedLinks.
     */
    private void rewritePagePaths() {
        for (Dictionary page : scrapbookPages) {
            Dictionary links = (Dictionary)page.objectForKey("Links");

            // Links are a dictionary of lists. In most cases, the list is just a pointer to one other URL,
            // but the list is necessary when there are multiple different links referred to in the same relation.

            if (links != null) {
                Dictionary processedLinks = new Dictionary();

                for (String rel : links.allKeys()) {
                    Object rellinks = links.objectForKey(rel);
                    if (rellinks != null) {
                        ArrayList<URL> target = (rellinks instanceof URL) ? new ArrayList<URL>(Arrays.asList(new URL[] { (URL)rellinks })) : (ArrayList<URL>)rellinks;
                        processedLinks.setObject(new ArrayList<URL>(target), rel);
                    }
                }

                page.setObject(processedLinks, "Links");
            }
        }
    }

    private DocumentCache scrapbookCacheForUUID(String aUUID) {
        // Plain string concatenation, so each document uuid gets its own cache and pages from one
        // document share assets.
        String aPath = cachePath() + aUUID;
        return DocumentCache.newInstance(DocumentManager.cacheClass(), aPath);
    }

    /**
     * Return values of archiveRootObject are ignored, so a failed write leaves the in-memory state
     * unchanged and unreported.
     */
    private void synchronize() {
        // saves out the page list and the info dictionary

        archiveRootObject(scrapbookPages, dataSourcePath());
        Dictionary info = Dictionary.withObject(updatedDate, "KGScrapbookUpdatedDate");
        archiveRootObject(info, infoPath());
    }

    /**
     * Returns null for a missing file or any read or cast-to-object failure, which initWithPath
     * treats as an empty scrapbook.
     */
    public static Object unarchiveObjectWithFile(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            BufferedInputStream in = new BufferedInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(in);
            Object root = ois.readObject();
            ois.close();
            return root;
        }
        catch (Exception e) { return null; }
        finally { if (fis != null) try { fis.close(); } catch (Exception e) {} }
    }

    public void addPageNumber(int aPageNumber, Document aDocument) {
        // New pages go to the front of the scrapbook.
        insertPageNumber(aPageNumber, aDocument, 0);
    }

    public void clearRenderState() {
        // Acts on a freshly made store over the same image directory, so all stored renders are
        // removed.
        imageStore().removeAllImages();
    }

    public DocumentDataSource dataSource() {
        if (dirty || dataSourceCache == null) {
            // Rebuilt lazily from the current page list, so reads between mutations share one data
            // source.
            dataSourceCache = new DictionaryDataSource().initWithDictionaries(scrapbookPages);
            dirty = false;
        }

        return dataSourceCache;
    }

    public Document documentForIndex(int idx) {
        // Indexes at or past the end give null.
        if (idx < scrapbookPages.size()) {
            Dictionary page = scrapbookPages.get(idx);
            return DocumentManager.sharedManager().documentWithUuid((String)page.objectForKey(ScrapbookPageDocumentUUID));
        }
        else return null;
    }

    public int documentPageNumberForIndex(int idx) {
        if (idx < scrapbookPages.size()) {
            Dictionary page = scrapbookPages.get(idx);
            // Gives -1 when the page's document is no longer known to the shared manager.
            Document doc = DocumentManager.sharedManager().documentWithUuid((String)page.objectForKey(ScrapbookPageDocumentUUID));
            // The page is found in its document by original URL, because its own URL now points
            // into the scrapbook cache.
            if (doc != null) return doc.dataSource().pageNumberForURL((URL)page.objectForKey(ScrapbookPageOriginalURL));
        }
        return -1;
    }

    public void exchangePageAtIndex(int idx1, int idx2) {
        // Both indices must be in range, or Collections.swap throws before any state is stamped or
        // saved.
        Collections.swap(scrapbookPages, idx1, idx2);

        updatedDate = new Date();
        dirty = true;
        postScrapbookChangeNotification();
        synchronize();
    }

    public DocumentImageStore imageStore() {
        // Image keys come from each page URL's path in the scrapbook data source, so cached images
        // follow a page when it moves.
        return new ScrapbookDiskImageStore(imageStorePath(), (DocumentExtendedDataSource)dataSource());
    }

    public int indexForPageNumber(int pageNumber, Document aDocument) {
        int idx = 0;
        for (Dictionary page : scrapbookPages) {
            // A page matches only when both its document uuid and its original URL equal the
            // document's URL for that page number.
            if (page.objectForKey(ScrapbookPageDocumentUUID).equals(aDocument.uuid()) &&
                URLUtils.URLIsEqualToURL(aDocument.dataSource().urlForPageNumber(pageNumber), (URL)page.objectForKey(ScrapbookPageOriginalURL)))
                return idx;

            idx++;
        }

        return -1;
    }

    public Object initWithPath(String path) {
        // If a simple key is passed instead of a path, assume it's in the caches folder in KGScrapbooks/<key>

        if (!path.startsWith("/"))
            scrapbookPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), String.format("KGScrapbooks/%s", path));
        else
            scrapbookPath = path;

        // Read in these values

        scrapbookPages = (ArrayList<Dictionary>)unarchiveObjectWithFile(dataSourcePath());
        // A missing or unreadable data file starts an empty scrapbook; a missing info file leaves
        // updatedDate null.
        if (scrapbookPages == null) scrapbookPages = new ArrayList<Dictionary>();
        Dictionary info = (Dictionary)unarchiveObjectWithFile(infoPath());
        if (info != null) setUpdatedDate((Date)info.objectForKey("KGScrapbookUpdatedDate"));

        rewritePagePaths();

        return this;
    }

    /**
     * Adding a page that is already present is a no-op, so no duplicates are stored or copied.
     */
    public void insertPageNumber(int aPageNumber, Document aDocument, int idx) {
        // Check we're not already added
        if (indexForPageNumber(aPageNumber, aDocument) != -1) return;

        // Extract the core info for the page from the Document

        Dictionary page = DictionaryDataSource.pageDictionaryForPageNumber(aPageNumber, aDocument.dataSource());
        page.setObject(aDocument.uuid(), ScrapbookPageDocumentUUID);

        // Merge in any properties from the Document's datasource
    
        Dictionary combinedProps = combinedPropertiesFromPage((Dictionary)page.objectForKey("Properties"),
                                                              propertiesForDocument(aDocument));
        if (combinedProps != null) page.setObject(combinedProps, "Properties");

        // Copy in any relevant files from the Document's cache to the scrapbook page cache

        DocumentCache dstCache = scrapbookCacheForUUID(aDocument.uuid());

        // Gathered before the URL and manifest are rewritten, because this reads them while they
        // still point into the document's cache.
        HashSet<URL> assets = requiredAssetsForPage(page, aDocument.cache());

        URL srcURL = (URL)page.objectForKey("URL");
        URL dstURL = rewriteCacheURL(srcURL, aDocument.cache(), dstCache);

        // The page URL now points into the scrapbook's own cache
        page.setObject(dstURL, "URL");
        // ScrapbookPageOriginalURL is so we know which page in the original data sourced the entry
        page.setObject(srcURL, ScrapbookPageOriginalURL);

        // The manifest URL is remapped into the scrapbook's cache in the same way
        URL srcManifestURL = (URL)page.objectForKey("Manifest");
        if (srcManifestURL != null) {
            page.setObject(rewriteCacheURL(srcManifestURL, aDocument.cache(), dstCache), "Manifest");
        }

        // Each asset file is copied from the document cache into dstCache under its remote URL,
        // the same key rewriteCacheURL maps to.
        for (URL assetURL : assets) {
            URL remoteURL = remoteURLForCacheURL(assetURL, aDocument.cache());
            dstCache.copyDataFromFile(URLUtils.filePathFromURL(assetURL), remoteURL);
        }

        // Also look for any "file://" links, and slurp them in

        Dictionary links = (Dictionary)page.objectForKey("Links");

        // Only file URLs are remapped and copied; other links are kept as they are.
        if (links != null) {
            for (String rel : links.allKeys()) {
                ArrayList<URL> linkList = (ArrayList<URL>)links.objectForKey(rel);
                if (linkList != null) {
                    ArrayList<URL> rewrittenLinkList = new ArrayList<URL>();

                    for (URL link : linkList) {
                        if (URLUtils.isFileURL(link)) {
                            URL rewrittenLink = rewriteCacheURL(link, aDocument.cache(), dstCache);
                            if (rewrittenLink != null) {
                                rewrittenLinkList.add(rewrittenLink);
                                dstCache.copyDataFromFile(URLUtils.filePathFromURL(link), remoteURLForCacheURL(link, aDocument.cache()));
                            }
                            else {
                                Log.log("Scrapbook couldn't rewrite rel=%s link on import: %s", rel, link.toExternalForm());
                                rewrittenLinkList.add(link); // leave unchanged
                            }
                        }
                        else rewrittenLinkList.add(link);
                    }

                    // Replaces the list inside the page's own links dictionary, so the stored page
                    // holds the rewritten URLs.
                    links.setObject(rewrittenLinkList, rel);
                }
            }
        }

        // Add the page dictionary to the page list and synchronize with file storage

        scrapbookPages.add(idx, page);

        // Same order as the other mutations: stamp, mark dirty, notify listeners, then save.
        updatedDate = new Date();
        dirty = true;
        postScrapbookChangeNotification();
        synchronize();
    }

    public void removePageAtIndex(int idx) {
        // Out-of-range indices are ignored with no notification or save.
        if (scrapbookPages != null && scrapbookPages.size() != 0 && idx < scrapbookPages.size()) {
            Dictionary page = scrapbookPages.get(idx);
            scrapbookPages.remove(idx);
    
            updatedDate = new Date();
            dirty = true;
            postScrapbookChangeNotification();
            synchronize();

            // Run last, after the page is gone from the list, so assets it shares with remaining
            // pages are kept.
            clearDataForPage(page);
        }
    }

    // Accessors

    void setUpdatedDate(Date aDate) { updatedDate = aDate; }

    public Date updatedDate() { return updatedDate; }
}

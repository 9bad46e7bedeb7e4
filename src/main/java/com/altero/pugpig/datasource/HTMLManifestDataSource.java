/*
 * Turns the cache URLs of an HTML manifest into pages, one per URL in manifest order. initWithPath
 * resolves a relative path against the bundle path, loads the manifest and hands it to
 * initWithManifest, which keeps the manifest's URL list as the pages.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifestDataSource implements DocumentDataSource {

    protected ArrayList<URL> urls;

    public Object initWithManifest(HTMLManifest manifest) {
        this.urls = manifest.cacheURLs();
        return this;
    }
    public Object initWithPath(String path) {

        // Handle both relative and absolute paths
        if (!path.startsWith("/")) {
            path = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
        }

        HTMLManifest manifest = new HTMLManifest(path);

        return this.initWithManifest(manifest);
    }

    public int numberOfPages() {
        return this.urls.size();
    }

    /**
     * Finds the first page whose path equals the URL's path and whose query is absent on both
     * sides or equal; host, scheme and fragment are not compared, and -1 means no match.
     */
    public int pageNumberForURL(java.net.URL url) {
        String path = url.getPath();
        String query = url.getQuery();
        int item = -1;

        for (int i=0; item==-1 && i<this.urls.size(); i++) {
            URL url2 = this.urlForPageNumber(i);
            if (url2.getPath().equals(path)) {
                String query2 = url2.getQuery();
                if ((query==null && query2==null) ||
                    (query2!=null && query2.equals(query)))
                {
                    item = i;
                }
            }
        }

        return item;
    }


    public URL urlForPageNumber(int pageNumber) {
        if (pageNumber >= this.numberOfPages()) return null;
        return this.urls.get(pageNumber);
    }
    
        
        
    protected Object init() {
        return this;
    }

}

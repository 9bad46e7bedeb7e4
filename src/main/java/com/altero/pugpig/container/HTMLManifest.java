/*
 * Parses an application cache manifest and keeps the entries of its CACHE sections. The text must
 * start with a "CACHE MANIFEST" header; otherwise cacheLines stays null. Comment lines, blank
 * lines and NETWORK and FALLBACK sections are skipped. cacheURLs resolves the kept lines against
 * the base URL, which the URL constructor sets.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifest {

    protected URL baseURL;
    protected ArrayList<String> cacheLines;

    protected HTMLManifest() {
    }

    public URL baseURL() {
        return baseURL;
    }

    /**
     * Null when the manifest was rejected; lines that URLUtils cannot turn into a URL are dropped.
     */
    public ArrayList<URL> cacheURLs() {
        ArrayList<URL> cacheURLs;
        if (cacheLines == null) {
            cacheURLs = null;
        } else {
            cacheURLs = new ArrayList<>(cacheLines.size());
            for (int i=0;i<cacheLines.size();i++) {
                URL url = URLUtils.URLWithString(cacheLines.get(i), baseURL);
                if (url != null) {
                    cacheURLs.add(url);
                }
            }
        }
        return cacheURLs;
    }

    public void setBaseURL(URL newBaseURL) {
        baseURL = newBaseURL;
    }

    public HTMLManifest(final String path) {
        this(URLUtils.fileURLWithPath(path));
    }

    public HTMLManifest(final URL url) {
        this(DataUtils.dataWithContentsOfURL(url));
        setBaseURL(url);
    }

    public HTMLManifest(final byte[] data) {
        String manifest = StringUtils.stringWithData(data, "UTF-8");
        // Undecodable or empty input leaves cacheLines null, which cacheURLs reports as null.
        if (manifest == null) {
            return;
        }
        ArrayList<String> lines = StringUtils.componentsSeparatedByNewlineCharacters(manifest);
        if (lines.isEmpty()) {
            return;
        }

        String firstLine = lines.get(0);
        // "CACHE MANIFEST" alone (14 characters) or "CACHE MANIFEST v2" (space at index 14)
        // passes; "CACHE MANIFESTX" is rejected.
        if (!firstLine.startsWith("CACHE MANIFEST") || (firstLine.length() != 14 && !isWhitespaceCharacter(firstLine.charAt(14)))) {
            return;
        }

        cacheLines = new ArrayList<>();

        // Lines between the header and the first section header count as cache entries.
        boolean inCache = true;
        for (int i=1;i<lines.size();i++) {
            String line = StringUtils.stringByTrimmingWhitespaceCharacters(lines.get(i));
            if (line.startsWith("#") || line.length() == 0) {
                continue; // Comment
            }

            if (line.equals("CACHE:")) {
                inCache = true;
            } else if (line.equals("NETWORK:") || line.equals("FALLBACK:")) {
                inCache = false;
            } else if (inCache) {
                // Backslashes become slashes, so "img\a.png" is stored as "img/a.png".
                String cacheLine = line.replace("\\", "/");
                cacheLines.add(cacheLine);
            }
        }
    }

    private boolean isWhitespaceCharacter(char c) {
        return c == ' ' || c == '\t';
    }
}

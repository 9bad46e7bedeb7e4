/*
 * Extends the file URL cache with two features. Regex rewrite rules, registered globally through
 * addRewrite, are applied to the bytes of any URL whose address matches, both when data is set
 * directly and after a file is stored. On API 23 and later, URLs whose path contains /pp-shared-
 * are stored once under a shared cache folder, and each cache keeps only symlinks there for the
 * content and its .plist header. isURLStale recreates those links and refreshes the shared files'
 * timestamps, and gcSharedCache deletes shared files not touched within maxCacheAge.
 */
package com.altero.pugpig.net;

import android.annotation.TargetApi;
import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPFileURLCache extends FileURLCache {
    /**
     * Symlinks through android.system.Os need API 23.
     */
    private final boolean canUseSharedCache = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Thirty days: 60*60*24*30 = 2,592,000 still fits an int, and the final 1000L turns the
     * product into a long, 2,592,000,000 ms. That total would exceed Integer.MAX_VALUE as an int.
     */
    public static long maxCacheAge = 60 * 60 * 24 * 30 * 1000L; // Milliseconds

    /**
     * Every instance computes the same folder, which is what lets separate caches share files.
     */
    protected String sharedBasePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGSharedFileCache");

    /**
     * Parallel lists in which index i of each belongs to one rule. addRewrite, setData and
     * setDataFromFile hold the urlMatches monitor while using them.
     */
    private static final ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
    private static final ArrayList<Pattern> matches = new ArrayList<Pattern>();
    private static final ArrayList<String> replacements = new ArrayList<String>();

    public static void addRewrite(String matchURL, String matchPageHTMLPattern, String replace) {
        synchronized(urlMatches) {
            urlMatches.add(Pattern.compile(matchURL));
            matches.add(Pattern.compile(matchPageHTMLPattern));
            replacements.add(replace);
        }
    }

    /**
     * Applies each rule whose URL pattern matches, in registration order, each to the previous
     * result. UTF-8 decoding happens once and only if some rule matches; the result is re-encoded
     * with the platform default charset. With no match, the input array is returned.
     */
    private static byte[] rewrite(byte[] data, URL url) {
        String content = null;
        for (int i=0; i<urlMatches.size(); ++i){
            Matcher m = urlMatches.get(i).matcher(url.toString());
            if (m.find()) {
                if (content == null) {
                    content = StringUtils.stringWithData(data, "UTF-8");
                }
                content = matches.get(i).matcher(content).replaceAll(replacements.get(i));
            }
        }
        return content != null ? content.getBytes() : data;
    }

    private static boolean shouldRewrite(URL url) {
        for (Pattern m : urlMatches) {
            if (m.matcher(url.toString()).find()) {
                return true;
            }
        }
        return false;
    }

    public PPFileURLCache(final String aBasePath) {
        super(aBasePath);
    }

    void gcSharedCache() {
        final long now = System.currentTimeMillis();
        // Selects shared files older than maxCacheAge by modification time. isURLStale touches
        // files on use, so only unused entries age out.
        java.util.HashSet<String> itemsToDelete = GarbageCollector.buildCachedFileList(sharedBasePath, new Predicate<File>() {
            public boolean test(File node) {
                long age = now - node.lastModified();
                return age > PPFileURLCache.maxCacheAge;
            }
        });

        for (String itemPath : itemsToDelete) {
            Log.log("PPFileURLCache: Removing %s from shared local cache", itemPath);
            FileManager.removeItemAtPath(itemPath);
        }
    }


    /**
     * Requires API 23, a URL path containing /pp-shared- and a shared path that resolves inside
     * the shared folder.
     */
    protected boolean isURLSharedCachable(URL url) {
        return canUseSharedCache && url != null && url.getPath().contains("/pp-shared-")
            && isInsideSharedBasePath(sharedFilePathForURL(url));
    }

    private boolean isInsideSharedBasePath(String path) {
        try {
            String base = new File(sharedBasePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Example: with base /c/KGSharedFileCache, a path of /x/pp-shared-a/../../../y
            // resolves outside and is refused. The appended separator stops a sibling such as
            // /c/KGSharedFileCacheOld from matching the prefix.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isURLStale(URL url) {
        if (isURLSharedCachable(url)) {
            Date now = new Date();
            String localPath = filePathForURL(url);
            String sharedPath = sharedFilePathForURL(url);
            // The content timestamp is refreshed here; the header's timestamp is refreshed only
            // when links are recreated.
            if (FileManager.isFileAtPath(localPath)) {
                // file copy exists in doc path; just update the (source) timestamp to keep it alive in the gc
                FileManager.setModificationDateOfItemAtPath(sharedPath, now);

                Log.log("PPFileURLCache: %s using existing document-local softlink copy", url.toExternalForm());

                return false;
            }
            else if (FileManager.isFileAtPath(sharedPath)) {
                FileManager.setModificationDateOfItemAtPath(sharedPath, now);

                // Any link failure reports stale so the caller downloads again; the base cache
                // decides only when neither file exists.
                if (!link(sharedPath, localPath)) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED CONTENT");
                    return true;
                }
                String headerSharedPath = StringUtils.stringByAppendingPathExtension(sharedPath, "plist");
                FileManager.setModificationDateOfItemAtPath(headerSharedPath, now);
                if (!link(headerSharedPath, StringUtils.stringByAppendingPathExtension(localPath, "plist"))) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED HEADERS");
                    return true;
                }

                Log.log("PPFileURLCache: Serving %s from shared local cache", url.toExternalForm());

                return false;
            }
        }
        return super.isURLStale(url);
    }

    protected String sharedFilePathForURL(URL url){
        String path;
        try {
            // toURI().getPath() decodes percent escapes, and the raw path is used if the URL is
            // not a valid URI. The host is not part of the path, so equal paths on different hosts
            // map to one shared file.
            path = url.toURI().getPath();
        } catch (URISyntaxException e) {
            path = url.getPath();
        }
        return StringUtils.stringByAppendingPathComponent(sharedBasePath, path);
    }

    /**
     * Reflective handle, looked up on first use and reused afterwards.
     */
    private static Method symlink = null;

    @TargetApi(23)
    protected boolean link(String from, String to) {
        // android.system.Os.symlink is looked up reflectively
        try {
            if (symlink == null) {
                Class osClazz = Class.forName("android.system.Os");
                symlink = osClazz.getDeclaredMethod("symlink", String.class, String.class);
            }
            // Os.symlink(from, to) creates to as a link pointing at from, so callers pass the
            // shared path first. Any failure, including the lookup failing below API 23, returns
            // false.
            symlink.invoke(null, from, to);
            return true;
        }
        catch (Exception ex) {
            Log.log("PPFileURLCache: link failed: %s", ex.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public boolean setData(byte[] data, URL url) {

        synchronized (urlMatches) {
            // Rewriting happens before storage, so the stored bytes are the rewritten ones.
            if (shouldRewrite(url)) {
                data = rewrite(data, url);
            }
        }

        if (isURLSharedCachable(url)) {
            // For shared URLs only an empty array is written: the local link is removed and a
            // zero-length file put in its place, leaving the shared content for other caches.
            // Non-empty data is not stored, yet true is returned.
            if (data != null && data.length == 0) {
                String path = filePathForURL(url);
                if (!FileManager.removeItemAtPath(path)) {
                    return false;
                }
                if (!DataUtils.writeToFile(new byte[0], path)) {
                    return false;
                }
            }
            return true;
        }
        return super.setData(data, url);
    }

    @Override
    public boolean setDataFromFile(String fromFilePath, URL url) {
        boolean result = super.setDataFromFile(fromFilePath, url);

        if (result) {
            // The copy just written by the base class is rewritten in place.
            synchronized (urlMatches) {
                if (shouldRewrite(url)) {
                    URL newURL = cacheURLForURL(url);
                    byte[] data = DataUtils.dataWithContentsOfURL(newURL);
                    data = rewrite(data, url);
                    DataUtils.writeToURL(data, newURL);
                }
            }
        }

        if (result && isURLSharedCachable(url)) {
            String sharedFilePath = sharedFilePathForURL(url);
            // When a shared copy already exists, the newly stored local file stays a normal file.
            if (FileManager.fileExistsAtPath(sharedFilePath)) {
                // this should usually not happen?
                Log.log("PPFileURLCache: EPIC BADNESS attempted to set data for an existing shared URL.");
            } else {
                FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(sharedFilePath), true);
                String localPath = filePathForURL(url);
                // Content moves to the shared folder, then the local path becomes a link to it.
                // The return value reflects only the base store, so these failures are only
                // logged.
                if (!FileManager.moveItemAtPath(localPath, sharedFilePath)) {
                    Log.log("PPFileURLCache: moving file to shared cache FAILED CONTENT");
                    return true;
                }

                if (!link(sharedFilePath, localPath)) {
                    Log.log("PPFileURLCache: making shared softlink copy FAILED CONTENT");
                    return true;
                }
                Log.log("PPFileURLCache: Copying %s to shared local cache", url.toExternalForm());
            }
        }
        return result;
    }

    @Override
    public void setHeaderFields(Dictionary headerFields, URL url) {

        super.setHeaderFields(headerFields, url);

        if (isURLSharedCachable(url)) {
            String headerSharedPath = StringUtils.stringByAppendingPathExtension(sharedFilePathForURL(url), "plist");
            // An existing shared header is left alone, and this cache keeps its own real header
            // file.
            if (FileManager.isFileAtPath(headerSharedPath)) {
                return;
            }
            else {
                String headerPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
                // As with the content, the header is moved to the shared path and this document's
                // header becomes a link to it.
                if (FileManager.moveItemAtPath(headerPath, headerSharedPath)) {
                    if (link(headerSharedPath, headerPath)) {
                        return;
                    }
                    // If linking fails, the header is moved back so this cache keeps a readable
                    // header.
                    FileManager.moveItemAtPath(headerSharedPath, headerPath);
                }
            }
        }
    }
}

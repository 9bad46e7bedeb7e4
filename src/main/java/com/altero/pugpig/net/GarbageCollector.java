/*
 * Deletes cached files that a fully downloaded Atom-feed document no longer references, working on
 * one background thread. A download-success notification queues the document when its state is 5.
 * The worker waits on gcLock and takes the entry at gcDocumentOffset. It lists every file under
 * the cache root and subtracts the feed file and, for each page, the article, its cache manifest,
 * the manifest's assets and its zip enclosures, keeping their ".plist" header files too. It
 * deletes the rest. The main thread then sets the document's state and drops it from the list. The
 * list and the offset are read and changed only while holding gcLock.
 */
package com.altero.pugpig.net;

import android.util.Log;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

public class GarbageCollector {
    /**
     * Guards gcDocumentList and gcDocumentOffset, and is signalled whenever a document is added or
     * removed so the worker re-checks for work.
     */
    private final ConditionLock gcLock = new ConditionLock();
    private final ArrayList<Document> gcDocumentList = new ArrayList<Document>();
    /**
     * Index of the next document to process; entries before it are finished but wait for the main
     * thread to remove them.
     */
    private int gcDocumentOffset;
    private static GarbageCollector sharedInstance = null;

    /**
     * Collects the local paths one page needs: the article file and, for Atom feeds, the page's
     * cache manifest, every asset it lists mapped to its cache path, and zip enclosures.
     */
    private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
        HashSet<String> assets = new HashSet<String>();

        // Article files
        URL URL = document.dataSource().urlForPageNumber(pageNumber);
        assets.add(URLUtils.filePathFromURL(URL));

        // Cache Manifests (if any)
        if (document.dataSource() instanceof AtomFeedDataSource) {
            URL manifestURL = ((AtomFeedDataSource)document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");

            if (manifestURL != null) {
                assets.add(URLUtils.filePathFromURL(manifestURL));

                HTMLManifest manifest = new HTMLManifest(manifestURL);
                // Manifest entries are resolved against the remote location, so the base is set to
                // the remote URL rebuilt from the manifest's cache path before cacheURLs is read.
                manifest.setBaseURL(remoteURLForCacheURL(manifestURL, document.cache()));

                if (manifest.cacheURLs() != null) {
                    for (URL assetURL : manifest.cacheURLs()) {
                        assets.add(URLUtils.filePathFromURL(document.cache().cacheURLForURL(assetURL)));
                    }
                }
            }

            assets.addAll(enclosuresForPageNumber(pageNumber, (AtomFeedDataSource)document.dataSource()));
        }

        return(assets);
    }

    private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource source) {
        HashSet<String> assets = new HashSet<String>();

        // Zipped resources
        AtomEntry entry = source.entryForPageNumber(pageNumber);
        XMLDOMParser feed = entry.feed();
        // Keeps only enclosure links typed application/zip under this page's entry node, and turns
        // each href into a file path.
        Node[] enclosures = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
        if (enclosures != null) {
            for (Node link : enclosures) {
                URL URL = feed.urlFromQuery("@href", link);
                assets.add(URLUtils.filePathFromURL(URL));
            }
        }

        return(assets);
    }

    private void gcThread() {
        while (true) {
            // Wait for something to appear in the list
            gcLock.lock();
            // Loops on await until an unprocessed entry exists, so a wakeup that brings no new
            // work just waits again.
            while (gcDocumentOffset >= gcDocumentList.size()) {
                gcLock.await();
            }

            // Take the next element in the list
            Document document = gcDocumentList.get(gcDocumentOffset);
            // The lock is released before the file work, so queueing and main-thread removals are
            // not blocked while files are deleted.
            gcLock.unlock();

            // Do the work
            if (document.sourceTypeDelegate() instanceof AtomFeedDocumentType)
                try {
                    removeStaleFiles(document);
                } catch (Exception e) {
                    // A failure while deleting is only reported as a developer analytics event;
                    // the loop moves on to the next document.
                    KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(e), document.uuid()));
                }

            // Increment the offset
            gcLock.lock();
            gcDocumentOffset++;
            gcLock.unlock();

            // Tell the main thread to remove this document from the queue
            Dispatch.mainQueue().post(new Runnable() {
                public void run() {
                    // The worker never shrinks the list; removal and the state update happen on
                    // the main thread.
                    removeDocumentFromQueue(document);
                }
            });
        }
    }

    private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
        URL baseURL = URLUtils.URLWithString("http:///");
        String basePath = cache.cacheURLForURL(baseURL).getPath();

        return(URLUtils.URLWithString(cacheURL.getPath().substring(basePath.length()), baseURL));
    }

    private void removeDocumentFromQueue(Document document) {
        // Flag the document as done (downloaded state)
        document.setState(5);

        // Remove the document from our list
        gcLock.lock();
        int offset = gcDocumentList.indexOf(document);
        if (offset != -1) {
            gcDocumentList.remove(offset);

            // Keeps the offset on the same next entry: with list [A, B] and offset 1 after A was
            // processed, removing A at index 0 gives [B] with offset 0.
            if (offset < gcDocumentOffset) {
                gcDocumentOffset--;
            }

            gcLock.signalAll();
        }
        gcLock.unlock();
    }

    private void removeStaleFiles(Document doc) {
        PPFileURLCache cache = (PPFileURLCache)doc.cache;

        // Get the list of files in the cache
        HashSet<String> cachedFiles = buildCachedFileList(cache.cacheURLForURL(URLUtils.URLWithString("http:///")).getPath());

        // Get the list of files we want to keep from the cache
        HashSet<String> desiredFiles = new HashSet<String>();
        desiredFiles.add(URLUtils.filePathFromURL( cache.cacheURLForURL(doc.sourceURL)));

        int pageCount = (doc.dataSource() != null) ? doc.dataSource().numberOfPages() : 0;
        for (int i = 0; i < pageCount; i++) {
            desiredFiles.addAll(assetsForPageNumber(i, doc));
        }

        // Discard desired files from cached files
        cachedFiles.removeAll(desiredFiles);

        // Discard their headers as well
        for (String key : desiredFiles) {
            // Each kept file's header file (its path plus ".plist") is kept too.
            cachedFiles.remove(StringUtils.stringByAppendingPathExtension(key, "plist"));
        }

        // Anything that remains can be removed
        for (String key : cachedFiles) {
            PPLog.Log("GC: Removing %s", key);
            FileManager.removeItemAtPath(key);
        }

        cache.gcSharedCache();
    }

    /**
     * The first call creates the instance, subscribes it to download-success notifications through
     * downloadCompleted and starts its worker thread. Later calls return that same instance.
     */
    public static GarbageCollector sharedGarbageCollector() {
        if (GarbageCollector.sharedInstance == null) {
            GarbageCollector.sharedInstance = new GarbageCollector();

            NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Document.DownloadDidSucceedNotification, null);

            new Thread(new Runnable() {
                public void run() {
                    Thread.currentThread().setName("KG Garbage Collector");
                    sharedInstance.gcThread();
                }
            }).start();
        }

        return(GarbageCollector.sharedInstance);
    }

    void downloadCompleted(Notification notification) {
        Document doc = (Document)notification.object();

        // Only documents reported in state 5 are queued, and a document already in the list is not
        // added twice.
        if ((doc != null) && (doc.state() == 5)) {
            gcLock.lock();
            if (gcDocumentList.contains(doc) == false) {
                gcDocumentList.add(doc);
                gcLock.signalAll();
            }
            gcLock.unlock();
        }
    }

    static HashSet<String> buildCachedFileList(String path) {
        return buildCachedFileList(path, file -> true);
    }

    /**
     * Walks the tree depth-first and returns canonical paths of files that pass fileCheck. Folders
     * themselves are never included, and entries whose canonical path cannot be resolved are
     * skipped. A missing or unreadable folder yields an empty set.
     */
    static HashSet<String> buildCachedFileList(String path, Predicate<File> fileCheck) {
        HashSet<String> files = new HashSet<String>();
        File[] filesList = (new File(path)).listFiles();

        if (filesList != null) {
            for (File file : filesList) {
                String filePath = null;

                try {
                    filePath = file.getCanonicalPath();
                } catch (IOException e) {
                    // Do nothing.
                }

                if (filePath != null) {
                    if (file.isDirectory() == true) {
                        files.addAll(buildCachedFileList(filePath, fileCheck));
                    } else {
                        if (fileCheck.test(file) == true) {
                            files.add(filePath);
                        }
                    }
                }
            }
        }

        return(files);
    }
}

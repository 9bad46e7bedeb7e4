/*
 * Settles an issue's lifecycle. Feed setters mark it dirty, and synchronize(), which every
 * setState change calls, writes the fields to KGDocument. download() resets per-download
 * bookkeeping, bumps downloadGeneration and queues the source; each URL becomes an asset of the
 * newsstand Issue, with this object as its connection delegate. connectionDidFinishDownloading
 * stores 2xx bodies in the cache and hands each URL to the document type. Zips are unpacked one at
 * a time on a worker thread and reported back on the main queue. When the last asset ends,
 * downloadCompleteNotification waits in state 4 for unpacking or calls finishDownload.
 */
package com.altero.pugpig.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.AssetURLConnectionDelegate;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One issue (edition) of the publication, as listed in the OPDS feed, with its downloaded content.
 * The folder filePath holds the metadata file KGDocument, the cover KGCover, the content cache
 * and the configuration folder. States: 0 new, 1 updated (downloaded, but the feed has a newer
 * version), 2 authorising, 3 downloading, 4 processing (unpacking), 5 downloaded, 6 clearing,
 * 7 requires authorisation (shown by pickers for a locked new document; never stored here).
 * Downloads run as assets of the document's newsstand Issue (named by the uuid); the source URL
 * comes first and its document type queues the rest. Observable keys: state, downloadProgress,
 * dataSource, coverImage. Failure causes: -2 download, -3 unpacking, -4 malformed, -5 cancelled,
 * -9 no internet connection.
 */
public class Document implements Observable, AssetURLConnectionDelegate {
    public static final String DownloadDidStartNotification = "DocumentDownloadDidStartNotification";
    public static final String DownloadDidSucceedNotification = "DocumentDownloadDidSucceedNotification";
    /**
     * finishDownload posts either this or DownloadDidSucceedNotification, with the document as the
     * object, each time it runs.
     */
    public static final String DownloadDidFailNotification = "DocumentDownloadDidFailNotification";
    public static final String DataSourceReadyNotification = "DocumentDataSourceReadyNotification";
    /** userInfo "url": the cache URL of the page that changed. */
    public static final String PageUpdateNotification = "DocumentPageUpdateNotification";
    /** userInfo "url": the zip URL (as a string), "completed": whether it unpacked. */
    public static final String UnpackCompletedNotification = "DocumentUnpackCompletedNotification";

    /** Largest cover decoded; -1 for no limit. Set from the memory class at start-up. */
    public static Size coverImageSizeLimit = new Size(256, 256);

    /**
     * Both names live inside filePath; clearContent deletes every other entry of the folder, so
     * these two survive a clear.
     */
    private static final String MetadataFile = "KGDocument";
    private static final String CoverFile = "KGCover";

    /**
     * Names the newsstand issue, and its MD5 gives uniqueName; isValid needs it non-empty.
     */
    public String uuid;
    public Date issueDate;
    public DocumentCache cache;
    public URL sourceURL;
    /**
     * resumeDownloads writes this directly; everywhere else it goes through setState, so observers
     * are told and the metadata is saved.
     */
    public int state;
    /**
     * Set once a provider gives credentials; clearContent resets it, so a cleared document must
     * authorise again before it downloads.
     */
    public boolean hasAuthorisation;
    /**
     * The error reportFailure shows. markFailed keeps only the first error of a download;
     * requestCredentials overwrites it with each provider's error.
     */
    public Exception pendingDownloadError;

    protected String name;
    protected String description;
    protected String author;
    protected String sourceType;
    protected String filePath;
    protected URL coverImageURL;
    protected Date updatedDate;
    protected Date lastDownloadedDate;
    protected ArrayList<Dictionary> categories;
    protected ArrayList<Dictionary> links;
    protected boolean requiresAuthorisation;
    protected boolean draft;
    /**
     * True while the fields saved in KGDocument may differ from memory; synchronize clears it only
     * when the archive write succeeds.
     */
    protected boolean dirty;
    /**
     * Set when the cover URL changes or a cover fetch fails; synchronize then calls downloadCover.
     */
    protected boolean coverModified;
    protected boolean downloadFailed;
    protected int downloadFailureCause;
    /**
     * Set at the start of each download and cleared only on success, so a saved true means the
     * last download failed or stopped mid-way; download() turns it into previousDownloadFailed.
     */
    protected boolean downloadIncomplete;
    protected boolean previousDownloadFailed;
    /**
     * finishDownload restores this after a failure only when it was 1 or 5 (content still
     * present); otherwise the document returns to 0.
     */
    protected int stateBeforeDownload;
    protected float downloadProgress;

    protected Issue issue;
    protected DocumentTypeDelegate sourceTypeDelegate;
    protected DocumentDataSource dataSourceCache;
    protected Dictionary authHeaders;
    /**
     * URL strings already queued in this download, so no URL is fetched twice. Cleared at the
     * start of a download and in finishDownload.
     */
    protected HashSet<String> queuedURLs = new HashSet<String>();
    /**
     * Response of each running asset connection, held from the response callback until the asset
     * finishes or fails.
     */
    protected HashMap<AssetURLConnection, URLResponse> responses = new HashMap<AssetURLConnection, URLResponse>();
    /**
     * Zip URLs waiting to be unpacked. unzipping stays true while one runs on its thread, so at
     * most one unpack runs at a time, even after the queue is cleared.
     */
    protected ArrayList<URL> unzipQueue = new ArrayList<URL>();
    protected boolean unzipping;
    /**
     * Whether this document holds one count of the manager's network activity; the start and stop
     * helpers keep it to at most one. resumeDownloads reads its absence as a download left by an
     * earlier run.
     */
    protected boolean networkActivityStarted;
    /**
     * Bumped by download, cancelDownload and clearContent. An unpack result tagged with an older
     * value belongs to an abandoned download, and only the queue is moved on.
     */
    protected int downloadGeneration;

    private final ObservationManager observers = new ObservationManager(this);

    public Document(String uuid, Date issueDate) {
        this.uuid = uuid;
        this.issueDate = issueDate;
        // Starts dirty, so the first synchronize after a folder is set writes the metadata.
        this.dirty = true;
    }

    /**
     * Loads the document stored in the folder at path; it is invalid when there is none.
     */
    public Document(String path) {
        // When the file is missing or holds anything but a Dictionary, every field stays unset,
        // filePath and cache stay null, and isValid() is false because uuid is null.
        Object stored = PPKeyedUnarchiver.unarchiveObjectWithFile(StringUtils.stringByAppendingPathComponent(path, MetadataFile));
        if (stored instanceof Dictionary) {
            Dictionary d = (Dictionary) stored;
            uuid = (String) d.objectForKey("uuid");
            issueDate = (Date) d.objectForKey("issueDate");
            name = (String) d.objectForKey("name");
            description = (String) d.objectForKey("description");
            author = (String) d.objectForKey("author");
            sourceURL = (URL) d.objectForKey("sourceURL");
            sourceType = (String) d.objectForKey("sourceType");
            coverImageURL = (URL) d.objectForKey("coverImageURL");
            updatedDate = (Date) d.objectForKey("updatedDate");
            lastDownloadedDate = (Date) d.objectForKey("lastDownloadedDate");
            categories = (ArrayList<Dictionary>) d.objectForKey("categories");
            links = (ArrayList<Dictionary>) d.objectForKey("links");
            requiresAuthorisation = d.boolForKey("requiresAuthorisation");
            draft = d.boolForKey("draft");
            coverModified = d.boolForKey("coverModified");
            downloadFailed = d.boolForKey("downloadFailed");
            downloadFailureCause = d.integerForKey("downloadFailureCause");
            downloadIncomplete = d.boolForKey("downloadIncomplete");
            // A saved state of 2, 3 or 4 means the app stopped mid-download; since a fresh object
            // holds no network activity, resumeDownloads restarts it.
            state = d.integerForKey("state");
            stateBeforeDownload = d.integerForKey("stateBeforeDownload");
            filePath = path;
            cache = DocumentCache.newInstance(DocumentManager.cacheClass(), path);
        }
    }

    // MARK: - Observable

    public void addObserver(Object object, String keyPath, int options, Object context) {
        observers.addObserver(object, keyPath, options, context);
    }

    public void removeObserver(Object object, String keyPath) {
        observers.removeObserver(object, keyPath);
    }

    public void didChangeValueForKey(String keyPath) {
        observers.didChangeValueForKey(keyPath);
    }

    public void willChangeValueForKey(String keyPath) {
        observers.willChangeValueForKey(keyPath);
    }

    // MARK: - Properties

    private static boolean differ(Object a, Object b) {
        // Null-aware inequality: two nulls are equal, and null and a value differ; otherwise
        // equals decides. The setters use it to mark dirty only on a real change.
        return (a == null) ? b != null : !a.equals(b);
    }

    public String uuid() {
        return uuid;
    }

    public String uniqueName() {
        return StringUtils.MD5DigestString(uuid);
    }

    public boolean isValid() {
        return uuid != null && uuid.length() > 0 && issueDate != null;
    }

    public String name() {
        return name;
    }

    public void setName(String value) {
        if (differ(name, value)) {
            name = value;
            dirty = true;
        }
    }

    public String description() {
        return description;
    }

    public void setDescription(String value) {
        if (differ(description, value)) {
            description = value;
            dirty = true;
        }
    }

    public String author() {
        return author;
    }

    public void setAuthor(String value) {
        if (differ(author, value)) {
            author = value;
            dirty = true;
        }
    }

    public Date issueDate() {
        return issueDate;
    }

    public void setIssueDate(Date value) {
        if (differ(issueDate, value)) {
            issueDate = value;
            dirty = true;
        }
    }

    public Date updatedDate() {
        return updatedDate;
    }

    /**
     * A downloaded document whose feed entry was updated after the download becomes updated (1).
     */
    public void setUpdatedDate(Date value) {
        if (differ(updatedDate, value)) {
            updatedDate = value;
            dirty = true;
            // Only state 5 is checked. Example: downloaded on day 10, then the feed reports an
            // update on day 12, so the state becomes 1; an update dated day 9 leaves it at 5.
            if (state == 5 && value != null && lastDownloadedDate != null && value.after(lastDownloadedDate)) {
                setState(1);
            }
        }
    }

    public Date lastDownloadedDate() {
        return lastDownloadedDate;
    }

    public ArrayList<Dictionary> categories() {
        return categories;
    }

    public void setCategories(ArrayList<Dictionary> value) {
        if (differ(categories, value)) {
            categories = value;
            dirty = true;
        }
    }

    /**
     * The terms of the categories with the scheme, in feed order; null when there is none.
     */
    public ArrayList<String> categoriesWithScheme(String scheme) {
        // Stays null until a match is found, so callers can tell no match from an empty list; a
        // matching category with no term adds a null entry.
        ArrayList<String> terms = null;
        if (categories != null) {
            for (Dictionary category : categories) {
                if (scheme.equals(category.objectForKey("scheme"))) {
                    if (terms == null) terms = new ArrayList<String>();
                    terms.add((String) category.objectForKey("term"));
                }
            }
        }
        return terms;
    }

    public String categoryWithScheme(String scheme) {
        ArrayList<String> terms = categoriesWithScheme(scheme);
        // When several categories share the scheme, the first in feed order wins.
        return (terms != null) ? terms.get(0) : null;
    }

    public ArrayList<Dictionary> links() {
        return links;
    }

    public void setLinks(ArrayList<Dictionary> value) {
        if (differ(links, value)) {
            links = value;
            dirty = true;
        }
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean value) {
        if (draft != value) {
            draft = value;
            dirty = true;
        }
    }

    public URL sourceURL() {
        return sourceURL;
    }

    public String sourceType() {
        return sourceType;
    }

    public void setSourceURL(URL url, String mimeType, boolean requiresAuthorisation) {
        // Changing only the authorisation flag still counts as a change and marks the metadata
        // dirty.
        if (differ(sourceURL, url) || differ(sourceType, mimeType) || this.requiresAuthorisation != requiresAuthorisation) {
            sourceURL = url;
            if (differ(sourceType, mimeType)) {
                // A new MIME type drops the cached delegate, and sourceTypeDelegate() looks it up
                // again on its next call.
                sourceTypeDelegate = null;
            }
            sourceType = mimeType;
            this.requiresAuthorisation = requiresAuthorisation;
            dirty = true;
        }
    }

    public DocumentTypeDelegate sourceTypeDelegate() {
        if (sourceTypeDelegate == null && sourceType != null) {
            // Resolved once per type and then cached. It stays null while the manager knows no
            // delegate for the type, so download() refuses and dataSource() returns null.
            sourceTypeDelegate = DocumentTypeManager.sharedManager().delegateForType(sourceType);
        }
        return sourceTypeDelegate;
    }

    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }

    public void setRequiresAuthorisation(boolean value) {
        // Unlike setSourceURL, this does not mark the metadata dirty, so the value is saved only
        // with the next change that does.
        requiresAuthorisation = value;
    }

    public boolean hasAuthorisation() {
        return hasAuthorisation;
    }

    /**
     * The product id an authoriser sells this document under: the category in the authoriser's
     * scheme, else the uuid.
     */
    public String productIdForAuthoriser(Authorisation authorisation) {
        // Example: an authoriser whose key is the scheme of a category with term issue42 sells the
        // document as issue42; with a null key or no such category, the uuid is used.
        String key = (authorisation != null) ? authorisation.key() : null;
        String productId = (key != null) ? categoryWithScheme(key) : null;
        return (productId != null) ? productId : uuid;
    }

    public boolean isPurchased() {
        // True as soon as any provider reports, under its own product id, that the document was
        // bought.
        for (Authorisation authorisation : DocumentManager.sharedManager().authProviders()) {
            if (authorisation.hasPurchasedProductIdentifier(productIdForAuthoriser(authorisation))) {
                return true;
            }
        }
        return false;
    }

    public DocumentCache cache() {
        return cache;
    }

    public String filePath() {
        return filePath;
    }

    public void setFilePath(String path) {
        if (differ(filePath, path)) {
            filePath = path;
            // A null path keeps the old cache. Otherwise the folder is created before a new cache
            // is built on it.
            if (path != null) {
                FileManager.createDirectoryAtPath(path, true);
                cache = DocumentCache.newInstance(DocumentManager.cacheClass(), path);
                dirty = true;
            }
        }
    }

    /**
     * Folder for per-document settings and progress; ends with a separator.
     */
    public String configurationPath() {
        String path = StringUtils.stringByAppendingPathComponent(filePath, "Configuration");
        // Creates the folder on every call, so callers can write at once; the trailing slash lets
        // them append a file name directly.
        FileManager.createDirectoryAtPath(path, true);
        return path + "/";
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    public void setCoverModified(boolean value) {
        coverModified = value;
    }

    public int state() {
        return state;
    }

    public void setState(int value) {
        if (state != value) {
            willChangeValueForKey("state");
            state = value;
            dirty = true;
            didChangeValueForKey("state");
            // Every real state change is saved at once. synchronize also starts a pending cover
            // fetch, so state changes can trigger one.
            synchronize();
        }
    }

    public float downloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float value) {
        // Progress is only observed, never saved in the metadata.
        if (downloadProgress != value) {
            willChangeValueForKey("downloadProgress");
            downloadProgress = value;
            didChangeValueForKey("downloadProgress");
        }
    }

    public boolean downloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(boolean value) {
        downloadFailed = value;
    }

    public int downloadFailureCause() {
        return downloadFailureCause;
    }

    public void setDownloadFailureCause(int value) {
        downloadFailureCause = value;
    }

    /**
     * Whether the download before the current one failed or was cut short, so that content
     * that looks current must be fetched again.
     */
    public boolean previousDownloadFailed() {
        return previousDownloadFailed;
    }

    /**
     * The pages of the downloaded document, built by its document type once the source is in the
     * cache, and kept until reset.
     */
    public DocumentDataSource dataSource() {
        // Built only once the source file is in the cache; until then each call returns null and
        // tries again. sourceChanged drops it so the next call rebuilds from the new source.
        if (dataSourceCache == null && cache != null && sourceURL != null && sourceTypeDelegate() != null
                && FileManager.fileExistsAtPath(cache.filePathForURL(sourceURL))) {
            dataSourceCache = sourceTypeDelegate().dataSourceForDocument(this);
        }
        return dataSourceCache;
    }

    public void setDataSourceCache(DocumentDataSource value) {
        if (dataSourceCache != value) {
            willChangeValueForKey("dataSource");
            dataSourceCache = value;
            didChangeValueForKey("dataSource");
        }
    }

    /**
     * The source in the cache is new: observers of dataSource are told even when none was built.
     */
    private void sourceChanged() {
        // Unlike setDataSourceCache(null), this notifies even when no data source was built, so
        // observers waiting for the first one hear of it.
        willChangeValueForKey("dataSource");
        dataSourceCache = null;
        didChangeValueForKey("dataSource");
    }

    public void clearRenderState() {
        setDataSourceCache(null);
    }

    /**
     * Writes the metadata when it changed, and fetches a changed cover.
     */
    public void synchronize() {
        // Without a folder nothing is saved and no cover is fetched; dirty stays set for a later
        // call.
        if (filePath != null) {
            if (dirty) {
                Dictionary d = new Dictionary();
                d.setObject(uuid, "uuid");
                d.setObject(issueDate, "issueDate");
                d.setObject(name, "name");
                d.setObject(description, "description");
                d.setObject(author, "author");
                d.setObject(sourceURL, "sourceURL");
                d.setObject(sourceType, "sourceType");
                d.setObject(coverImageURL, "coverImageURL");
                d.setObject(updatedDate, "updatedDate");
                d.setObject(lastDownloadedDate, "lastDownloadedDate");
                d.setObject(categories, "categories");
                d.setObject(links, "links");
                d.setBool(requiresAuthorisation, "requiresAuthorisation");
                d.setBool(draft, "draft");
                d.setBool(coverModified, "coverModified");
                d.setBool(downloadFailed, "downloadFailed");
                d.setInteger(downloadFailureCause, "downloadFailureCause");
                d.setBool(downloadIncomplete, "downloadIncomplete");
                d.setInteger(state, "state");
                d.setInteger(stateBeforeDownload, "stateBeforeDownload");
                // A failed write leaves dirty set, so the next synchronize tries again.
                if (PPKeyedUnarchiver.archiveRootObject(d, StringUtils.stringByAppendingPathComponent(filePath, MetadataFile))) {
                    dirty = false;
                }
            }
            // Runs on each synchronize while the flag is set, including after a failed fetch sets
            // it again.
            if (coverModified) {
                downloadCover();
            }
        }
    }

    // MARK: - Cover

    public URL coverImageURL() {
        return coverImageURL;
    }

    public void setCoverImageURL(URL value) {
        if (differ(coverImageURL, value)) {
            coverImageURL = value;
            // The new cover is fetched at the next synchronize, not here.
            coverModified = true;
            dirty = true;
        }
    }

    private String coverPath() {
        return StringUtils.stringByAppendingPathComponent(filePath, CoverFile);
    }

    private void downloadCover() {
        // Cleared first so that synchronize calls during this fetch do not start another; the
        // failure paths set it again.
        coverModified = false;
        final String path = coverPath();
        if (coverImageURL == null) {
            // A cleared URL deletes the stored cover and tells coverImage observers.
            willChangeValueForKey("coverImage");
            FileManager.removeItemAtPath(path);
            didChangeValueForKey("coverImage");
            return;
        }
        // Downloads to a side file, so a failed fetch never replaces the current cover.
        final String tempPath = path + ".download";
        URLRequest request = new URLRequest(coverImageURL);
        DocumentManager.sharedManager().willSendRequest(request);
        try {
            new AsynchronousDownloader(request, new FileOutputStream(tempPath), new AsynchronousDownloadCompletionHandler() {
                public void run(URLResponse response, byte[] data, Exception error) {
                    // Success needs a status of 200 to 299. The path check drops the result if the
                    // document moved to another folder while the fetch ran.
                    if (error == null && response != null && response.statusCode() / 100 == 2 && path.equals(coverPath())) {
                        willChangeValueForKey("coverImage");
                        FileManager.removeItemAtPath(path);
                        FileManager.moveItemAtPath(tempPath, path);
                        didChangeValueForKey("coverImage");
                    } else {
                        Log.log("Cover %s: %s", coverImageURL, (error != null) ? error : (response != null ? response.statusCode() : "-"));
                        FileManager.removeItemAtPath(tempPath);
                        // Marks the cover for a retry at the next synchronize; dirty makes that
                        // synchronize also save the flag.
                        coverModified = true;
                        dirty = true;
                    }
                }
            });
        } catch (IOException e) {
            Log.log("Cover %s: %s", coverImageURL, e);
            // The side file could not be opened, so a later synchronize tries the cover again.
            coverModified = true;
        }
    }

    public Bitmap coverImage() {
        return coverImage(coverImageSizeLimit);
    }

    /**
     * The cover decoded for the size (-1 or 0 for any), within coverImageSizeLimit; null when it
     * has not been fetched.
     */
    public Bitmap coverImage(Size size) {
        if (filePath == null || !FileManager.fileExistsAtPath(coverPath())) {
            return null;
        }
        // Example with the default 256x256 limit: 100x0 becomes 100x256 (0 means any, then
        // capped), and 400x300 becomes 256x256. A limit side of -1 leaves that side as asked.
        float width = (size.width > 0) ? size.width : -1;
        float height = (size.height > 0) ? size.height : -1;
        if (coverImageSizeLimit.width != -1 && (width == -1 || width > coverImageSizeLimit.width)) {
            width = coverImageSizeLimit.width;
        }
        if (coverImageSizeLimit.height != -1 && (height == -1 || height > coverImageSizeLimit.height)) {
            height = coverImageSizeLimit.height;
        }
        return BitmapUtils.loadScaledBitmap(coverPath(), new Size(width, height));
    }

    // MARK: - Issue

    public Issue issue() {
        if (issue == null) {
            initIssue();
        }
        return issue;
    }

    public void initIssue() {
        // Names the issue by uuid, tying this document to its newsstand asset downloads.
        issue = Library.sharedLibrary().addIssueWithName(uuid);
    }

    /**
     * Called when the document is opened: downloaded content whose source is gone makes it new
     * again.
     */
    public void checkIssueStatus() {
        // Makes sure the issue exists first. Example: state 5 whose source file was deleted from
        // the cache becomes 0 and can be downloaded again.
        issue();
        if ((state == 5 || state == 1) && cache != null && sourceURL != null
                && !FileManager.fileExistsAtPath(cache.filePathForURL(sourceURL))) {
            setState(0);
        }
    }

    public int numberOfDownloadingAssets() {
        return issue().downloadingAssets().size();
    }

    // MARK: - Authorisation

    /**
     * Asks the auth providers (all, or those of the class) in turn for credentials for this
     * document, until one gives them. The credentials are sent with every later download.
     */
    public void authoriseWithClass(Class authClass, RunnableWith<Boolean> completion) {
        ArrayList<Authorisation> providers = new ArrayList<Authorisation>();
        for (Authorisation authorisation : DocumentManager.sharedManager().authProviders()) {
            // A null class asks every provider, in the manager's order.
            if (authClass == null || authClass.isInstance(authorisation)) {
                providers.add(authorisation);
            }
        }
        requestCredentials(providers, 0, completion);
    }

    private void requestCredentials(final ArrayList<Authorisation> providers, final int index, final RunnableWith<Boolean> completion) {
        // Out of providers: reports failure. pendingDownloadError then holds the last provider's
        // error, or nothing when no provider was asked.
        if (index >= providers.size()) {
            completion.run(false);
            return;
        }
        Authorisation authorisation = providers.get(index);
        authorisation.requestCredentialsForProductIdentifier(productIdForAuthoriser(authorisation), new AuthCompletionHandler() {
            public void run(String identifier, String userId, String password, Dictionary headers, AuthError error) {
                // Each provider answers in its callback before the next one is asked, so the chain
                // runs strictly in order.
                if (error != null) {
                    pendingDownloadError = error;
                    requestCredentials(providers, index + 1, completion);
                    return;
                }
                Dictionary fields = new Dictionary();
                // Basic auth needs both parts. Example: user u and password p give Basic followed
                // by dTpw, the Base64 of u:p.
                if (userId != null && password != null) {
                    String pair = userId + ":" + password;
                    fields.setObject("Basic " + Base64.encodeToString(pair.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "Authorization");
                }
                // Provider headers are copied after, so a provider header named Authorization
                // replaces the Basic one.
                if (headers != null) {
                    for (String key : headers.allKeys()) {
                        fields.setObject(headers.objectForKey(key), key);
                    }
                }
                // Sent with every later downloadURL of this document until clearContent drops
                // them.
                authHeaders = fields;
                hasAuthorisation = true;
                completion.run(true);
            }
        });
    }

    public void authoriseAndDownload() {
        // Already authorising, downloading or processing, so a repeated call does nothing.
        if (state == 2 || state == 3 || state == 4) {
            return;
        }
        if (!requiresAuthorisation || hasAuthorisation) {
            download();
            return;
        }
        // Saved here because download() leaves stateBeforeDownload alone when it sees state 2, so
        // the state from before authorisation survives.
        stateBeforeDownload = state;
        pendingDownloadError = null;
        startNetworkActivity();
        setState(2);
        authoriseWithClass(null, new RunnableWith<Boolean>() {
            public void run(Boolean success) {
                // clearContent also moves the state off 2 (to 6), so a late answer after a clear
                // is dropped too.
                if (state != 2) {
                    return; // cancelled meanwhile
                }
                if (!success) {
                    downloadFailed = true;
                    // -9 when the network is unreachable, else -2.
                    downloadFailureCause = NetworkReachability.isNetworkReachable() ? -2 : -9;
                    finishDownload();
                } else if (!download()) {
                    downloadFailed = true;
                    downloadFailureCause = -4;
                    finishDownload();
                }
            }
        });
    }

    // MARK: - Download

    /**
     * Starts downloading the source URL; its document type then queues the rest. Returns false
     * when a download is already running or the document cannot be downloaded.
     */
    public boolean download() {
        if (state == 3 || state == 4 || state == 6 || sourceURL == null || sourceTypeDelegate() == null || filePath == null) {
            return false;
        }
        // Coming from authorisation, the state saved by authoriseAndDownload is kept.
        if (state != 2) {
            stateBeforeDownload = state;
        }
        // Leftover assets are dropped and the generation bumped, so late unpack results of an
        // earlier run are ignored.
        issue().cancelAllDownloads();
        downloadGeneration += 1;
        queuedURLs.clear();
        responses.clear();
        unzipQueue.clear();
        // Example: a download cut short leaves downloadIncomplete true in the saved metadata, so
        // the next download starts with previousDownloadFailed true.
        previousDownloadFailed = downloadIncomplete || downloadFailed;
        downloadIncomplete = true;
        downloadFailed = false;
        downloadFailureCause = 0;
        pendingDownloadError = null;
        setDownloadProgress(0.0f);
        // The document type clears its own per-download state before the first URL is queued.
        sourceTypeDelegate().documentReset(this);
        startNetworkActivity();
        setState(3);
        NotificationCenter.postNotification(DownloadDidStartNotification, this);
        // Only the source is queued here; everything else follows from the document type's answer
        // when it arrives.
        downloadURL(sourceURL, null);
        return true;
    }

    public boolean downloadURL(URL url) {
        return downloadURL(url, null);
    }

    /**
     * Queues one URL of the document (at most once per download) with a conditional request
     * against the cached copy. The info comes back to the document type when it has arrived.
     */
    public boolean downloadURL(URL url, Dictionary info) {
        // add returns false for a string already queued in this download, so repeats are refused;
        // the same address written differently counts as a new URL.
        if (url == null || cache == null || !queuedURLs.add(url.toString())) {
            return false;
        }
        URLRequest request = new URLRequest(url);
        // Only a cached copy gets its stored request headers, which lets the server answer 304 for
        // an unchanged file.
        if (FileManager.fileExistsAtPath(cache.filePathForURL(url))) {
            request.setAllHTTPHeaderFields(cache.requestHeadersForURL(url));
        }
        // Auth headers are set last, so they replace any cache header of the same name.
        if (authHeaders != null) {
            for (String key : authHeaders.allKeys()) {
                request.setHTTPHeaderField(key, (String) authHeaders.objectForKey(key));
            }
        }
        DocumentManager.sharedManager().willSendRequest(request);

        Dictionary userInfo = new Dictionary();
        if (info != null) {
            userInfo.setObject(info, "KGDocumentInfo");
        }
        // connectionDidFinishDownloading reads this flag to pick the source hook and to reset the
        // data source.
        userInfo.setBool(url.equals(sourceURL), "KGDocumentSource");
        issue().addAssetWithRequest(request, userInfo).downloadWithDelegate(this);
        return true;
    }

    /**
     * Starts again a download an earlier run left unfinished; as that download counts as failed,
     * content that looks current is fetched again.
     */
    public void resumeDownloads() {
        // State 2 to 4 with no network activity held means the state came from a saved file of an
        // earlier run. It is reset without setState, so nothing is notified or saved, and
        // authoriseAndDownload's busy check then passes.
        if ((state == 2 || state == 3 || state == 4) && !networkActivityStarted) {
            state = stateBeforeDownload;
            // Makes the new download treat the old one as failed.
            downloadIncomplete = true;
            authoriseAndDownload();
        }
    }

    public void cancelDownload() {
        if (state == 2 || state == 3 || state == 4) {
            issue().cancelAllDownloads();
            unzipQueue.clear();
            responses.clear();
            downloadGeneration += 1;
            downloadFailed = true;
            // -5 still restores the earlier state in finishDownload, but no alert is shown for it.
            downloadFailureCause = -5;
            pendingDownloadError = null;
            finishDownload();
        }
    }

    /**
     * Deletes the downloaded content (keeping the metadata and cover); the document is clearing
     * (6) until its issue is cleared, then new (0).
     */
    public void clearContent() {
        issue().cancelAllDownloads();
        unzipQueue.clear();
        responses.clear();
        downloadGeneration += 1;
        // finishDownload is not called, so no failure notification is posted for a download cut
        // off by a clear.
        stopNetworkActivity();
        // Set before files are deleted, so download() refuses to start while clearing.
        setState(6);
        setDataSourceCache(null);
        setDownloadProgress(0.0f);
        lastDownloadedDate = null;
        downloadIncomplete = false;
        downloadFailed = false;
        downloadFailureCause = 0;
        hasAuthorisation = false;
        authHeaders = null;
        if (filePath != null) {
            for (String item : FileManager.contentsOfDirectoryAtPath(filePath)) {
                if (!item.equals(MetadataFile) && !item.equals(CoverFile)) {
                    FileManager.removeItemAtPath(StringUtils.stringByAppendingPathComponent(filePath, item));
                }
            }
            // A fresh cache over the emptied folder replaces the one that pointed at the deleted
            // files.
            cache = DocumentCache.newInstance(DocumentManager.cacheClass(), filePath);
        }
        dirty = true;
        synchronize();
        DocumentManager.sharedManager().clearIssue(issue());
    }

    public void queueUnzipURL(URL url) {
        unzipQueue.add(url);
        // Starts a worker only when none is running; otherwise unzipNext picks the URL up when the
        // current unpack ends.
        if (!unzipping) {
            unzipNext();
        }
    }

    private void unzipNext() {
        // Queue drained: a download waiting in processing (4) finishes now. At state 3,
        // downloadCompleteNotification finishes it later.
        if (unzipQueue.isEmpty()) {
            unzipping = false;
            if (state == 4) {
                finishDownload();
            }
            return;
        }
        unzipping = true;
        final URL url = unzipQueue.remove(0);
        // Cache and generation are captured, so the thread keeps the cache it started with even if
        // clearContent replaces it.
        final DocumentCache unzipCache = cache;
        final int generation = downloadGeneration;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final boolean success = unzipCache.unzipURL(url, Document.this);
                // The result is handed back to the main queue, where the queue and failure flags
                // are changed.
                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        unzipDidFinish(url, success, generation);
                    }
                });
            }
        });
        thread.setName("KG Unzip " + uuid);
        thread.start();
    }

    private void unzipDidFinish(URL url, boolean success, int generation) {
        // A stale result marks no failure and posts no notification.
        if (generation == downloadGeneration) {
            if (!success) {
                // Recorded as -3 only if no earlier failure was, since markFailed keeps the first
                // cause.
                markFailed(-3, null);
            }
            Dictionary info = new Dictionary();
            info.setURLString(url, "url");
            info.setBool(success, "completed");
            NotificationCenter.postNotification(UnpackCompletedNotification, this, info);
        }
        // Runs even for stale results, so the queue keeps draining and unzipping is eventually
        // cleared.
        unzipNext();
    }

    /**
     * The last asset of the issue has ended: done, or processing while zips are unpacked.
     */
    void downloadCompleteNotification() {
        // Acts only while downloading. In state 4 the unzip queue calls finishDownload, and after
        // a cancel or clear this does nothing.
        if (state == 3) {
            if (unzipping || !unzipQueue.isEmpty()) {
                setState(4);
            } else {
                finishDownload();
            }
        }
    }

    private void markFailed(int cause, Exception error) {
        // First failure wins. Example: a 404 records -2 with its error, and a later rejected asset
        // (-4) changes nothing.
        if (!downloadFailed) {
            downloadFailed = true;
            downloadFailureCause = cause;
            pendingDownloadError = error;
        }
    }

    private void startNetworkActivity() {
        if (!networkActivityStarted) {
            networkActivityStarted = true;
            DocumentManager.sharedManager().startNetworkActivity();
        }
    }

    private void stopNetworkActivity() {
        if (networkActivityStarted) {
            networkActivityStarted = false;
            DocumentManager.sharedManager().endNetworkActivity();
        }
    }

    private void finishDownload() {
        stopNetworkActivity();
        queuedURLs.clear();
        if (downloadFailed) {
            dirty = true;
            // Example: a failed update of a downloaded issue (saved state 1) returns to 1, and a
            // failed first download from 0 returns to 0.
            setState((stateBeforeDownload == 1 || stateBeforeDownload == 5) ? stateBeforeDownload : 0);
            NotificationCenter.postNotification(DownloadDidFailNotification, this);
            if (downloadFailureCause != -5) {
                reportFailure();
            }
        } else {
            downloadIncomplete = false;
            lastDownloadedDate = new Date();
            dirty = true;
            setDownloadProgress(1.0f);
            // Observers rebuild from the finished source even if a data source was built
            // mid-download.
            sourceChanged();
            setState(5);
            NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
        }
    }

    private void reportFailure() {
        String title = StringUtils.getLocalizedString("pugpig_alert_title_downloadfailed", "Download failed");
        String message;
        // A missing network wins over any error text; after that the error's message, then a
        // generic sentence with the name.
        if (downloadFailureCause == -9) {
            message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "No internet connection");
        } else if (pendingDownloadError != null && pendingDownloadError.getLocalizedMessage() != null) {
            message = pendingDownloadError.getLocalizedMessage();
        } else {
            message = StringUtils.machineFormat(StringUtils.getLocalizedString("pugpig_alert_message_downloadfailed", "%s could not be downloaded."), name);
        }
        Log.log("Download of %s failed (%d): %s", uuid, downloadFailureCause, message);
        Activity activity = Application.topActivity();
        // No alert without a foreground activity, or when the manager declines; the failure is
        // still logged.
        if (activity != null && DocumentManager.sharedManager().shouldDisplayError(pendingDownloadError, title, message)) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void sendPageUpdateNotificationForURL(URL url) {
        // Observers get the cache URL of the page, not its network URL.
        NotificationCenter.postNotification(PageUpdateNotification, this, Dictionary.withObject(cache.cacheURLForURL(url), "url"));
    }

    // MARK: - AssetURLConnectionDelegate

    public void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response) {
        // connectionDidFinishDownloading needs this later for the status code and headers.
        responses.put(connection, response);
    }

    public void connectionDidWriteData(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes) {
        AssetDownload asset = connection.newsstandAssetDownload();
        // Forwarded only while downloading and when the size is known. Example: 512 of 2048 bytes
        // passes 0.25 for that URL.
        if (expectedTotalBytes > 0 && asset != null && state == 3) {
            sourceTypeDelegate().documentDidReceivePartOfURL(this, asset.URLRequest().URL(),
                    (Dictionary) asset.userInfo().objectForKey("KGDocumentInfo"), (float) totalBytesWritten / expectedTotalBytes);
        }
    }

    /**
     * Stores a 2xx answer in the cache (a 304 keeps the cached copy and passes no info) and lets
     * the document type queue what it refers to.
     */
    public void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL) {
        // Removed before the state check, so callbacks that arrive after a cancel or clear do not
        // leave entries behind.
        URLResponse response = responses.remove(connection);
        AssetDownload asset = connection.newsstandAssetDownload();
        if (asset == null || (state != 3 && state != 4)) {
            return;
        }
        URL url = asset.URLRequest().URL();
        Dictionary info = (Dictionary) asset.userInfo().objectForKey("KGDocumentInfo");
        boolean isSource = asset.userInfo().boolForKey("KGDocumentSource");
        // No recorded response is treated as 200.
        int statusCode = (response != null) ? response.statusCode() : 200;
        if (statusCode == 304) {
            // The cached file is unchanged, so nothing is written, but the document type is still
            // called.
            info = null;
        } else if (statusCode / 100 == 2) {
            // Copies the downloaded file into the cache under the URL; on failure the document
            // type is not asked.
            if (!cache.setDataFromFile(URLUtils.filePathFromURL(destinationURL), url)) {
                markFailed(-2, new IOException("Cannot store " + url));
                return;
            }
            cache.setHeaderFields((response != null) ? response.allHeaderFields() : null, url);
            if (isSource) {
                // A new source drops the page list at once and notifies dataSource observers.
                sourceChanged();
            }
        } else {
            // Example: a 404 records cause -2 with the message HTTP 404 followed by the URL, and
            // the document type is not called.
            markFailed(-2, new IOException(StringUtils.machineFormat("HTTP %d: %s", statusCode, url)));
            return;
        }
        boolean accepted = isSource
                ? sourceTypeDelegate().documentDidFinishDownloadingSourceURL(this, url, response, info)
                : sourceTypeDelegate().documentDidFinishDownloadingAssetURL(this, url, response, info);
        if (!accepted) {
            // Content the document type rejects marks the download malformed (-4).
            markFailed(-4, null);
        }
    }

    public void connectionDidFailWithError(AssetURLConnection connection, Exception error) {
        responses.remove(connection);
        // The manager decides first; only when it returns false is the failure recorded, as -9
        // offline or -2 otherwise.
        if (!DocumentManager.sharedManager().connectionDidFailWithError(connection, error)) {
            markFailed(NetworkReachability.isNetworkReachable() ? -2 : -9, error);
        }
    }
}

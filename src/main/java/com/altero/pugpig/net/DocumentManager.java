/*
 * Keeps the process-wide list of downloadable documents and ties each one to a newsstand issue in
 * the shared library. Documents come from OPDS catalogue feeds and from documents already stored
 * in a directory under the caches directory. Feeds are downloaded asynchronously, parsed, and
 * merged by uuid. Documents that a feed marks deleted, that it no longer references, or that go
 * over the maximum count are removed, and their issues are queued on a background thread that
 * deletes the issue's asset files and then finishes on the main queue. The constructor registers
 * itself as the shared manager, creates the document directory, starts that clearing thread, loads
 * existing documents and queues orphaned issues, while an optional delegate is probed by
 * reflection for request, error and scheduling hooks.
 */
package com.altero.pugpig.net;

import android.os.Build;

import androidx.core.os.LocaleListCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DocumentManager {
    /**
     * Language tag list sent as Accept-Language. It is computed on the first request that lacks
     * that header and then kept for the life of the process, so later changes to the default
     * locale are not picked up.
     */
    private static String activeLocale = null;
    /**
     * The constructor sets this to the first instance created; sharedManager creates one lazily.
     */
    private static DocumentManager StaticSharedManager = null;
    /**
     * Null until cacheClass or setCacheClass picks a class; after that it does not change.
     */
    private static Class<? extends DocumentCache> StaticCacheClass = null;
    private static boolean StaticUseCacheAge = false;
    /**
     * Name of the notification posted after a downloaded feed has been merged; the parsed OPDSFeed
     * is its object.
     */
    public static String OPDSChangedNotification = "OPDSChangedNotification";

    /**
     * Order matters here: a re-added uuid moves to the end, removeOldDocuments trims from the end,
     * and mostRecentDownloadedDocument returns the first match in this order.
     */
    protected ArrayList<Document> documents;
    /**
     * Zero means no limit; otherwise addDocument refuses new documents once the list has reached
     * this size.
     */
    protected int maximumDocuments;
    protected String docDirectory;
    /**
     * Number of outstanding network operations; the activity indicator stays visible while it is
     * above zero.
     */
    protected int networkActivityCount;

    protected Object downloadDelegate;
    protected String userAgent;

    /**
     * Optional delegate hooks found by reflection in setDownloadDelegate. Each one stays null when
     * the delegate lacks it, and the matching call then falls back to a default result.
     */
    private Method willSendRequest;
    private Method connectionDidFailWithError;
    private Method shouldDisplayError;
    private Method willScheduleDownloadFromQueue;

    /**
     * Guards clearIssueList and clearIssueOffset, which are shared by callers of clearIssue, the
     * clearing thread and the main-queue completion.
     */
    protected ConditionLock clearIssueLock;
    /**
     * Issues queued for clearing. An entry stays here until its main-queue completion runs, so
     * clearingIssue reports it as pending until then.
     */
    protected ArrayList<Issue> clearIssueList;
    /**
     * Index of the next entry in clearIssueList that the clearing thread has not started; entries
     * before it are in progress or awaiting their completion.
     */
    protected int clearIssueOffset;

    /**
     * Uuids in feed order, persisted to a file named after the document directory and read lazily;
     * addExistingDocs uses it to restore feed order at startup.
     */
    protected ArrayList<String> preferredDocumentUuidLoadOrder;

    protected ArrayList<Authorisation> authProviders;

    public static Class<? extends DocumentCache> cacheClass()
    {
        // Defaults to FileURLCache the first time it is asked for, which also stops any later
        // setCacheClass call from taking effect.
        if (StaticCacheClass == null)
            StaticCacheClass = FileURLCache.class;
        return StaticCacheClass;
    }

    public static void setCacheClass(Class<? extends DocumentCache> value)
    {
        // The first choice wins: once a class is set or defaulted, later calls are ignored, so
        // this must run before the first cacheClass call.
        if (StaticCacheClass == null)
            StaticCacheClass = value;
    }

    public static void setUseCacheAge(boolean value)
    {
        StaticUseCacheAge = value;
    }

    public static DocumentManager sharedManager()
    {
        if (StaticSharedManager == null)
            new DocumentManager();
        return StaticSharedManager;
    }

    public static boolean useCacheAge()
    {
        return StaticUseCacheAge;
    }

    public void addAuthorisation(Authorisation authorisation)
    {
        authProviders.add(authorisation);
    }

    boolean addDocument(Document document)
    {
        // With a limit of 3 and three documents present, the add is refused and false is returned,
        // and the caller drops the document.
        if (maximumDocuments == 0 || documents.size() < maximumDocuments) {
            documents.add(document);
            removeOldDocuments();
            return true;
        }
        return false;
    }

    // Convenience wrapper to add a document from an OPDS entry. Returns null if the entry has no
    // acquisition link of a supported type. If you wish to customise the creation of the
    // document, then manage the steps yourself using addDocumentWithUuid.
    public Document addDocumentFromOPDSEntry(OPDSEntry opdsEntry)
    {
        String name = opdsEntry.title();
        String description = opdsEntry.summary();
        String author = opdsEntry.author();
        URL imageURL = opdsEntry.imageLink();
        Date updatedDate = opdsEntry.updatedDate();
        ArrayList<Dictionary> categories = opdsEntry.attributesForNodeFromQuery("atom:category");
        ArrayList<Dictionary> links = opdsEntry.attributesForNodeFromQuery("atom:link");
        boolean isDraft = opdsEntry.draft();

        // issued is used to set when a document should display on the top shelf
        Date issuedDate = opdsEntry.issuedDate();

        // if it isn't set, set it to published date
        if ( issuedDate == null) {
            issuedDate = opdsEntry.publishedDate();
        }

        // if that isn't set, set it to updated date
        if (issuedDate == null) {
            issuedDate = updatedDate;
        }

        URL acquisitionURL = null;
        URL buyURL;
        boolean requiresAuthorisation = false;
        String uniqueId = opdsEntry.uniqueId();
        String mimeType = null;

        // The first supported type with a buy or acquisition link wins; a buy link requires authorisation.
        ArrayList<String> supportedTypes = supportedTypes();
        for (Iterator<String> i = supportedTypes.iterator(); i.hasNext(); ) {
            mimeType = i.next();
            buyURL = opdsEntry.acquisitionBuyLinkOfType(mimeType);
            if (buyURL != null) {
                acquisitionURL = buyURL;
                requiresAuthorisation = true;
            } else {
                acquisitionURL = opdsEntry.acquisitionLinkOfType(mimeType);
            }
            if (acquisitionURL != null) {
                break;
            }
        }

        Document document = null;
        // When no supported type has an acquisition or buy link, no document is created or changed
        // and null is returned.
        if (acquisitionURL != null) {
            // An existing document with this uuid is returned and refreshed in place. Null comes
            // back when the count limit refuses a new one.
            document = addDocumentWithUuid(uniqueId, issuedDate);
            if (document != null) {
                document.setName(name);
                document.setDescription(description);
                document.setAuthor(author);
                document.setCoverImageURL(imageURL);
                document.setSourceURL(acquisitionURL, mimeType, requiresAuthorisation);
                document.setUpdatedDate(updatedDate);
                document.setIssueDate(issuedDate);
                document.setCategories(categories);
                document.setLinks(links);
                document.setDraft(isDraft);
                // Called once, after every field has been set from the entry.
                document.synchronize();
            }
        }

        return document;
    }

    // This method ensures there will be at most one Document with the given uuid.
    public Document addDocumentWithUuid(String uuid, Date issueDate)
    {
        Document document = documentWithUuid(uuid);
        if (document == null) {
            // A new document's file path is the document directory plus its unique name.
            document = new Document(uuid, issueDate);
            if (document.isValid()) {
                String path = StringUtils.stringByAppendingPathComponent(docDirectory, document.uniqueName());
                document.setFilePath(path);
                // When the count limit refuses the document, its dirty flag is cleared and null is
                // returned, so callers such as addDocumentFromOPDSEntry skip populating it.
                if (!addDocument(document)) {
                    document.setDirty(false);
                    document = null;
                }
            }
        } else {
            // Move the existing document to the end of the document list.
            documents.remove(document);
            documents.add(document);
        }
        return document;
    }

    // This convenience wrapper iterates the supplied OPDS Feed and calls addDocumentFromOPDSEntry
    // on each entry. Returns the number of new documents. If clear is TRUE then any documents
    // created by this library that are not referenced in the OPDS will be removed.
    public int addDocumentsFromOPDSFeed(OPDSFeed opdsFeed, boolean clear)
    {
        // newDocuments collects every document the feed resolved, new or existing; it decides what
        // survives clearing and the saved load order. newDocumentCount counts only uuids that were
        // not present before.
        ArrayList<Document> newDocuments = new ArrayList<Document>();
        int newDocumentCount = 0;
        OPDSEntry opdsEntry;
        for (int i = 0; i < opdsFeed.numberOfEntries(); i += 1) {
            opdsEntry = opdsFeed.entryAtIndex(i);

            // opds:delete handling... if we have a document with the uuid, clear it.
            if (opdsEntry.deletedEntry()) {
                Document deletedDocument = documentWithUuid(opdsEntry.deletedUniqueId());
                if (deletedDocument != null) {
                    Log.log("OPDS explicitly removing deleted document %s", deletedDocument.uuid());
                    removeDocument(deletedDocument);
                }
                continue;
            }

            // Checked before addDocumentFromOPDSEntry, because that call would create the document
            // and make it findable.
            boolean newDocument = documentWithUuid(opdsEntry.uniqueId()) == null;
            Document document = addDocumentFromOPDSEntry(opdsEntry);
            if (document != null) {
                newDocuments.add(document);
                if (newDocument) {
                    newDocumentCount += 1;
                } else {
                    // opds:valid handling... if provided, and it is later than the last
                    // downloaded date, clear the document contents.
                    Date validityDate = opdsEntry.validityDate();
                    // Content is cleared only when both dates exist and the download came strictly
                    // before validity. A download at 10:00 with validity at 12:00 the same day
                    // clears it; validity at 10:00 or earlier keeps it.
                    if (document.lastDownloadedDate() != null && validityDate != null && document.lastDownloadedDate().before(validityDate)) {
                        Log.log("OPDS explicitly clearing invalidated document %s", document.uuid());
                        document.clearContent();
                    }
                }
            }
        }

        // Requiring at least one resolved document means an empty or unusable feed removes
        // nothing. The loop walks backwards because removeDocument shrinks the list.
        if (clear && newDocuments.size() > 0) {
            for (int j = documents.size() ; j > 0; j -= 1) {
                Document document = documents.get(j - 1);
                if ( !newDocuments.contains(document)) {
                    Log.log("OPDS implicitly removing unreferenced document %s", document.uuid());
                    removeDocument(document);
                }
            }
        }

        // Sadly the document array is set up in creation order, rather than feed order. However
        // if we capture the new document array in UUID form, it should provide feed order,
        // assuming nothing bizarre and inappropriate like duplicate UUIDs.
        ArrayList<String> newUuids = new ArrayList<String>(newDocuments.size());
        for (Document document : newDocuments) {
            newUuids.add(document.uuid);
        }
        // The list is stored and written to disk on every merge, because
        // setPreferredDocumentUuidLoadOrder compares by reference and this is a new list.
        setPreferredDocumentUuidLoadOrder(newUuids);

        return newDocumentCount;
    }

    /**
     * Receives the number of new documents, which is 0 on failure, and the connection error or
     * null.
     */
    public interface OPDSResponseHandler {
        public void apply(int documentCount, Exception e);
    }

    // Downloads an OPDS feed and uses addDocumentsFromOPDSFeed to add its
    // documents, then calls back the handler with the result
    public void addDocumentsFromOPDSFeedURL(URL url, final boolean clear, final OPDSResponseHandler responseHandler)
    {
        final URL finalURL = url;
        URLRequest urlRequest = new URLRequest(finalURL);
        // Headers and the delegate hook are applied before sending. The request is bracketed by
        // start and endNetworkActivity, and endNetworkActivity runs first in the callback whatever
        // the outcome, so the count stays balanced.
        willSendRequest(urlRequest);
        startNetworkActivity();
        new AsynchronousDownloader(urlRequest, new AsynchronousDownloadCompletionHandler() {
            public void run (URLResponse urlResponse, byte[] data, Exception connectionError) {

                endNetworkActivity();

                int newDocumentCount = 0;

                // For debugging purposes, make a note of the X-Pugpig-Vary-XXXX
                // headers and display a log entry if there are any.
                if (connectionError == null && urlResponse != null) {
                    StringBuilder varyItems = new StringBuilder();
                    Dictionary allHeaderFields = urlResponse.allHeaderFields();
                    if (allHeaderFields != null) {
                        ArrayList<String> keys = allHeaderFields.allKeys();
                        for (String key : keys) {
                            if (key.toLowerCase().startsWith("x-pugpig-vary-")) {
                                if (varyItems.length() > 0) {
                                    varyItems.append(", ");
                                }
                                // 14 is the length of "x-pugpig-vary-". A header
                                // X-Pugpig-Vary-Region with value uk is logged as Region:uk; the
                                // prefix match ignores case, but the suffix keeps its original
                                // case.
                                varyItems.append(key.substring(14));
                                varyItems.append(":");
                                varyItems.append((String) allHeaderFields.objectForKey(key));
                            }
                        }
                    }
                    if (varyItems.length() > 0) {
                        Log.log("OPDS varies by %s", varyItems.toString());
                    }
                }

                // An error takes precedence. A response with no error and no data leaves the count
                // at 0 and posts no notification.
                if (connectionError != null) {
                    Log.log("OPDS %s: %s", finalURL.toString(), connectionError);
                } else if (data != null) {
                    OPDSFeed feed = new OPDSFeed(data);
                    // Relative links resolve against the response's URL, which can differ from the
                    // requested one; the request URL is used when it is null.
                    URL baseURL = urlResponse.URL();
                    if (baseURL == null) {
                        baseURL = finalURL;
                    }
                    feed.setBaseURL(baseURL);
                    newDocumentCount = addDocumentsFromOPDSFeed(feed, clear);
                    NotificationCenter.postNotification(OPDSChangedNotification, feed);
                }

                if (responseHandler != null) {
                    // The handler is called in every case, failure included.
                    responseHandler.apply(newDocumentCount, connectionError);
                }
            }
        });
    }


    // This is called at startup to discover documents that already exist in the document
    // directory. Documents listed in the preferred load order are added first, in that order;
    // the rest are added in date order.
    void addExistingDocs()
    {
        ArrayList<String> contents = FileManager.contentsOfDirectoryAtPath(docDirectory);

        Map<String,Document> docMap = new HashMap<String,Document>(contents.size());

        // Build an array in date-order so we insert them in the right order
        ArrayList<Document> docs = new ArrayList<Document>(contents.size());
        for (String item : contents) {
            String path = StringUtils.stringByAppendingPathComponent(docDirectory, item);
            Document document = new Document(path);
            // Only directory entries whose name equals the unique name derived from the document
            // itself are accepted, so unrelated files are skipped.
            if (document.isValid() && document.uniqueName().equals(item)) {
                // Insertion sort, newest first: each document goes before the first entry with an
                // earlier issue date. Dates 1, 3, 2 in directory order give [1], then [3,1], then
                // [3,2,1]; equal dates go after the entries already present.
                int insertIndex = 0;
                for (Document inserted : docs) {
                    if (inserted.issueDate.before(document.issueDate)) {
                        break;
                    }
                    insertIndex += 1;
                }
                docs.add(insertIndex, document);
                docMap.put(document.uuid, document);
            }
        }

        // Insert any docs from preferredDocumentUuidLoadOrder
        if (preferredDocumentUuidLoadOrder() != null) {
            for (int j = 0; j < preferredDocumentUuidLoadOrder().size(); j += 1) {
                String uuid = preferredDocumentUuidLoadOrder().get(j);
                Document preferredDocument = docMap.get(uuid);
                if (preferredDocument != null) {
                    addDocument(preferredDocument);
                    docMap.remove(uuid);
                    docs.remove(preferredDocument);
                }
            }
        }

        // The remaining docs should stay just in date order
        for (Document doc : docs) {
            addDocument(doc);
        }

    }

    ArrayList<Authorisation> authProviders()
    {
        return authProviders;
    }

    void clearIssue(final Issue issue)
    {
        // An issue is ignored while it is still in the list, including while it is being cleared.
        // signalAll wakes the clearing thread waiting below.
        clearIssueLock.lock();
        if ( !clearIssueList.contains(issue)) {
            clearIssueList.add(issue);
            clearIssueLock.signalAll();
        }
        clearIssueLock.unlock();
    }

    /**
     * Runs forever on the thread started in the constructor and handles queued issues one at a
     * time, in queue order.
     */
    void clearIssueThread()
    {
        while (true) {
            clearIssueLock.lock();
            // Waiting in a loop re-checks the condition after every wakeup, because signals also
            // arrive for removals that leave nothing new to process.
            while (clearIssueOffset >= clearIssueList.size()) {
                clearIssueLock.await();
            }
            final Issue finalIssue = clearIssueList.get(clearIssueOffset);
            // The lock is released during file deletion so that clearIssue and clearingIssue
            // callers are not held up by disk work.
            clearIssueLock.unlock();
            ArrayList<URL> assets = FileManager.contentsOfDirectoryAtURL(finalIssue.contentURL());
            if (assets != null) {
                for (URL asset : assets) {
                    FileManager.removeItemAtURL(asset);
                }
            }
            clearIssueLock.lock();
            // Advancing the offset marks the entry as started; it stays in the list until the
            // main-queue step below removes it.
            clearIssueOffset += 1;
            clearIssueLock.unlock();
            Dispatch.mainQueue().post(new Runnable() {
                public void run ()
                {
                    String name = finalIssue.name();
                    Library library = Library.sharedLibrary();
                    // Acts only if the library still has an issue under this name. The matching
                    // document then gets a fresh issue and state 0.
                    if (library.issueWithName(name) != null) {
                        library.removeIssue(finalIssue);
                        Document document = documentWithUuid(name);
                        if (document != null) {
                            document.initIssue();
                            document.setState(0);
                        }
                    }
                    clearIssueLock.lock();
                    int j = clearIssueList.indexOf(finalIssue);
                    if (j != -1) {
                        clearIssueList.remove(j);
                        // Removing an entry before the offset shifts later entries down by one, so
                        // the offset is decremented to keep pointing at the same next entry. With
                        // [A,B,C] and offset 2, removing A gives [B,C] and offset 1, which is
                        // still C.
                        if (j < clearIssueOffset) {
                            clearIssueOffset -= 1;
                        }
                        clearIssueLock.signalAll();
                    }
                    clearIssueLock.unlock();
                }
            });
        }
    }

    // This should be called at startup to find and clear any issues that may have
    // been left after failed modifications, or other crashes/bugs.
    void clearOrphanedIssues()
    {
        // An issue counts as orphaned when no document has its name as uuid, or when its document
        // is in state 6, the state removeDocument sets.
        ArrayList<Issue> issues = Library.sharedLibrary().issues();
        for (Issue issue : issues) {
            Document doc = documentWithUuid(issue.name());
            if (doc == null || doc.state() == 6) {
                Log.log("Clearing orphaned issue %s", (issue.name() != null)?issue.name():"(???)");
                clearIssue(issue);
            }
        }
    }

    public void clearRenderState()
    {
        for (Document document : documents) {
            document.clearRenderState();
        }
    }

    boolean clearingIssue(Issue issue)
    {
        boolean result;

        // Stays true from clearIssue until the main-queue completion removes the issue from the
        // list.
        clearIssueLock.lock();
        result = clearIssueList.contains(issue);
        clearIssueLock.unlock();
        return result;
    }

    boolean connectionDidFailWithError(AssetURLConnection connection, Exception error)
    {
        Object delegate = downloadDelegate;
        // Returns false when there is no delegate or it lacks this hook.
        if (delegate != null && connectionDidFailWithError != null) {
            return (boolean)Dispatch.invokeMethod(connectionDidFailWithError,
                                                  delegate,
                                                  connection,
                                                  error);
        }
        return false;
    }

    public Document currentlyReadingDocument()
    {
        Issue issue = Library.sharedLibrary().currentlyReadingIssue();
        // Documents and issues are matched by document uuid equal to issue name.
        return (issue != null)?documentWithUuid(issue.name()):null;
    }

    String docDirectory()
    {
        return docDirectory;
    }

    Document documentWithUniqueName(String uniqueName)
    {
        // Linear scan, first match.
        for (Document document : documents) {
            if (document.uniqueName().equals(uniqueName)) {
                return document;
            }
        }
        return null;
    }

    // NOTE: This method may not have the best performance if a very large number of documents
    // are present. It returns the first document with the given UUID.
    public Document documentWithUuid(String uuid)
    {
        for (Document document : documents) {
            if (document.uuid().equals(uuid)) {
                return document;
            }
        }
        return null;
    }

    public ArrayList<Document> documents()
    {
        return documents;
    }

    void downloadCompletedNotification(Notification notification)
    {
        // The notification object is cast to Issue, and its name is looked up as a document uuid.
        Document document = documentWithUuid(((Issue)notification.object()).name());
        if (document != null) {
            document.downloadCompleteNotification();
        }
    }

    public Object downloadDelegate()
    {
        return downloadDelegate;
    }

    public void downloadMostRecentDocument()
    {
        // Only the newest document by issue date is considered, and it is downloaded only in state
        // 0 and when it is either free or purchased.
        Document document = mostRecentDocument();
        if (document != null
                && document.state() == 0
                && (!document.requiresAuthorisation() || document.isPurchased()))
        {
            document.authoriseAndDownload();
        }
    }

    void endNetworkActivity()
    {
        // Pre-decrement, so the indicator is hidden on the change from 1 to 0.
        if (--networkActivityCount == 0) {
            Application.setNetworkActivityIndicatorVisible(false);
        }
    }

    public int maximumDocuments()
    {
        return maximumDocuments;
    }

    public Document mostRecentDocument()
    {
        Document document = null;
        for (Document docItem : documents) {
            // Only a strictly later issue date replaces the current pick, so on ties the earlier
            // document in the list wins. An empty list gives null.
            if (document == null || document.issueDate.before(docItem.issueDate)) {
                document = docItem;
            }
        }
        return document;
    }

    public Document mostRecentDownloadedDocument()
    {
        // Returns the first document in list order that is in state 5, not the one with the latest
        // date.
        for (Document document : documents) {
            if (document.state() == 5) {
                return document;
            }
        }
        return null;
    }

    int networkActivityCount()
    {
        return networkActivityCount;
    }

    ArrayList<String> preferredDocumentUuidLoadOrder()
    {
        if (preferredDocumentUuidLoadOrder == null) {
            // Read from a file named by appending to the docDirectory string, and cached after the
            // first read.
            preferredDocumentUuidLoadOrder = ArrayUtils.withContentsOfFile(docDirectory + "KGPreferredDocumentUuidLoadOrder");
        }
        return preferredDocumentUuidLoadOrder;
    }

    public void removeAllDocuments()
    {
        // Iterates over a copy because removeDocument removes entries from documents.
        for (Document doc : new ArrayList<Document>(documents)) {
            removeDocument(doc);
        }
    }

    public void removeDocument(Document document)
    {
        // The file is deleted, the document is marked state 6 and removed from the list, and then
        // its issue is queued for asynchronous asset deletion.
        FileManager.removeItemAtPath(document.filePath());
        document.setFilePath(null);
        document.setState(6);
        document.setCoverModified(false);
        document.setDirty(false);
        documents.remove(document);
        clearIssue(document.issue());
    }

    void removeOldDocuments()
    {
        if (maximumDocuments != 0) {
            // Trims from the end of the list. With a limit of 3 and 5 documents, index 4 and then
            // index 3 are removed.
            for (int i = documents.size(); i > maximumDocuments; i --) {
                removeDocument(documents.get(i - 1));
            }
        }
    }

    public void resumeDownloads()
    {
        Log.log("resuming downloads for %d documents", documents.size());
        for (Document document : documents) {
            document.resumeDownloads();
        }
    }

    void setAuthProviders(ArrayList<Authorisation> authProviders)
    {
        this.authProviders = authProviders;
    }

    public void setCurrentlyReadingDocument(Document currentlyReadingDocument)
    {
        Document document = currentlyReadingDocument();
        // Compared by identity against the document for the library's currently reading issue. The
        // old document drops its data source cache, the new one checks its issue status, and then
        // the library is updated.
        if (currentlyReadingDocument != document) {
            if (document != null) {
                document.setDataSourceCache(null);
            }
            if (currentlyReadingDocument != null) {
                currentlyReadingDocument.checkIssueStatus();
            }
            Library.sharedLibrary().setCurrentlyReadingIssue((currentlyReadingDocument != null)?currentlyReadingDocument.issue():null);
        }
    }

    void setDocDirectory(String docDirectory)
    {
        this.docDirectory = docDirectory;
    }

    void setDocuments(ArrayList<Document> documents)
    {
        this.documents = documents;
    }

    public void setDownloadDelegate(Object downloadDelegate)
    {
        this.downloadDelegate = downloadDelegate;
        // Each hook is looked up separately, so a missing method leaves only that field null.
        try {
            this.willSendRequest = Dispatch.method(downloadDelegate.getClass(),
                                                   "willSendRequest",
                                                   URLRequest.class,
                                                   false);
        } catch (NoSuchMethodError e) {
            this.willSendRequest = null;
        }
        try {
            this.connectionDidFailWithError = Dispatch.method(downloadDelegate.getClass(),
                                                              "connectionDidFailWithError",
                                                              AssetURLConnection.class,
                                                              Exception.class);
        } catch (NoSuchMethodError e) {
            this.connectionDidFailWithError = null;
        }
        try {
            this.shouldDisplayError = Dispatch.method(downloadDelegate.getClass(),
                                                      "shouldDisplayError",
                                                      Exception.class,
                                                      String.class,
                                                      String.class);
        } catch (NoSuchMethodError e) {
            this.shouldDisplayError = null;
        }
        try {
            this.willScheduleDownloadFromQueue = Dispatch.method(downloadDelegate.getClass(),
                                                                 "willScheduleDownloadFromQueue",
                                                                 ArrayList.class);
        } catch (NoSuchMethodError e) {
            this.willScheduleDownloadFromQueue = null;
        }
    }

    public void setMaximumDocuments(int maximumDocuments)
    {
        // Lowering the limit trims at once: 5 documents with a new limit of 3 lose two from the
        // end. Setting 0 lifts the limit without removing anything.
        if (this.maximumDocuments != maximumDocuments) {
            this.maximumDocuments = maximumDocuments;
            removeOldDocuments();
        }
    }

    void setNetworkActivityCount(int networkActivityCount)
    {
        this.networkActivityCount = networkActivityCount;
    }

    void setPreferredDocumentUuidLoadOrder(ArrayList<String> preferredDocumentUuidLoadOrder)
    {
        // Reference comparison: the file is written only when a different list object is passed.
        if (preferredDocumentUuidLoadOrder != this.preferredDocumentUuidLoadOrder) {
            this.preferredDocumentUuidLoadOrder = preferredDocumentUuidLoadOrder;
            ArrayUtils.writeToFile(preferredDocumentUuidLoadOrder, docDirectory + "KGPreferredDocumentUuidLoadOrder");
        }
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    boolean shouldDisplayError(Exception error, String title, String message)
    {
        Object delegate = downloadDelegate;
        // Defaults to true, so errors are shown when there is no hook.
        if (delegate != null && shouldDisplayError != null) {
            return (boolean)Dispatch.invokeMethod(shouldDisplayError,
                                                  delegate,
                                                  error,
                                                  title,
                                                  message);
        }
        return true;
    }

    void startNetworkActivity()
    {
        // Post-increment, so the indicator is shown on the change from 0 to 1.
        if (networkActivityCount++ == 0) {
            Application.setNetworkActivityIndicatorVisible(true);
        }
    }

    public ArrayList<String> supportedTypes()
    {
        // The order of this list decides which acquisition link addDocumentFromOPDSEntry picks.
        return DocumentTypeManager.sharedManager().registeredTypes();
    }

    public String userAgent()
    {
        return userAgent;
    }

    public void willScheduleDownloadFromQueue(ArrayList downloadQueue)
    {
        Object delegate = downloadDelegate;
        if (delegate != null && willScheduleDownloadFromQueue != null) {
            Dispatch.invokeMethod(willScheduleDownloadFromQueue,
                                  delegate,
                                  downloadQueue);
        }
    }

    void willSendRequest(URLRequest urlRequest)
    {
        // The built-in User-Agent.
        if (userAgent != null) {
            // When set, this replaces any User-Agent the caller already put on the request.
            urlRequest.setHTTPHeaderField("User-Agent", userAgent);
        }

        // Locale (language) and region by default.
        Dictionary requestHeaderFields = urlRequest.allHTTPHeaderFields();
        // An Accept-Language already set by the caller is kept.
        if (requestHeaderFields.objectForKey("Accept-Language") == null) {
            if (activeLocale == null) {
                // Computed once from the default locale and cached.
                activeLocale = LocaleListCompat.create(Locale.getDefault()).toLanguageTags();
            }
            urlRequest.setHTTPHeaderField("Accept-Language", activeLocale);
        }

        // And now finally the hook.
        Object delegate = downloadDelegate;
        // Runs last, so the delegate sees both headers and can still change them.
        if (delegate != null && willSendRequest != null) {
            Dispatch.invokeMethod(willSendRequest,
                                  delegate,
                                  urlRequest);
        }
    }

    DocumentManager()
    {
        // Stored before the rest of setup. sharedManager relies on this, and later instances never
        // replace it.
        if (StaticSharedManager == null) {
            StaticSharedManager = this;
        }

        String docPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
                                                                    "KGDocuments");
        // The directory must exist and be set before addExistingDocs lists it and before the
        // preferred load order file is read.
        FileManager.createDirectoryAtPath(docPath, true);
        setDocDirectory(docPath);

        setDocuments(new ArrayList<Document>());

        setAuthProviders(new ArrayList<Authorisation>());

        // Set up an asynchronous clearing thread.
        clearIssueLock = new ConditionLock();
        clearIssueList = new ArrayList<Issue>();
        clearIssueOffset = 0;
        // Started before clearOrphanedIssues or any removal queues issues for it.
        Thread toclear = new Thread(new Runnable() {
            public void run ()
            {
                Thread.currentThread().setName("clearIssueThread");
                clearIssueThread();
            }
        });
        toclear.start();

        // And the default user agent
        setUserAgent(String.format(Locale.US,
                                   "PugpigNetwork %s, %s (%s %s, Android %d)",
                                   "3.0.0",
                                   Application.versionName(),
                                   Build.MANUFACTURER,
                                   Build.MODEL,
                                   Build.VERSION.SDK_INT));

        // Routes download completions to the matching document through
        // downloadCompletedNotification.
        NotificationCenter.addObserver(this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null);

        // Must come before clearOrphanedIssues, which treats library issues with no matching
        // document as orphans.
        addExistingDocs();

        clearOrphanedIssues();
    }
}

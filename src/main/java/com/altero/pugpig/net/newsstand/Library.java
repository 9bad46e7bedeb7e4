/*
 * Keeps one process-wide list of issues, rebuilt on first use from the folders on disk, and moves
 * asset connections from a waiting list into an active list. Every queue change and limit change
 * runs scheduleConnections under the library's lock, so the download delegate sees the waiting
 * list, and may reorder it, just before it is drained from the front. A connection leaves the
 * active list only through removeConnectionFromQueue, which frees a slot for the next waiting one.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * The issues kept on this device (one folder each under KGIssues, named by the MD5 of the issue
 * name) and the shared queue of asset connections, of which at most activeConnectionCountLimit
 * run at once. Before connections are started from the queue, the download delegate may reorder
 * it.
 */
public class Library {
    /**
     * Created on the first sharedLibrary call and kept for the life of the process.
     */
    private static Library sharedLibrary;

    protected String path;
    protected ArrayList<Issue> issues = new ArrayList<Issue>();
    protected Issue currentlyReadingIssue;
    protected ArrayList<AssetURLConnection> waitingConnections = new ArrayList<AssetURLConnection>();
    protected ArrayList<AssetURLConnection> activeConnections = new ArrayList<AssetURLConnection>();
    protected int activeConnectionCountLimit = 4;

    public static synchronized Library sharedLibrary() {
        if (sharedLibrary == null) {
            sharedLibrary = new Library();
        }
        return sharedLibrary;
    }

    private Library() {
        path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGIssues");
        FileManager.createDirectoryAtPath(path, true);
        // A folder whose name file does not unarchive to a String is deleted. Each Issue built
        // here also clears its Downloads folder, so unfinished downloads start over.
        for (String item : FileManager.contentsOfDirectoryAtPath(path)) {
            String issuePath = StringUtils.stringByAppendingPathComponent(path, item);
            Object name = PPKeyedUnarchiver.unarchiveObjectWithFile(Issue.nameFilePath(issuePath));
            if (name instanceof String) {
                issues.add(new Issue((String) name, issuePath));
            } else {
                FileManager.removeItemAtPath(issuePath);
            }
        }
    }

    public synchronized ArrayList<Issue> issues() {
        return new ArrayList<Issue>(issues);
    }

    public synchronized Issue issueWithName(String name) {
        for (Issue issue : issues) {
            if (issue.name().equals(name)) {
                return issue;
            }
        }
        return null;
    }

    public synchronized Issue addIssueWithName(String name) {
        Issue issue = issueWithName(name);
        if (issue == null) {
            // An existing issue with an equal name is returned instead, so the same name never
            // gets two entries.
            issue = new Issue(name, StringUtils.stringByAppendingPathComponent(path, StringUtils.MD5DigestString(name)));
            issues.add(issue);
        }
        return issue;
    }

    /**
     * Stops the issue's downloads and deletes its folder.
     */
    public synchronized void removeIssue(Issue issue) {
        // Only an issue still in the list is cancelled and deleted, so a second call does nothing.
        if (issues.remove(issue)) {
            issue.cancelAllDownloads();
            FileManager.removeItemAtPath(issue.path());
            if (currentlyReadingIssue == issue) {
                currentlyReadingIssue = null;
            }
        }
    }

    public synchronized Issue currentlyReadingIssue() {
        return currentlyReadingIssue;
    }

    public synchronized void setCurrentlyReadingIssue(Issue issue) {
        currentlyReadingIssue = issue;
    }

    /**
     * Raising the limit starts waiting connections at once. Lowering it stops no running
     * connection; it only holds back new starts.
     */
    public synchronized void setActiveConnectionCountLimit(int limit) {
        activeConnectionCountLimit = limit;
        scheduleConnections();
    }

    public synchronized void addConnectionToQueue(AssetURLConnection connection) {
        // A connection that is already waiting or running is not queued a second time.
        if (!waitingConnections.contains(connection) && !activeConnections.contains(connection)) {
            waitingConnections.add(connection);
            scheduleConnections();
        }
    }

    public synchronized void removeConnectionFromQueue(AssetURLConnection connection) {
        waitingConnections.remove(connection);
        activeConnections.remove(connection);
        scheduleConnections();
    }

    private void scheduleConnections() {
        // Example: with a limit of 4, three active and five waiting, the delegate reorders the
        // five and then only the first of them starts.
        if (!waitingConnections.isEmpty() && activeConnections.size() < activeConnectionCountLimit) {
            DocumentManager.sharedManager().willScheduleDownloadFromQueue(waitingConnections);
            while (!waitingConnections.isEmpty() && activeConnections.size() < activeConnectionCountLimit) {
                // Taken from the front, so the delegate's order is the start order.
                AssetURLConnection connection = waitingConnections.remove(0);
                activeConnections.add(connection);
                connection.start();
            }
        }
    }
}

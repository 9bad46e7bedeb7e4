package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * A named issue of the Library with a content folder and the asset downloads in progress for it,
 * each with its file and metadata under downloadPath(). DownloadCompletedNotification is posted
 * (with the issue) when the last download in progress ends.
 */
public class Issue {
    public static final String DownloadCompletedNotification = "IssueDownloadCompletedNotification";

    protected String name;
    protected String path;
    protected ArrayList<AssetDownload> downloadingAssets = new ArrayList<AssetDownload>();

    Issue(String name, String path) {
        this.name = name;
        this.path = path;
        FileManager.createDirectoryAtPath(path, true);
        PPKeyedUnarchiver.archiveRootObject(name, nameFilePath(path));
        // Files of downloads cut short by an earlier run; their documents download again.
        FileManager.removeItemAtPath(downloadPath());
    }

    static String nameFilePath(String issuePath) {
        return StringUtils.stringByAppendingPathComponent(issuePath, "KGIssueName");
    }

    public String name() {
        return name;
    }

    String path() {
        return path;
    }

    public URL contentURL() {
        return URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(path, "Content"));
    }

    public String downloadPath() {
        String downloadPath = StringUtils.stringByAppendingPathComponent(contentURL().getPath(), "Downloads");
        FileManager.createDirectoryAtPath(downloadPath, true);
        return downloadPath;
    }

    public synchronized AssetDownload addAssetWithRequest(URLRequest request, Dictionary userInfo) {
        AssetDownload asset = new AssetDownload(request, userInfo, this);
        downloadingAssets.add(asset);
        return asset;
    }

    public synchronized ArrayList<AssetDownload> downloadingAssets() {
        return new ArrayList<AssetDownload>(downloadingAssets);
    }

    /**
     * Drops a finished or failed download with its files.
     */
    public void removeAsset(AssetDownload asset) {
        boolean completed;
        synchronized (this) {
            if (!downloadingAssets.remove(asset)) {
                return;
            }
            completed = downloadingAssets.isEmpty();
        }
        FileManager.removeItemAtPath(asset.filePath());
        FileManager.removeItemAtPath(AssetDownload.metaFilenameForPath(asset.filePath()));
        if (completed) {
            NotificationCenter.postNotification(DownloadCompletedNotification, this);
        }
    }

    /**
     * Stops every download in progress and drops them with their files, without completion.
     */
    public void cancelAllDownloads() {
        ArrayList<AssetDownload> assets = downloadingAssets();
        // All are stopped before any leaves the queue, so the queue starts none of the others.
        for (AssetDownload asset : assets) {
            if (asset.downloadConnection() != null) {
                asset.downloadConnection().cancel();
            }
        }
        for (AssetDownload asset : assets) {
            if (asset.downloadConnection() != null) {
                asset.releaseDownloadConnection();
            }
            synchronized (this) {
                downloadingAssets.remove(asset);
            }
            FileManager.removeItemAtPath(asset.filePath());
            FileManager.removeItemAtPath(AssetDownload.metaFilenameForPath(asset.filePath()));
        }
    }
}

/*
 * Stores cached URL data as files under a "Cache" folder inside the given directory, with each
 * URL's header fields in a sibling file that has ".plist" appended. Every read, write, date change
 * and removal resolves its path through filePathForURL, so one URL always maps to one location.
 * Writers pass through prepareToSaveAssetURL, which makes parent folders and clears any older
 * file. removeURL deletes both files, then prunes folders left empty up to the cache root.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class FileURLCache extends DocumentCache {
    protected String basePath;

    /**
     * The super constructor gets the unmodified directory; only this class's basePath gets "Cache"
     * appended, and that folder is created right away.
     */
    public FileURLCache(final String basePath) {
        super(basePath);

        setBasePath(StringUtils.stringByAppendingPathComponent(basePath, "Cache"));
    }

    /**
     * Returns the destination path for a write after creating missing parent folders and deleting
     * any file already there, so a copy, move or write never meets an older copy.
     */
    private String prepareToSaveAssetURL(URL assetURL) {
        String assetPath = filePathForURL(assetURL);

        // Create our containing folder if necessary
        FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(assetPath), true);

        // Remove any existing file so it can be replaced
        if (FileManager.isFileAtPath(assetPath)) {
            FileManager.removeItemAtPath(assetPath);
        }

        return(assetPath);
    }

    private void setBasePath(String basePath) {
        this.basePath = basePath;
        FileManager.createDirectoryAtPath(basePath, true);
    }

    public URL cacheURLForURL(URL url) {
        // Resolves through filePathForURL, so escaped names map to the same path the file was
        // saved under.
        return(URLUtils.fileURLWithPath(filePathForURL(url)));
    }

    public boolean copyDataFromFile(final String filePath, URL URL) {
        return(FileManager.copyItemAtPath(filePath, prepareToSaveAssetURL(URL)));
    }

    public byte[] dataForURL(URL URL) {
        return(DataUtils.dataWithContentsOfFile(filePathForURL(URL)));
    }

    public String filePathForURL(URL URL) {
        String path = null;

        try {
            path = StringUtils.stringByAppendingPathComponent(basePath, URL.toURI().getPath());
        } catch (URISyntaxException e) {
            path = StringUtils.stringByAppendingPathComponent(basePath, URL.getPath());
        }

        return(path);
    }

    public Dictionary headerFieldsForURL(URL URL) {
        return(Dictionary.withContentsOfFile(StringUtils.stringByAppendingPathExtension(filePathForURL(URL), "plist")));
    }

    /**
     * Only direct entries of the cache folder are counted, so any subfolder, even an empty one,
     * makes the cache non-empty.
     */
    public boolean isEmpty() {
        return(FileManager.contentsOfDirectoryAtPath(basePath).size() == 0);
    }

    public Date lastModifiedDateForURL(URL URL) {
        return(FileManager.modificationDateOfItemAtPath(filePathForURL(URL)));
    }

    public boolean removeURL(URL URL) {
        String filePath = filePathForURL(URL);
        String headersPath = StringUtils.stringByAppendingPathExtension(filePath, "plist");
        String subdirectory = StringUtils.stringByDeletingLastPathComponent(filePath);
        boolean success = false;

        // success ends up true if either the data file or its headers file was removed; when
        // neither existed, folder pruning is skipped.
        if (FileManager.isFileAtPath(filePath)) {
            success = FileManager.removeItemAtPath(filePath);
        }
        if (FileManager.isFileAtPath(headersPath)) {
            success |= FileManager.removeItemAtPath(headersPath);
        }

        // Only try deleting empty directories if anything was actually removed!
        if (success) {
            // Remove empty directories all the way up the tree, not just the immediate one. Do not touch
            // the root of the cache itself.

            ArrayList<String> files = FileManager.contentsOfDirectoryAtPath(subdirectory);
            // Climbs upward, deleting each empty folder: removing basePath/a/b/c.html deletes b,
            // then a if it is now empty, and stops once the path is no longer longer than
            // basePath.
            while ((files.isEmpty()) && (subdirectory.length() > basePath.length())) {
                FileManager.removeItemAtPath(subdirectory);
                subdirectory = StringUtils.stringByDeletingLastPathComponent(subdirectory);
                files = FileManager.contentsOfDirectoryAtPath(subdirectory);
            }
        }

        return(true);
    }

    public boolean setData(byte[] data, URL URL) {
        return(DataUtils.writeToFile(data, prepareToSaveAssetURL(URL)));
    }

    public boolean setDataFromFile(final String filePath, URL URL) {
        return(FileManager.moveItemAtPath(filePath, prepareToSaveAssetURL(URL)));
    }

    /**
     * A null dictionary still writes an empty headers file, so a headers file exists after every
     * call.
     */
    public void setHeaderFields(Dictionary headerFields, URL URL) {
        if (headerFields == null) {
            headerFields = new Dictionary();
        }

        headerFields.writeToFile(StringUtils.stringByAppendingPathExtension(filePathForURL(URL), "plist"));
    }

    /**
     * A null date leaves the file's modification time unchanged.
     */
    public void setLastModifiedDate(Date lastModifiedDate, URL URL) {
        if (lastModifiedDate != null) {
            FileManager.setModificationDateOfItemAtPath(filePathForURL(URL), lastModifiedDate);
        }
    }
}

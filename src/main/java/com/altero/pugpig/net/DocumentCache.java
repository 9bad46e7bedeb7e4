package com.altero.pugpig.net;

import com.altero.pugpig.utils.DateUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uk.co.priraro.io.FileUtils;

/**
 * <p>&nbsp;</p><p>Abstract Class for Cached Objects</p><p>&nbsp;</p>
 * Provides a cache and access to downloaded objects.
 * The cache may be a filesystem, or a database.
 * The cached objects should be thread safe; all read operations and
 * all single write operations must be atomic.
 */

public abstract class DocumentCache
{

    protected DocumentCache(String partialPath) {}

    public static DocumentCache newInstance(Class<? extends DocumentCache> documentCacheClass, String partialPath)
    {
        try {
            Constructor<? extends DocumentCache> constructor = documentCacheClass.getDeclaredConstructor(String.class);
            return constructor.newInstance(partialPath);
        } catch (NoSuchMethodException e) {
            throw new Error(e);
        } catch (InvocationTargetException e) {
            throw new Error(e);
        } catch (InstantiationException e) {
            throw new Error(e);
        } catch (IllegalAccessException e) {
            throw new Error(e);
        }
    }

    static File cacheWorkingFolder = null;

    /**
     * Create working folder will create a folder inside the devices caches directory,
     * removing any previous one. This is used to store temporary cache files while
     * an operation is in progress. It is created only once for all downloads.
     */
    protected void createWorkingFolder() {
        if (cacheWorkingFolder == null) {
            String cachePathName = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGWorkingCache");

            FileManager.removeItemAtPath(cachePathName);
            FileManager.createDirectoryAtPath(cachePathName, true);

            cacheWorkingFolder = new File(cachePathName);
        }
    }

    /**
     * Download a URL asynchronously into a temporary file.
     *
     * Sends the cache validation headers and stores the data and headers
     * of a 2xx response in the cache.
     *
     * Completes by calling the finalSaveCompletion handler.
     *
     * @param finalSaveUrl [url]
     * @param finalSaveCompletion [handler]
     */
    public void downloadURL(final URL finalSaveUrl, final RunnableWith<Boolean> finalSaveCompletion) {
        final URLRequest request = new URLRequest(finalSaveUrl);
        request.setAllHTTPHeaderFields(requestHeadersForURL(finalSaveUrl));

        DocumentManager.sharedManager().willSendRequest(request);

        OutputStream tempFileStream = null;
        final String finalTempPath;

        // Try and download over the internet

        createWorkingFolder();

        try {
            final File tempFile = File.createTempFile("KGURL.", ".tmp", cacheWorkingFolder);
            finalTempPath = tempFile.getCanonicalPath();

            tempFileStream = new BufferedOutputStream(new FileOutputStream(tempFile), 4096);
            new AsynchronousDownloader(request, tempFileStream,
                new AsynchronousDownloadCompletionHandler()
                {
                    public void run(URLResponse response, byte[] responseData, Exception connectionError)
                    {
                        boolean success = false;

                        Dictionary headerFields = null;
                        int  statusCode = 200;

                        if (connectionError != null) {
                            Helper.Log("Internal %s: %s", finalSaveUrl.toString(), connectionError);
                        } else {
                            if (URLResponse.class.isAssignableFrom(response.getClass())) {
                                headerFields = response.allHeaderFields();
                                statusCode = response.statusCode();
                            }
                            if ((statusCode / 100) == 2) {  /*2xx response */
                                success = setDataFromFile(finalTempPath, finalSaveUrl);
                                if (success) {
                                    setHeaderFields(headerFields, finalSaveUrl);
                                }
                            }
                        }

                        // Reports success when a 2xx answer was stored in the cache, or a 304 kept
                        // the cached copy
                        finalSaveCompletion.run(success || statusCode == 304);
                    }
                });

        } catch (IOException e) {
            // Log the error and complete
            Helper.Log("Internal %s: %s", finalSaveUrl.toString(), e);
            finalSaveCompletion.run(false);
            return;
        }
    }

    /**
     * Decide if an object should be checked by an internet server.
     * The decision is based on the folloing header fields:
     * 		 Cache-Control
     * 		 Age
     * 		 Date
     * 		 Expires
     *
     * If the information is missing or incomplete the check the
     * URL.
     */
    public boolean isURLStale(final URL url) {
        int expirationTime = 0;  // the default setting

        Dictionary headerFields = headerFieldsForURL(url);

        if (headerFields == null) {
            return true;
        }

        if (!FileManager.fileExistsAtPath(filePathForURL(url))) {
            removeURL(url);
            return true;
        }

        // The fact that we know the URLResponse at this point means that it is cached
        String cacheControlField = (String) headerFields.objectForCaseInsensitiveStringKey("Cache-Control");
        if (cacheControlField != null) {
            ArrayList<String> segmentArray = StringUtils.componentsSeparatedByString(cacheControlField.toLowerCase(), ",");
            for (int i = 0; i < segmentArray.size(); i++) {
                String segment = StringUtils.stringByTrimmingWhitespaceCharacters(segmentArray.get(i));

                if ("no-cache".equals(segment)) {
                    return true;
                } else if ("no-store".equals(segment)) {
                    return true;
                } else if (segment.startsWith("max-age=")) {
                    expirationTime = StringUtils.stringIntegerValue(segment.substring(8));
                }
            }
        }

        int age = 0;

        String ageString = (String) headerFields.objectForCaseInsensitiveStringKey("Age");
        if (ageString != null && (age = StringUtils.stringIntegerValue(ageString)) > 0) {
            Date localTime = new Date();;
            Date objectTime = lastModifiedDateForURL(url);
            float interval = -(objectTime.getTime() - localTime.getTime()) / 1000.0f;
            if (interval > 0) {
                age += (int)interval;
            }
        } else {
            age = 0;
        }

        Date serverDate = null;
        String serverDateString = (String) headerFields.objectForCaseInsensitiveStringKey("Date");
        if (serverDateString != null) {
            serverDate = DateUtils.dateWithHTTPDTFString(serverDateString);
            if (serverDate != null) {
                Date localTime = new Date();
                float interval = -(serverDate.getTime() - localTime.getTime()) / 1000.0f;
                interval = (interval < 0 ? 0 : interval);
                age = Math.max(age, (int)interval);
            }
        }

        if (serverDate != null && expirationTime == 0) {
            String expiresDateString = (String) headerFields.objectForCaseInsensitiveStringKey("Expires");
            if (expiresDateString != null) {
                Date expiresDate = DateUtils.dateWithHTTPDTFString(expiresDateString);
                if (expiresDate != null) {
                    expirationTime = (int)((expiresDate.getTime() - serverDate.getTime()) / 1000.0f);
                }
            }
        }

        if (age == 0 || age > expirationTime) {
            return true;
        }

        return false;
    }

    public abstract byte[] dataForURL(URL url)
    ;

    public abstract String filePathForURL(URL url)
    ;

    public abstract boolean setData(byte[] data, URL url)
    ;

    public abstract boolean setDataFromFile(String filePath, URL url)
    ;

    public abstract boolean isEmpty()
    ;

    public abstract Date lastModifiedDateForURL(URL url)
    ;

    public abstract void setLastModifiedDate(Date lastModified, URL finalUrl)
    ;

    public abstract boolean removeURL(URL url)
    ;

    public abstract URL cacheURLForURL(URL u)
    ;

    public abstract Dictionary headerFieldsForURL(URL url)
    ;

    public abstract void setHeaderFields(Dictionary headerFields, URL finalUrl)
    ;

        /**
     *  Create required headers for the current item of type eTag and last modified.
   	 */
    Dictionary requestHeadersForURL(URL url) {
        Dictionary requestHeaderFields = new Dictionary();

        Dictionary headerFields = headerFieldsForURL(url);
        if (headerFields != null) {

            String eTag = (String) headerFields.objectForCaseInsensitiveStringKey("Etag");
            if (eTag != null && eTag.length() != 0) {
                requestHeaderFields.setObject(eTag, "If-None-Match");
            }

            String lastModified = (String) headerFields.objectForCaseInsensitiveStringKey("Last-Modified");
            if (lastModified != null && lastModified.length() != 0) {
                requestHeaderFields.setObject(lastModified, "If-Modified-Since");
            }
        }

        return requestHeaderFields;
    }

    /**
     * Unzip a URL into this cache. The url gets mapped to the cache URL for
     * each zip element, and the zip element is stored as the data.
     * Small elements are unzipped in memory, larger ones via a temporary file.
     *
     * @param finalSaveUrl [url]
     * @param document to send the page updates to.
     * @return BOOL
     */
    public boolean unzipURL(URL finalSaveUrl, Document document) {
        String entryName = "";
        boolean success = false;

        createWorkingFolder();

        String zipFilePath = filePathForURL(finalSaveUrl);
        ZipFile zipFile = null;
        InputStream inputStream = null;
        OutputStream writeStream = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            if (entries.hasMoreElements()) {
                success = true;
                boolean isFileCache = (!(this instanceof FileURLCache));

                byte[] buffer=new byte[4096];
                do { // For each Zip Entry
                    final ZipEntry entry = entries.nextElement();

                    inputStream = zipFile.getInputStream(entry);
                    if (inputStream == null) {
                        success = false;
                        break;
                    }

                    entryName = entry.getName().replace("\\", "/");   // Fix the path separtors
                    if (!entryName.endsWith("/")) {

                        int length = (int)entry.getSize();
                        boolean unzipToMemory =
                                cacheWorkingFolder != null &&  // Working folder is set up
                                        length < 4096 * 1024;  // 4 MBytes


                        String tempPath = null;
                        writeStream = null;
                        if (unzipToMemory) {
                            writeStream = new ByteArrayOutputStream(length);
                        } else {
                            File tempFile = File.createTempFile("KGunzipping.", ".tmp", cacheWorkingFolder);
                            tempPath = tempFile.getCanonicalPath();
                            writeStream = new FileOutputStream(tempFile);
                        }

                        do {
                            int n;
                            n = inputStream.read(buffer, 0, buffer.length);
                            if (n <= 0)
                                break;
                            writeStream.write(buffer, 0, n);
                        } while (true);

                        String finalExtention = isFileCache ? StringUtils.stringPathExtension(entryName) : null;

                        URL cacheUrl = URLUtils.URLWithString(entryName, finalSaveUrl);

                        boolean savedData = false;
                        if (unzipToMemory) {
                            savedData = setData(((ByteArrayOutputStream) writeStream).toByteArray(), cacheUrl);
                        } else {
                            writeStream.flush();
                            writeStream.close();
                            savedData = setDataFromFile(tempPath, cacheUrl);
                            FileManager.removeItemAtPath(tempPath);
                        }

                        if (savedData) {
                            if (isFileCache) {
                                setHeaderFields(null, cacheUrl);
                            }
                            Dispatch.performSelectorOnMainThread(document, "sendPageUpdateNotificationForURL", cacheUrl);
                        }
                    }
                    inputStream.close();
                    if (!success) {
                        break;
                    }
                } while (entries.hasMoreElements());
            }
            zipFile.close();

        } catch (IOException e) {
            Log.log("Exception unzipping %s: %s", entryName, e);
            success = false;
        } catch (OutOfMemoryError e) {
            Log.log("Exception unzipping %s: %s", entryName, e);
            success = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.log("Exception unzipping %s: %s", entryName, e);
            success = false;
        } finally {
            FileUtils.closeSilently(writeStream);
            FileUtils.closeSilently(inputStream);
            FileUtils.closeSilently(zipFile);
        } // Error handled later by returning NO

        return success;
    }

    /**
     * Force unzip a URL into this cache - so unzip everything as immutable files,
     * not cache variable items.
     *
     * @param finalSaveUrl [url]
     * @param targetPath [topath]
     * @return BOOL
     */
    public boolean unzipURL(final URL finalSaveUrl, final String targetPath) {
        String entryName = "";
        boolean success = false;

        createWorkingFolder();

        String finalZipFilePath = filePathForURL(finalSaveUrl);

        ZipFile zipFile = null;
        InputStream inputStream = null;
        OutputStream writeStream = null;
        try {
            zipFile = new ZipFile(finalZipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            if (entries.hasMoreElements()) {
                success = true;

                byte[] buffer=new byte[4096];

                do {
                    final ZipEntry entry = entries.nextElement();

                    inputStream = zipFile.getInputStream(entry);
                    if (inputStream == null) {
                        success = false;
                        break;
                    }

                    entryName = entry.getName().replace("\\", "/");   // Fix the path separtors
                    if (hasParentPathComponent(entryName)) {
                        Log.log("Invalid zip entry name %s", entryName);
                        success = false;
                    } else if (!entryName.endsWith("/")) {

                        String tempPath = cacheWorkingFolder.getCanonicalPath();
                        tempPath = StringUtils.stringByAppendingPathComponent(tempPath, UUID.randomUUID().toString());

                        writeStream = new FileOutputStream(tempPath);
                        do {
                            int n;
                            n = inputStream.read(buffer, 0, buffer.length);
                            if (n <= 0)
                                break;
                            writeStream.write(buffer, 0, n);
                        } while (true);

                        writeStream.flush();
                        writeStream.close();

                        // Decide where we are going to put it

                        String finalFilePath = StringUtils.stringByAppendingPathComponent(targetPath, entryName);

                        success = FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(finalFilePath), true);

                        if (success) {
                            success = FileManager.moveItemAtPath(tempPath, finalFilePath);
                        }
                    }
                    inputStream.close();
                    if (!success) {
                        break;
                    }
                } while (entries.hasMoreElements());
            }
            zipFile.close();

        } catch (IOException e) {
            Log.log("Exception unzipping %s: %s", entryName, e);
            success = false;
        } catch (OutOfMemoryError e) {
            Log.log("Exception unzipping %s: %s", entryName, e);
            success = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.log("Exception unzipping %s: %s", entryName, e);
            success = false;
        } finally {
            FileUtils.closeSilently(writeStream);
            FileUtils.closeSilently(inputStream);
            FileUtils.closeSilently(zipFile);
        } // Error handled later by returning NO

        if (!success) {
            Log.log("Unzip failed: %s", finalSaveUrl);
        }
        return success;
    }

    private static boolean hasParentPathComponent(String entryName) {
        for (String component : entryName.split("/")) {
            if ("..".equals(component)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Copy a file at path into the URL's cache.
     *
     * @param filePath [filepath]
     * @param forURL [forurl]
     *
     * @return BOOL
     */
    public abstract boolean copyDataFromFile(String filePath, URL forURL)
    ;

}

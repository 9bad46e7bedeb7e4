/*
 * File-system helpers over plain paths and file URLs. Paths starting with "/android_asset/" are
 * treated as bundled app assets, read through Application.assets(), rather than disk files.
 * Listing, opening input streams and copying branch on that prefix, while the other operations use
 * java.io.File directly. Failures come back as null, false or empty results rather than
 * exceptions. URL copying uses a channel transfer for disk-to-disk file URLs and a buffered stream
 * copy otherwise.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FileManager {
    /**
     * The trailing slash means stripping it leaves a relative asset name; for example,
     * "/android_asset/img/a.png" becomes "img/a.png".
     */
    private static final String assetPath = "/android_asset/";

    public static String bundlePath() {
        return assetPath;
    }

    /**
     * Returns null if the canonical path, with symlinks and ".." resolved, can't be determined.
     */
    public static String cachesDirectoryPath() {
        String path = null;
        try {
            path = Application.filesDir().getCanonicalPath();
        }
        catch (IOException e) {
            // Do nothing
        }
        return path;
    }

    /**
     * Returns bare names, not full paths, and an empty list rather than null when the directory is
     * missing, unreadable or not a directory.
     */
    public static ArrayList<String> contentsOfDirectoryAtPath(final String path) {
        String[] names = null;
        if (isAssetPath(path)) {
            try {
                names = Application.assets().list(stripAssetPath(path));
            }
            catch (IOException e) {
                // Do nothing
            }
        }
        else {
            File dir = new File(path);
            names = dir.list();
        }
        return names != null ? new ArrayList<String>(Arrays.asList(names)) : new ArrayList<String>();
    }

    /**
     * Returns null for non-file URLs, unlike the empty list for an unreadable directory. Each name
     * is joined to the URL path and wrapped as a file URL again.
     */
    public static ArrayList<URL> contentsOfDirectoryAtURL(final URL url) {
        if (!URLUtils.isFileURL(url))
            return null;
        ArrayList<URL> result = new ArrayList<URL>();
        for (String name : contentsOfDirectoryAtPath(url.getPath())) {
            result.add(URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(url.getPath(), name)));
        }
        return result;
    }

    public static boolean copyItemAtPath(final String inputPath, final String outputPath) {
        try {
            // The destination is created or truncated and receives the whole source in a single
            // transferTo call.
            final FileChannel in = new FileInputStream(new File(inputPath)).getChannel();
            FileChannel out = null;
            try {
                out = new FileOutputStream(new File(outputPath)).getChannel();
                in.transferTo(0, in.size(), out);
            }
            finally {
                // out is null when opening the destination failed; the input channel is closed in
                // either case.
                if (out != null)
                    out.close();
                in.close();
            }
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean copyItemAtURL(final URL srcURL, final URL dstURL) {
        // The channel fast path is used only when both URLs are file URLs and the source is not an
        // asset. The stream path also needs a file URL as destination, since outputStreamWithURL
        // returns null otherwise and the copy reports false.
        if (URLUtils.isFileURL(srcURL) && URLUtils.isFileURL(dstURL) && !isAssetPath(srcURL.getPath()))
            return copyItemAtPath(srcURL.getPath(), dstURL.getPath());
        try {
            final InputStream in = inputStreamWithURL(srcURL);
            if (in == null)
                return false;
            final OutputStream out = outputStreamWithURL(dstURL);
            if (out == null) {
                in.close();
                return false;
            }
            try {
                // Copies in 16 KiB chunks until read returns -1 at end of stream.
                final byte[] buf = new byte[0x4000];
                int length;
                while ((length = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, length);
                }
            }
            finally {
                // Closing out flushes its 8 KiB buffer before true is returned.
                out.close();
                in.close();
            }
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the directory already exists. If a plain file sits at path, mkdir fails and
     * the result is false.
     */
    public static boolean createDirectoryAtPath(final String path, final boolean createIntermediates) {
        final File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            return true;
        }
        return createIntermediates ? directory.mkdirs() : directory.mkdir();
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    /**
     * File.length gives 0 for a missing file, so 0 doesn't prove the file is empty.
     */
    public static long fileSize(String path) {
        File file = new File(path);
        return file.length();
    }

    /**
     * Asset file URLs open through the AssetManager; every other URL uses openStream, which also
     * covers network schemes. Returns null on any failure, so callers must check.
     */
    static InputStream inputStreamWithURL(final URL url) {
        InputStream result = null;
        try {
            if (URLUtils.isFileURL(url) && url.getPath().startsWith(assetPath)) {
                result = Application.assets().open(url.getPath().substring(assetPath.length()));
            }
            else {
                result = url.openStream();
            }
        }
        catch (IOException e) {
            // Do nothing
        }
        catch (RuntimeException e) {
            // Catch runtime exceptions such as a failure to create a URI
        }
        return result;
    }

    private static boolean isAssetPath(final String path) {
        return path.startsWith(assetPath);
    }

    public static boolean isDirectoryAtPath(final String path) {
        final File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    public static boolean isFileAtPath(final String path) {
        final File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * A missing file has lastModified 0, giving a Date at the epoch.
     */
    public static Date modificationDateOfItemAtPath(final String path) {
        return new Date(new File(path).lastModified());
    }

    /**
     * Returns renameTo's result directly; there is no copy-and-delete fallback.
     */
    public static boolean moveItemAtPath(final String source, final String destination) {
        final File srcFile = new File(source);
        final File dstFile = new File(destination);
        return srcFile.renameTo(dstFile);
    }

    /**
     * Returns a stream only for file URLs, with asset paths not special-cased, and null for
     * anything else. Output is buffered, so callers must close the stream to flush it.
     */
    static OutputStream outputStreamWithURL(final URL url) {
        try {
            if (URLUtils.isFileURL(url))
                return new BufferedOutputStream(new FileOutputStream(url.getPath()), 8192);
        }
        catch (IOException e) {
            // Do nothing
        }
        return null;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. It stops at the
     * first failure, leaving the remaining entries in place.
     */
    private static boolean removeItemAtPath(final File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child: children) {
                    if (!removeItemAtPath(child))
                        return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean removeItemAtPath(final String path) {
        return removeItemAtPath(new File(path));
    }

    /**
     * Non-file URLs are ignored, and the deletion result is discarded.
     */
    public static void removeItemAtURL(final URL url) {
        if (URLUtils.isFileURL(url))
            removeItemAtPath(url.getPath());
    }

    /**
     * The boolean result of setLastModified is ignored.
     */
    public static void setModificationDateOfItemAtPath(final String path, final Date date) {
        new File(path).setLastModified(date.getTime());
    }

    /**
     * Expects a path that has already passed isAssetPath.
     */
    private static String stripAssetPath(final String path) {
        return path.substring(assetPath.length());
    }
}

/*
 * Lets other apps read files under the app's files/Library directory through read-only content
 * URIs. The authority and the allowed file extensions are found on first use by looking up this
 * provider's own manifest entry for the current process, and both are kept in static fields.
 * externalUriForURL turns a file URL into a content URI by stripping the Library prefix. openFile
 * reverses that through internalURLForUri and runs canShareURL again before opening the file.
 * docBasePath is set only in onCreate, so canShareURL returns false until the provider has been
 * created.
 */
package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// A ContentProvider that shares whitelisted files from the Library directory

public class FileProvider extends ContentProvider {
    /**
     * Canonical path of the files directory plus "Library", set by onCreate. It stays null if that
     * path cannot be resolved, and then canShareURL rejects every URL.
     */
    private static String docBasePath = null;
    private static String cachedAuthority = null;
    /**
     * Extensions read from the provider's "allowedExtensions" meta-data, filled by the same lookup
     * that sets cachedAuthority.
     */
    private static Set<String> cachedWhitelist = null;

    /**
     * Finds this class's entry among the providers of the running process and caches its authority
     * and whitelist. If no entry matches, cachedAuthority stays null and the next call repeats the
     * whole lookup.
     */
    private static synchronized String authority() {
        if ((cachedAuthority == null) && (Application.context() != null)) {
            // Created before the early returns, so whitelist() gets an empty set rather than null
            // when the lookup fails after the context exists.
            cachedWhitelist = new HashSet<String>();
            ActivityManager am = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) { return null; }

            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            if (processInfos == null) { return null; }

            // Stays empty if no running process entry has this pid.
            String myProcName = "";
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == android.os.Process.myPid()) {
                    myProcName = info.processName;
                    break;
                }
            }

            // GET_META_DATA is needed so that provider.metaData is filled in for the
            // allowedExtensions read below.
            List<ProviderInfo> providers = Application.context().getPackageManager().queryContentProviders(myProcName, android.os.Process.myUid(), PackageManager.GET_META_DATA);
            if (providers.size() > 0) {
                for (ProviderInfo provider : providers) {
                    if (provider.name.equals("com.altero.pugpig.sharing.FileProvider")) {
                        cachedAuthority = provider.authority;

                        Bundle bundle = provider.metaData;
                        if (bundle != null) {
                            String allowedExtensions = bundle.getString("allowedExtensions");
                            if (allowedExtensions != null) {
                                // For example, "pdf, epub ,," yields "pdf" and "epub": each piece
                                // is trimmed and empty pieces are dropped. The later contains()
                                // check is an exact string match.
                                String[] components = allowedExtensions.split(",");
                                for (String component : components) {
                                    String ext = StringUtils.stringByTrimmingWhitespaceCharacters(component);
                                    if (ext.length() > 0) {
                                        cachedWhitelist.add(ext);
                                    }
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }
        return cachedAuthority;
    }

    /**
     * A URL is shareable only if the authority resolved, the Library path is known, the URL is a
     * file URL under that path, and its extension is in the whitelist.
     */
    public static boolean canShareURL(URL url) {
        if (url == null) { return false; }

        String authority = authority();
        if (authority == null) { return false; }

        if (docBasePath == null) { return false; }

        if (!URLUtils.isFileURL(url)) { return false; }

        String path = url.getPath();
        if (!path.startsWith(docBasePath)) { return false; }

        String pathExtension = StringUtils.stringPathExtension(path);
        return whitelist().contains(pathExtension);
    }

    public static Uri externalUriForURL(URL url) {
        if (!canShareURL(url)) { return null; }

        String path = url.getPath();
        // The substring below relies on the path starting with docBasePath.
        if (!path.startsWith(docBasePath)) { return null; }

        String exRelPath = path.substring(docBasePath.length());
        return Uri.parse("content://" + StringUtils.stringByAppendingPathComponent(authority(), exRelPath));
    }

    /**
     * Inverse of externalUriForURL: appends the URI path to the Library path. Returns null for
     * another scheme or authority. The path is made canonical but not checked here; callers pass it through
     * canShareURL.
     */
    private static URL internalURLForUri(Uri uri) {
        if (!uri.getScheme().equals("content") || !uri.getHost().equals(authority())) {
            return null;
        }
        String intRelPath = uri.getPath();

        // getCanonicalPath resolves ".." segments and symbolic links, so the prefix test in
        // canShareURL sees where the file really is.
        String fullPath = StringUtils.stringByAppendingPathComponent(docBasePath, intRelPath);
        try {
            fullPath = new File(fullPath).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
        return URLUtils.fileURLWithPath(fullPath);
    }

    private static Set<String> whitelist() {
        if (cachedWhitelist == null) { authority(); }
        return cachedWhitelist;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // Access is only given through granted URI permissions
        if (info.exported) {
            throw new SecurityException("Provider " + info.name + " must not be exported");
        }

        // Other apps can only reach this non-exported provider through per-URI grants, so the
        // provider is refused without them.
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider " + info.name + " must grant uri permissions");
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The MIME type comes from the file extension at the end of the URI string and is null
        // when the extension is not known.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        try {
            // Canonical form, so that it matches the canonical paths built in internalURLForUri.
            String baseDir = getContext().getFilesDir().getCanonicalPath();
            docBasePath = StringUtils.stringByAppendingPathComponent(baseDir, "Library");
        } catch (IOException e) {
            // Can't allow any files
        }
        // Returns true even when the path failed; docBasePath then stays null and nothing can be
        // shared.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // A null result from internalURLForUri fails canShareURL and ends as
        // FileNotFoundException.
        URL ex = internalURLForUri(uri);
        if (!canShareURL(ex)) {
            throw new FileNotFoundException();
        }
        String fullPath = ex.getPath();

        File file = new File(fullPath);
        // The requested mode is ignored and the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}

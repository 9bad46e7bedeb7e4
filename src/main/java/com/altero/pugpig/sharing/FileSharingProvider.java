/*
 * Serves one fixed file, cache/sharing/shared-image.png, to other apps through a content URI.
 * Writers get its path from getSharedFilePath, which also creates the directory. getSharedFileUri
 * builds the URI from this provider's manifest authority and caches the authority once it is
 * found. Every request resolves to that same file whatever its URI path: openFile opens it
 * read-only and query reports its name and size.
 */
package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileSharingProvider extends ContentProvider {
    private static String cachedAuthority = null;

    /**
     * Creates the sharing directory on each call, so callers can write the file straight away.
     * Returns null if the cache directory's canonical path cannot be resolved.
     */
    static String getSharedFilePath() {
        try {
            String sharingDirectoryPath = StringUtils.stringByAppendingPathComponent(Application.context().getCacheDir().getCanonicalPath(), "sharing");
            FileManager.createDirectoryAtPath(sharingDirectoryPath, false);

            return StringUtils.stringByAppendingPathComponent(sharingDirectoryPath, "shared-image.png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Looks up this class's manifest entry within the current process and remembers its authority.
     * If nothing matches, the lookup runs again on the next call and null is returned.
     */
    static Uri getSharedFileUri() {
        if (cachedAuthority == null) {
            String myProcName = "";
            ActivityManager am = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == android.os.Process.myPid()) {
                    myProcName = info.processName;
                    break;
                }
            }

            // Flags are 0 because only the authority is read, not meta-data.
            List<ProviderInfo> providers = Application.context().getPackageManager().queryContentProviders(myProcName, android.os.Process.myUid(), 0);
            if (providers.size() > 0) {
                for (ProviderInfo provider : providers) {
                    if (provider.name.equals("com.altero.pugpig.sharing.FileSharingProvider")) {
                        cachedAuthority = provider.authority;
                        break;
                    }
                }
            }
        }

        // The URI path is always "/shared-image.png", matching the file name used by
        // getSharedFilePath.
        return (cachedAuthority == null) ? null : Uri.parse("content://" + cachedAuthority + "/shared-image.png");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; 0 reports that no rows were affected.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Always PNG, because the only file served is the PNG that ShareManager writes.
        return "image/png";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The URI and mode are not used; every open reads the single shared file read-only.
        return ParcelFileDescriptor.open(getFileForUri(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Rebuilds the same path as getSharedFilePath without creating the directory, so the file may
     * not exist. ParcelFileDescriptor.open then throws FileNotFoundException.
     */
    private File getFileForUri() throws FileNotFoundException {
        try {
            String sharingDirectoryPath = StringUtils.stringByAppendingPathComponent(Application.context().getCacheDir().getCanonicalPath(), "sharing");
            String filePath = StringUtils.stringByAppendingPathComponent(sharingDirectoryPath, "shared-image.png");

            return new File(filePath);
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * The columns returned when the caller passes a null projection.
     */
    private static final String[] supportedColumns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    @Override
    public Cursor query(@NonNull Uri uri, String[] queryColumns, String selection, String[] selectionArgs, String sortOrder) {
        try {
            if (queryColumns == null) {
                queryColumns = supportedColumns;
            }

            File file = getFileForUri();
            // Sized to the request. Unsupported column names are skipped, so i counts only the
            // matches. Example: {"_display_name", "x", "_size"} gives i = 2 with display name and
            // size.
            String[] columns = new String[queryColumns.length];
            Object[] values = new Object[queryColumns.length];
            int i = 0;
            String filename;
            for (String column : queryColumns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    columns[i] = OpenableColumns.DISPLAY_NAME;
                    filename = file.getName();
                    values[i++] = filename;
                } else if (OpenableColumns.SIZE.equals(column)) {
                    columns[i] = OpenableColumns.SIZE;
                    // File.length() gives 0 if the file does not exist.
                    values[i++] = file.length();
                }
            }

            // A projection with no supported column gives null instead of an empty cursor.
            if (i > 0) {
                String[] actualColumns = copyOf(columns, i);
                Object[] actualValues = copyOf(values, i);
                MatrixCursor cursor = new MatrixCursor(actualColumns, 1);
                cursor.addRow(actualValues);
                return cursor;
            }
        } catch(FileNotFoundException fnfe) {
            // return null
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /**
     * Trims the array to the number of matched columns.
     */
    private static String[] copyOf(String[] original, int newLength) {
        String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }
}

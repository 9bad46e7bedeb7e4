package com.altero.pugpig.net;

import android.content.Context;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// SandboxReset removes files from the app's directories, apart from KGDocuments and a few other kept entries in FilesDir.
// The work happens in 2 stages:
//  1. Rename files and directories that will be cleared with a special suffix (added to file name) and write a started marker.
//  2. On a later launch, remove the marked files in a background thread and write a done marker.

public class SandboxReset {

    private static final String FILES_DIR = "FilesDir";
    /**
     * Suffix appended to an entry's name to mark it for deletion. removeDir deletes only names
     * ending with it, so a failed rename means the entry is kept.
     */
    private static final String MARK_TO_CLEAN = ".KGSandboxReset";
    /**
     * Both markers live in FilesDir. Done stops all further runs. Started means entries have been
     * renamed and are waiting for deletion on a later launch.
     */
    private static final String MARK_DONE = "KGSandboxReset.done";
    private static final String MARK_STARTED = "KGSandboxReset.started";

    private static SandboxReset sharedInstance;

    // various file dirs of the app.
    private Map<String, File> fileDirs = new HashMap<>();

    // Removes the files marked for cleaning up; runs in background.
    private void cleanUp() {
        PPLog.Log("SandboxReset: Clean up start");
        // fileDirs includes FilesDir, so marked entries there are removed too. Values can be null,
        // for example when there is no external storage.
        for (File dir : fileDirs.values()) {
            if (dir != null) {
                removeDir(dir);
            }
        }
        // Mark as done for not to try again.
        markAsDone();
        PPLog.Log("SandboxReset: Clean up done");
    }

    private String getFilesDirPath() {
        // Only valid after onApplicationCreate has put FILES_DIR in the map. Before that this
        // throws NullPointerException.
        return fileDirs.get(FILES_DIR).getPath() + "/";
    }

    private void initFileDirs(Context context) {
        fileDirs.put("CacheDir", context.getCacheDir());
        fileDirs.put("ObbDir", context.getObbDir());
        fileDirs.put("ExternalFilesDir", context.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir", context.getExternalCacheDir());
        fileDirs.put("CodeCacheDir", context.getCodeCacheDir());
        fileDirs.put("NoBackupFilesDir", context.getNoBackupFilesDir());
    }

    /**
     * Returns the number of successful renames. An entry whose rename fails keeps its name, so it
     * is neither counted nor deleted.
     */
    private int markAllUnwantedFiles() {
        PPLog.Log("SandboxReset: Mark all files start");

        int count = 0;

        for (String key : fileDirs.keySet()) {
            File dir = fileDirs.get(key);
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {

                        boolean isDexCache = f.getName().endsWith(".dex");
                        boolean isFilesDir = key.equals(FILES_DIR);
                        // This check also keeps the KGSandboxReset marker files, since they start
                        // with "KG". The KG, PP, Library and instant-run exceptions apply only in
                        // FilesDir.
                        boolean isKGDocumentsDir = f.getName().startsWith("KG");
                        boolean isPPFiles = f.getName().startsWith("PP");
                        boolean isICRFile = f.getName().equals("instant-run"); // Instant run directory
                        boolean isLibraryFile = f.getName().equals("Library");
                        // This checks the full path, so matching entries are kept in every
                        // directory.
                        boolean isUrbanAirshipFile = f.getAbsolutePath().contains("urbanairship"); // Don't delete UrbanAirship config!
                        boolean isAcsCookie = f.getName().equals("acsCookies");

                        // Don't mark:
                        // .dex files
                        // in FilesDir: instant-run directory, KG* and PP* files, Library
                        // urbanairship files
                        // acsCookies
                        if (!isDexCache && !(isFilesDir && (isICRFile || isKGDocumentsDir || isPPFiles || isLibraryFile)) && !isUrbanAirshipFile && !isAcsCookie) {
                            String marked = f.getAbsolutePath() + MARK_TO_CLEAN;
                            Helper.Log("SandboxReset: Mark clean = %s", f.getAbsolutePath());
                            boolean success = f.renameTo(new File(marked));
                            count += success ? 1 : 0;
                        }
                    }
                }
            }
        }

        PPLog.Log("SandboxReset: Mark all files done = %s", count);

        return count;
    }

    private void markAsDone() {
        // Done is written before started is removed. If the process stops between the two, done is
        // still found first on the next launch.
        DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_DONE);
        FileManager.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
    }

    private void markAsStarted() {
        DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_STARTED);
    }

    private void removeDir(File dir) {
        if (dir != null && dir.exists()) {
            String[] children = dir.list();
            if (children != null) {
                // Remove all files marked with MARK_TO_CLEAN
                for (String child : children) {
                    if (child.endsWith(MARK_TO_CLEAN)) {
                        try {
                            PPLog.Log("SandboxReset: Clearing %s", dir.getName() + "/" + child.replace(MARK_TO_CLEAN, ""));
                            // A failure is logged and skipped, so the remaining marked entries are
                            // still removed.
                            FileManager.removeItemAtPath(dir.getAbsolutePath() + "/" + child);
                        } catch (Exception e) {
                            PPLog.Log("SandboxReset: Error %s", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    // static instance of singleton class.
    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    public void onApplicationCreate(final Context context) {
        // A non-empty map means this already ran in this process, so later calls do nothing.
        if (fileDirs.size() == 0) {
            PPLog.Log("SandboxReset: Checking");

            // Only FilesDir is loaded first because both markers are there. The other directories
            // are loaded only while the reset is still pending.
            fileDirs.put("FilesDir", context.getFilesDir());

            // 1. Check if already done = Marked with done marker file in Files directory. If so return.
            if (!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {

                // 2. Initialise all paths part of file system of app.
                initFileDirs(context);

                // 3. Check if path already started = Marked with started marker file in Files directory. If so do the clean up.
                if (!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {

                    // 4. If KGDocuments Dir exists, nothing is cleaned and the reset is marked done.
                    if (FileManager.fileExistsAtPath(getFilesDirPath() + "KGDocuments")) {
                        PPLog.Log("SandboxReset: KGDocuments found");
                        markAsDone();
                    } else {

                        // 5. Mark all unwanted files = Rename with cleaning marker suffix.
                        int marked = markAllUnwantedFiles();
                        // If nothing was renamed, there is nothing to delete, so the reset is
                        // marked done at once instead of waiting a launch.
                        if (marked > 0) {
                            markAsStarted();
                        } else {
                            markAsDone();
                        }
                    }
                } else {
                    // 6. Clean any previously marked files = Remove files that are marked with cleaning suffix.
                    // Note: This happens on a new background thread to keep the main thread clear of any work.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("KG Sandbox Reset");
                            sharedInstance.cleanUp();
                        }
                    }).start();
                }
            }

            PPLog.Log("SandboxReset: Done");
        }
    }
}

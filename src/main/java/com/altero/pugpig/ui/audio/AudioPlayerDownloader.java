/*
 * Keeps a local copy of the web audio player current. checkAudioPlayerDownload compares the
 * version in getVersion.json inside the player directory with the version from a remote manifest,
 * which is fetched on a background AsyncTask. If the remote version is newer, or no local version
 * can be read, it empties the directory, downloads the player zip into it through DownloadFileTask
 * and unpacks it in place. Failures are logged rather than thrown, and a failed download removes
 * the directory.
 */
package com.altero.pugpig.ui.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.altero.pugpig.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AudioPlayerDownloader {

    public static final String TAG = "AudioPlayerDownloader";

    /**
     * Gson target for the version JSON, shaped as {"success": bool, "payload": {"version":
     * number}}; used for both the local file and the remote response.
     */
    private class GetVersion {

        @SerializedName("success")
        public boolean success;

        @SerializedName("payload")
        public Payload payload;
    }

    private class Payload {

        @SerializedName("version")
        public long version;
    }

    /**
     * Returns at once, and the version comparison runs in the main-thread callback. For example,
     * local 5 and remote 7 downloads; 7 and 7 does nothing; remote failure (0) with local 7 does
     * nothing; unreadable local (0) downloads whatever the remote says.
     */
    public static void checkAudioPlayerDownload(final String manifestUrl, final String playerUrl) {
        Log.d(TAG, "checkAudioPlayerDownload..");
        final String audioPlayerPath = AudioWebHolder.getAudioPlayerPath();
        final String audioPlayerZipPath = audioPlayerPath + "/player.zip";
        final String getVersionPath = audioPlayerPath + "/getVersion.json";

        final File audioPlayerDir = new File(audioPlayerPath);
        if (!audioPlayerDir.exists()) {
            audioPlayerDir.mkdir();
        }

        // Read synchronously on the calling thread, before the network check starts.
        final long localVersion = getLocalVersion(getVersionPath);
        GetVersionAsyncTask getVersionAsyncTask = new GetVersionAsyncTask(new GetVersionAsyncTask.Listener() {
            @Override
            public void onVersion(long currentVersion) {
                Log.d(TAG, String.format("localVersion: %s - currentVersion: %s", localVersion, currentVersion));

                // A local version of 0 means the file was missing, unreadable or reported failure,
                // and it forces a download.
                if (localVersion < currentVersion || localVersion == 0) {
                    // Empties the directory but keeps it, so old player files do not mix with the
                    // new ones.
                    clearFolder(audioPlayerDir);

                    Log.d(TAG, "checkAudioPlayerDownload.. downloading...");
                    new DownloadFileTask(new DownloadFileTask.Listener() {
                        @Override
                        public void onDownloadFailed() {
                            Log.w(TAG, "Could not download audio player zip!");
                            try {
                                // Removes the whole player directory, so the next check reads
                                // version 0 and tries again.
                                FileUtils.deleteRecursive(audioPlayerDir);
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Error while deleting audio player dir!");
                            }
                        }

                        @Override
                        public void onDownloadProgress(float fraction) {
                        }

                        @Override
                        public void onDownloaded() {
                            // Unpacks into the same directory as the zip; player.zip itself stays
                            // there.
                            extractPlayerZip(audioPlayerZipPath, audioPlayerPath);
                        }
                    }).execute(playerUrl, audioPlayerZipPath);
                }
            }

        });
        getVersionAsyncTask.execute(manifestUrl);
    }

    /**
     * Every failure returns 0: a missing file, bad JSON, success false, or a null payload that
     * throws inside the try.
     */
    private static long getLocalVersion(String versionPath) {
        try {
            FileInputStream fis = new FileInputStream(versionPath);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                // Closing the BufferedReader also closes the wrapped reader and file stream.
                bufferedReader.close();
            }

            Gson gson = new Gson();
            GetVersion result = gson.fromJson(sb.toString(), GetVersion.class);
            if (result.success) {
                return result.payload.version;
            }
            else {
                return 0;
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("Could not read %s", versionPath));
        }

        return 0;
    }

    /**
     * Assumes that the filepath is the path to a zip file.
     * Unzips the file to the directory given.
     */
    private static void extractPlayerZip(String filepath, String directory) {
        // Any exception, including the SecurityException below, is logged and ends extraction;
        // entries already written stay on disk.
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filepath)));
            try {
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[8192];
                // The trailing separator makes the prefix test exact: with directory /a/player, a
                // target of /a/player2/x would otherwise pass.
                String canonicalDirectory = new File(directory).getCanonicalPath() + File.separator;

                while ((ze = zis.getNextEntry()) != null) {
                    // Entry names such as ../x resolve outside the directory and are rejected by
                    // the check below.
                    File file = new File(directory, ze.getName());
                    // reject entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(canonicalDirectory)) {
                        throw new SecurityException("Zip entry outside target directory: " + ze.getName());
                    }
                    // Parent directories are created for every entry, since a zip may list files
                    // without separate directory entries.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " +
                                dir.getAbsolutePath());
                    }
                    if (ze.isDirectory())
                        continue;
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        // read returns -1 at the end of the current entry, not the end of the
                        // whole zip, so this loop copies one entry.
                        while ((count = zis.read(buffer)) != -1)
                            fout.write(buffer, 0, count);
                    } finally {
                        fout.close();
                    }
                    // getTime returns -1 when the entry has no time, so only real timestamps are
                    // applied.
                    long time = ze.getTime();
                    if (time > 0)
                        file.setLastModified(time);
                }
                Log.d(TAG, String.format("File %s unzipped", filepath));
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("Could not unzip %s", filepath));
        }
    }

    /**
     * Deletes each child but not dir itself; the first exception ends the loop and leaves later
     * children. listFiles returns null when dir is not a directory or cannot be read.
     */
    private static void clearFolder(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            try {
                for (File child : children) {
                    FileUtils.deleteRecursive(child);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Error while clearing audio player dir");
            }
        }
    }

    static class GetVersionAsyncTask extends AsyncTask<String, String, Long> {

        public interface Listener {
            void onVersion(long version);
        }

        private Listener listener;

        public GetVersionAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream in = new BufferedInputStream(url.openStream(), 8192);
                StringBuilder sb = new StringBuilder();
                try {
                    // Decoded as ISO-8859-1 through an 8-character reader buffer, with lines
                    // rejoined by newlines before parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                    String nextLine;
                    while ((nextLine = reader.readLine()) != null) {
                        sb.append(nextLine + "\n");
                    }
                } finally {
                    in.close();
                }

                Gson gson = new Gson();
                GetVersion result = gson.fromJson(sb.toString(), GetVersion.class);
                if (result.success) {
                    return result.payload.version;
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return 0L;
        }

        @Override
        protected void onPostExecute(Long version) {
            // Runs on the main thread after doInBackground; the Long is unboxed here, and
            // doInBackground never returns null.
            listener.onVersion(version);
        }

    }
}

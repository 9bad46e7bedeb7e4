/*
 * Handles broadcasts announcing that a library, archive or back-issue manifest has been written to
 * a file URI, and turns each one into content-provider updates and follow-up downloads. onReceive
 * checks the intent and stores the context in a field that the parse listeners and helper methods
 * read, then actOnAction dispatches on the action string. Library and back-issue manifests are
 * parsed into a batch of provider operations; after the batch is applied, the matching editions
 * are queried and each gets a cover download unless its cover is already on disk. Archive
 * manifests start one download service per listed archive, and a static counter decides when the
 * sync-finished broadcast goes out.
 */
package uk.co.priraro.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.priraro.httpservice.HttpService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.priraro.Economist;
import uk.co.priraro.EconomistIntent;
import uk.co.priraro.api.Intents;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.ArchiveHandler;
import uk.co.priraro.xml.LibraryHandler;
import uk.co.priraro.xml.model.Archive;
import uk.co.priraro.xml.model.Region;

public class LibraryManifestReceiver extends BroadcastReceiver {
    /**
     * Minimum byte length for a full-size cover file to count as complete.
     */
    private static final int SIZE_THRESHOLD = 100000;
    // counts handled manifests; the sync-finished broadcast is sent once four have been handled
    private static int actOnAction = 0;

    /**
     * Set at the start of every onReceive and read by all the other methods and the anonymous
     * parse listeners, so none of them may run before onReceive has stored it.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (Log.verboseLoggingEnabled()) Log.v("received: " + intent);
        if (intent == null) {
            Log.w("Intent is null");
            return;
        }
        Uri uri = intent.getData();
        // A null URI, or a scheme not starting with "file", is logged and dropped before any
        // parsing or counting.
        if ((uri == null) || !uri.getScheme().startsWith("file")) {
            Log.w("needs a filepath URI in the intent that points to the library manfiest: " + uri);
            return;
        }
        String action = intent.getAction();
        // I/O and parse failures are logged here rather than rethrown, so a bad manifest ends this
        // broadcast quietly; the counter is not incremented for it because the increment follows
        // the handler call.
        try {
            actOnAction(action, uri);
        } catch (IOException e) {
            Log.e("IOException", e);
        } catch (SAXException e) {
            Log.e("SAXException", e);
        }
    }

    /**
     * A recognised action raises the counter only after its handler returns normally. An unknown
     * action skips all three branches but still reaches the count check.
     */
    private void actOnAction(String action, Uri uri) throws IOException, SAXException {
        //library
        if ("uk.co.priraro.actions.LIBRARY_MANIFEST_DOWNLOADED".equals(action)) {
            actUponLibrary(uri);
            actOnAction += 1;
        }
        //archive
        else if ("uk.co.priraro.actions.ARCHIVE_DOWNLOADED".equals(action)) {
            actUponArchive(uri);
            actOnAction += 1;
        }
        //back issues
        else if ("uk.co.priraro.actions.BACK_ISSUE_DOWNLOADED".equals(action)) {
            actUponBackIssues(uri);
            actOnAction += 1;
        }
        // The counter is static, so it carries across receiver instances for as long as the
        // process lives. For example, the arrivals library, archive, library, back-issue take it
        // from 0 to 4, which sends the broadcast and resets it to 0. A process restart loses any
        // partial count.
        if (actOnAction == 4) {
            context.sendBroadcast(EconomistIntent.librarySyncFinished());
            actOnAction = 0;
        }
    }

    private void actUponBackIssues(Uri uri) throws IOException, SAXException {
        InputStream in = null;
        LibraryHandler backhandler = new LibraryHandler("backIssues", true);
        backhandler.attach(new LibraryHandler.RootElementCallback() {
            @Override
            public void onAttach(RootElement archive) {
                // Runs when the parser closes the root element of the back-issue manifest.
                archive.setEndElementListener(new EndElementListener() {
                    @Override
                    public void end() {
                        // Issues whose publication_date is equal to or later than this preference
                        // get is_back_issue reset to 0. For example, from = 5 updates rows dated 5
                        // or later, while a value of 0 or less skips the update entirely.
                        int from = PreferenceUtil.getFirstIssue(context);
                        ContentValues values = new ContentValues(1);
                        values.put("is_back_issue", 0);
                        if (from > 0)
                            context.getContentResolver().update(Economist.Issue.URI, values, "publication_date>=?", new String[]{from + ""});
                    }
                });
            }
        });
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A RemoteException or OperationApplicationException from the batch is caught below
            // and only printed, and because the edition query comes after it, a failed batch also
            // starts no cover downloads.
            context.getContentResolver().applyBatch("uk.co.priraro", backhandler.toContentProviderOperations(in));
            // Only editions in the user's current region are queried. Columns are then read by
            // position: 0 is the region ordinal, 1 the publication date and 2 the cover URL.
            Cursor editionQuery = context.getContentResolver().query(Economist.IssueEdition.URI,
                    new String[]{"region", "publication_date",
                            "cover"}, "region=?", new String[]{PreferenceUtil.getRegionValue(context) + ""}, null);
            while (editionQuery.moveToNext()) {
                Uri uriCover = Uri.parse(editionQuery.getString(2));
                int date = editionQuery.getInt(1);
                // The stored region integer indexes Region.values(), so it must be a valid enum
                // ordinal.
                Region region = Region.values()[editionQuery.getInt(0)];
                Uri editionUri = Economist.Edition.from(date, region);
                downloadCover(context, uriCover, editionUri);
            }
            editionQuery.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            // An IOException from closing the stream propagates to onReceive, where it is logged.
            if (null != in) in.close();
        }
    }

    private void actUponLibrary(Uri uri) throws IOException, SAXException {
        InputStream in = null;
        LibraryHandler libraryHandler = new LibraryHandler("library", false);
        // One editor is shared by the listeners below: item values are only staged, and they are
        // written when the config element ends.
        final SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        libraryHandler.attach(new LibraryHandler.RootElementCallback() {
            private static final String CONFIG = "config";
            private static final String ITEM = "item";

            // Each item start stages its key and value attributes as a string preference; when
            // keys repeat, the last value staged wins.
            private StartElementListener prefListener = new StartElementListener() {
                @Override
                public void start(Attributes a) {
                    String key = a.getValue("key");
                    String value = a.getValue("value");
                    prefEditor.putString(key, value);
                }
            };

            @Override
            public void onAttach(RootElement archive) {
                Element config = archive.getChild(CONFIG);
                config.setEndElementListener(new EndElementListener() {
                    @Override
                    public void end() {
                        // If the config element is absent, or parsing fails before it closes, the
                        // staged values are never committed.
                        prefEditor.commit();
                    }
                });
                // Only item elements that are direct children of config are matched.
                Element item = config.getChild(ITEM);
                item.setStartElementListener(prefListener);
            }
        });
        try {
            in = context.getContentResolver().openInputStream(uri);
            context.getContentResolver().applyBatch("uk.co.priraro", libraryHandler.toContentProviderOperations(in));
            // Unlike the back-issue path, every current edition is queried, whatever its region.
            Cursor editionQuery = context.getContentResolver().query(Economist.CurrentEditions.URI,
                    new String[]{"region", "publication_date",
                            "cover"}, null, null, null);
            while (editionQuery.moveToNext()) {
                Uri uriCover = Uri.parse(editionQuery.getString(2));
                int date = editionQuery.getInt(1);
                Region region = Region.values()[editionQuery.getInt(0)];
                Uri editionUri = Economist.Edition.from(date, region);
                downloadCover(context, uriCover, editionUri);
            }
            editionQuery.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            if (null != in) in.close();
        }
    }


    private void actUponArchive(Uri uri) throws IOException, SAXException {
        InputStream in=null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Each parsed archive starts its own download service; an empty list starts none, and
            // this path writes nothing to the provider.
            List<Archive> archives = ArchiveHandler.parse(in);
            for (Archive a : archives) {
                if (Log.verboseLoggingEnabled()) Log.v("Downloading: " + a.getUrl());
                context.startService(Intents.getArchiveDownload(context, a));
            }
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Unlike downloadCover, a small cover already on disk just returns, without touching any
     * status column.
     */
    public void downloadCoverSmall(Context context, Uri source, Uri resource) {
        if (isSmallCoverOnDisk(context, resource)) {
            return;
        }
        if (Log.infoLoggingEnabled()) Log.i("Downloading cover for " + resource + " from " + source);
        Intent intent = new Intent("GET", source);
        intent.setClass(context, HttpService.class);
        // The HTTP service is told to write the response body to the edition's small-cover URI.
        intent.putExtra("writeToUri", Economist.Edition.smallCoverFor(resource));
        context.startService(intent);
        // The broadcast carries the edition URI with SMALL_COVER.cov appended, so listeners can
        // tell which file is on its way.
        context.sendBroadcast(new Intent("uk.co.priraro.actions.DOWNLOADING_COVER", resource.buildUpon().appendPath("SMALL_COVER.cov").build()));
    }


    /**
     * A cover already on disk sets cover_status to 1 on the edition row and returns. Otherwise a
     * GET is sent to the HTTP service, which writes to the edition's cover URI, and a
     * DOWNLOADING_COVER broadcast names the COVER.jpg path.
     */
    public void downloadCover(Context context, Uri source, Uri resource) {
        if (isCoverOnDisk(context, resource)) {
            ContentValues cv = new ContentValues(1);
            cv.put("cover_status", 1);
            context.getContentResolver().update(resource, cv, null, null);
            return;
        }
        if (Log.infoLoggingEnabled()) Log.i("Downloading cover for " + resource + " from " + source);
        Intent intent = new Intent("GET", source);
        intent.setClass(context, HttpService.class);
        intent.putExtra("writeToUri", Economist.Edition.coverFor(resource));
        context.startService(intent);
        context.sendBroadcast(new Intent("uk.co.priraro.actions.DOWNLOADING_COVER", resource.buildUpon().appendPath("COVER.jpg").build()));
    }


    private boolean isSmallCoverOnDisk(Context context, Uri editionUri) {
        // The cast requires the edition provider to be a FileManager running in this process; the
        // client is released in finally on every path.
        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(editionUri);
        FileManager manager = (FileManager) provider.getLocalContentProvider();
        try {
            return manager.getFile(Economist.Edition.smallCoverFor(editionUri)).exists();
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            provider.release();
        }
    }

    private boolean isCoverOnDisk(Context context, Uri editionUri) {
        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(editionUri);
        FileManager manager = (FileManager) provider.getLocalContentProvider();
        Uri coverUri = editionUri.buildUpon().appendPath("COVER.jpg").build();
        try {
            File coverFile = manager.getFile(coverUri);
            // a cover smaller than the threshold is treated as incomplete and removed
            if ((coverFile.length() < SIZE_THRESHOLD)) {
                coverFile.delete();
                return false;
            }
            return coverFile.exists();
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            provider.release();
        }
    }

}

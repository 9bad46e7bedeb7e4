/*
 * Takes one section from download through unzip, with retries on download failure. startDownload
 * reads the section's URL and its edition's region and publication date from the section provider,
 * then starts an HttpService GET. It also registers two receivers: this object for the
 * download-complete broadcast, and failureReceiver for failures. On completion, onReceive calls
 * startUnzipping, which sets status 1, re-points this receiver at the unzip-finished broadcast and
 * starts UnzippingService. Unzip finished sets status 2, unregisters both receivers through finish
 * and notifies the callback. Failures retry up to MAX_RETRIES times while a ping succeeds,
 * otherwise report onError with 1, or 2 after cancel().
 */
package uk.co.priraro.service.lifecycle;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PatternMatcher;
import android.os.RemoteException;

import com.priraro.httpservice.HttpService;
import com.novoda.lib.httpservice.actor.FileActor;
import com.novoda.lib.httpservice.utils.ParcelableBasicNameValuePair;

import java.io.File;
import java.util.ArrayList;

import uk.co.priraro.Economist;
import uk.co.priraro.EconomistIntent;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.EconomistProvider;
import uk.co.priraro.service.SectionDownloadManager;
import uk.co.priraro.service.UnzippingService;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.md5.MD5Util;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

/**
 * This class represents a class to manage the lifecycle of a Section
 * 
 *          <code>
 *               QUEUE                                    PROCESS
 * 
 *                                                        REGISTER ZIP DOWNLOADED
 *                         start download  --------------> CONTINUE DOWNLOADING
 * 
 * REGISTER UNZIP FINISHED                                zip downloaded ------> START UNZIPPING
 * 
 *      unzip complete      <--------------------  UNREGISTER ALL, DOWN, ZIPPED, UNZIP
 *          </code>
 * 
 */
public class SectionLifecycle extends BroadcastReceiver {
  private final Context context;
  private final Uri sectionUri;
  /**
   * Second path segment of the section URI, parsed as an int; a non-numeric segment makes the
   * constructor throw NumberFormatException.
   */
  private final int date;

  private SectionDownloadManager.SectionDownloadLifecycle callback;
  /**
   * Reply Messenger taken from the latest message delivered to canceller; cancel() can only signal
   * the downloader once one has arrived.
   */
  private Messenger messangerLinkToFileActor;

  // Error Handling
  private static final int MAX_RETRIES = 3;
  /**
   * Counts retries over this object's whole life; it is only ever incremented, so once it reaches
   * MAX_RETRIES every later failure goes straight to handleError.
   */
  private int currentRetry = 0;
  private Intent downloadIntent;

  /**
   * Created with no Looper argument, so it handles messages on the thread that constructed this
   * object.
   */
  private final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      messangerLinkToFileActor = msg.replyTo;
      super.handleMessage(msg);
    };
  };
  /**
   * Passed to the download as the "cancellable" extra, so the download side can reply with its own
   * Messenger.
   */
  private Messenger canceller = new Messenger(handler);
  private boolean cancel = false;
  private static final String UNZIP_HASH = "YOUR_UNZIP_HASH";

  private BroadcastReceiver failureReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (downloadIntent != null) {
        // The download intent is turned into the failure action with no component. filterEquals
        // then compares action, data, type and categories, so only failures for this section's URL
        // pass.
        downloadIntent.setAction("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED").setComponent(null);
        if (downloadIntent.filterEquals(intent)) {
          if (Log.EditionLifecycle.errorLoggingEnabled()) {
            Log.EditionLifecycle.e("Received error upon download of " + intent);
          }

          // A cancelled download is never retried and reports error code 2.
          if (cancel) {
            handleError();
          } else if (currentRetry < MAX_RETRIES) {

            // Retries only when the network answers a ping; otherwise the failure is final with
            // code 1.
            NetUtils.isOnline(context, false, new PingUtil.OnPingResultListener() {

              @Override
              public void onPingSuccess() {
                retry();
              }

              @Override
              public void onPingFail() {
               handleError(); 
              }});
          } else {
            handleError();
          }
        }
      }
    }

    private void retry() {
      try {
        // Drops failureReceiver before startDownload registers it again, so it is never registered
        // twice.
        context.unregisterReceiver(this);

        currentRetry++;
        startDownload();
        if (Log.EditionLifecycle.verboseLoggingEnabled()) {
          Log.EditionLifecycle.v("Retrying section " + sectionUri);
        }
      } catch (Exception e) {
        // "Receiver not registered" is expected when nothing was registered, so only other
        // unregister failures are logged.
        if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
          Log.EditionLifecycle.e("Failed to unregister",e);
        }
        handleError();
      }
    }

    // Unregisters both receivers first, then reports code 2 if cancelled, else 1.
    private void handleError() {
      if (Log.EditionLifecycle.errorLoggingEnabled()) {
        Log.EditionLifecycle.e("Throwing error for " + sectionUri);
      }
      finish();
      if (callback != null) {
        if(cancel){
          callback.onError(sectionUri, 2);
        } else{
          callback.onError(sectionUri, 1);
        }
      }
    }

  };

  public SectionLifecycle(Context context, Uri uri) {
    this.context = context;
    sectionUri = uri;
    date = Integer.parseInt(sectionUri.getPathSegments().get(1));
    cancel = false;
  }

  /**
   * Resets cancel, so a fresh start after cancel() is treated as a normal download again.
   */
  public void startDownload() {
    cancel = false;
    if (Log.EditionLifecycle.infoLoggingEnabled()) {
      Log.EditionLifecycle.i("Starting downloading edition: " + sectionUri);
    }

    // Registered before the download starts, so an early failure broadcast is still caught.
    context.registerReceiver(failureReceiver, FileActor.DOWNLOAD_FAILED_FILTER);
    ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(sectionUri);
    // Casts the local provider object; this needs the provider to live in this process.
    EconomistProvider provider = (EconomistProvider) cpc.getLocalContentProvider();
    Cursor cu = provider.query(sectionUri, null, null, null, null);
    // No row for the section: report error 1 and release everything without downloading.
    if (cu.moveToFirst()) {
      String url = cu.getString(cu.getColumnIndex("content"));
      long editionId = cu.getLong(cu.getColumnIndex("edition_id"));
      cu.close();
      // Looks up the edition row by edition_id to get region and publication date; this local date
      // shadows the field.
      cu = provider.query(Economist.IssueEdition.URI, null, "_id=?", new String[] { Long.toString(editionId) },
          null);
      cu.moveToFirst();

      int region = cu.getInt(cu.getColumnIndex("region"));
      int date = cu.getInt(cu.getColumnIndex("publication_date"));
      cu.close();
      downloadIntent = getIntentDownload(url, region, date);
      downloadIntent.putExtra("cancellable", canceller);

      Intent secureDownloadIntent = provider.getSecureDownload(sectionUri);
      secureDownloadIntent.putExtra("cancellable", canceller);
      cpc.release();
      // The completion receiver is registered before startService so the broadcast cannot arrive
      // first.
      registerDownload(downloadIntent);
      context.startService(downloadIntent);
    } else {
      cu.close();
      cpc.release();
      if (callback != null) {
        callback.onError(sectionUri, 1);
      }
      finish();
    }
  }

  public void registerDownload(Intent download) {
    String f = download.getExtras().getString("downloadDirectoryPath");

    Uri downloadUri = Uri.parse(f);
    try {
      // Removes any earlier registration so only the new filter applies.
      context.unregisterReceiver(this);
    } catch (IllegalArgumentException e) {
      if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
        Log.EditionLifecycle.e("Failed to unregister",e);
      }
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE");
    filter.addDataScheme("file");
    filter.addDataPath(downloadUri.getPath(), PatternMatcher.PATTERN_PREFIX);

    context.registerReceiver(this, filter);
  }

  /**
   * Builds the HttpService GET intent. The target is <library>/<date>/edition/content, created if
   * missing and passed as downloadDirectoryPath.
   */
  private Intent getIntentDownload(String url, int region, int date) {
    Intent syncService = new Intent("GET", Uri.parse(url));
    syncService.setClass(context, HttpService.class);
    File file = new File(new File(new File(FileManager.getLibraryPath(), Integer.toString(date)), "edition"), "content");
    if (!file.exists()) {
      file.mkdirs();
    }
    syncService.putExtra("downloadDirectoryPath", file.getAbsolutePath());
    // For hosts starting with "digitaledition", adds px-hash = MD5(salt + seconds + MD5(url path))
    // and px-time = seconds. For example, at 1000 seconds px-time is "1000".
    if (Uri.parse(url).getAuthority().startsWith("digitaledition")) {// We only care about digital edition here.
      Log.i("We have a digital edtion, will add params");
      ArrayList<ParcelableBasicNameValuePair> params = new ArrayList<ParcelableBasicNameValuePair>(2);
      // Seconds since the epoch, truncated by integer division.
      Long now = (System.currentTimeMillis() / 1000);
      String hash = MD5Util.MD5("YOUR_DIGITAL_EDITION_HASH_SALT" + now + MD5Util.MD5(Uri.parse(url).getPath()));

      params.add(new ParcelableBasicNameValuePair("px-hash", hash));
      params.add(new ParcelableBasicNameValuePair("px-time", Long.toString(now)));
      syncService.putExtra("novoda.lib.httpservice.extra.PARAMS", params);
    }

    return syncService;
  }

  /**
   * Status goes to 1 and the downloaded zip goes to UnzippingService, which extracts it beside
   * itself; its unzip-finished broadcast then sets 2 through onUnzipFinished.
   */
  public void startUnzipping(Uri zip) {
    if (Log.EditionLifecycle.infoLoggingEnabled()) {
      Log.EditionLifecycle.i("Zip downloaded: " + sectionUri);
    }

    if (callback != null) {
      callback.onSectionZipDownloaded(sectionUri);
    }

    // Status 1 marks the zip as present; register then swaps the filter from download-complete to
    // unzip-finished for this section.
    updateStatus(1);
    register("uk.co.priraro.actions.UNZIP_FINISHED");
    // The unzip key is MD5 of UNZIP_HASH followed by the section's date field.
    context.startService(EconomistIntent.getUnzippingIntent(MD5Util.MD5(UNZIP_HASH + date), zip.getPath(),
        new File(zip.getPath()).getParent(), sectionUri).setClass(context, UnzippingService.class));
  }

  /**
   * Writes download_status for this section row; as used here, 1 means zipped and 2 means
   * unzipped.
   */
  private void updateStatus(int status) {
    ContentValues values = new ContentValues(1);
    values.put("download_status", status);
    context.getContentResolver().update(sectionUri, values, null, null);
  }

  /**
   * Matches the action only on content URIs with this section's authority, a path prefixed by its
   * path, and the section item MIME type; a broadcast missing that type does not match.
   */
  public void register(String action) {

    try {
      context.unregisterReceiver(this);
    } catch (IllegalArgumentException e) {
      if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
        Log.EditionLifecycle.e("Failed to unregister",e);
      }
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(action);
    filter.addDataScheme("content");
    filter.addDataAuthority(sectionUri.getAuthority(), null);
    filter.addDataPath(sectionUri.getPath(), PatternMatcher.PATTERN_PREFIX);
    try {
      filter.addDataType("vnd.android.cursor.item/vnd.economist.section");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      e.printStackTrace();
    }

    context.registerReceiver(this, filter);
  }

  public void onUnzipFinished() {
    if (Log.EditionLifecycle.infoLoggingEnabled()) {
      Log.EditionLifecycle.i("section unzip " + sectionUri);
    }
    updateStatus(2);

    finish();
    if (callback != null) {
      callback.onSectionUnzipped(sectionUri);
    }
  }

  /**
   * Each unregister sits in its own try, so a failure on the first still lets the second run.
   */
  private void finish() {
    try {
      context.unregisterReceiver(this);
    } catch (Exception e) {
      if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
        Log.EditionLifecycle.e("Failed to unregister", e);
      }
    }
    try {
      context.unregisterReceiver(failureReceiver);

      if (Log.EditionLifecycle.verboseLoggingEnabled()) {
        Log.EditionLifecycle.v("unregistered succesfully");
      }
    } catch (Exception e) {
      if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
        Log.EditionLifecycle.e("Failed to unregister", e);
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Actions are compared case-insensitively; any other action is ignored.
    if ("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE".equalsIgnoreCase(action)) {
      startUnzipping(intent.getData());
    } else if ("uk.co.priraro.actions.UNZIP_FINISHED".equalsIgnoreCase(action)) {
      onUnzipFinished();
    }
  }

  public void setCallback(SectionDownloadManager.SectionDownloadLifecycle callback) {
    this.callback = callback;
  }



  /**
   * Sets the flag that failureReceiver reads to choose code 2, and sends an empty message to the
   * downloader's reply Messenger if one has been received.
   */
  public void cancel() throws RemoteException {
    cancel = true;
    
    if (messangerLinkToFileActor == null) {
      if (Log.infoLoggingEnabled()) {
        Log.i("messangerLinkToFileActor is null... ");
      }
    } else {
      if (Log.infoLoggingEnabled()) {
        Log.i("messangerLinkToFileActor");
      }
      messangerLinkToFileActor.send(Message.obtain());
    }
  }
}

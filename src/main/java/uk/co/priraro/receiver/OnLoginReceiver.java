/*
 * On receipt, cancels edition and audio downloads through bound local services, moves editions
 * from download_status 6 to 3, and requests clean-up of every edition with a non-negative
 * download_status. Binding is asynchronous, so the cancellations run later in the connection
 * callbacks, while the status update and clean-up requests run at once. The application context is
 * used for binding and unbinding because a receiver's own context does not allow bindService. The
 * connection fields let each callback unbind its own connection once its work is done.
 */
package uk.co.priraro.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;

import uk.co.priraro.Economist;
import uk.co.priraro.service.AudioDownloadManager;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.util.Log;

public class OnLoginReceiver extends BroadcastReceiver {

    private static final String[] PROJECTION = new String[]{"_id"};

    private ServiceConnection editionConnection;
    private EditionDownloadManager editionDownloadManager;
    private AudioDownloadManager audioDownloadManager;
    private ServiceConnection audioConnection;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Log.infoLoggingEnabled()) Log.i("Loggin happened, clearing the download flag to allow full edition download");

        stopIssueDownloads(context.getApplicationContext());
        stopAudioDownloads(context.getApplicationContext());

        ContentValues values = new ContentValues(1);
        values.put("download_status", 3);
        // Only rows whose status is exactly 6 change; all others keep their status.
        context.getContentResolver().update(Economist.Edition.URI, values, "download_status=6", null);
        cleanUpUserData(context.getApplicationContext());
    }

    private void cleanUpUserData(Context context) {
        Cursor cur = null;
        try {
            // Each matching edition id is sent to the clean-up service one at a time, and the
            // cursor is closed in finally even if a start fails.
            cur = context.getContentResolver().query(Economist.Edition.URI, PROJECTION, "download_status>=0", null, null);
            while (cur.moveToNext()) {
                cleanUpEdition(context, cur.getLong(cur.getColumnIndex("_id")));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private void cleanUpEdition(Context context, long editionId) {
        context.startService(IssueCleanUp.createIntent(editionId));
    }

    private void stopAudioDownloads(final Context context) {
        audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast to the local binder works only when the service runs in this process.
                // After cancelling, the callback unbinds itself, so each bind is used once.
                audioDownloadManager = ((AudioDownloadManager.LocalBinder) service).getService();
                try {
                    audioDownloadManager.cancel();
                } catch (RemoteException re) {
                    // A failed cancel is only logged, and the unbind below still runs.
                    Log.v("Removing the exception : " + re.getMessage());
                }

                context.unbindService(audioConnection);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioDownloadManager = null;
            }
        };
        context.bindService(new Intent(context, AudioDownloadManager.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopIssueDownloads(final Context context) {
        editionConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                editionDownloadManager = ((EditionDownloadManager.LocalBinder) service).getService();
                // This cancels the current issue's download only, then the connection unbinds
                // itself.
                editionDownloadManager.cancelDownloadOfCurrentIssue();
                context.unbindService(editionConnection);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                editionConnection = null;
            }
        };

        context.bindService(new Intent(context, EditionDownloadManager.class), editionConnection, Context.BIND_AUTO_CREATE);
    }
}

package uk.co.priraro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import uk.co.priraro.service.AutoDownloadService;

/**
 * Receives the pushes announcing a new edition and starts the automatic download for it;
 * AutoDownloadService shows the alert text instead when automatic downloads are off.
 */
public class EditionPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            Intent download = new Intent(context, AutoDownloadService.class);
            download.putExtra("PushAutoDownload", true);
            download.putExtra("PushAlertText", intent.getStringExtra(PushManager.EXTRA_ALERT));
            context.startService(download);
        }
    }
}

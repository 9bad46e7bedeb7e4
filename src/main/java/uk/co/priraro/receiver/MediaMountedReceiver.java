/*
 * On receipt, broadcasts NEW_SD_CARD when the library directory is missing or holds fewer than two
 * entries.
 */
package uk.co.priraro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.priraro.io.FileManager;

public class MediaMountedReceiver extends BroadcastReceiver { 

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!FileManager.getLibraryPath().exists() || FileManager.getLibraryPath().list().length < 2){	
			context.sendBroadcast(new Intent("uk.co.priraro.actions.NEW_SD_CARD"));
		}
	}	
}

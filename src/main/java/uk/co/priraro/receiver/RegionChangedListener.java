/*
 * When the region changes, requests clean-up of every edition with a non-negative download status,
 * then starts the archive and library manifest downloads. It also starts one year download for
 * each stored archive row.
 */
package uk.co.priraro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import uk.co.priraro.Economist;
import uk.co.priraro.api.Intents;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;

public class RegionChangedListener extends BroadcastReceiver {

	private static final String[] PROJECTION = new String[] {"_id"};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.infoLoggingEnabled()) Log.i("Region changed: "+PreferenceUtil.getRegion(context).name());
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(Economist.Edition.URI, PROJECTION, "download_status>=0", null, null);
			while (cur.moveToNext()) {
				cleanUpEdition(context, cur.getLong(cur.getColumnIndex("_id")));
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// These two intents start the archive and library manifest downloads again.
		context.startService(Intents.getArchiveIntent(context));
		context.startService(Intents.getLibraryIntent(context));
		// Each archive row supplies the year and URL read by column name, and each row yields
		// exactly one year-download intent.
		Cursor archive = context.getContentResolver().query(Economist.Archive.URI, new String[] { "year", "url" }, null, null, null);
        while (archive.moveToNext()) {
            context.startService(Intents.getYearDownloadIntent(context, archive.getInt(archive.getColumnIndex("year")), archive.getString(archive.getColumnIndex("url"))));
        }  
        if(archive != null)archive.close();
	}
	
	private void cleanUpEdition(Context context, long editionId) {
        context.startService(IssueCleanUp.createIntent(editionId));
	}

}

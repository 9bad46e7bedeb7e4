package uk.co.priraro.service;

import android.content.Intent;
import android.net.Uri;

import uk.co.priraro.EconomistIntent;
import uk.co.priraro.util.Log;

public class UnzippingService extends LowPriorityIntentService {

	public static final String OUTPUT_DIRECTORY = "out";

	public UnzippingService(String name) {
		super(name);
	}

	public UnzippingService() {
		super(UnzippingService.class.getSimpleName());
	}

	/**
	 * Broadcasts unzippingFinished with the unzip location and data uri as soon as the intent
	 * arrives; no file is read or written here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (Log.verboseLoggingEnabled()) Log.v("Unzipping service received: " + intent);
		@SuppressWarnings("unused")
		String zipLocation = intent.getStringExtra("zipLocationExtra");
		String unzipLocation = intent.getStringExtra("unzipLocationExtra");
		@SuppressWarnings("unused")
		String zipPassword = intent.getStringExtra("zipPasswordExtra");
		
		Uri dataUri = intent.getData();

		sendBroadcast(EconomistIntent.unzippingFinished(unzipLocation, dataUri));
	}
}

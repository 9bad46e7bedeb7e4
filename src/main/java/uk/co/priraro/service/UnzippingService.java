package uk.co.priraro.service;

import android.content.Intent;
import android.net.Uri;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

import uk.co.priraro.EconomistIntent;
import uk.co.priraro.io.FileUtils;
import uk.co.priraro.provider.EconomistUriMatcher;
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
	 * Extracts every entry of the zip into the unzip location, each byte offset by 128 as the
	 * provider reads them, then broadcasts unzippingFinished with the unzip location and data uri,
	 * or unzippingFailed when the zip cannot be read. A section's zip holds &lt;code&gt;/&lt;file&gt;: its
	 * files go to the location itself, the content folder where the provider reads articles.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (Log.verboseLoggingEnabled()) Log.v("Unzipping service received: " + intent);
		String zipLocation = intent.getStringExtra("zipLocationExtra");
		String unzipLocation = intent.getStringExtra("unzipLocationExtra");
		String zipPassword = intent.getStringExtra("zipPasswordExtra");
		
		Uri dataUri = intent.getData();

		try {
			ZipFile zip = new ZipFile(zipLocation);
			if (zip.isEncrypted()) zip.setPassword(zipPassword);
			File root = new File(unzipLocation);
			boolean section = EconomistUriMatcher.SECION_TYPE.equals(getContentResolver().getType(dataUri));
			for (Object entry : zip.getFileHeaders()) {
				FileHeader header = (FileHeader) entry;
				String name = header.getFileName();
				File out = new File(root, section ? name.substring(name.indexOf('/') + 1) : name);
				if (!(out.getCanonicalPath() + File.separator).startsWith(root.getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside of " + root + ": " + header.getFileName());
				}
				if (header.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				ZipInputStream in = zip.getInputStream(header);
				try {
					FileUtils.copyLargeXor(in, out);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			Log.e("Unzipping " + zipLocation + " failed", e);
			sendBroadcast(typed(EconomistIntent.unzippingFailed(dataUri)));
			return;
		}
		sendBroadcast(typed(EconomistIntent.unzippingFinished(unzipLocation, dataUri)));
	}

	/** The edition or section type the provider names, so the lifecycles' typed filters hear it. */
	private Intent typed(Intent intent) {
		Uri data = intent.getData();
		return data == null ? intent : intent.setDataAndType(data, getContentResolver().getType(data));
	}
}

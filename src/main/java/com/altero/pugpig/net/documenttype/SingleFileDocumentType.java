package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Document made of a single downloaded file with no manifest. The data source lists only that
 * cached file.
 */
public class SingleFileDocumentType implements DocumentTypeDelegate {
	/** Auto register the type.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(SingleFileDocumentType.class, "application/octet-stream");

	public DocumentDataSource dataSourceForDocument(Document document) {
		HTMLManifestDataSource dataSource = new HTMLManifestDataSource();
		URL URL = document.cache().cacheURLForURL(document.sourceURL());

		// The list is empty until the file exists in the cache.
		if (!FileManager.fileExistsAtPath(URL.getPath()))
			URL = null;
		try {
			// The data source's URL list is private, so it is set directly
			Field field = dataSource.getClass().getDeclaredField("urls");
			field.setAccessible(true);
			field.set(dataSource, URL == null ? new ArrayList<URL>() : new ArrayList<URL>(Collections.singletonList(URL)));
		} catch (Exception e) {
		}

		return dataSource;
	}

	public boolean documentDidFinishDownloadingAssetURL(Document document, URL URL, URLResponse response, Dictionary info) {
		return true;
	}

	public boolean documentDidFinishDownloadingSourceURL(Document document, URL URL, URLResponse response, Dictionary info) {
		return true;
	}

	public void documentDidReceivePartOfURL(Document document, URL URL, Dictionary info, float fraction) {
		// Progress is the raw fraction of the one file and never decreases.
		if (fraction > document.downloadProgress())
			document.setDownloadProgress(fraction);
	}

	public void documentReset(Document document) {
	}

	/** Calling this method ensures that the single file document type is registered through the {@link DocumentTypeManager}.
	 */
	public static void register() {
		// This does not need to do anything, registration is done statically.
	}
}

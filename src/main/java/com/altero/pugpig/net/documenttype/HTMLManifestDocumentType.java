/*
 * Tracks the download of a document described by an HTML cache manifest, and estimates its
 * progress. The source manifest is expanded first, and its queued entries become pageCount. Each
 * finished asset is then classified by MIME type or extension. Manifests are expanded into more
 * downloads, and HTML pages are scanned for a manifest attribute whose URL is queued.
 * downloadGeneratingUrls is shared by these steps so that each URL expands or queues work at most
 * once, and the counters feed the progress estimate.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

public class HTMLManifestDocumentType implements DocumentTypeDelegate {
	/** Auto register the type.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");

	/**
	 * Number of manifest URLs queued from HTML pages or, in subclasses, from feed entries.
	 */
	protected int manifestCount;
	/**
	 * Number of page downloads queued from the source manifest; zero switches progress to the
	 * simple received-over-outstanding ratio.
	 */
	protected int pageCount;

	/**
	 * Assets discovered through manifests, used to learn the average number of assets per
	 * manifest.
	 */
	protected int assetCount;
	protected int manifestsReceived;
	protected int totalReceived;
	/**
	 * Highest progress reported so far, which keeps reported progress from going backwards.
	 */
	protected float lastProgress;

	/**
	 * Holds the string form of manifests already expanded and of pages already handled, so neither
	 * is queued again.
	 */
	protected HashSet<Serializable> downloadGeneratingUrls;

	private float calculateProgressWithAssetsRemaining(int assetsRemaining) {
		// Progress is estimated as TotalReceivedSoFar / TotalNeededToCompleteTheDownload.
		// The reported progress never decreases.
		float calculatedProgress = 1.0f;

		// If totalReceived and assetsRemaining are both zero, this is NaN, which fails the
		// comparison below, so lastProgress is returned unchanged.
		if (pageCount == 0) {
			calculatedProgress = totalReceived / (float) (assetsRemaining + totalReceived);
		} else {
			float totalEstimatedSize = pageCount;

			// Include manifest work in the total
			if (manifestCount != 0) {
				float factorPerManifest = 10.0f; // Expect 10 assets for each manifest
				if (manifestsReceived != 0)
					factorPerManifest = assetCount / (float) manifestsReceived; // Prefer estimation from what's been discovered so far
				// Example: 5 pages and 2 manifests, none received yet, give 5 + 2 * (10 + 1) = 27,
				// so 9 received files report about 0.33.
				totalEstimatedSize += manifestCount * (factorPerManifest + 1);
			}

			// Calculate progress based on assets received so far and the estimated total size
			float estimatedProgress = totalReceived / totalEstimatedSize;
			// An estimate above 1 leaves the value at 1.0.
			if (!(estimatedProgress > 1.0f))
				calculatedProgress = estimatedProgress;
		}

		if (calculatedProgress > lastProgress)
			lastProgress = calculatedProgress;

		return lastProgress;
	}

	private int downloadAssetsForManifestURL(URL url, Document document) {
		int downloads = 0;

		// The URL is marked before parsing, so a manifest that is reached again, or one that lists
		// itself, is expanded only once.
		if (!downloadGeneratingUrls.contains(url.toString())) {
			downloadGeneratingUrls.add(url.toString());

			byte[] data = document.cache().dataForURL(url);
			HTMLManifest manifest = new HTMLManifest(data);
			manifest.setBaseURL(url);
			// A manifest that cannot be parsed queues nothing and returns 0, but it stays marked
			// as handled.
			if (manifest.cacheURLs() == null) {
				Helper.Log("Manifest malformed: %s", url);
			} else {
				for (URL URL : manifest.cacheURLs())
					if (!downloadGeneratingUrls.contains(URL.toString()))
						if (document.downloadURL(URL))
							downloads++;
			}
		}

		return downloads;
	}

	private URL manifestURLFromHTML(byte[] data, URL baseURL) {
		if (data == null)
			return null;

		// Only the first 1023 bytes are searched, so a manifest attribute further into the page is
		// not found.
		int index, length = Math.min(data.length, 1023);
		String whiteSpace = " \t\r\n";
		String rv, dataString = StringUtils.stringWithData(data, 0, length, "UTF-8");
		String originalString = dataString;
		dataString = dataString.toLowerCase(Locale.US);

		index = dataString.indexOf("<html");
		while (index != -1) {
			index = dataString.indexOf("manifest", index);
			if (index != -1) {
				// Skips past the word "manifest"; the check below requires whitespace just before
				// it, so a name such as "data-manifest" is not taken.
				index += 8;
				if (whiteSpace.indexOf(dataString.charAt(index - 9)) != -1) {
					while (index < dataString.length() && whiteSpace.indexOf(dataString.charAt(index)) != -1)
						index += 1;
					if (index < dataString.length() && dataString.charAt(index) == '=') {
						do
							index += 1;
						while (index < dataString.length() && whiteSpace.indexOf(dataString.charAt(index)) != -1);

						int start;
						// A value quoted with ', " or ` ends at the matching quote, or at the end
						// of the scanned text if that quote is missing.
						if (index < dataString.length() && "'`\"".indexOf(dataString.charAt(index)) != -1) {
							start = index + 1;
							int sentinelIndex = dataString.indexOf(dataString.charAt(index), start);
							if (sentinelIndex == -1) {
								sentinelIndex = dataString.length();
							}
							index = sentinelIndex;
						} else {
							start = index;
							// An unquoted value ends at whitespace, '<' or '>'.
							int terminalIndex = start;
							while (terminalIndex < dataString.length() && ">< \t\r\n".indexOf(dataString.charAt(terminalIndex)) == -1)
								terminalIndex += 1;
							index = terminalIndex;
						}

						// The value is cut from the original text so that its case is kept, and it
						// is then resolved against the page URL. For example,
						// manifest="App.appcache" on a page resolves to App.appcache in the same
						// directory.
						rv = originalString.substring(start, index);

						return URLUtils.URLWithString(rv, baseURL);
					}
				}
			}
		}
		return null;
	}

	public DocumentDataSource dataSourceForDocument(Document document) {
		URL URL = document.cache().cacheURLForURL(document.sourceURL());
		HTMLManifest manifest = new HTMLManifest(URL);
		return (DocumentDataSource) new HTMLManifestDataSource().initWithManifest(manifest);
	}

	public boolean documentDidFinishDownloadingAssetURL(Document document, URL URL, URLResponse response, Dictionary info) {
		int filesQueued = 0;
		int previousTotalQueued = totalReceived;
		boolean isManifest, shouldExtractManifest;

		// Assets can finish before this set is created elsewhere, so it is created on first use.
		if (downloadGeneratingUrls == null)
			downloadGeneratingUrls = new HashSet<Serializable>();

		String extension = URLUtils.URLPathExtension(URL);
		String mimetype = response == null ? null : response.MIMEType();
		isManifest = mimetype != null && mimetype.startsWith("text/cache-manifest");
		shouldExtractManifest = mimetype != null && (mimetype.startsWith("text/html") || mimetype.startsWith("application/xhtml+xml"));

		// if we don't know the mimetype yet, fall back to checking the extension
		if (!isManifest && !shouldExtractManifest)
			isManifest = extension.equals("manifest");
		// The extension is checked only when the MIME type is missing or unrecognised.
		if (!isManifest && !shouldExtractManifest)
			shouldExtractManifest = (extension.equals("html") || extension.equals("htm") || extension.equals("xhtml"));

		if (isManifest) {
			filesQueued = downloadAssetsForManifestURL(URL, document);
			assetCount += filesQueued;
			assetCount += totalReceived - previousTotalQueued;
			manifestsReceived += 1;
		} else if (shouldExtractManifest) {
			URL manifestURL = manifestURLFromHTML(document.cache().dataForURL(URL), URL);
			if (manifestURL != null && !downloadGeneratingUrls.contains(manifestURL.toString()))
				if (document.downloadURL(manifestURL))
					manifestCount += 1;

			// Marking the page means a later manifest that lists it will not queue it again.
			downloadGeneratingUrls.add(URL.toString());
		}

		// Notify about the page unless it was reported as not modified
		if (response == null || response.statusCode() != 304)
			document.sendPageUpdateNotificationForURL(URL);

		// Counted before progress is computed, so the file just finished counts as received.
		totalReceived += 1;
		document.setDownloadProgress(calculateProgressWithAssetsRemaining(document.numberOfDownloadingAssets()));

		return true;
	}

	public boolean documentDidFinishDownloadingSourceURL(Document document, URL URL, URLResponse response, Dictionary info) {
		if (downloadGeneratingUrls == null)
			downloadGeneratingUrls = new HashSet<Serializable>();
		// A manifest entry that document.downloadURL rejects is not counted as a page.
		pageCount = downloadAssetsForManifestURL(URL, document);

		return true;
	}

	public void documentDidReceivePartOfURL(Document document, URL URL, Dictionary info, float fraction) {
	}

	/**
	 * lastProgress must also be cleared, because progress otherwise never drops below its earlier
	 * peak.
	 */
	public void documentReset(Document document) {
		manifestCount = pageCount = assetCount = manifestsReceived = totalReceived = 0;
		lastProgress = 0.0f;
		downloadGeneratingUrls = new HashSet<Serializable>();
	}

	public int manifestCount() {
		return manifestCount;
	}

	public int pageCount() {
		return pageCount;
	}

	public void setManifestCount(int newManifestCount) {
		manifestCount = newManifestCount;
	}

	public void setPageCount(int newPageCount) {
		pageCount = newPageCount;
	}

	/** Calling this method ensures that the HTML manifest document type is registered through the {@link DocumentTypeManager}.
	 */
	public static void register() {
		// This does not need to do anything, registration is done statically.
	}
}

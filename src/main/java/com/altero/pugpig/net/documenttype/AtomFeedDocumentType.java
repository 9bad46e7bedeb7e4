package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

/**
 * Atom feed document type. Each entry is fetched either as its zip enclosures, or as its page plus
 * that page's cache manifest. Enclosure progress is weighted by the sizes the feed declares.
 */
public class AtomFeedDocumentType extends HTMLManifestDocumentType
{
	/** Auto register the type.*/
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(AtomFeedDocumentType.class, "application/atom+xml");
	
	/**
	 * Progress of enclosures still in flight, keyed by URL path, each holding fractionalSize times
	 * the fraction received. An entry is removed once its enclosure finishes.
	 */
	protected Dictionary enclosureURLs;
	/**
	 * Sum of fractionalSize for finished enclosures. It is persisted so progress can be restored
	 * after this delegate is recreated.
	 */
	protected float totalEnclosureSizeDownloaded;
	
	/**
	 * Adds each zip enclosure of the entry that is not up to date to sizes and urlList. Returns
	 * true if any enclosure has an href, even when all are current, so the caller skips the
	 * entry's page and manifest.
	 */
	private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document document, Date modifiedDate, Dictionary sizes, LinkedHashSet<String> urlList)
	{
		XMLDOMParser parser = entry.feed();
		Node enclosureNodes[] = parser.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
		boolean foundEnclosure = false;
		if (enclosureNodes != null && enclosureNodes.length != 0)
		{
			for (Node enclosureNode : enclosureNodes)
			{
				URL url = parser.urlFromQuery("@href", enclosureNode);
				if (url != null)
				{
					// check for existing version and skip if at the same version (unless previous download failed)
					boolean alreadyUpToDate = !document.previousDownloadFailed();
					if (alreadyUpToDate)
					{
						Date previousModifiedDate = document.cache().lastModifiedDateForURL(url);
						// A missing date on either side counts as out of date, so the enclosure is
						// fetched again.
						alreadyUpToDate = (modifiedDate != null && previousModifiedDate != null && previousModifiedDate.compareTo(modifiedDate) >= 0);
					}
					
					if (!alreadyUpToDate)
					{
						// Collate enclosure URLs, sizes and original (not path-relative) URL
						int fileSize = StringUtils.stringIntegerValue(parser.stringFromQuery("@length", enclosureNode));
						String urlPath = url.toString();
						
						sizes.setObject(fileSize, urlPath);
						// The LinkedHashSet keeps feed order and drops duplicates shared by
						// several entries.
						urlList.add(urlPath);
					}
					
					// even if the enclosure has already been downloaded return true
					// so that any previous content is kept (and not included in manifestCount/pageCount)
					foundEnclosure = true;
				}
				else
				{
					Helper.Log("Enclosure URL not found for entry in %s", parser.baseURL().toString());
				}
			}
		}
		return foundEnclosure;
	}
	
	// return boolean indicates if the URL has been queued or skipped
	private boolean downloadURL(URL url, Document document, Date modifiedDate)
	{
		boolean rv = false;
		
		if (modifiedDate == null)
		{
			rv = document.downloadURL(url);
		}
		else
		{
			boolean alreadyUpToDate = false;
			
			if (url != null)
			{
				alreadyUpToDate = !document.previousDownloadFailed();
				if (alreadyUpToDate)
				{
					Date previousModifiedDate = document.cache().lastModifiedDateForURL(url);
					alreadyUpToDate = (previousModifiedDate != null && previousModifiedDate.compareTo(modifiedDate) >= 0);
				}
			}
			
			if (!alreadyUpToDate)
				rv = document.downloadURL(url, Dictionary.withObject(modifiedDate, "ModifiedDate"));
			else
				rv = false;
		}
		return rv;
	}
	
	/**
	 * Progress callbacks pass a null response, so the ".zip" extension alone must identify them.
	 */
	private static boolean isEnclosureURL(URL url, URLResponse response)
	{
		String extension = URLUtils.URLPathExtension(url);
		if (extension != null)
			extension = extension.toLowerCase();
		String mimeType = response == null ? null : response.MIMEType();
		return (mimeType != null && mimeType.startsWith("application/zip")) || (extension != null && extension.equals("zip"));
	}
	
	private void persistTotalDownloadedForDocument(Document doc)
	{
		// Kept under the document's configuration path so another delegate instance for the same
		// document can read it back.
		String confPath = StringUtils.stringByAppendingPathComponent(doc.configurationPath(), "KGDownloadProgress");
		DataUtils.writeToFile(DataUtils.dataWithFloat(totalEnclosureSizeDownloaded), confPath);
	}
	
	private void retrieveTotalDownloadedForDocument(Document doc)
	{
		String confPath = StringUtils.stringByAppendingPathComponent(doc.configurationPath(), "KGDownloadProgress");
		this.totalEnclosureSizeDownloaded = DataUtils.floatFromData(DataUtils.dataWithContentsOfFile(confPath));
	}
	
	
	// Implementation of DocumentTypeDelegate
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		URL URL = document.cache().cacheURLForURL(document.sourceURL());
		AtomFeed feed = new AtomFeed(URL);
		return (DocumentDataSource)new AtomFeedDataSource().initWithFeed(feed);
	}
	
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL URL, URLResponse response, Dictionary info)
	{
		boolean rv = true;
		
		if (isEnclosureURL(URL, response))
		{
			// Null info means nothing new was fetched, so the completed total is not increased.
			if (info != null) // don't update the count if the enclosure was unchanged
			{
				// report the enclosure as fully received
				documentDidReceivePartOfURL(document, URL, info, 1.0f);
				
				// With enclosures of 300 and 100 bytes, the fractions are 0.75 and 0.25, so
				// finishing the first adds 0.75.
				totalEnclosureSizeDownloaded += info.floatForKey("fractionalSize");
				persistTotalDownloadedForDocument(document);
				enclosureURLs.removeObjectForKey(URL.getPath());
				
				// reduce per-enclosure progress to zero (done above by notifying 100% completion on enclosure)
				if (document.downloadProgress() >= 1.0)
					enclosureURLs = null;
			}
			
			if (FileManager.fileSize(document.cache().filePathForURL(URL)) > 0)
			{
				// ensure the enclosure was actually downloaded (as opposed to file being unchanged)
				document.queueUnzipURL(URL);
			}
		}
		else
		{
			rv = super.documentDidFinishDownloadingAssetURL(document, URL, response, info);
			// The date comes from the info built in downloadURL, so it is recorded only for
			// downloads that carried one.
			if (rv && info != null) // don't update the modifiedDate if the source was unchanged
			{
				Date modifiedDate = (Date)info.objectForKey("ModifiedDate");
				document.cache().setLastModifiedDate(modifiedDate, URL);
			}
		}
		
		return rv;
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL URL, URLResponse response, Dictionary info)
	{
		// A new feed restarts enclosure accounting from zero.
		totalEnclosureSizeDownloaded = 0.0f;
		enclosureURLs = new Dictionary();
		byte[] data = document.cache().dataForURL(URL);
		AtomFeed feed = new AtomFeed(data);
		feed.setBaseURL(URL);
		
		// Collect the enclosures first so they can be queued together with their relative sizes.
		Dictionary enclosureSizes = new Dictionary();
		LinkedHashSet<String> enclosureUrls = new LinkedHashSet<String>();
		
		for (int i = 0; i < feed.numberOfEntries(); i++)
		{
			AtomEntry entry = feed.entryAtIndex(i);
			Date modifiedDate = entry.updatedDate();
			
			// Download the individual content of the TOC pages, including their own manifests.
			// If data is contained within an Enclosure, then download enclosure instead.
			if (!addContentEnclosuresForEntry(entry, document, modifiedDate, enclosureSizes, enclosureUrls))
			{
				// Use the link element with rel = related and type = text/cache-manifest to locate the manifest.
				URL manifestURL = entry.relatedLinkOfType("text/cache-manifest");
				if (manifestURL != null)
				{
					if (downloadURL(manifestURL, document, modifiedDate))
						manifestCount++;
				}
				
				URL sourceURL = entry.alternateLink();
				if (sourceURL == null)
				{
					Helper.Log("Source URL not found for entry in %s", URL == null ? "(null)" : URL.toString());

					if (!document.downloadFailed()) {
						document.setDownloadFailed(true);
						document.setDownloadFailureCause(-4);
					}
				}					

				if (downloadURL(sourceURL, document, modifiedDate))
					pageCount++;
			}
		}
		
		if (enclosureSizes.count() != 0)
		{
			// calculate total size for sorted enclosures
			float totalEnclosureSize = 0.0f;
			// Summed in the same order as the downloads are queued, from the set rather than the
			// map.
			for (String urlPath : enclosureUrls)
			{
				Number obj = (Number)enclosureSizes.objectForKey(urlPath);
				if (obj != null) totalEnclosureSize += (float)obj.intValue();
			}
			
			// download sorted enclosures
			for (String urlPath : enclosureUrls)
			{
				URL enclosureURL = URLUtils.URLWithString(urlPath);
				Number obj = (Number)enclosureSizes.objectForKey(urlPath);
				int enclosureSize = obj != null ? obj.intValue() : 0;
				
				Dictionary enclosureUserData = new Dictionary();
				// When every declared length is zero, fractionalSize is left out of that
				// enclosure's info.
				if (totalEnclosureSize > 0.0f)
					enclosureUserData.setFloat((float)enclosureSize / totalEnclosureSize, "fractionalSize");
				
				document.downloadURL(enclosureURL, enclosureUserData);
			}
			
			// Persists the reset total, so progress from an earlier feed is not restored later.
			persistTotalDownloadedForDocument(document);
		}
		
		NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);
		
		return true;
	}
	
	/**
	 * Overall progress is the finished total plus each in-flight enclosure's weighted partial
	 * progress.
	 */
	public void documentDidReceivePartOfURL(Document document, URL URL, Dictionary userData, float fractionalProgress)
	{
		if (userData == null || !isEnclosureURL(URL, null))
			return;
		
		// A fresh delegate has no in-flight map, so the persisted finished total is reloaded
		// first.
		if (enclosureURLs == null) {
			enclosureURLs = new Dictionary();
			retrieveTotalDownloadedForDocument(document);
		}
		
		float fractionalSize = userData.floatForKey("fractionalSize");
		enclosureURLs.setFloat(fractionalSize * fractionalProgress, URL.getPath());
		
		float totalProgress = totalEnclosureSizeDownloaded;
		ArrayList keys = enclosureURLs.allKeys();
		for (int i = 0; i < keys.size(); i++)
			totalProgress += ((Number)enclosureURLs.objectForKey((String)keys.get(i))).floatValue();
		
		// Reported progress only ever increases.
		if (totalProgress > document.downloadProgress())
			document.setDownloadProgress(totalProgress);
	}

	public void documentReset(Document document)
	{
		super.documentReset(document);
	}
	
	/** Calling this method ensures that this type is registered through the {@link DocumentTypeManager}.
	 */
	public static void register()
	{
		// This does not need to do anything, registration is done statically.
	}
}

/*
 * Identifies a page by its URL and, when the datasource is a DocumentExtendedDataSource, by its
 * unique id. Static factories build tokens from a page number or from a Dictionary.
 * pageNumberForUniquePageToken maps a token back to a page, or to -1 when nothing matches.
 * serialisableDictionaryWithCache writes the "url" and "uniqueId" keys that
 * uniqueTokenWithSerialisedDictionary reads.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPUniquePageToken {

	private final static String kUniqueTokenURLKey = "url";
	private final static String kUniqueTokenIdKey = "uniqueId";

	private URL url;
	private String uniqueId;

	public PPUniquePageToken()
	{
		url = null;
		uniqueId = null;
	}

	/**
	 * Starts at the page number that the datasource reports for the token URL. When an id is
	 * present, it scans forward from there for the page with that id, which separates pages that
	 * share one URL. For example, if pages 4 to 6 share a URL and the id belongs to page 6, the
	 * result is 6. Without an id, or with a plain datasource, the URL match alone is returned.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken aToken, DocumentDataSource aDataSource)
	{
		if (aToken == null || aDataSource == null)
		{
			return -1;
		}

		int pageNumber = aDataSource.pageNumberForURL(aToken.url);

		if (pageNumber == -1)
		{
			return -1;
		}

		if ( aDataSource instanceof DocumentExtendedDataSource && aToken.uniqueId != null)
		{
			DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) aDataSource;

			for (int n = pageNumber; n < aDataSource.numberOfPages(); n++)
			{
				String pageId = extDataSource.uniqueIdForPageNumber(n);
				if (aToken.uniqueId.equals(pageId))
				{
					return n;
				}
			}

			return -1;
		}
		else
		{
			return pageNumber;
		}
	}

	/**
	 * Returns null for an out-of-range page or a page without a URL. uniqueId stays null when the
	 * datasource is not extended or returns no id.
	 */
	public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource aDataSource)
	{
		if (aDataSource == null || pageNumber <= -1 || pageNumber >= aDataSource.numberOfPages())
		{
			return null;
		}

		PPUniquePageToken token = new PPUniquePageToken();

		URL pageURL = aDataSource.urlForPageNumber(pageNumber);
		if ((token.url = pageURL) == null) {
			return null;
		}

		if (aDataSource instanceof  DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)aDataSource;
			String uniqueTokenId = extendedDataSource.uniqueIdForPageNumber(pageNumber);
			token.uniqueId = uniqueTokenId;
		}

		return token;
	}

	/**
	 * Searches outward from the page. At distance i it checks pageNumber-i before pageNumber+i,
	 * and the +i side is skipped at i=0. The search stops on the current page once either side
	 * leaves the range. For example, with 10 pages starting at 3, where page 1 is the first to
	 * have shuffle -1, it returns page 1 at i=2. A -1 page only on the far side beyond 3 is never
	 * reached, because i=4 goes below 0.
	 */
	public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource aDataSource, int pageNumber)
	{
		if (aDataSource == null || !(aDataSource instanceof DocumentExtendedDataSource) || aDataSource.numberOfPages() <= 0) {
			return null;
		}

		/*
		 * Go backwards and forwards from the current page until...
		 * 1. We run out of either page number (then the current page is used)
		 * 2. We find a pageNumber whose shuffle is -1
		 */

		for (int i = 0;;i++) {

			if (pageNumber - i < 0 ||
					pageNumber + i >= aDataSource.numberOfPages()) {
				return uniquePageTokenForPageNumber(pageNumber, aDataSource);
			}

			if (PPDataSource.shuffleForPageNumber(
									(DocumentExtendedDataSource)aDataSource, pageNumber - i) == -1) {
				return uniquePageTokenForPageNumber(pageNumber - i, aDataSource);
			} else if (i != 0 &&
					PPDataSource.shuffleForPageNumber(
							(DocumentExtendedDataSource)aDataSource, pageNumber + i) == -1) {
				return uniquePageTokenForPageNumber(pageNumber + i, aDataSource);
			}
		}


    }

	public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary aDictionary, DocumentCache aCache)
	{
		if (aDictionary == null)
		{
			return null;
		}

		PPUniquePageToken token = new PPUniquePageToken();
		// The URL may be stored as a string or as a URL object.
		token.url = aDictionary.URLStringForKey(kUniqueTokenURLKey);
		token.uniqueId = (String)aDictionary.objectForKey(kUniqueTokenIdKey);

		return token;
	}

	/**
	 * Unlike uniquePageTokenForPageNumber, this never sets uniqueId, so under equals the resulting
	 * token is equal only to itself.
	 */
	public static PPUniquePageToken uniqueURLPageTokenForPageNumber(int pageNumber, DocumentDataSource aDataSource)
	{
		if (aDataSource == null || pageNumber <= -1 || pageNumber >= aDataSource.numberOfPages()) {
			return null;
		}

		PPUniquePageToken fallbackToken = new PPUniquePageToken();

		URL pageURL = aDataSource.urlForPageNumber(pageNumber);
		if ((fallbackToken.url = pageURL) == null) {
			return null;
		}

		return fallbackToken;
	}

	@Override
	public boolean equals(Object object)
	{
		if (object == null || !(object instanceof PPUniquePageToken))
		{
			return false;
		}

		if (object == this)
		{
			return true;
		}

		PPUniquePageToken otherToken = (PPUniquePageToken) object;

		// Equality needs the same non-null id on both tokens plus URLs that URLUtils judges equal.
		// Two tokens without ids are never equal.
		return (uniqueId != null &&
				uniqueId.equals(otherToken.uniqueId) &&
				URLUtils.URLIsEqualToURL(url, otherToken.url));
	}

	@Override
	public int hashCode()
	{
		// XOR of the URL and id hashes, where a missing field contributes 0.
		int hash = 0;

		if (url != null)
		{
			hash ^= url.hashCode();
		}
		if (uniqueId != null)
		{
			hash ^= uniqueId.hashCode();
		}

		return hash;
	}


	public Dictionary serialisableDictionaryWithCache(DocumentCache aCache)
    {
		Dictionary dictionary = new Dictionary();
        dictionary.setURLString(url, kUniqueTokenURLKey);
        // The id key is written only when present, so a token read back from this dictionary has a
        // null id.
        if (uniqueId != null)
        {
            dictionary.setObject(uniqueId, kUniqueTokenIdKey);
        }

		return dictionary;
    }



	/**
	 * Scans every page from 0 and returns the first whose links under relation contain the token
	 * URL, compared with URL.equals by ArrayList.contains. The unique id plays no part in this
	 * overload.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken aToken, String relation, DocumentExtendedDataSource aDataSource)
	{
		if (aToken == null || aDataSource == null)
		{
			return -1;
		}

		//Find the page with relation and url

		for (int n = 0; n < aDataSource.numberOfPages(); n++)
		{
			ArrayList<URL> links = aDataSource.linksForPageNumber(n, relation);
			if (links != null && links.contains(aToken.url))
			{
				return n;
			}
		}

		return -1;
	}
}

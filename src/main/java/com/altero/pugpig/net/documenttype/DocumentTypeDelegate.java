package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Handles one document type (registered by MIME type in DocumentTypeManager): what to download
 * once the source URL or an asset has arrived, download progress, and the data source of the
 * downloaded document. The info dictionary is the one given to Document.downloadURL, or null when
 * the server reported the URL unchanged.
 */
public interface DocumentTypeDelegate {
    DocumentDataSource dataSourceForDocument(Document document);

    boolean documentDidFinishDownloadingAssetURL(Document document, URL URL, URLResponse response, Dictionary info);

    boolean documentDidFinishDownloadingSourceURL(Document document, URL URL, URLResponse response, Dictionary info);

    void documentDidReceivePartOfURL(Document document, URL URL, Dictionary info, float fraction);

    void documentReset(Document document);
}

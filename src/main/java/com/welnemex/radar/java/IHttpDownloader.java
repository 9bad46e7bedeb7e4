/*
 * Downloads a URL into DownloadData, with an overload that also takes request headers.
 */
package com.welnemex.radar.java;

import java.net.URL;
import java.util.Map;

public interface IHttpDownloader {
    DownloadData downloadFromURL(URL url);
    DownloadData downloadFromURL(URL url, Map<String, String> headers);
}

/*
 * Factory contract for two downloaders: a simple one, and a timing one built with a connect
 * timeout in milliseconds.
 */
package com.welnemex.radar.android;

import com.welnemex.radar.java.IHttpDownloader;
import com.welnemex.radar.java.IHttpTimingDownloader;

public interface IDownloadersProvider {
    IHttpDownloader createSimpleDownloader();
    IHttpTimingDownloader createTimingDownloader(int connectTimeoutInMilliseconds);
}

package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLResponse;

import java.net.URL;

/**
 * Told by an AssetDownload how its connection goes. connectionDidFinishDownloading gets the local
 * file the asset was written to.
 */
public interface AssetURLConnectionDelegate {
    void connectionDidFailWithError(AssetURLConnection connection, Exception error);

    void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL);

    void connectionDidWriteData(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes);

    void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response);
}

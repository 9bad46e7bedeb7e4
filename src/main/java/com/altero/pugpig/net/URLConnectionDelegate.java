package com.altero.pugpig.net;

/**
 * Callbacks of a URLConnection, all made on the main thread: the response, then the data (as
 * chunks, or as byte counts when the body goes to a file or stream), then either finished or
 * failed.
 */
public interface URLConnectionDelegate {
    void connectionDidFailWithError(URLConnection connection, Exception error);

    void connectionDidFinishLoading(URLConnection connection);

    void connectionDidReceiveData(URLConnection connection, byte[] data);

    void connectionDidReceiveData(URLConnection connection, long totalBytes, long expectedBytes);

    void connectionDidReceiveResponse(URLConnection connection, URLResponse response);
}

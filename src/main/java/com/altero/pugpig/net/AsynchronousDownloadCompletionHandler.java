package com.altero.pugpig.net;

/**
 * Called on the main thread when an AsynchronousDownloader ends. The data is null when the body
 * was written to a stream, or when the connection failed (error set).
 */
public interface AsynchronousDownloadCompletionHandler {
    void run(URLResponse response, byte[] data, Exception error);
}

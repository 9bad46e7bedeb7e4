package com.altero.pugpig.net;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Fetches one request in the background and hands the outcome to a completion handler on the
 * main thread: the body as bytes, or written to the given stream (which is closed at the end).
 */
public class AsynchronousDownloader implements URLConnectionDelegate {
    protected URLConnection connection;
    protected AsynchronousDownloadCompletionHandler completionHandler;
    protected URLResponse response;
    protected ByteArrayOutputStream data;

    public AsynchronousDownloader(URLRequest request, AsynchronousDownloadCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
        this.data = new ByteArrayOutputStream();
        this.connection = new URLConnection(request, this, null, true);
    }

    public AsynchronousDownloader(URLRequest request, OutputStream stream, AsynchronousDownloadCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
        this.connection = new URLConnection(request, this, stream);
    }

    public void connectionDidFailWithError(URLConnection connection, Exception error) {
        completionHandler.run(response, null, error);
    }

    public void connectionDidFinishLoading(URLConnection connection) {
        completionHandler.run(response, (data != null) ? data.toByteArray() : null, null);
    }

    public void connectionDidReceiveData(URLConnection connection, byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public void connectionDidReceiveData(URLConnection connection, long totalBytes, long expectedBytes) {
        // Byte counts only come for stream downloads, whose caller waits for the end.
    }

    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        this.response = response;
    }
}

/*
 * Performs one URL request on a background thread created by start() and reports to the delegate
 * through the main queue. load() configures the connection from the URLRequest and TLSSecurity,
 * sends any body, and posts a URLResponse. It then copies the body in 16 KiB reads into a stream,
 * a file or delegate chunks, and ends with a finish or failure callback. The cancelled flag is
 * shared between threads: the read loop stops on it, and post() drops every callback still queued
 * once it is set.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one URLRequest on its own thread. The body goes to the target file when one is given, to
 * the target stream when one is given (the stream is closed at the end), and otherwise to the
 * delegate in chunks. Delegate callbacks are made on the main thread; none follows cancel().
 * HTTP error statuses are answers, not failures: they arrive as a response and a finish.
 */
public class URLConnection {
    protected URLRequest request;
    protected URLConnectionDelegate delegate;
    protected String targetFilename;
    protected OutputStream targetStream;
    /**
     * Written by cancel() on any thread and read by the worker loop and the main-thread wrapper in
     * post(), hence volatile.
     */
    protected volatile boolean cancelled;
    /**
     * Read and written only inside the synchronized start(), so one request never gets two worker
     * threads.
     */
    protected boolean started;

    /**
     * When startImmediately is false, nothing loads until the caller invokes start().
     */
    public URLConnection(final URLRequest request, final URLConnectionDelegate delegate, final String targetFilename, final boolean startImmediately) {
        this.request = request;
        this.delegate = delegate;
        this.targetFilename = targetFilename;
        if (startImmediately) {
            start();
        }
    }

    /**
     * Always starts at once; the body goes to targetStream, which load() closes.
     */
    URLConnection(final URLRequest request, final URLConnectionDelegate delegate, final OutputStream targetStream) {
        this.request = request;
        this.delegate = delegate;
        this.targetStream = targetStream;
        start();
    }

    protected URLConnection() {
    }

    public URLRequest request() {
        return request;
    }

    public synchronized void start() {
        // A second start(), or a start() after cancel(), does nothing.
        if (!started && !cancelled) {
            started = true;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    load();
                }
            });
            thread.setName("URLConnection " + request.URL());
            thread.start();
        }
    }

    /**
     * Sets a flag only: a blocking read or connect continues until it returns, and the loop then
     * stops at its next check.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The flag is checked when the callback runs on the main thread, not when it is queued, so
     * callbacks queued just before cancel() are dropped too.
     */
    private void post(final Runnable callback) {
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    private void load() {
        OutputStream output = targetStream;
        java.net.URLConnection connection = null;
        try {
            if (request.URL() == null) {
                throw new IOException("No URL");
            }
            connection = request.URL().openConnection();
            // The request holds seconds and the connection wants milliseconds, e.g. 60.0f becomes
            // 60000, used for both connecting and reading.
            int timeout = (int) (request.timeoutInterval() * 1000.0f);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(request.cachePolicy());
            Dictionary fields = request.allHTTPHeaderFields();
            // Values are stored as objects, so each is turned into text with String.valueOf before
            // being set.
            for (String key : fields.allKeys()) {
                connection.setRequestProperty(key, String.valueOf(fields.objectForKey(key)));
            }
            // The platform defaults stay unless TLSSecurity supplies a replacement.
            if (connection instanceof HttpsURLConnection) {
                TLSSecurity security = TLSSecurity.sharedManager();
                if (security.getSSLSocketFactory() != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(security.getSSLSocketFactory());
                }
                if (security.getHostnameVerifier() != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(security.getHostnameVerifier());
                }
            }
            // Kept for non-HTTP connections, which have no status code.
            int statusCode = 200;
            InputStream input;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod(request.HTTPMethod());
                if (request.HTTPBody() != null) {
                    http.setDoOutput(true);
                    OutputStream body = http.getOutputStream();
                    body.write(request.HTTPBody());
                    body.close();
                }
                statusCode = http.getResponseCode();
                // For statuses of 400 and above, the error stream is read so that the server's
                // error body still reaches the delegate; if it is null, the read loop and close
                // are skipped.
                input = (statusCode >= 400) ? http.getErrorStream() : http.getInputStream();
            } else {
                input = connection.getInputStream();
            }

            Dictionary headers = new Dictionary();
            // HttpURLConnection lists the status line under a null key, which is skipped. Repeated
            // headers are joined, e.g. values a=1 and b=2 become "a=1, b=2".
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    StringBuilder value = new StringBuilder();
                    for (String item : entry.getValue()) {
                        if (value.length() > 0) value.append(", ");
                        value.append(item);
                    }
                    headers.setObject(value.toString(), entry.getKey());
                }
            }
            final URLResponse response = new URLResponse(connection.getURL(), statusCode, headers, connection.getContentType());
            post(new Runnable() {
                public void run() {
                    delegate.connectionDidReceiveResponse(URLConnection.this, response);
                }
            });

            // Stays -1 when the header is missing or unparsable (e.g. "abc"), and this is passed
            // on as the expected size.
            long expected = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    expected = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    expected = -1;
                }
            }
            // A supplied stream takes precedence over the file. The file is created only after the
            // response has been posted.
            if (output == null && targetFilename != null) {
                output = new FileOutputStream(targetFilename);
            }

            long total = 0;
            long reported = 0;
            byte[] buffer = new byte[16384];
            int n;
            while (input != null && !cancelled && (n = input.read(buffer)) > 0) {
                total += n;
                if (output != null) {
                    output.write(buffer, 0, n);
                    // Progress is posted about every 64 KiB rather than per read: with full 16 KiB
                    // reads, the fourth read brings total to 65536 and triggers one post.
                    if (total - reported >= 65536) {
                        reported = total;
                        postProgress(total, expected);
                    }
                } else {
                    // The buffer is reused by the next read while this callback waits on the main
                    // queue, so each chunk needs its own copy.
                    final byte[] chunk = new byte[n];
                    System.arraycopy(buffer, 0, chunk, 0, n);
                    post(new Runnable() {
                        public void run() {
                            delegate.connectionDidReceiveData(URLConnection.this, chunk);
                        }
                    });
                }
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
                // Cleared so the catch block does not close the output a second time if posting
                // fails.
                output = null;
                // Sends the tail the 64 KiB steps missed, e.g. total 100000 with reported 65536
                // posts 100000.
                if (total != reported) {
                    postProgress(total, expected);
                }
            }
            // Also queued after a cancel ends the loop early, but post() then drops it.
            post(new Runnable() {
                public void run() {
                    delegate.connectionDidFinishLoading(URLConnection.this);
                }
            });
        } catch (final Exception e) {
            // Closes a partly written file or stream before reporting the failure.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                    // The failure below is what is reported.
                }
            }
            post(new Runnable() {
                public void run() {
                    delegate.connectionDidFailWithError(URLConnection.this, e);
                }
            });
        } finally {
            // Runs on success and failure alike, releasing the HTTP connection.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Carries only byte counts; the bytes themselves were written to the file or stream.
     */
    private void postProgress(final long total, final long expected) {
        post(new Runnable() {
            public void run() {
                delegate.connectionDidReceiveData(URLConnection.this, total, expected);
            }
        });
    }
}

/*
 * Checks a URL from a worker thread and reports the result to a listener on the thread that built
 * the object, since the Handler binds to that thread's Looper. A progress dialog appears only if
 * no result is posted within 400 ms. A 15-second timer reports failure and marks the connection
 * slow, so a response that arrives later is ignored. Success needs status 200 and, when test
 * content is given, a body that contains it. DefaultPingResultListener and PingCallback answer
 * failure with a no-internet dialog.
 */
package uk.co.priraro.util.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.DialogFactory;

public class PingUtil implements Runnable {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout; the read
     * timeout bounds each wait for data, not the whole exchange.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Overall limit in milliseconds, counted from run, after which failure is reported whatever
     * the request is doing.
     */
    private static final long SLOW_CONNECTION_TIMEOUT = 15000;
    private static final long DIALOG_DELAY = 400;

    /**
     * Bound to the Looper of the thread that calls the constructor, which must have one; the
     * dialog and the listener callbacks run there.
     */
    private final Handler handler = new Handler();
    private final Runnable slowConnection = new Runnable() {
        @Override
        public void run() {
            // Set before fail so that executeRequest skips handleResponse if its response arrives
            // later.
            isSlowConnection = true;
            fail();
        }
    };

    private final Runnable showDialog = new Runnable() {
        public void run() {
            showDialogSafely();
        }
    };

    private final HttpGet request;
    private final String responseTestContent;
    private final OnPingResultListener pingListener;
    private final ProgressDialog dialog;
    private boolean isSlowConnection;

    /**
     * A null context leaves dialog null, so the show and dismiss steps do nothing.
     */
    public PingUtil(Context context, String url, String responseContent, OnPingResultListener pingListener) {
        request = new HttpGet(url);
        this.pingListener = pingListener;
        this.responseTestContent = responseContent;
        if (context != null) {
            String dialogTitle = context.getString(R.string.checking_internet_connection_title);
            String dialogMsg = context.getString(R.string.checking_internet_connection_message);
            dialog = new ProgressDialog(context);
            dialog.setTitle(dialogTitle);
            dialog.setMessage(dialogMsg);
        } else {
            dialog = null;
        }
    }

    public void execute() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Posting from the worker thread is allowed; both runnables run later on the Handler's
        // thread.
        handler.postDelayed(showDialog, DIALOG_DELAY);
        handler.postDelayed(slowConnection, SLOW_CONNECTION_TIMEOUT);
        executeRequest();
    }

    private void executeRequest() {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            HttpResponse resp = ApacheInstrumentation.execute(client, request);
            // If the 15-second timer already fired, failure was reported and this response is
            // dropped.
            if (!isSlowConnection) {
                // Cancels the pending timer so that it does not also report failure after this
                // result.
                handler.removeCallbacks(slowConnection);
                handleResponse(resp);
            }
        } catch (Exception e) {
            fail();
        } finally {
            // Releases the connection on every path, including after an exception.
            request.abort();
        }
    }

    private void handleResponse(HttpResponse resp) {

        // Only exactly 200 counts; a 404 or 500 fails before the body is read.
        if (resp == null || resp.getStatusLine().getStatusCode() != 200) {
            fail();
        } else {
            // With empty test content, the status code alone decides.
            if (!TextUtils.isEmpty(responseTestContent)) {
                if (!verifyContentIsCorrect(resp)) {
                    fail();
                } else {
                    success();
                }
            } else {
                success();
            }
        }

    }

    private boolean verifyContentIsCorrect(HttpResponse resp) {
        try {
            String content = EntityUtils.toString(resp.getEntity());
            // True only for a non-empty body that contains the text; with test content
            // "<h1>netmon</h1>", a body "<html><h1>netmon</h1></html>" passes and "<h1>other</h1>"
            // fails.
            return !(TextUtils.isEmpty(content) || !content.contains(responseTestContent));
        } catch (Exception e) {
            return false;
        }
    }

    private void success() {
        // Cancels a dialog that has not yet appeared; one already showing is dismissed in the
        // posted runnable, on the Handler's thread.
        handler.removeCallbacks(showDialog);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialogSafely();
                if (pingListener != null) {
                    pingListener.onPingSuccess();
                }
            }
        });
    }

    private void fail() {
        handler.removeCallbacks(showDialog);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialogSafely();
                pingListener.onPingFail();
            }
        });
    }

    /**
     * Any Throwable from showing is swallowed, so a dialog problem does not stop the check.
     */
    private void showDialogSafely() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Throwable t) {
            // Ignore
        }
    }

    private void dismissDialogSafely() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            // Ignore
        }
    }

    public interface OnPingResultListener {
        void onPingSuccess();

        void onPingFail();
    }

    /**
     * Handles failure by showing the no-internet dialog for the given context; subclasses supply
     * onPingSuccess.
     */
    public static abstract class DefaultPingResultListener implements OnPingResultListener, DialogFactory.DialogCodes {

        private final Context context;

        public DefaultPingResultListener(Context context) {
            this.context = context;
        }

        @Override
        public void onPingFail() {
            try {
                // A BadTokenException, raised when the context's window can no longer take a
                // dialog, is ignored.
                DialogFactory.noInternet(context).show();
            } catch (WindowManager.BadTokenException e) {
                // Ignore
            }
        }

    }

    /**
     * The newer name of DefaultPingResultListener: subclasses supply onSuccess.
     */
    public static abstract class PingCallback extends DefaultPingResultListener {

        public PingCallback(Context context) {
            super(context);
        }

        @Override
        public void onPingSuccess() {
            onSuccess();
        }

        public abstract void onSuccess();
    }

}

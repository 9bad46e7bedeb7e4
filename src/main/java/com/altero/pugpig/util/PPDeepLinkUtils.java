/*
 * Turns a deep-link URI into an opened document. loadDeepLink builds an instance whose constructor
 * first refreshes documents from the active OPDS endpoint. When that refresh completes, it runs a
 * DownloadTask on the link. The task fetches the linked page in the background and pulls an
 * edition ID from its DCTERMS.isPartOf meta tag. Back on the main thread it then does one of three
 * things: opens the matching document at the page's cache URL, starts a download and waits for the
 * document's state, or returns to the document picker and opens the link in the browser.
 * deepLinkClickedUri and deepLinkReceivedUri rewrite raw link strings before they are loaded.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPDeepLinkUtils {
    public static final String ACCOUNT = "account";
    public static final String CODE_URL_PARAM = "code";
    public static final String CONTENT = "content";
    /**
     * DOWNLOAD and CONTENT are host names that the URI rewriters below match between "://" and
     * "?".
     */
    public static final String DOWNLOAD = "download";
    public static final String EDITION_ID_PARAM = "editionID";
    public static final String LOGIN = "login";
    public static final String PAGE_URL_PARAM = "pageURL";
    public static final String PREVIEWFEED = "previewfeed";
    public static final String PROVIDER_URL_PARAM = "provider";
    public static final String PUSH_TRIGGER_FLAG = "triggered_by_push";
    public static final String REGISTER_RECEIPT = "register";
    public static final String SCRAPBOOK = "scrapbook";
    public static final String SEARCH = "search";
    public static final String SETTINGS = "settings";
    public static final String SLIDESHOW = "slideshow";
    public static final String STORE_FRONT = "storefront";
    public static final String SUBSCRIBE = "subscribe";
    public static final String TITLE_URL_PARAM = "title";
    public static final String INDEX_URL_PARAM = "index";

    /*
    <meta name="DCTERMS.isPartOf" content="8624de82-a1e1-420b-9c4f-3bedf1e15689" />
     */
    private static Pattern dctermsIsPartOfPattern;

    /**
     * Runs once per deep link. openURL clears the url field, so whichever of the state observer
     * and the 60-second timeout fires second finds url null and does nothing.
     */
    private class DownloadTask extends AsyncTask<URL, Void, String> {
        private void closeSplash() {
            // The reference is absent when no start screen was passed, and empty once that screen
            // has been collected; either way nothing is told.
            if (startViewControllerWeakReference != null) {
                StartViewController svc = startViewControllerWeakReference.get();
                if (svc != null) {
                    svc.finishedContentDeepLink();
                }
            }
        }
        private URL url;
        private void documentTimeout(Document document) {
            PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");
            openURL(document);
        }

        private void openURL(Document document) {

            if (url != null) {
                // Cancels the documentTimeout scheduled in onPostExecute so it cannot fire after
                // the observer has already opened the document.
                Dispatch.cancelPreviousPerformRequest(this);
                try {
                    // The observer is only added on the download path, so on the other paths this
                    // removal may have nothing to remove; a NullPointerException from it is
                    // ignored.
                    document.removeObserver(this,"state");
                } catch (NullPointerException e) {
                }

                AppDelegate appDelegate = (AppDelegate)Application.delegate();
                // Maps the web page URL to its place in the document's local cache; openDocument
                // receives this cached URL rather than the link itself.
                URL docUrl = document.cache().cacheURLForURL(url);

                PPLog.Log("DeepLinkDownloader: Cache URL = %s", docUrl);

                // The page number is only logged; openDocument resolves the page from docUrl
                // itself.
                if (document.dataSource() != null) {
                    PPLog.Log("DeepLinkDownloader: Page number = %s", document.dataSource().pageNumberForURL(docUrl));
                } else {
                    PPLog.Log("DeepLinkDownloader: Can't resolve because document %s has no datasource", document.uuid());
                }
                appDelegate.openDocument(document, docUrl);
                url = null;
                closeSplash();
            }
        }

        /**
         * Reacts only to "state" changes that reach state 5; any other state leaves the task
         * waiting until the timeout.
         */
        public void observeValueForKeyPath (String keyPath, Object object, Dictionary change, Object context) {
            if (keyPath.equals("state")) {
                Document doc = (Document) object;
                if (doc.state() == 5) {
                    openURL(doc);
                }
            }
        }

        @Override
        protected String doInBackground(URL... inUrls) {
            // Only the first URL is used; the outer constructor passes exactly one.
            url = inUrls[0];

            Thread.currentThread().setName("DeepLink d/l: " + (url != null ? url.toExternalForm() : ""));

            String editionID = null;

            try {
                // editionID stays null if the fetch returns nothing, no tag matches, or anything
                // throws, and that null is handed to onPostExecute.
                String urlContents = StringUtils.stringWithContentsOfURL(url);
                if (urlContents != null) {
                    // Only the first matching meta tag is used.
                    Matcher matcher = dctermsIsPartOfPattern.matcher(urlContents);
                    if (matcher.find()) {
                        editionID = matcher.group(1);
                        PPLog.Log("DeepLinkDownloader: Edition ID = %s", editionID);
                    }
                }
            } catch (Exception e) {
                PPLog.Log("DeepLinkDownloader: Exception %s", e);
            }

            return editionID;
        }

        @Override
        protected void onPostExecute(String documentID) {
            AppDelegate appDelegate = (AppDelegate)Application.delegate();

            try {
                Document document = DocumentManager.sharedManager().documentWithUuid(documentID);

                if (document != null && document.state() == 5) {
                    PPLog.Log("DeepLinkDownloader: Opening doc: %s", document.uuid());
                    openURL(document);
                } else if (PPDocumentUtils.canDownloadAutomatically(document)) {
                    PPLog.Log("DeepLinkDownloader: Downloading: %s", document.uuid());
                    // The observer is registered before preview starts, so a state change made by
                    // the preview is not missed.
                    document.addObserver(this, "state", 1, null);
                    PPDocumentUtils.preview(document, PPDocumentUtils.RequestedBy.System);
                    // After 60 seconds without reaching state 5, documentTimeout opens the
                    // document anyway.
                    Dispatch.performSelectorAfterDelay(this, "documentTimeout", document, 60);
                } else {
                    PPLog.Log("DeepLinkDownloader: No edition was found with this id: %s", documentID);
                    // Once the picker is showing, the original link opens in the browser instead.
                    appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>() {
                        @Override
                        public void run(ViewController parm) {
                            PPBrowserHelper.openURL(url, false);
                        }
                    });
                    closeSplash();
                }
            } catch (Exception e) {
                PPLog.Log("DeepLinkDownloader: Exception %s", e);
                // Any failure while choosing a branch falls back to the splash screen without
                // telling the start screen.
                appDelegate.showSplashScreen();
            }

        }
    }

    /**
     * The deep link passed to the DownloadTask once the OPDS refresh finishes.
     */
    URL url;
    private final WeakReference<StartViewController> startViewControllerWeakReference;

    private PPDeepLinkUtils(URL inUrl, WeakReference<StartViewController> inStartViewControllerWeakReference) {
        url = inUrl;
        startViewControllerWeakReference = inStartViewControllerWeakReference;

        // Compiled lazily and shared by all instances. It matches, case-insensitively, a meta tag
        // named DCTERMS.isPartOf, and captures its content value up to the next double quote, with
        // an optional self-closing slash.
        if (dctermsIsPartOfPattern == null) {
            dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\"DCTERMS.isPartOf\"\\s+content=\"([^\"]+)\"\\s+/?>", Pattern.CASE_INSENSITIVE);
        }

        final AppDelegate appDelegate = (AppDelegate) Application.delegate();

        final URL opdsUrl = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (opdsUrl == null) {
            PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
            appDelegate.showSplashScreen();
        } else {
            final DownloadTask task = new DownloadTask();

            // The task runs only after the feed refresh completes, whether or not it failed, so
            // the edition lookup can see newly added documents.
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opdsUrl, true, new DocumentManager.OPDSResponseHandler() {
                @Override
                public void apply(int newAdditions, Exception error) {
                    PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", newAdditions, error);
                    appDelegate.setOPDSUpdated(opdsUrl, error);
                    task.execute(url);
                }
            });
        }
    }

    public static android.net.Uri deepLinkClickedUri(String str) {
        if (str == null) {
            return null;
        } else if (!str.contains("?")) {
            str = str + '?';
        }

        return android.net.Uri.parse(str.replace("://" + DOWNLOAD + '?', "://" + CONTENT + '?'));
    }

    public static android.net.Uri deepLinkReceivedUri(String str) {
        if (str == null) {
            return null;
        }
        str = str + (str.contains("?") ? "&" : "?");
        if (str.contains("://" + DOWNLOAD + '?')) {
            return android.net.Uri.parse(str + (str.contains("?") ? "&" : "?") + PUSH_TRIGGER_FLAG);
        }

        return null;
    }

    /**
     * Returns true as soon as loading has started, not when a document opens. It returns false
     * only if building the URL throws, for example for a null or non-URL link.
     */
    public static boolean loadDeepLink(android.net.Uri link, WeakReference<StartViewController> startViewControllerWeakReference) {
        try {
            PPLog.Log("DeepLinkDownloader: Link = %s", link);
            new PPDeepLinkUtils(new URL(link.toString()), startViewControllerWeakReference);
            return true;
        } catch (Exception e) {
        }

        return false;
    }
}

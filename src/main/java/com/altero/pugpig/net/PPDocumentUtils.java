/*
 * Static helpers the interface uses to act on a Document. They read its state, build the
 * long-press actions dialog, and start the preview, purchase, download, cancel and archive flows,
 * which also send analytics events and refresh the document's notification. The dialog maps the
 * document's state to a list of actions, and each entry calls back into preview, purchase,
 * download, confirmArchive with archive, or cancelDownloading. In the state checks here, 0 is not
 * downloaded, 1 updated and 5 downloaded, while 2, 3 and 4 count as downloading. RequestedBy
 * chooses which analytics call a download or purchase records.
 */
package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PPDocumentUtils {

    /**
     * Push selects the automatic-download marker and User selects the user-action events. System
     * records only the events that depend on state or purchase status, never the user download or
     * preview events.
     */
    public enum RequestedBy {
        System,
        User,
        Push,
    }

    /**
     * Builds parallel titles and actions lists, so the index the user taps picks the matching
     * action. Returns false and shows nothing when no action applies, for example in states 2 and
     * 4, or for a paid, unauthorised document with no preview where neither buying nor login is
     * available.
     */
    public static boolean actionsDialog(final Document doc, final RunnableWith<Document> onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Application.topViewController().getContext());
        builder.setTitle(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu), doc.name()));

        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        final ArrayList<RunnableWith<Document>> actions = new ArrayList<RunnableWith<Document>>();

        int state = doc.state();
        if (state == 0) {
            // Not downloaded: offer preview, purchase, login or download
            boolean isFree = doc.requiresAuthorisation() == false;
            boolean isAuthorised = doc.hasAuthorisation() || doc.isPurchased();

            // A paid document the user may not yet read gets only the options that are available:
            // preview if a sample link exists, buy if single-document purchase is possible, and
            // login if login is allowed.
            if (!isFree && !isAuthorised) {
                if (hasPreview(doc)) {
                    titles.add(PPStringUtils.get(R.string.pugpig_button_docview_preview));
                    actions.add(new RunnableWith<Document>() {
                        @Override
                        public void run(Document document) {
                            PPDocumentUtils.preview(document, RequestedBy.User);
                        }
                    });
                }
                if (PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
                    titles.add(PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation));
                    actions.add(new RunnableWith<Document>() {
                        @Override
                        public void run(Document document) {
                            PPDocumentUtils.purchase(document, RequestedBy.User);
                        }
                    });
                }
                if (PPPurchasesManager.sharedManager().canLogin()) {
                    titles.add(PPStringUtils.get(R.string.pugpig_button_docview_login));
                    actions.add(new RunnableWith<Document>() {
                        @Override
                        public void run(Document document) {
                            ((AppDelegate)Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
                        }
                    });
                }
            }

            if (isFree || isAuthorised) {
                titles.add(PPStringUtils.get(R.string.pugpig_button_docview_new));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(Document document) {
                        PPDocumentUtils.download(document, RequestedBy.User);
                    }
                });
            }
        } else if (state == 1 || state == 5) {
            // Updated documents can be updated; updated and downloaded ones can be archived
            if (state == 1) {
                // The update entry goes through purchase, which records an update event for state
                // 1 and then authorises and downloads again.
                titles.add(PPStringUtils.get(R.string.pugpig_button_docview_updated));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(Document document) {
                        PPDocumentUtils.purchase(document, RequestedBy.User);
                    }
                });
            }

            titles.add(PPStringUtils.get(R.string.pugpig_button_docview_archive));
            actions.add(new RunnableWith<Document>() {
                @Override
                public void run(final Document document) {
                    // Archiving runs only after the user confirms. onClick is then called with the
                    // dialog's document; no other action calls onClick.
                    PPDocumentUtils.confirmArchive(document, new Runnable() {
                        @Override
                        public void run() {
                            PPDocumentUtils.archive(document);
                            onClick.run(doc);
                        }
                    });
                }
            });
        } else if (state == 3) {
            titles.add(PPStringUtils.get(R.string.pugpig_button_docview_cancel));
            actions.add(new RunnableWith<Document>() {
                @Override
                public void run(Document document) {
                    PPDocumentUtils.cancelDownloading(document);
                }
            });
        }

        if (titles.size() > 0) {
            // The one-element array only sets the element type; toArray allocates a new array when
            // there are more titles.
            builder.setItems(titles.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actions.get(which).run(doc);
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Clears the downloaded content first, then records the archive event.
     */
    public static void archive(Document document) {
        document.clearContent();
        KGAnalyticsManager.sharedInstance().trackArchive(document);
    }

    private static AlertDialog archiveDialog(final Document document, final Runnable archiveAction) {
          // Only downloaded or updated documents can be archived
          if (document.state() != 5 && document.state() != 1) {
              return null;
          }

          AlertDialog alert = new AlertDialog.Builder(Application.topActivity())
                .setTitle(PPStringUtils.get(R.string.pugpig_alert_title_archive))
                .setMessage(PPStringUtils.get(R.string.pugpig_alert_message_archive))
                .setCancelable(true)
                .setPositiveButton(PPStringUtils.get(R.string.pugpig_alert_button_archive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (archiveAction != null)
                            archiveAction.run();
                    }
                })
                .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                    // Cancel only lets the dialog close; archiveAction does not run.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alert.show();

        return alert;
    }

    public static AlertDialog confirmArchive(final Document document, final Runnable archiveAction ) {
        return archiveDialog(document, archiveAction);
    }

    public static ArrayList authProviders()
    {
        return DocumentManager.sharedManager().authProviders();
    }

    /**
     * True for a non-null document not in state 5 that is free, purchased, previewable or owned by
     * a subscriber; state 1 documents still qualify.
     */
    public static boolean canDownloadAutomatically(Document doc) {
        return doc != null &&
              doc.state() != 5 &&
              ((doc.requiresAuthorisation() == false || doc.isPurchased() || PPPurchasesManager.sharedManager().isSubscriber() ||  hasPreview(doc)));
    }

    public static void cancelDownloading(Document document) {
         // Work out who's cancelling the document
         AppDelegate delegate = (AppDelegate)Application.delegate();
         // The delegate holds a weak reference to the document only while cancelDownload and the
         // cancel event run, so code triggered by them can tell which document is being cancelled.
         // The reference is emptied afterwards.
         delegate.documentBeingCancelled = new WeakReference<Document>(document);

         // Cancel the document
         document.cancelDownload();
         KGAnalyticsManager.sharedInstance().trackDownloadCancelled(document);

         // Reset who's being cancelled
         delegate.documentBeingCancelled = new WeakReference<Document>(null);
     }

    public static DocumentDataSource dataSource(Document document) {
        if (document != null) {
            DocumentTypeDelegate delegate = document.sourceTypeDelegate();
            if (delegate != null) {
                return delegate.dataSourceForDocument(document);
            }
        }
        return null;
    }

    /**
     * A paid, unpurchased document is downloaded only as a preview, and only when it has a sample
     * link; without one nothing happens. A free or purchased document records an event in the
     * order Push, then state-1 update, then User. It then authorises first if it still requires
     * authorisation.
     */
    public static void download(Document document, @NonNull RequestedBy requestReason) {

        if (document != null) {
            // We'd like to be downloading - if authorisation is required, the download portion will happen later.
            if (document.requiresAuthorisation() == true && document.isPurchased() == false) {
                // Only preview if the document actually has one - otherwise this is wrong!
                if (hasPreview(document)) {
                    // Force a download, even though it requires authorisation.
                    // We allow documents that only aren't purchased get to this point.
                    // So we need to disable the requiresAuthorisation for downloading it
                    // for the preview
                    document.setRequiresAuthorisation(false);

                    // If it was auto, need a different tracking call
                    if (requestReason == RequestedBy.Push) {
                        KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                    } else if (requestReason == RequestedBy.User) {
                        KGAnalyticsManager.sharedInstance().trackPreviewAction(document);
                    }

                    // The download runs while requiresAuthorisation is set to false, so the
                    // preview is fetched without authorising. The flag is restored to true only
                    // after the notification update.
                    document.download();
                    DocumentNotificationManager.sharedManager().notify(document);

                    // Set the authorisation requirement back
                    document.setRequiresAuthorisation(true);
                }
            }
            // We'd like to download this document, and it is free or already purchased
            else {
                if (requestReason == RequestedBy.Push) {
                    // If it was auto, need a different tracking call
                    KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                } else if (document.state() == 1) {
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
                } else if (requestReason == RequestedBy.User) {
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
                }

                // A purchased document can still require authorisation, so it authorises before
                // downloading; a free one downloads directly.
                if (document.requiresAuthorisation()) {
                    document.authoriseAndDownload();
                }
                else {
                    document.download();
                }
                DocumentNotificationManager.sharedManager().notify(document);
            }
        }
    }

    public static boolean downloadCancelled(Document doc) {
        // A failed download counts as cancelled only when its failure cause is -5.
        return doc != null && doc.downloadFailed() && doc.downloadFailureCause() == -5;
    }

    public static boolean downloadFailed(Document doc) {
         // This is a little odd, if doc is null, we can't have started downloading!
         return doc == null || doc.downloadFailed();
     }

    public static boolean hasAttribute(Document document, String attributeValue) {
        if (document != null) {
            // Attributes come from the category with this scheme, parsed as a property string. Any
            // key present with a non-null value counts as set, whatever that value is.
            String attributeString = document.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attributeString != null) {
                Dictionary props = PPStringUtils.dictionaryFromPugpigPropertyString(attributeString);
                if (props != null) {
                    Object value = props.objectForKey(attributeValue);

                    if (value != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasCustomDataSource(Document document) {
        if (document != null && document.sourceTypeDelegate() != null) {
            if (PPDataSourceUtils.isCustomDataSource(document.dataSource())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPreview(Document doc) {
        if (doc != null && doc.links() != null) {
            for (Dictionary link : doc.links()) {
                if (link != null) {
                    String rel = (String)link.objectForKey("rel");
                    String type = (String)link.objectForKey("type");
                    if ("http://opds-spec.org/acquisition/sample".equalsIgnoreCase(rel) && doc.sourceType().equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isDownloaded(Document doc) {
        // State 1 also counts as downloaded, so an updated document is both downloaded and
        // eligible for the update action.
        return doc != null && (doc.state() == 5 || doc.state() == 1);
    }

    public static boolean isDownloading(Document doc) {
        return doc != null && (doc.state() == 3 || doc.state() == 2 || doc.state() == 4);
    }

    public static boolean isZoomable(Document doc) {
        return hasAttribute(doc, "zoomable");
    }

    public static void open(Document document) {
        open(document, null);
    }

    public static void open(Document document, URL startURL) {

        // When online and the document is free or bought, purchase is called first to authorise
        // and download it. The document is opened either way, including offline.
        if (NetworkReachability.isNetworkReachable() && (document.requiresAuthorisation() == false || PPPurchasesManager.sharedManager().hasPurchasedDocument(document))) {
            purchase(document, RequestedBy.User);
        }

        ((AppDelegate)Application.delegate()).openDocument(document, startURL);
    }

    public static void preview(Document document, RequestedBy requestReason) {
        // Subscribers and buyers go through purchase to authorise and download. Everyone else goes
        // through download, which for a paid document fetches only the preview.
        if (PPPurchasesManager.sharedManager().isSubscriber() || document.isPurchased()) {
             PPDocumentUtils.purchase(document, requestReason);
        } else {
            PPDocumentUtils.download(document, requestReason);
        }
    }

    /**
     * A downloaded document with a preview only needs authorising; every other case goes through
     * authoriseAndDownload. isPurchase marks a paid, unpurchased document and selects the buy
     * event.
     */
    public static void purchase(final Document document, @NonNull RequestedBy requestReason) {

        if (document != null) {
            boolean isPurchase = false;

            // A purchase is needed if authorisation is required and the document isn't purchased
            if ((document.requiresAuthorisation() == true && document.isPurchased() == false)) {
                isPurchase = true;
            }

            // A downloaded preview only needs authorising
            if (document.state() == 5 && hasPreview(document)) {
                if (isPurchase) {
                    KGAnalyticsManager.sharedInstance().trackBuyAction(document);
                }
                if (!document.hasAuthorisation) {
                    // The state field is set directly to 1 while authorisation runs. setState(5)
                    // is called in the callback whatever success is, so the document returns to
                    // state 5 either way. An already authorised document is left untouched.
                    document.state = 1;
                    document.authoriseWithClass(null, new RunnableWith<Boolean>() {
                        @Override
                        public void run(Boolean success) {
                            document.setState(5);
                        }
                    });
                }
            }
            // We'd like to be downloading - if authorisation is required, the download portion will happen later.
            else {
                // Events are chosen in the order update for state 1, then buy, then user download.
                // A System request that is neither of the first two records nothing.
                if (document.state() == 1) {
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
                } else if (isPurchase) {
                    KGAnalyticsManager.sharedInstance().trackBuyAction(document);
                } else if (requestReason == RequestedBy.User) {
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
                }

                // Always authAndDownload
                document.authoriseAndDownload();
                DocumentNotificationManager.sharedManager().notify(document);
            }
        }
    }

    public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
        document.setDataSourceCache(dataSource);
    }

    /**
     * A null document is ignored.
     */
    public static void setState(Document document, int state) {
        if (document != null) {
            document.setState(state);
        }
    }
}

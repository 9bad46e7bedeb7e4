/*
 * Turns download, purchase and page-change events into calls on a single KGAnalytics instance,
 * held in a shared helper made by createSharedInstanceWithAnalytics. Setup registers this object
 * for auth-change and document-download notifications, then loads a per-document bitmask map from
 * a file in the caches directory. The download handlers read and update that map and write it back
 * after each change. Start and end events are therefore reported only for downloads whose start
 * was recorded, even across a restart. Separately, a page control can be watched so that each
 * page-number change is passed on as a page view.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

public class KGAnalyticsHelper
{

  // Private attributes

  private static final int KGAnalyticsHelperDownloadStateTrackedDownloading       = 1;
  /**
   * Bits 1 and 2 mark a document whose download has been reported as started; the end and fail
   * handlers accept either bit as proof of a tracked start.
   */
  private static final int KGAnalyticsHelperDownloadStateTrackedProcessing        = 2;

  /**
   * Set by markAutomaticDocumentDownload before a download begins, so the start, end and fail
   * events also send the auto-download variant.
   */
  private static final int KGAnalyticsHelperDownloadStateBackground               = 128;

  /**
   * Stays null until createSharedInstanceWithAnalytics runs; each later call replaces it with a
   * new helper.
   */
  private static KGAnalyticsHelper sharedInstance;

  private KGAnalytics analytics;
  private Document currentDocument;
  private PagedDocControl pageControl;
  private ViewController slideshow;
  private String slideshowSourceScreen;

  /**
   * Maps a document uuid to its bitmask of tracking bits; every change is followed by
   * writeTrackedDownloadStates so the file matches memory.
   */
  private Dictionary trackedDownloadingDocumentStates;
  private String trackedDownloadsCachePath;
  private boolean tracking;

  // Private methods

  protected Object init ()
  {
    return this;
  }

  /**
   * Reports a failure only when the document says its download failed and a tracked start bit is
   * present. Either way the uuid's entry is dropped and the file rewritten.
   */
  private void downloadDidFail (Notification aNotif)
  {
    Document d = (Document) aNotif.object();
    if (d.downloadFailed()) {

      Integer trackState = trackedDownloadingDocumentStates.integerForKey(
        d.uuid());
      // With no start bit recorded (for example, a state of 128 alone), the event is logged as
      // overtracking and not sent to analytics.
      if (0 == (trackState & (KGAnalyticsHelperDownloadStateTrackedDownloading |
        KGAnalyticsHelperDownloadStateTrackedProcessing))) {
        PPLog.Log("Analytics: %s overtracking a download fail", d.uuid());
      }
      else {
        if ((trackState & KGAnalyticsHelperDownloadStateBackground) != 0) {
          this.analytics.trackAutoDownloadFailed(d);
        }
        this.analytics.trackDownloadFailed(d);
      }

    }
    // Runs even when downloadFailed() is false, so any failure notification clears the document's
    // tracking state.
    this.trackedDownloadingDocumentStates.removeObjectForKey(d.uuid());
    writeTrackedDownloadStates();
  }

  /**
   * Records and reports a start only if no bit other than the background bit is set. Example:
   * after markAutomaticDocumentDownload the state is 128; 128 & ~128 is 0, so the new state is 129
   * and both auto-download start and download start are sent. A second start notification then
   * sees 129 & ~128 = 1, only logs, and reports nothing.
   */
  private void downloadDidStart (Notification aNotif)
  {
    Document d = (Document) aNotif.object();

    Integer trackState = trackedDownloadingDocumentStates.integerForKey(
      d.uuid());

    if (0 == (trackState & ~KGAnalyticsHelperDownloadStateBackground)) {

      Integer newState = trackState |
        KGAnalyticsHelperDownloadStateTrackedDownloading;
      trackedDownloadingDocumentStates.setInteger(newState, d.uuid());
      writeTrackedDownloadStates();
      if (0 != (newState & KGAnalyticsHelperDownloadStateBackground)) {
        this.analytics.trackAutoDownloadStart(d);
      }
      this.analytics.trackDownloadStart(d);

    }
    else {
      PPLog.Log("Analytics: %s would have failed to track downloading " +
        "state", d.uuid());
    }
  }

  /**
   * Mirrors downloadDidFail without the downloadFailed check. State 129 gives 129 & 3 = 1, so both
   * the auto-download end and the download end are sent, and then the entry is removed.
   */
  private void downloadDidSucceed (Notification aNotif)
  {
    Document d = (Document) aNotif.object();
    Integer trackState = trackedDownloadingDocumentStates.integerForKey(
      d.uuid());
    if (0 == (trackState & (KGAnalyticsHelperDownloadStateTrackedDownloading |
      KGAnalyticsHelperDownloadStateTrackedProcessing))) {
      PPLog.Log("Analytics: %s overtracking a download end", d.uuid());
    }
    else {
      if ((trackState & KGAnalyticsHelperDownloadStateBackground) != 0) {
        this.analytics.trackAutoDownloadEnd(d);
      }
      this.analytics.trackDownloadEnd(d);
    }
    this.trackedDownloadingDocumentStates.removeObjectForKey(d.uuid());
    writeTrackedDownloadStates();
  }
  
  // Tracks purchases and subscriptions reported through auth change notifications.
  private void paymentQueueUpdatedTransactions (Notification notification)
  {
    // Notifications without userInfo are ignored; otherwise the provider, type, identifier and
    // extra keys are read from it.
    if (notification != null && notification.userInfo() != null) {

      String provider = (String) notification.userInfo().objectForKey("provider");
      Authorisation.ChangeType changeType = (Authorisation.ChangeType)notification.userInfo().objectForKey("type");
      String identifier = (String) notification.userInfo().objectForKey("identifier");
      Object extra = notification.userInfo().objectForKey("extra");

      // Purchases are priced through the single-issue store and subscriptions through the
      // subscription store; the transaction id is taken from the extra object.
      if (changeType == Authorisation.ChangeType.purchase) {
          KGMultipleStoreAuthorisation authorisation = 
              PPPurchasesManager.sharedManager().appStoreSingleAuth;

          if (authorisation != null) {

              PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)", 
                      identifier, provider);

              this.analytics.trackSingleIssuePurchase(identifier, 
                                                authorisation.getPriceCurrency(identifier), 
                                                authorisation.getPriceValue(identifier), 
                                                authorisation.getTransactionId(extra),     
                                                provider);
          }
          else {
            PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)", 
                    identifier, provider);
          }
      }
      else if (changeType == Authorisation.ChangeType.subscribe) {
        KGMultipleStoreSubscriptionAuthorisation authorisation = 
          PPPurchasesManager.sharedManager().appStoreSubsAuth;

        if (authorisation != null) {
            PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)", 
                    identifier, provider);

            this.analytics.trackSubscriptionPurchase(identifier, 
                                               authorisation.getPriceCurrency(identifier), 
                                               authorisation.getPriceValue(identifier),     
                                               authorisation.getTransactionId(extra),     
                                               provider);
                                               
            // Offer to register the subscription receipt, if possible
            RegisterReceiptViewController.offerReceiptRegistrationIfPossible();
            
        }
        else {
            PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)", 
                    identifier, provider);
        }
      }
      else {
          // Any other change type does not send a purchase event; it only asks analytics to resync
          // subscriber state and logs the type.
          this.analytics.syncSubscriberState(); 

          PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)", 
                  changeType, identifier, provider);
      }
    }
  }


  // Public methods

  public static KGAnalyticsHelper createSharedInstanceWithAnalytics (
    KGAnalytics anAnalytics)
  {
    // Builds and stores the shared helper, which registers its observers and loads the saved
    // download states during initWithAnalytics.
    sharedInstance = (KGAnalyticsHelper) new KGAnalyticsHelper()
      .initWithAnalytics(anAnalytics);
    return sharedInstance;
  }

  /**
   * Creates the named KGAnalytics class through PPCustomClassHelper, with this package as the
   * package argument, then runs its init with the config. Any exception in lookup, creation or
   * init is logged and null is returned.
   */
  public static KGAnalytics customAnalyticsClass (String className, Dictionary config)
  {
    KGAnalytics analytics = null;
    try {
      analytics =
      PPCustomClassHelper.instanceFromName(className,
                           "com.altero.pugpig.net.analytics",
                           KGAnalytics.class);
      analytics.init(config);
        
    }
    catch(Exception e) {
      PPLog.Log("customAnalyticsClass: ERROR: %s", e.getLocalizedMessage());
      analytics = null;
    }
  
    return analytics;
  }

  private Object initWithAnalytics (KGAnalytics anAnalytics)
  {
    // The cache path is set, and its parent directory created, before any read or write uses it.
    trackedDownloadsCachePath =
        StringUtils.stringByAppendingPathComponent(
                  FileManager.cachesDirectoryPath(),
                  "KGAnalyticsTrackedDownloads");
    FileManager.createDirectoryAtPath(FileManager.cachesDirectoryPath(),
                                                             true);

    this.analytics = anAnalytics;

    // The handlers are named by string here and match the private methods above, so renaming one
    // of those methods means changing its string too.
    NotificationCenter.addObserver(this,
               "paymentQueueUpdatedTransactions",
               "KGAuthChangeNotification",
               null);


    NotificationCenter.addObserver(this, "downloadDidStart",
                                   Document.DownloadDidStartNotification, null);
    NotificationCenter.addObserver(this, "downloadDidSucceed",
                                   Document.DownloadDidSucceedNotification, null);
    NotificationCenter.addObserver(this, "downloadDidFail",
                                   Document.DownloadDidFailNotification, null);

    // A missing or unreadable file gives null, and tracking then starts from an empty map.
    this.trackedDownloadingDocumentStates = Dictionary.withContentsOfFile(
      this.trackedDownloadsCachePath);
    if (this.trackedDownloadingDocumentStates == null) {
      this.trackedDownloadingDocumentStates = new Dictionary();
    }

    return this;
  }

  public static KGAnalyticsHelper sharedInstance ()
  {
    return KGAnalyticsHelper.sharedInstance;
  }

  private void writeTrackedDownloadStates ()
  {
    this.trackedDownloadingDocumentStates.writeToFile(
      this.trackedDownloadsCachePath);
  }

  /**
   * ORs in the background bit without touching bits already set, and persists the result at once.
   * It must be called before the download's start notification to change which start events are
   * sent.
   */
  public void markAutomaticDocumentDownload (Document d)
  {
    Integer trackState = this.trackedDownloadingDocumentStates.integerForKey(
      d.uuid());
    trackState |= KGAnalyticsHelperDownloadStateBackground;
    this.trackedDownloadingDocumentStates.setInteger(trackState, d.uuid());

    writeTrackedDownloadStates();
  }

  /**
   * Receives the pageNumber changes registered in startUpdatingScreensForPageControl and reports
   * the current page of the watched control against the stored document.
   */
  public void observeValueForKeyPath (String keyPath, Object object,
                                      Dictionary change, Object context)
  {
    if (object == this.pageControl) {
      analytics.setPageViewInPageControl(this.pageControl,
                       this.currentDocument);
    }
    else if (object == this.slideshow) {
      throw new NotImplementedException();
    }
  }

  public void startUpdatingScreensForPageControl (PagedDocControl pageControl,
                                                  Document document)
  {
    // Detaches any previously watched control first, so only one page control is observed at a
    // time.
    stopUpdatingScreensForPageControl();
    this.currentDocument = document;
    this.pageControl = pageControl;

    // The document and control are stored before observing begins, so the first change already has
    // a document to report against.
    pageControl.addObserver(this, "pageNumber", 0, null);
  }

  public void startUpdatingScreensForSlideshow (ViewController slideshowViewController)
  {
    throw new NotImplementedException();
  }

  public void stopUpdatingScreensForPageControl ()
  {
    // Removes the observer only when a control is attached; the document is cleared either way.
    if(this.pageControl != null) {
      this.pageControl.removeObserver(this, "pageNumber");
      this.pageControl = null;
    }

    this.currentDocument = null;
  }

  public void stopUpdatingScreensForSlideshow ()
  {
    throw new NotImplementedException();
  }
}

package com.priraro.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.billing.IabException;
import uk.co.priraro.billing.Inventory;
import uk.co.priraro.billing.Purchase;
import uk.co.priraro.service.EditionDownloadManager;

/**
 * Restores the purchases the store reports, with the progress dialog shown meanwhile: each
 * verified single issue ("inapp") is marked as purchased and a verified subscription ("subs")
 * goes through the subscription-complete flow. The inventory is read off the main thread.
 */
public class AsyncTaskRestorePurchases extends AsyncTask<Void, Void, Inventory> {

	private final Activity activity;
	private final ProgressDialog progress;

	public AsyncTaskRestorePurchases(Activity activity, ProgressDialog progress) {
		this.activity = activity;
		this.progress = progress;
	}

	@Override
	protected void onPreExecute() {
		progress.show();
	}

	@Override
	protected Inventory doInBackground(Void... params) {
		try {
			return ((SubscriberManager) activity.getApplicationContext()).getIabHelper().queryInventory(false, null);
		} catch (IabException e) {
			MMLogger.logError(AsyncTaskRestorePurchases.class.getSimpleName(), "Inventory Restore error", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Inventory inv) {
		if (progress.isShowing()) {
			progress.dismiss();
		}
		if (inv == null) {
			return;
		}
		SubscriberManager application = (SubscriberManager) activity.getApplicationContext();
		for (Purchase purchase : inv.getAllPurchases()) {
			if (purchase.getItemType().equalsIgnoreCase("inapp") && application.verifyDeveloperPayload(purchase, true)) {
				EditionDownloadManager.setIssueAsPurchased(application, purchase.getSku(), 1);
			} else if (purchase.getItemType().equalsIgnoreCase("subs") && application.verifyDeveloperPayload(purchase, false)) {
				application.launchSubscriptionCompleteFlow(purchase, null);
			}
		}
	}
}

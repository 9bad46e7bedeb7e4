package uk.co.priraro.activity.base;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.mutualmobile.androidshared.utils.MMLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.R;
import uk.co.priraro.activity.GoogleLinkingActivity;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.WebActivity;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.dialog.SubscriptionOptionsDialog;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.SubscriptionEntitlementsFlowManager;
import uk.co.priraro.api.SubscriptionPingActor;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.billing.IabHelper;
import uk.co.priraro.billing.IabResult;
import uk.co.priraro.billing.Purchase;
import uk.co.priraro.dialog.LinkingBenefitsDialog;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

/**
 * This base class provides simplified handling of subscriptions. Implements SubscriberManager.OnGoogleSubscriptionPayloadSent to track whether
 * the Google subscription was successfully handled
 */
public abstract class BaseSubscriptionActivity extends BaseFragmentActivity implements SubscriberManager.OnGoogleSubscriptionPayloadSent,
		SubscriptionEntitlementsFlowManager.onEntitlementsSet {

	/**
	 * Whether the loading dialog should be shown again on resume, set once the purchase result has been handled by IabHelper
	 */
	protected static boolean mShowProgressonResume = false;

	/**
	 * Dialog that indicates to the user that a connection to the server is being made, triggered both when pinging for region based details and when
	 * processing the Google subscription
	 */
	private DialogManager progressSubDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dialog manager is created before super.onCreate, so it already exists during that
		// call.
		progressSubDialog = new DialogManager(this, getSupportFragmentManager(), this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Start the subscriptions flow. It involves pinging a server for region specific data (whether Google or QSS should be given as an option for
	 * this region); if several options are returned the user is presented with a subscription option dialog.
	 * 
	 * NB if the device does not support Google In App Billing DON'T ping for the region details, just start the QSS flow
	 */
	public void startSubscriptionFlow(final String issueDate) {
		// The application object must implement SubscriberManager, or this cast fails.
		if (((SubscriberManager) getApplicationContext()).isBillingSupported()) {

			// Do a quick ping to check that the user has an internet connection,
			// only continue if they do.
			// NB if the user doesn't have an internet connection they won't be able to continue with a QSS subscription anyway
			NetUtils.isOnline(getApplicationContext(), true, new PingUtil.OnPingResultListener() {

				@Override
				public void onPingSuccess() {
					ResultReceiver subsReceiver = getSubsReceiver(issueDate);
					Intent pingIntent = Intents.getSubscriptionFlow(BaseSubscriptionActivity.this, subsReceiver);
					startService(pingIntent);
					progressSubDialog.showLoadingDialog(R.string.subscription_details);
				}

				@Override
				public void onPingFail() {
					Toast.makeText(getApplicationContext(), R.string.dialog_no_internet, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			startQSSBasedSubscription(issueDate);
		}
	}

	/**
	 * ResultReceiver that handlers the data returned from the region specific ping
	 */
	private ResultReceiver getSubsReceiver(final String issueDate) {
		// With a null handler, onReceiveResult runs on whatever thread sends the result, not
		// necessarily the main thread.
		return new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				progressSubDialog.dismissLoadingDialog();
				// Any result code other than 200 falls back to the QSS web flow.
				if (resultCode == 200) {
					try {
						JSONArray jRegion = JSONArrayInstrumentation.init(resultData.getString(SubscriptionPingActor.REGION_DETAILS));
						// A single option starts directly, and a null productId means QSS. An
						// empty array does not fall back here; it goes to the options dialog.
						if (jRegion.length() == 1) {
							JSONObject jSubType = jRegion.getJSONObject(0);
							if (jSubType.isNull("productId")) {
								startQSSBasedSubscription(issueDate);
							} else {
								startGoogleSubscriptionFlow(jSubType.getString("productId"), issueDate);
							}
						} else {
							// If no fragment can be added, nothing further happens, and the
							// loading dialog has already been dismissed.
							if (isAbleToAddFragment()) {
								showSuscriptionOptions(jRegion, issueDate);
							}
						}
					} catch (JSONException e) {
						// Malformed region JSON falls back to QSS.
						startQSSBasedSubscription(issueDate);
					} catch (Exception err) {
						// Other errors are only logged, so the flow ends without any subscription
						// screen.
						MMLogger.logError(getClass().getSimpleName(), "Error pinging subscription details server", err);
					}
				} else {
					startQSSBasedSubscription(issueDate);
				}
			}
		};
	}

	/*
	 * If two or more subscription options are available for the user, create and show a subscription options dialog
	 */
	protected void showSuscriptionOptions(final JSONArray jRegion, final String issueDate) throws JSONException {
		FragmentManager fm = getFragmentManager();
		SubscriptionOptionsDialog optionsDialog = new SubscriptionOptionsDialog();
		optionsDialog.setJsonArray(jRegion);
		optionsDialog.setGoogleOptionCallBack(new SubscriptionOptionsDialog.SubscriptionFlowSelection() {

			@Override
			public void onOptionSeclected(int option) {
				try {
					// start with the selected subscription
					if (jRegion.getJSONObject(option).isNull("productId")) {
						startQSSBasedSubscription(issueDate);
					} else {
						startGoogleSubscriptionFlow(jRegion.getJSONObject(option).getString("productId"), issueDate);
					}
				} catch (JSONException e) {
					startQSSBasedSubscription(issueDate);
				}
			}
		});

		// The dialog is retained across configuration changes.
		optionsDialog.setRetainInstance(true);
		optionsDialog.show(fm, "options for subscription");

	}

	/**
	 * Pass activity results to the IabHelper first; only unhandled results go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When IabHelper consumes the result, the flag makes onPostResume show the loading dialog
		// again. It stays set until a payload or entitlements callback clears it.
		if (!((SubscriberManager) getApplication()).getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			mShowProgressonResume = true;
		}
	}

	/* "public" subscriptions actions */
	/**
	 * Start the Google In App Billing subscription purchase flow
	 */
	protected void startGoogleSubscriptionFlow(String subscriptionID, final String issueDate) {

		SubscriberManager application = (SubscriberManager) getApplicationContext();
		application.getIabHelper().launchSubscriptionPurchaseFlow(this, subscriptionID, 1002, getPurchaseSubscriptionListener(issueDate),
				"uk.co.priraro.editionpurchased");
	}

	/**
	 * Set a OnIabPurchaseFinishedListener listener when completing a Google In App Billing subscription flow
	 */
	private IabHelper.OnIabPurchaseFinishedListener getPurchaseSubscriptionListener(final String issueDate) {
		return new IabHelper.OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase subscription) {
				SubscriberManager application = (SubscriberManager) getApplicationContext();
				// Unverified purchases change nothing and show no message.
				if (application.verifyPurchase(result, subscription)) {

					// Update Subscriber status
					if (!((SubscriberManager) getApplicationContext()).isSubscriber()) {
						// Send intent to notify that user has logged in
						sendBroadcast(new Intent("uk.co.priraro.actions.LOG_IN_HAPPENED"));
					}
					application.setSubscriber(true);

					// Launch subscription complete flow
					application.launchSubscriptionCompleteFlow(subscription, BaseSubscriptionActivity.this);

					// Analytics track
					Analytics.track().eventSubscriptionComplete(BaseSubscriptionActivity.this, issueDate, subscription.getSku());
				}
			}
		};
	}

	/**
	 * Start the QSS subscription flow. In this case open the latter subscription page in a web view
	 */
	protected void startQSSBasedSubscription(String issueDate) {
		Intent i = WebActivity.getSubscriptionIntent(this);
		i.putExtra("ISSUEDATE", issueDate);
		// NEW_TASK is added so the web page opens in a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/*
	 * Check and handle subscription entitlement updating
	 */
	@Override
	public void googleSubscriptionPayloadSentSuccess() {
		// A logged-in user goes on to the entitlements flow, whose callbacks dismiss the dialog.
		// Otherwise the dialog is dismissed here and the user is sent to account linking.
		if (PreferenceUtil.isLoggedIn(this)) {
			SubscriptionEntitlementsFlowManager.getInstance(this).startEntitlementsFlow(getApplicationContext());
		} else {
			// The flag is cleared first so onPostResume does not show the dialog again.
			mShowProgressonResume = false;
			progressSubDialog.dismissLoadingDialog();
			startActivity(new Intent(this, GoogleLinkingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	@Override
	public void googleSubscriptionPayloadSentFailure() {
		// Dismiss our dialog
		mShowProgressonResume = false;
		progressSubDialog.dismissLoadingDialog();
		// redirect to library
		startActivity(Library.createIntent());
	}

	/*
	 * Manage the callbacks for the subscriptionEntitlementsFlowManager
	 */
	@Override
	public void entitlementsSetSuccessfully() {
		mShowProgressonResume = false;
		progressSubDialog.dismissLoadingDialog();
		LinkingBenefitsDialog linkingBenefits = new LinkingBenefitsDialog();
		// The dialog is not cancelable, so the user must use its own controls to close it.
		linkingBenefits.setCancelable(false);
		linkingBenefits.show(getFragmentManager(), "dialog");
	}

	@Override
	public void entitlementsSetFailure() {
		mShowProgressonResume = false;
		progressSubDialog.dismissLoadingDialog();
		Toast.makeText(this, R.string.subscriptions_setting_entitlements_failure, Toast.LENGTH_LONG).show();
		startActivity(Library.createIntent());
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The flag is static, so it is shared by every subclass instance and can show the dialog
		// in whichever activity resumes next.
		if (mShowProgressonResume) {
			progressSubDialog.showLoadingDialog(R.string.subsribe_entitlements_dialog);
		}
	}

}

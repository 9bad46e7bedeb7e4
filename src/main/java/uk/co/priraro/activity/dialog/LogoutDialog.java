/*
 * Asks the user to confirm logout and, on yes, logs out through AccountUtils. Without a stored
 * Google subscription payload, it goes straight to the Library screen. With one, it parses the
 * payload into a Purchase, starts the service intent from Intents.getAuthorized with the
 * purchase's order id, and shows a blocking progress dialog until the service's ResultReceiver
 * answers. That answer sets the subscriber flag, drops access when the user is not a subscriber,
 * restarts the Library and hides the progress dialog. The confirmation message depends on whether
 * a payload exists and on isOnline.
 */
package uk.co.priraro.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.mutualmobile.androidshared.utils.MMLogger;

import org.json.JSONException;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.api.Intents;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.billing.Purchase;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.SubscriberTypeEnum;

public class LogoutDialog extends DialogFragment {
    /**
     * Defaults to true, so the no-argument constructor shows the online message.
     */
    private boolean isOnline = true;
    /**
     * Created after the service starts and cleared by the result receiver. The receiver's Handler
     * is made on the click thread, so both run on that thread.
     */
    private ProgressDialog progressDialog;

    public LogoutDialog(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public LogoutDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = buildDialog();
        return builder.create();
    }

    private final DialogInterface.OnClickListener logout = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            startLogOut();
        }
    };

    private void startLogOut() {

        // Local logout runs first, whichever path follows.
        AccountUtils.Logout(getActivity());

        if (PreferenceUtil.getGoogleSubscriptionPayLoad(getActivity()) == null) {
            startActivity(Library.createIntent());

        } else {
            try {
                // Parsing can throw JSONException, caught below. In that case the error is logged,
                // and neither the service call nor the progress dialog happens.
                Purchase googlePurchase = new Purchase("subs", PreferenceUtil.getGoogleSubscriptionPayLoad(getActivity()),"");

                String google_transaction_id = googlePurchase.getOrderId();

                // Captured up front, and the receiver uses it, not the fragment's activity, to
                // start the Library and send the broadcast.
                final SubscriberManager appContext = (SubscriberManager) getActivity().getApplicationContext();
                // Empty strings go in for the first two values and false for the flag, and only
                // the order id comes from the purchase.
                Intent reauthIntent = Intents.getAuthorized(getActivity(), "", "", google_transaction_id, false, new ResultReceiver(new Handler()) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Starts false, so the user ends up marked as a subscriber only when the
                        // result code is 1 and the response is true.
                        boolean isSub = false;
                        switch (resultCode) {
                            case 1:
                                String response = resultData.getString("response");
                                // Any response other than true or false also leaves isSub false.
                                if (response.equalsIgnoreCase("true")) {
                                    isSub = true;
                                } else if (response.equalsIgnoreCase("false")) {
                                    isSub = false;
                                }
                                break;
                            case 0:
                            case 2:
                                break;
                            default:
                                Log.e("can not check login status");
                                break;
                        }
                        appContext.setSubscriber(isSub);
                        // A non-subscriber is set to the free access level, and the
                        // LOG_IN_HAPPENED broadcast is sent.
                        if (!isSub) {
                            PreferenceUtil
                                    .setSubscriptionAccessLevel(appContext, SubscriberTypeEnum.NO_ACCESS_FREE.getAccessLevel());
                            appContext.sendBroadcast(new Intent("uk.co.priraro.actions.LOG_IN_HAPPENED"));
                        }

                        Intent mintent = Library.createIntent();
                        // NEW_TASK is needed because the start comes from the application context,
                        // not from an activity.
                        mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(mintent);

                        // The check covers a progress dialog that was never shown or is already
                        // dismissed.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        super.onReceiveResult(resultCode, resultData);
                    }
                });
                getActivity().startService(reauthIntent);

                // Shown after the service is started, and it is not cancelable, so it stays until
                // the receiver dismisses it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getActivity().getApplicationContext().getText(R.string.logging_out));
                progressDialog.show();
            } catch (JSONException e) {
                MMLogger.logError(this.getClass().getSimpleName(),
                        "JSON Parsing of sub payload failed", e);
            }

        }
    }

    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.logout_dialog_title);

        // Same payload check as in startLogOut, so the message matches the logout path that will
        // run. isOnline only affects the message when there is no payload.
        if (PreferenceUtil.getGoogleSubscriptionPayLoad(getActivity()) == null) {
            if (isOnline) {
                builder.setMessage(R.string.logout_dialog_message);
            } else {

                builder.setMessage(R.string.logout_offline_dialog_message);
            }
        } else {
            builder.setMessage(R.string.logout_dialog_google_message);
        }

        builder.setPositiveButton(R.string.logout_dialog_yes, logout);
        // A null listener means "no" only closes the dialog.
        builder.setNegativeButton(R.string.logout_dialog_no, null);
        return builder;
    }


}

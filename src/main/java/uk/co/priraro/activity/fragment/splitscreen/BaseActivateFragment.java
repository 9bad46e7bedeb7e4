/*
 * Base screen for entering a CRN and activating a subscription with it. A click on the activate
 * button goes to a subclass hook, which can call startCRNActivationProcess. There, a non-blank
 * trimmed CRN shows a loading dialog and starts a service call, while a blank one shows the inline
 * warning. The service's answer arrives as a broadcast on ACTION_CRN_RESULT. It is caught by
 * crnCallReceiver only between onResume and onPause, which dismisses the dialog and then grants
 * access, shows the warning or shows an error. The warning's visibility survives recreation
 * through the saved-instance bundle.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.dialog.ConfirmationDialogWithFragmentCallback;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.activity.fragment.splitscreen.views.ValidationView;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.ServiceCallResultBroadcastReceiver;
import uk.co.priraro.api.ServiceCallResultReceiver;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.LinkSpanUtil;

public abstract class BaseActivateFragment extends EconomistFragment implements View.OnClickListener,
        ConfirmationDialogWithFragmentCallback.ConfirmationDialogFragmentCallback, ValidationView {

    /**
     * Built in onAttach so it is set before any click or service result can use it; subclasses
     * share the same instance.
     */
    protected DialogManager dialogManager;

    /**
     * Inline warning for blank or rejected details; it stays null until onCreateView runs, which
     * is why the saved-state methods check it.
     */
    private View warning;

    private static final String WARNING_VISIBILITY = "warning_visibility";

    /**
     * Opens Library and finishes the host activity, so going back does not return to this screen.
     */
    @Override
    public void onConfirmationButtonClick() {
        Intent library = Library.createIntent();
        getActivity().startActivity(library);
        getActivity().finish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Uses the inherited context; creating it here means both the click path and
        // crnCallReceiver find it set.
        dialogManager = new DialogManager(context, getFragmentManager(), getActivityFragmentStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activate, container, false);
        warning = rootView.findViewById(R.id.activate_warning);
        rootView.findViewById(R.id.activate_crn_howto).setOnClickListener(this);
        rootView.findViewById(R.id.activate_btn).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has returned, so getView() is available for the link lookup.
        setupCRNLink();
        restoreWarningVisibility(savedInstanceState);
    }

    private void setupCRNLink() {
        final TextView howToFindCrn = (TextView) getView().findViewById(R.id.activate_crn_howto);
        // The link text is built with this fragment as listener, so a tap reaches onClick with the
        // activate_crn_howto id; LinkMovementMethod is what makes the spans respond to taps.
        howToFindCrn.setText(LinkSpanUtil.configure(context, R.string.activate_crn_howto, this));
        howToFindCrn.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void restoreWarningVisibility(Bundle savedInstanceState) {
        if ((savedInstanceState != null) && (warning != null)) {
            // A missing key falls back to GONE, which hides the warning when nothing was saved for
            // it.
            int previousVisibility = savedInstanceState.getInt(WARNING_VISIBILITY, View.GONE);
            warning.setVisibility(previousVisibility);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter crnResultFilter = new IntentFilter(ACTION_CRN_RESULT);
        // Must stay paired with the unregister in onPause; unregistering a receiver that is not
        // registered throws IllegalArgumentException, and results broadcast while paused are not
        // seen here.
        context.registerReceiver(crnCallReceiver, crnResultFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(crnCallReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (warning != null) {
            // Stores the raw View constant (VISIBLE or GONE) that restoreWarningVisibility reads
            // back.
            outState.putInt(WARNING_VISIBILITY, warning.getVisibility());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activate_crn_howto:
                notifyParent("uk.co.priraro.actions.fragments.FIND_CRN");
                break;
            case R.id.activate_btn:
                onActivationButtonClicked();
                break;
        }

    }

    /**
     * Called for activate_btn clicks; subclasses decide the action and may call
     * startCRNActivationProcess from here.
     */
    protected abstract void onActivationButtonClicked();

    protected void startCRNActivationProcess() {
        if (isCRNValid()) {
            // Clears any earlier warning before the call, so only the new result can show it
            // again.
            hideInvalidDetailsWarning();
            dialogManager.showLoadingDialog();
            startCRNActivationCall();
        } else {
            showInvalidDetailsWarning();
        }
    }

    private boolean isCRNValid() {
        String crn = getCRN();
        // getCRN trims first, so input of only spaces, e.g. "   ", becomes "" with length 0 and
        // counts as invalid.
        return (crn.length() > 0);
    }

    private String getCRN() {
        // Looked up on the host activity rather than on this fragment's own view.
        EditText crnField = (EditText) getActivity().findViewById(R.id.activate_crn_field);
        return crnField.getText().toString().trim();
    }

    private void startCRNActivationCall() {
        // Tagged with ACTION_CRN_RESULT, the action crnCallReceiver filters on, which links the
        // service's answer back to this fragment.
        ResultReceiver receiver = new ServiceCallResultReceiver(context, ACTION_CRN_RESULT);
        // getCRN is read again, so the value sent is the field's text at the moment of the call.
        Intent crnActivationCall = Intents.activateCRN(context, getCRN(), receiver);
        context.startService(crnActivationCall);
    }

    private static final String ACTION_CRN_RESULT = "uk.co.priraro.action.receiver.result.CRN";

    public final BroadcastReceiver crnCallReceiver = new ServiceCallResultBroadcastReceiver() {

        @Override
        protected void onReceive(Intent intent, int resultCode, Bundle resultData) {
            // Dismissed before branching, so every result code, including unexpected ones, clears
            // the loading dialog.
            dialogManager.dismissLoadingDialog();
            // 1: activation accepted, 0: details rejected, anything else: unknown error
            if (resultCode == 1) {
                // Access is granted before the success dialog appears.
                giveUserFullAccess();
                Analytics.track().eventActivateSubscriptionSuccessful(getActivity());
                dialogManager.showCRNActivationSuccessful(getId());
            } else if (resultCode == 0) {
                showInvalidDetailsWarning();
            } else {
                dialogManager.showUnknownError();
            }
        }

        // Requires the inherited context to implement SubscriberManager; otherwise the cast throws
        // ClassCastException.
        private void giveUserFullAccess() {
            ((SubscriberManager) context).setSubscriber(true);
        }

    };

    @Override
    public void showInvalidDetailsWarning() {
        warning.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideInvalidDetailsWarning() {
        warning.setVisibility(View.GONE);
    }

}

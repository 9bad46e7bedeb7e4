/*
 * Base fragment that keeps the application context from the moment it is attached. It uses that
 * context to send broadcasts, and it casts the host activity to
 * DialogManager.ActivityFragmentStatus.
 */
package uk.co.priraro.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;

import uk.co.priraro.activity.dialog.DialogManager;

public class EconomistFragment extends Fragment {

    protected Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity; subclasses can use it from onAttach
        // onward.
        context = getActivity().getApplicationContext();
    }

    protected void notifyParent(String action) {
        // Sends a broadcast with only the given action and no extras.
        context.sendBroadcast(new Intent(action));
    }

    protected DialogManager.ActivityFragmentStatus getActivityFragmentStatus() {
        // The host activity must implement ActivityFragmentStatus, or this cast throws
        // ClassCastException.
        return (DialogManager.ActivityFragmentStatus) getActivity();
    }

}

/*
 * Removes a given fragment as soon as any touch reaches the view this listener is set on, without
 * consuming the touch.
 */
package uk.co.priraro.activity.fragment.helpers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

public class FragmentOnTouchDismisser implements View.OnTouchListener {

    private final Fragment fragment;

    public FragmentOnTouchDismisser(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        FragmentManager manager = fragment.getFragmentManager();
        // A null manager means the fragment is not attached, so there is nothing to remove.
        if (manager == null) {
            return false;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        // Returning false lets the view and its parents go on handling the event.
        return false;
    }
}

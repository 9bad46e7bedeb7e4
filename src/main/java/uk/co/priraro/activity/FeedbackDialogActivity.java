package uk.co.priraro.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import uk.co.priraro.activity.fragment.splitscreen.ContactFragment;

/**
 * Small window with the contact addresses, opened from the feedback form and from the
 * customer-reference-number help. A tap outside closes it.
 */
public class FeedbackDialogActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        // On recreation the fragment manager restores the contacts itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactFragment()).commit();
        }
    }
}

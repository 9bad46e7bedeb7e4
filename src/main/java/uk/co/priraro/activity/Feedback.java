package uk.co.priraro.activity;

import android.os.Bundle;

import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.activity.fragment.FeedbackFragment;

/**
 * Hosts the feedback form.
 */
public class Feedback extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the form itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FeedbackFragment()).commit();
        }
    }
}

/*
 * Checks where the Feedback screen sends mail. With the NA region and the technical-support
 * option, the SENDTO intent goes to that region's support address and carries the typed text. With
 * the feedback option it goes to the feedback_address string.
 */
package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedbackEmailTest {

    @Test
    public void supportMailGoesToTheRegionsAddressAndFeedbackToTheGeneralOne() throws Exception {
        Application app = AppHost.start();
        // The region is set before the activity is built, so the screen takes its support address
        // from it.
        PreferenceUtil.setRegion(app, Region.NA);
        Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent(app, Feedback.class)).setup().get();
        ((EditText) feedback.findViewById(R.id.editTextFeedback)).setText("Hello");

        ((RadioButton) feedback.findViewById(R.id.technicalSupportRadioButton)).performClick();
        // Each submit starts one mail activity, and getNextStartedActivity takes them in order, so
        // the check below reads the intent of the second submit.
        feedback.findViewById(R.id.content_button_submit).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:na@example.com", mail.getDataString());
        // Only the start of the body is fixed here: the typed text followed by a space.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello "));

        ((RadioButton) feedback.findViewById(R.id.feedbackRadioButton)).performClick();
        feedback.findViewById(R.id.content_button_submit).performClick();
        assertEquals("mailto:" + app.getString(R.string.feedback_address), shadowOf(app).getNextStartedActivity().getDataString());
    }
}

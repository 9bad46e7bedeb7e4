/*
 * Shows the subscription pitch screen: onCreate fills the text view with subscription text from
 * AppSettings, italicising each occurrence of a fixed publication name, and takes the button label
 * from AppSettings too. Tapping subscribe opens the subscription web activity from the application
 * context and logs an analytics event; createIntent builds the intent that opens this screen.
 */
package uk.co.priraro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;

import uk.co.priraro.R;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.ActivityHelper;
import uk.co.priraro.util.AppSettings;
import uk.co.priraro.view.EcoRegularText;

public class AboutSubscription
        extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_about_subscription);
        // The theme is applied after setContentView, using the light or dark choice stored in
        // AppSettings.
        ActivityHelper.applyTheme(this, AppSettings.isLightTheme(this));

        EcoRegularText text = (EcoRegularText) findViewById(R.id.subscription_text);
        text.setText(buildSubscriptionText());

        Button button = (Button) findViewById(R.id.subscription_button);
        button.setText(AppSettings.getSubscribeButtonLabel(this));
    }

    /**
     * From the text, find the publication name and make it italic.
     */
    private SpannableString buildSubscriptionText() {
        String text = AppSettings.getSubscriptionText(this);
        SpannableString spannable = new SpannableString(text);

        // match the publication name
        String toMatch = "Northwind Review";
        int index = 0;
        // Each pass finds the next occurrence at or after index and italicises it, and indexOf
        // returning -1 ends the loop. For example, a 16-character name found at 0 gets a span from
        // 0 to 16, and the search resumes at 17.
        while (index < text.length()) {
            index = text.indexOf(toMatch, index);
            if (index == -1) {
                break;
            }
            int matchEnd = index + toMatch.length();
            spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                    index, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // the next search starts one character past the match
            index = matchEnd + 1;
        }

        return spannable;
    }

    /**
     * Launches the web activity for subscribing.
     */
    public void onSubscribeClick(View view) {
        Intent i = WebActivity.getSubscriptionIntent(getApplicationContext());
        // The application context is not an Activity, so the new-task flag is needed to start from
        // it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
        overridePendingTransition(R.anim.entry_slide_in_right, R.anim.entry_slide_out_left);
        Analytics.getInstance().eventSubscribeBtn(getApplicationContext(), null);
    }

    public static final Intent createIntent(Context context) {
        return new Intent(context, AboutSubscription.class);
    }
}

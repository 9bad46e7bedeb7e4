/*
 * Builds a vertical form in code with a heading, an email field, OK and Cancel. OK runs submit,
 * which keeps the screen open on an empty entry. Cancel reports the skip and closes.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

/**
 * Asks for the user's email address, with the "Title" of the config's "Capture User Details" as
 * its heading. A given address is stored and passed to analytics as a custom user property;
 * cancelling is tracked as skipped.
 */
public class UserDetailsViewController extends AppCompatViewController
{
    /**
     * Package-visible so other classes here can read the stored address.
     */
    static final String emailKey = "PPUserDetailsEmail";

    private EditText emailField;

    @Override
    public void init()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(PPConfig.sharedConfig().userDetails().stringForKey("Title"));
        layout.addView(title);

        emailField = new EditText(this);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefilled with the address stored by an earlier submit.
        emailField.setText(new UserDefaults().stringForKey(emailKey));
        layout.addView(emailField);

        Button ok = new Button(this);
        ok.setText(R.string.pugpig_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        layout.addView(ok);

        Button cancel = new Button(this);
        cancel.setText(R.string.pugpig_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported before finish so the skip is counted even though the screen closes.
                KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    private void submit()
    {
        // Trimmed, so an entry of only spaces counts as empty.
        String email = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(email))
        {
            // No message is shown; focus returning to the field is the only feedback.
            emailField.requestFocus();
            return;
        }
        UserDefaults preferences = new UserDefaults();
        // Saved locally before analytics is told, so the field is prefilled next time.
        preferences.setObject(email, emailKey);
        preferences.synchronize();

        // Sent under the property name "email".
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(Dictionary.withObject(email, "email"));
        KGAnalyticsManager.sharedInstance().trackUserDataCapture();
        finish();
    }
}

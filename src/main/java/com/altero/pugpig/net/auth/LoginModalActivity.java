/*
 * Activity that shows a single login fragment in a modal layout with a tinted close icon. init
 * chooses the fragment by the index passed in the launching intent and places it in the modal
 * container. The close icon and the back key both finish the activity.
 */
package com.altero.pugpig.net.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class LoginModalActivity extends AppCompatViewController {

    /**
     * Intent extra holding the login index; if it is absent, init uses 0.
     */
    public static final String AUTH_LOGIN_INDEX = "AUTH_LOGIN_INDEX";

    /**
     * Close the screen
     */
    private void dismiss(final View view) {
        finish();
    }

    @Override
    public void init() {
        super.init();
        // The index fills the fragment key, so index 2 requests "account_existing_subscribers:2".
        int index = getIntent().getIntExtra(AUTH_LOGIN_INDEX, 0);
        final Fragment loginFragment = FragmentHelper.createFragment(StringUtils.machineFormat("account_existing_subscribers:%d",index));
        // replace swaps out any fragment already in modal_login_fragment instead of stacking a
        // second one on top.
        getSupportFragmentManager().beginTransaction().replace(R.id.modal_login_fragment, loginFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the superclass handling, so back always closes the modal even if the
        // superclass only popped a fragment.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_login_modal);

        // Dismiss icon
        final ImageView dismiss = findViewById(R.id.dismiss_modal);

        // Tints the close icon with the theme's Settings.IconColor, or black when the theme has
        // none.
        PPTheme.setIconForegroundColor(dismiss, PPTheme.currentTheme().colorForKey("Settings.IconColor", Color.BLACK));
        dismiss.setOnClickListener((view) -> dismiss(view));
    }
}

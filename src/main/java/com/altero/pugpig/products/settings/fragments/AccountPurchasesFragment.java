/*
 * Builds the Purchases section of the settings screen and keeps it in step with the store's
 * subscription state. init inflates the layout, fills each view with localized, themed text, wires
 * the subscribe button, then calls updateViewForAuthState once. That method reads the current
 * subscription message and purchase availability from the shared purchases manager and shows or
 * hides each view. Between onStart and onStop the fragment observes the auth-change notification,
 * so the same visibility pass can rerun when authentication changes.
 */
package com.altero.pugpig.products.settings.fragments;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

/**
 * This Fragment represents the 'Purchases' inside the Settings View.
 * It is using account_inapp_purchases XML layout.
 * 
 * It presents the following: 
 * - Currently active subscription (if applicable)
 * - 'Subscribe' button (if applicable)
 * 
 */
public class AccountPurchasesFragment extends BaseFragment {

    /**
     * The theme is read once, when the fragment is constructed, and every styling call in init
     * uses that instance.
     */
    final PPTheme theme = PPTheme.currentTheme();

    private void onAuthChanged(Notification n) {
        updateViewForAuthState();
    }

    private void updateViewForAuthState() {
        purchasesCopy.setText(PPPurchasesManager.sharedManager().storeSubscriptionMessage());
        // The title is shown only when both it and the subscription message have text, so an empty
        // store message hides the whole purchases block even though init set the title.
        purchasesTitle.setVisibility(!TextUtils.isEmpty(purchasesTitle.getText()) && !TextUtils.isEmpty(purchasesCopy.getText()) ? View.VISIBLE : View.GONE);
        purchasesCopy.setVisibility(!TextUtils.isEmpty(purchasesCopy.getText()) ? View.VISIBLE : View.GONE);

        boolean canPurchase = PPPurchasesManager.sharedManager().canBuySubscription();

        // Each buy view needs two conditions: the manager allows a purchase, and the view has
        // text. For example, the footnote's default localized string is empty, so it stays hidden
        // even when canPurchase is true unless a localization supplies footnote text.
        buyTitle.setVisibility(canPurchase && !TextUtils.isEmpty(buyTitle.getText()) ? View.VISIBLE : View.GONE);
        buyCopy.setVisibility(canPurchase && !TextUtils.isEmpty(buyCopy.getText()) ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(canPurchase && !TextUtils.isEmpty(buyButton.getText()) ? View.VISIBLE : View.GONE);
        buyFootnote.setVisibility(canPurchase &&!TextUtils.isEmpty(buyFootnote.getText()) ? View.VISIBLE : View.GONE);
    }

    // Views
    TextView purchasesTitle;
    TextView purchasesCopy;

    TextView buyTitle;
    TextView buyCopy;
    Button buyButton;
    TextView buyFootnote;

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        // Passing false for attachToRoot inflates the layout without adding it to the container;
        // the caller receives the root through the return value.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);

        purchasesTitle = (TextView) rootView.findViewById(R.id.settings_purchases_title);
        purchasesCopy = (TextView) rootView.findViewById(R.id.settings_purchases_copy);
        buyTitle = (TextView) rootView.findViewById(R.id.settings_buy_title);
        buyCopy = (TextView) rootView.findViewById(R.id.pugpig_copy_settings_subscribe);
        buyButton = (Button) rootView.findViewById(R.id.settings_buy_button);
        buyFootnote = (TextView) rootView.findViewById(R.id.pugpig_copy_settings_subscribe_footnote);

        // The background colour is passed into the styling calls, and they all use the same
        // Settings.BackgroundColor value.
        int backgroundColor = theme.colorForKey("Settings.BackgroundColor");

        String purchasesTitleCopy = StringUtils.getLocalizedString("pugpig_title_settings_purchases", "Your Purchases");
        // When the localized title is empty, the view keeps the text from the layout, and the
        // visibility check in updateViewForAuthState then tests that text instead.
        if (!TextUtils.isEmpty(purchasesTitleCopy)) {
            purchasesTitle.setText(purchasesTitleCopy);
            theme.styleTextViewWithName(purchasesTitle, "Settings.Title", 16.0F, backgroundColor);
        }
        
        theme.styleTextViewWithName(purchasesCopy, "Settings", 16.0F, backgroundColor);

        String buyTitleCopy = StringUtils.getLocalizedString("pugpig_title_settings_subscribe", "Subscriptions");
        if (!TextUtils.isEmpty(buyTitleCopy)) {
            PPStringUtils.setHTML(buyTitle, buyTitleCopy);
            theme.styleTextViewWithName(buyTitle, "Settings.Title", 16.0F, backgroundColor);
        }

        // Copy strings for the title, body and button go through setHTML, so they may carry
        // markup. The purchases title and footnote are set as plain text.
        String buyCopyCopy = StringUtils.getLocalizedString("pugpig_copy_settings_subscribe", "You can purchase an autorenewable subscription directly from the store. This will give you access to all past content as well as every new issue.");
        if (!TextUtils.isEmpty(buyCopyCopy)) {
            PPStringUtils.setHTML(buyCopy, buyCopyCopy);
            theme.styleTextViewWithName(buyCopy, "Settings");
        }

        String buyButtonCopy = StringUtils.getLocalizedString("pugpig_button_settings_subscribe", "Subscribe");
        if (!TextUtils.isEmpty(buyButtonCopy)) {
            PPStringUtils.setHTML(buyButton, buyButtonCopy);
            theme.styleButtonWithName(buyButton, "Settings.SubscribeButton", backgroundColor);

            // The click listener is attached only when the button copy is non-empty. A click
            // starts the purchase through the shared manager.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PPPurchasesManager.sharedManager().buySubscription();
                }
            });
        }

        String buyFootnoteCopy = StringUtils.getLocalizedString("pugpig_copy_settings_subscribe_footnote", "");
        if (!TextUtils.isEmpty(buyFootnoteCopy)) {
            buyFootnote.setText(buyFootnoteCopy);
            theme.styleTextViewWithName(buyFootnote, "Settings");
        }

        // Initial update of the view
        updateViewForAuthState();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration passes the name of updateViewForAuthState for the auth-change notification.
        // It is paired with removal in onStop, so the fragment only observes while it is started.
        NotificationCenter.addObserver(this, "updateViewForAuthState", "KGAuthChangeNotification", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}

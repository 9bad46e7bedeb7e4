/*
 * Builds a full-screen popup that offers every subscription the purchases manager reports, with
 * colours and text styles taken from the current theme. Factory, when run, reads the subscription
 * list, inflates the modal layout against the top view controller and shows the popup centred over
 * that controller's view. The constructor fills in a title and subtitle, an optional login
 * section, optional terms text, a cancel button and one inflated row per subscription, each row
 * wired to buy its SKU. Every control dismisses the popup first, and the single dismiss listener
 * then records the cancelled marker in analytics whichever control closed it.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class SubscriptionModalPopup extends PopupWindow
{
    /**
     * Value handed to analytics by the dismiss listener each time the popup closes.
     */
    private static final String PPSubscriptionCancelled = "com.altero.ppsubscriptioncancelled";

    /**
     * Creates and shows a popup each time it runs; showing a PopupWindow touches views, so this
     * has to run on the UI thread.
     */
    static public class Factory implements Runnable
    {
        @Override
        public void run()
        {
            // The list is read once here, so a popup already on screen does not change if the
            // available subscriptions change later.
            ArrayList<KGMultipleStoreSubscription> subscriptions = PPPurchasesManager.sharedManager().availableSubscriptions();
            ViewController viewController = Application.topViewController();
            LayoutInflater inflater = LayoutInflater.from(viewController.getContext());
            // Inflated with no parent, so the popup's size comes from the MATCH_PARENT values
            // passed to the constructor rather than from the layout root.
            View contentView = inflater.inflate(R.layout.subscription_modal, null);
            SubscriptionModalPopup popup = new SubscriptionModalPopup(viewController.getContext(), contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, subscriptions);
            // Together with the non-null background set in the constructor, these let touches
            // outside the content and the back key dismiss the popup.
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.showAtLocation(viewController.view(), android.view.Gravity.CENTER, 0, 0);
        }
    }

    public SubscriptionModalPopup(Context context, View contentView, int width, int height, ArrayList<KGMultipleStoreSubscription> subscriptions)
    {
        // The final true makes the popup focusable from the start, so it receives key events.
        super(contentView, width, height, true);

        // A transparent drawable keeps the layout's own colours visible while still giving the
        // PopupWindow a background, which it needs to handle outside touches and back-key
        // dismissal.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        PPTheme theme = PPTheme.currentTheme();

        int backgroundColor = theme.colorForKey("Subscriptions.BackgroundColor");
        int borderColor = theme.colorForKey("Subscriptions.BorderColor");

        // The full-screen "outside" view closes the popup when tapped, since a MATCH_PARENT popup
        // leaves no real outside area to touch.
        View outside = contentView.findViewById(R.id.outside);
        outside.setOnClickListener(v -> dismissOnOutsideClick(v));

        View modal = contentView.findViewById(R.id.modal);
        // NO_COLOR_PROVIDED marks a colour that the theme does not define
        if (borderColor == ColorUtils.NO_COLOR_PROVIDED) {
            modal.setBackgroundColor(backgroundColor);
        } else {
            Drawable insetDrawableToSet;
            {
                // Both values are theme floats in dp, defaulting to 2 and 10, and are converted to
                // pixels; with the defaults, a 2dp stroke is drawn 10dp in from the modal's edge,
                // after the casts below drop any fractional pixel.
                float borderWidth = PPTheme.dpToPixels(theme.floatForKey("Subscriptions.BorderWidth", 2));
                float borderInset = PPTheme.dpToPixels(theme.floatForKey("Subscriptions.BorderInset", 10));

                ShapeDrawable borderDrawable = new ShapeDrawable(new RectShape());
                borderDrawable.setPadding((int) borderInset, (int) borderInset, (int) borderInset, (int) borderInset);
                borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
                borderDrawable.getPaint().setStrokeWidth(borderWidth);
                borderDrawable.getPaint().setColor(borderColor);

                // Shrinking the stroked rectangle by the inset on every side keeps the border
                // inside the coloured fill instead of on the view's outer edge.
                InsetDrawable insetDrawable = new InsetDrawable(borderDrawable, (int) borderInset);

                ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);

                insetDrawableToSet = insetDrawable;
                // Layer order matters: the colour fill is drawn first and the border on top of it.
                LayerDrawable layer = new LayerDrawable(new Drawable[] { backgroundDrawable, insetDrawableToSet});

                modal.setBackground(layer);
            }
        }

        TextView titleView = (TextView) contentView.findViewById(R.id.subscription_title);
        titleView.setText(StringUtils.getLocalizedString("pugpig_alert_title_subscription", "Buy Subscription"));
        theme.styleTextViewWithName(titleView, "Subscriptions.Title", 16, backgroundColor);

        TextView subtitleView = (TextView) contentView.findViewById(R.id.subscription_subtitle);
        PPStringUtils.setHTML(subtitleView, StringUtils.getLocalizedString("pugpig_copy_subscription_buy", "Purchase a subscription and get access immediately."));
        theme.styleTextViewWithName(subtitleView, "Subscriptions");

        TextView subscriberTitleView = (TextView) contentView.findViewById(R.id.subscriber_title);
        TextView subscriberSubtitleView = (TextView) contentView.findViewById(R.id.subscriber_subtitle);
        Button loginButton = (Button) contentView.findViewById(R.id.login_button);
        // The login title, text and button appear only when the manager says login is possible;
        // otherwise all three are set to GONE so they take up no space.
        if (PPPurchasesManager.sharedManager().canLogin())
        {
            subscriberTitleView.setText(StringUtils.getLocalizedString("pugpig_title_subscription_alreadysubscribed", "Already a subscriber?"));
            theme.styleTextViewWithName(subscriberTitleView, "Subscriptions.Title", 16, backgroundColor);

            subscriberSubtitleView.setText(StringUtils.getLocalizedString("pugpig_copy_subscription_alreadysubscribed", "Log in using your existing account."));
            theme.styleTextViewWithName(subscriberSubtitleView, "Subscriptions");

            loginButton.setText(StringUtils.getLocalizedString("pugpig_button_subscription_login", "Log in"));
            theme.styleButtonWithName(loginButton, "Subscriptions.LoginButton", backgroundColor);
            loginButton.setOnClickListener(v -> onLoginClick(v));
        }
        else
        {
            subscriberTitleView.setVisibility(View.GONE);
            subscriberSubtitleView.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        }

        TextView tcsView = (TextView) contentView.findViewById(R.id.terms_and_conditions);

        // The fallback is null, so terms text is shown only when a localised string exists; a
        // missing or empty string hides the view.
        String tcs = StringUtils.getLocalizedString("pugpig_copy_subscription_tcs", null);
        if (!TextUtils.isEmpty(tcs))
        {
            PPStringUtils.setHTML(tcsView, tcs);
            theme.styleTextViewWithName(tcsView, "Subscriptions");
        }
        else
        {
            tcsView.setVisibility(View.GONE);
        }

        Button dismissButton = (Button) contentView.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(v -> onDismissClick(v));
        dismissButton.setText(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"));
        theme.styleButtonWithName(dismissButton, "Subscriptions.CancelButton", backgroundColor);

        LinearLayout subsContainer = (LinearLayout) contentView.findViewById(R.id.products_container);

        // This may be NO_COLOR_PROVIDED; rows then keep their layout background, although the
        // value is still passed to the styling calls below.
        int backgroundForSubscriptionCell = theme.colorForKey("Subscriptions.SubscribeOptionBackground");

        // An empty list leaves the container empty while the title, login and cancel parts still
        // show.
        for (KGMultipleStoreSubscription subscription : subscriptions)
        {
            View subContentView = LayoutInflater.from(context).inflate(R.layout.subscription_modal_product, null);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 10dp bottom margin spaces consecutive rows.
            lp.setMargins(0, 0, 0, (int) PPTheme.dpToPixels(10));
            subContentView.setLayoutParams(lp);

            if (backgroundForSubscriptionCell != ColorUtils.NO_COLOR_PROVIDED) {
                subContentView.setBackgroundColor(backgroundForSubscriptionCell);
            }

            TextView subTitle = (TextView) subContentView.findViewById(R.id.product_title);
            subTitle.setText(subscription.description);
            theme.styleTextViewWithName(subTitle, "Subscriptions.SubscribeTitle", 16, backgroundForSubscriptionCell);

            Button subButton = (Button) subContentView.findViewById(R.id.product_button);
            subButton.setText(PPPurchasesManager.sharedManager().priceStringForSubscription(subscription.sku));
            theme.styleButtonWithName(subButton, "Subscriptions.SubscribeButton", backgroundForSubscriptionCell);
            // The lambda captures this iteration's subscription, so each button buys its own SKU.
            subButton.setOnClickListener(v -> onSubscribeClick(subscription, v));

            // The notes view is filled and styled only for a non-empty offer description;
            // otherwise it keeps whatever the row layout defines.
            String offerDescription = PPPurchasesManager.sharedManager().offerDescriptionFromSku(subscription.sku);
            if (!TextUtils.isEmpty(offerDescription)) {
                TextView offerDesc = (TextView) subContentView.findViewById(R.id.product_notes);
                offerDesc.setText(offerDescription);
                theme.styleTextViewWithName(offerDesc, "Subscriptions.SubscribeNotes", 14, backgroundForSubscriptionCell);
            }

            subsContainer.addView(subContentView);
        }

        setOnDismissListener(() -> {
            KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(PPSubscriptionCancelled);
        });

    }

    private void dismissOnOutsideClick(View v)
    {
        dismiss();
    }

    /**
     * Dismissal happens before routing, so the dismiss listener's analytics call runs before the
     * login URI is handled.
     */
    private void onLoginClick(View view)
    {
        dismiss();

        AppDelegate delegate = (AppDelegate) Application.delegate();
        delegate.routeInternalAppUri(Uri.parse("pugpig://login"));
    }

    private void onDismissClick(View v)
    {
        dismiss();
    }

    /**
     * Because dismiss() runs first, the cancelled analytics event is recorded before the purchase
     * for this SKU starts.
     */
    private void onSubscribeClick(KGMultipleStoreSubscription subscription, View v)
    {
        dismiss();
        PPPurchasesManager.sharedManager().buySubscription(subscription.sku);
    }

}

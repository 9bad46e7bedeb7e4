/*
 * Builds the whole paywall in its constructor as a vertical stack of a header label, a message
 * label and a subscribe button. Each child is placed and styled from the current theme. The view
 * keeps no state after construction, so the button's visibility is decided only once.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.StringUtils;

/**
 * The paywall over locked content: a header, a message and a subscribe button, styled by the
 * Paywall.* theme keys. It starts hidden. It only shows the offer; the button starts the store's
 * subscription purchase, which alone can unlock content.
 */
public class PaywallView extends LinearLayout {

    public PaywallView(Context context) {
        super(context);
        PPTheme theme = PPTheme.currentTheme();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(theme.colorForKey("Paywall.BackgroundColor"));
        // One padding value, 16 scaled to display density, is used for the whole view, all four
        // sides of the header, and the top and bottom of the message.
        int padding = (int) theme.scaleToDisplayDensity(16.0f);
        setPadding(padding, padding, padding, padding);
        // Touches stop here, so the content under the paywall cannot be used.
        setClickable(true);

        Label header = new Label(context);
        header.setText(StringUtils.getLocalizedString("pugpig_alert_title_subscription", "Buy Subscription"));
        header.setGravity(Gravity.CENTER);
        header.setPadding(padding, padding, padding, padding);
        theme.styleLabelWithName(header, "Paywall.Header", 20.0f, theme.colorForKey("Paywall.Header.BackgroundColor"));
        // The header's background key is also passed to the styler. The explicit
        // setBackgroundColor afterwards fixes the header's fill whatever the styler did with that
        // key.
        header.setBackgroundColor(theme.colorForKey("Paywall.Header.BackgroundColor"));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Label message = new Label(context);
        message.setText(StringUtils.getLocalizedString("pugpig_copy_subscription_buy", "Purchase a subscription and get access immediately."));
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, padding, 0, padding);
        // The message sets no background of its own, so the view's Paywall.BackgroundColor is the
        // color passed to its styler.
        theme.styleLabelWithName(message, "Paywall.Message", 16.0f, theme.colorForKey("Paywall.BackgroundColor"));
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button subscribe = new Button(context);
        subscribe.setText(StringUtils.getLocalizedString("pugpig_button_subscribe", "Subscribe"));
        theme.styleButtonWithName(subscribe, "Paywall.ActionButton", ColorUtils.NO_COLOR_PROVIDED);
        // The button shows only when the purchases manager can sell a subscription. Otherwise it
        // is GONE, taking no space, and just the two labels remain. This is checked once here, so
        // later changes are not reflected.
        subscribe.setVisibility(PPPurchasesManager.sharedManager().canBuySubscription() ? View.VISIBLE : View.GONE);
        subscribe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only starts the purchase. The view neither hides itself nor checks the
                // outcome.
                PPPurchasesManager.sharedManager().buySubscription();
            }
        });
        addView(subscribe, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setVisibility(View.GONE);
    }
}

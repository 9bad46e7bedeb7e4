/*
 * Reads push or launch extras from the activity intent before the normal start sequence runs,
 * reporting notification clicks to analytics and routing any deeplinkURL or externalURL carried in
 * the extras.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.ExtendedAnalyticsProvider;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

public class EconomistStartViewController extends StartViewController {
    @Override
    public void init() {

        String externalURL = null;
        String deeplinkURL = null;

        if (getIntent() == null || getIntent().getExtras() == null) {
            PPLog.Log("EconomistStartViewController: init: intent: %s", getIntent());
        } else {
            Bundle mExtras = getIntent().getExtras();
            PPLog.Log("EconomistStartViewController: init: intent: %s , extras: %s", getIntent(), mExtras);

            externalURL = mExtras.getString("externalURL");
            deeplinkURL = mExtras.getString("deeplinkURL");

            String messageID = mExtras.getString("google.message_id");
            // A click is counted when notification_clicked is true or a non-empty
            // google.message_id is present; the reported URL prefers the deep link over the
            // external URL.
            if ((mExtras.getBoolean("notification_clicked") == true) || (messageID != null && !messageID.isEmpty())) {
                ExtendedAnalyticsProvider.get().eventPushNotificationClick(deeplinkURL != null ? deeplinkURL : externalURL);
            }
        }

        // When both URLs are present the deep link wins and the external URL is ignored; empty
        // strings count as absent.
        if (deeplinkURL != null && !deeplinkURL.isEmpty()) {
            PPLog.Log("EconomistStartViewController: init: deeplinkURL: %s", deeplinkURL);
            if (!((AppDelegate)Application.delegate()).handleDeepLink(Uri.parse(deeplinkURL))) {
                // Deep links the app delegate doesn't handle are kept as the content deep link.
                contentDeepLink = Uri.parse(deeplinkURL);
            }
        } else if (externalURL != null && !externalURL.isEmpty()) {
            PPLog.Log("EconomistStartViewController: init: externalURL: %s", externalURL);
            // External URLs are passed to the browser helper through PugpigProducts.openURL.
            PugpigProducts.openURL(URLUtils.URLWithString(externalURL));
        }

        // Runs after routing, so contentDeepLink is already set by the time the base
        // initialisation starts.
        super.init();

    }
}

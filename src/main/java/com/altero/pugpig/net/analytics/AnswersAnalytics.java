/*
 * Forwards app analytics events and screen views to Answers, mapping each known action name to an
 * Answers event type and pulling values from the parameter map by key. Unrecognized actions, and
 * screens outside the edition page view path, are dropped without logging.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class AnswersAnalytics extends SimpleAnalytics {

    @Override
    public void trackEvent(final String action, final HashMap<String, Object> eventParameters)
    {
        switch (action) {
            case "Login":
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Service")
                        .putSuccess(true));
                break;

            case "LoginFailed":
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Service")
                        .putSuccess(false));
                break;

            case "SubscriptionPurchase":
            case "SingleIssuePurchase":
                // A purchase with a missing or empty label is dropped entirely, as the label fills
                // both item id and item name.
                final String label = (String) eventParameters.get("KGAnalyticsContextLabel");
                if (!TextUtils.isEmpty(label)) {
                    PurchaseEvent purchaseEvent = new PurchaseEvent()
                            .putSuccess(true)
                            .putItemType(action.equals("SubscriptionPurchase") ? "Subscription" : "Issue")
                            .putItemId(label)
                            .putItemName(label);
                    // The cast needs a boxed Double; an Integer, or a null value under the key,
                    // throws and is swallowed, leaving the price unset. new BigDecimal(double)
                    // keeps the exact binary value, so 0.1 becomes
                    // 0.1000000000000000055511151231257827021181583404541015625.
                    if (eventParameters.containsKey("KGAnalyticsContextPrice")) {
                        try {
                            final double price = (double) eventParameters.get("KGAnalyticsContextPrice");
                            purchaseEvent.putItemPrice(new BigDecimal(price));
                        } catch ( Exception ex ) { }
                    }
                    if (eventParameters.containsKey("KGAnalyticsContextCurrency")) {
                        try {
                            final String currency = (String)eventParameters.get("KGAnalyticsContextCurrency");
                            // Currency.getInstance accepts only ISO 4217 codes such as USD; an
                            // unknown code or null throws and the currency is left unset.
                            purchaseEvent.putCurrency(Currency.getInstance(currency));
                        } catch ( Exception ex ) { }
                    }
                    Answers.getInstance().logPurchase(purchaseEvent);
                }
                break;

            case "SearchPerformed":
                // The query is the label value cast to String, and is null when the key is absent.
                Answers.getInstance().logSearch(new SearchEvent()
                        .putQuery( (String)eventParameters.get("KGAnalyticsContextLabel")));
                break;

            // Each of the three download cases logs a custom event named after the action, with
            // the edition UUID as its Edition attribute.
            case "DownloadStarted":
                Answers.getInstance().
                        logCustom(new CustomEvent("DownloadStarted")
                                .putCustomAttribute("Edition", (String)eventParameters.get("KGAnalyticsContextEditionUuid")));
                break;

            case "DownloadCompleted":
                Answers.getInstance().
                        logCustom(new CustomEvent("DownloadCompleted")
                                .putCustomAttribute("Edition", (String)eventParameters.get("KGAnalyticsContextEditionUuid")));
                break;

            case "DownloadFailed":
                Answers.getInstance().
                        logCustom(new CustomEvent("DownloadFailed")
                                .putCustomAttribute("Edition", (String)eventParameters.get("KGAnalyticsContextEditionUuid")));
                break;

            default:
                break;
        }
    }

    @Override
    public void trackScreen(final String screenName, final HashMap<String, Object> screenParameters)
    {
        // Only names under /Edition/PageView are logged; the full screen name becomes the content
        // id, cut to 100 characters.
        if (screenName.startsWith("/Edition/PageView")) {
            ContentViewEvent contentViewEvent = new ContentViewEvent()
                    .putContentId(croppedString(screenName, 100));
            // An empty or missing page name or section is left off the event rather than sent as a
            // blank.
            final String pageName = (String)screenParameters.get("KGAnalyticsContextPageName");
            if (!TextUtils.isEmpty(pageName)) {
                contentViewEvent.putContentName(pageName);
            }
            final String section = (String)screenParameters.get("KGAnalyticsContextSection");
            if (!TextUtils.isEmpty(section)) {
                contentViewEvent.putContentType(section);
            }

            Answers.getInstance().logContentView(contentViewEvent);
        }
    }

    /**
     * Returns the first maxLength characters, e.g. a 130-character name with limit 100 keeps
     * characters 0 to 99; shorter strings come back unchanged.
     */
    private String croppedString( final String normalString, final int maxLength )
    {
        if ( normalString.length() > maxLength )
            return normalString.substring( 0, maxLength );

        return normalString;
    }
}

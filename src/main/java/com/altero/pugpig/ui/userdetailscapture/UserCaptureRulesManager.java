package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

/**
 * Internal analytics source that decides when to ask for the user's details. The "Rules" of the
 * config's "Capture User Details" give "Document Opens": the number of document opens after which
 * the user is asked (1 when absent). The user is asked once; the count survives restarts.
 */
public class UserCaptureRulesManager extends KGAnalyticsContext
{
    static final String askedKey = "PPUserDetailsCaptureAsked";
    private static final String documentOpensKey = "PPUserDetailsDocumentOpens";

    private int requiredDocumentOpens = 1;

    public KGAnalytics initWithParameters(Dictionary rules)
    {
        init(rules);
        if (rules != null && rules.objectForKey("Document Opens") != null)
        {
            requiredDocumentOpens = rules.integerForKey("Document Opens");
        }
        return this;
    }

    @Override
    public void trackDocumentOpen(Document document)
    {
        super.trackDocumentOpen(document);

        UserDefaults preferences = new UserDefaults();
        if (preferences.boolForKey(askedKey))
        {
            return;
        }
        int opens = preferences.integerForKey(documentOpensKey) + 1;
        preferences.setInteger(opens, documentOpensKey);
        if (opens >= requiredDocumentOpens)
        {
            preferences.setBool(true, askedKey);
            ((AppDelegate) Application.delegate()).captureUserDetails();
        }
        preferences.synchronize();
    }
}

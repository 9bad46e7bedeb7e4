package com.altero.pugpig.consent;

import android.content.Context;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

/**
 * Handles all the functionality around looking up consent providers and triggering them to display.
 */
public interface PPConsentManager {

    /**
     * Supplied through init so the implementation can report consent changes back to its caller.
     */
    interface ContentChangedCallback {
        void onConsentChanged();
    }

    void init(final Dictionary container, final ContentChangedCallback callback);

    /**
     * Should ask the question to the user via a UI and returns if they've completed the flow.
     * @param containingActivity The context used to show the consent UI.
     * @param completion Whether the user has interacted or not.
     */
    void requestConsent(final Context containingActivity, final RunnableWith<Boolean> completion);

    /**
     * @return An array of providers that were consented to if the user did consent.
     */
    ArrayList<String> consentingProviders();

}

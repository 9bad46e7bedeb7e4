/*
 * Turns an AuthError into an optional alert plus a log line. The error code picks a localised
 * message. Codes without a branch here, such as -3, leave the message null, so no alert is shown
 * and only the log line is written. Before showing an alert, it asks the shared DocumentManager,
 * through reflection, whether the error should be displayed.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthHelper {

    /**
     * Each branch looks up a localised string by key, with an English fallback; for example code
     * -4 yields the subscription-expired text. The error must be non-null, because its code is
     * read first.
     */
    public static void displayAuthError(AuthError error) {
        String title = null;
        String message = null;

        // Build a localised failure notification message based on the error code.

        if (error.code() == -2) {
            message = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        } else if (error.code() == -4) {
            message = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        } else if (error.code() == -5) {
            message = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
        } else if (error.code() == -6) {
            message = StringUtils.getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
        } else if (error.code() == -8) {
            message = StringUtils.getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
        } else if (error.code() == -9) {
            message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
        } else if (error.code() == -1) {
            // Code -1 prefers the error's own custom message, then the original exception's
            // localised message. Only when both are null does it use the generic text; otherwise
            // the detail fills the %s of the detailed string.
            String customMessage = error.customMessage();

            if (customMessage == null) {
                Exception originalError = error.originalError();

                if (originalError != null) {
                    customMessage = originalError.getLocalizedMessage();
                }
            }

            if (customMessage == null) {
                message = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            } else {
                message = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), customMessage);
            }
        }

        // We always want to log the error, but we may not want to
        // display it in the content view.

        if (!error.shouldSuppressDisplay() && message != null) {
            // Localised alert title.

            title = StringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");

            // Defaults to showing the alert. A Boolean returned by shouldDisplayError overrides
            // this default, while a null return or a failed lookup or call keeps it.
            boolean displayAlert = true;

            try {
                DocumentManager documentManager = DocumentManager.sharedManager();
                // Found by declared name and (Exception, String, String) signature on the
                // manager's runtime class; setAccessible lets a non-public declaration be invoked.
                Method method = documentManager.getClass().getDeclaredMethod("shouldDisplayError",
                        Exception.class, String.class, String.class);
                method.setAccessible(true);
                Boolean shouldDisplay = (Boolean) method.invoke(documentManager, error, title, message);
                if (shouldDisplay != null) {
                    displayAlert = shouldDisplay;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // display the alert if the check cannot be made
                displayAlert = true;
            }

            if (displayAlert) {
                AlertView alert = new AlertView(title, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"));
                alert.show();
            }
        }

        // Logged whether or not an alert appeared. Title stays null when display was suppressed or
        // no message was built, so the bracket then holds only the message or nothing.
        Helper.Log("Authorisation error: %s, [%s%s%s]", error.getLocalizedMessage(), title == null ? "" : title, title == null ? "" : ", ", message == null ? "" : message);
    }
}

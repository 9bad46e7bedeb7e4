/*
 * Decides where a link goes. Mail and phone links open the system composer or dialer through a
 * chooser, and "pugpig" links go to the app delegate's router. All other links open in the device
 * browser or in an in-app BrowserViewController. The delegate first supplies an authorised form of
 * the link, which is what gets opened, unless an "internal-" or "external-" prefix on an http(s)
 * scheme forces the choice of browser. openURL returns false for a link with no scheme, and the
 * router's answer for pugpig links.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPTheme;

import java.net.URL;

public class PPBrowserHelper {

    /**
     * Process-wide default used by the one-argument openURL.
     */
    public static boolean linksOpenInExternalBrowser = true;

    public static boolean openURL(final URL url) {
        return openURL(url, PPBrowserHelper.linksOpenInExternalBrowser);
    }

    public static boolean openURL(final URL incomingURL, boolean linksOpenInExternalBrowser) {
        final Activity topActivity = Application.topActivity();
        final String urlString = incomingURL.toExternalForm();
        final String theScheme = Uri.parse(urlString).getScheme(); // not necessariliy the same as the URL scheme e.g. mailto

        // The switch matches the scheme exactly, so an upper-case "MAILTO" or "TEL" falls to the
        // default branch.
        if (theScheme == null) {
            return false;
        }

        final AppDelegate appDelegate = (AppDelegate) Application.delegate();
        URL url = appDelegate.authorisedURLfromURL(incomingURL);

        switch (theScheme) {
            case "mailto":
                MailTo mailTo = MailTo.parse(urlString);

                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(Uri.parse("mailto:"));
                // The link's recipient field is passed as a single entry, and a missing body or
                // subject is sent as empty text.
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                mailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody() == null ? "" : mailTo.getBody());
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject() == null ? "" : mailTo.getSubject());

                topActivity.startActivity(Intent.createChooser(mailIntent, "Send a Message:"));

                break;
            case "pugpig":
                return appDelegate.routeInternalAppURL(url);
            case "tel":
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(urlString));

                topActivity.startActivity(Intent.createChooser(intent, "Call number:"));
                break;
            default:
                final String realScheme = url.getProtocol().toLowerCase();

                // A file link that FileProvider cannot share always stays in the app. Otherwise
                // the device browser is used when the caller asks for it, or when
                // BrowserViewController does not support the incoming scheme.
                boolean inExternalBrowser = !(realScheme.equals("file") && !FileProvider.canShareURL(url))
                        && (linksOpenInExternalBrowser || !BrowserViewController.isSupportedScheme(incomingURL.getProtocol()));

                // internal-http(s) and external-http(s) schemes force the internal or external browser
                if (realScheme.startsWith("internal-http")) {
                    inExternalBrowser = false;

                    // Strips the prefix from the incoming link, so scheme "internal-https" becomes
                    // "https" and the rest is unchanged. If the result fails to parse, the
                    // authorised link is kept.
                    final URL normalURL = URLUtils.URLWithString(incomingURL.toString().substring("internal-".length()));
                    if (normalURL != null) {
                        url = normalURL;
                    }
                } else if (realScheme.startsWith("external-http")) {
                    inExternalBrowser = true;

                    final URL normalURL = URLUtils.URLWithString(incomingURL.toString().substring("external-".length()));
                    if (normalURL != null) {
                        url = normalURL;
                    }
                }


                if (inExternalBrowser) {
                    Application.openURL(url);
                } else {
                    ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);

                    // Copied into a final local so the lambda can capture it after url was
                    // reassigned.
                    final URL finalURL = url;

                    // Runs once the browser controller loads: sets the orientation the theme gives
                    // for external content, pads the top by the status bar height, then loads the
                    // link.
                    launcher.onLoad((BrowserViewController viewController) -> {
                        //ExternalContent.LockOrientation
                        PPTheme.currentTheme().setOrientation(viewController, "ExternalContent.LockOrientation");

                        int statusBarHeight = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);

                        int padLeft = 0;
                        int padRight = 0;
                        int padTop = statusBarHeight;
                        int padBottom = 0;

                        viewController.setPadding(padLeft, padTop, padRight, padBottom);

                        viewController.loadURL(finalURL);

                    });

                    Application.topViewController().presentViewController(launcher);
                }
                break;
        }

        // Reached after the mailto, tel and default branches.
        return true;
    }

}

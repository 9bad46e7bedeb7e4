/*
 * Opens the system share chooser from the application's top activity with a plain-text send
 * intent. The intent carries recipients, subject, body and an optional attached file URI. On
 * devices whose manufacturer is reported as Amazon, every installed package is also granted read
 * access to the attachment, and the URI is copied into the intent's clip data.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.app.Application;

import java.util.List;

public class PPSharingUtils {
    private static void amazonExtraRequirements(Uri fileURI, Intent emailIntent) {
        if (Build.MANUFACTURER.equals("Amazon")) {
            Activity topActivity = Application.topActivity();
            List<ApplicationInfo> packages = topActivity.getPackageManager().getInstalledApplications(
                    PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                // Grants read access on the URI to each installed app, because the chooser target
                // is not known in advance.
                topActivity.grantUriPermission(packageInfo.packageName, fileURI,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Appends to existing clip data instead of replacing it, so earlier items stay
            // attached.
            if (emailIntent.getClipData() == null)
                emailIntent.setClipData(ClipData.newRawUri(null, fileURI));
            else
                emailIntent.getClipData().addItem(new ClipData.Item(fileURI));
        }
    }

    public static void composeEmail(String[] addresses, String subject, String body, Uri fileURIToAttach) {
        Activity topActivity = Application.topActivity();
        // Without a foreground activity there is nothing to start the chooser from, so the call
        // silently does nothing.
        if (topActivity == null)
            return;

        Intent emailIntent = new Intent();
        
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Lets the app that handles the intent read the attached content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (fileURIToAttach != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileURIToAttach);
            amazonExtraRequirements(fileURIToAttach, emailIntent);
        }

        topActivity.startActivity(Intent.createChooser(emailIntent, null));
    }

}

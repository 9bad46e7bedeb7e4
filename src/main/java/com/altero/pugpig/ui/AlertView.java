/*
 * A cancelable, modal alert with a title, the platform alert icon, a message and one negative
 * button. The dialog is built once, at construction, on the activity on top at that moment. If
 * there is none, no dialog exists and show() does nothing.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

/**
 * A simple modal alert that displays a message
 *
 */

public class AlertView implements DialogInterface.OnClickListener {
    private AlertDialog dialog;

    // ********************************************************************************* AlertView (public)
    public AlertView(String title, String message, Object delegate, String cancelButton, String... otherButtonTitles) {
        // Resolved only here; if the top activity changes before show(), the dialog still belongs
        // to the earlier one.
        Activity activity = Application.topActivity();
        if(activity != null) {
            this.dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(true)
                    .setMessage(message)
                    .setNegativeButton(cancelButton, this)
                    .create();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The only button wired to this listener is the negative one, so any click just cancels
        // the dialog.
        dialog.cancel();
    }

    // ********************************************************************************* show (public)
    public void show() {
        // Null when no activity was on top at construction, so the call is silently skipped.
        if(this.dialog != null) this.dialog.show();
    }
}

/*
 * Shows a modal choice of logging in, opening the app's store listing, or cancelling, for a locked
 * contents entry. show() builds a fresh AlertDialog around a newly inflated layout, and layout()
 * binds that layout's three buttons so each tap runs onButtonClicked, which acts and then cancels
 * the dialog. While the dialog is visible, the class listens for global layout passes on the
 * activity's content view. If that view's width differs from the width recorded at inflation,
 * show() runs again so the dialog is rebuilt at the new size. The dismiss listener unregisters the
 * layout listener, so it stays attached only while a dialog is up.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.ExtendedAnalyticsProvider;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.util.URLUtils;

import uk.co.priraro.R;

/**
 * Dialog offering login, download or cancel for locked table of contents entries.
 */
public class TableOfContentsDialog implements ViewTreeObserver.OnGlobalLayoutListener
{
    private LinearLayout content;

    private AlertDialog dialog;

    private Activity activity;
    private View rootView;

    /**
     * Content-view width captured by layout(); 0 until the first inflation.
     */
    private int lastWidth = 0;

    @Override
    public void onGlobalLayout() {
        // A width change, e.g. 800 to 1280 after rotation, rebuilds the dialog; equal widths are
        // ignored, so ordinary layout passes do nothing.
        if (dialog != null && dialog.isShowing() && lastWidth != rootView.getWidth()) {
            show();
        }
    }

    public TableOfContentsDialog(Activity activity, Document issue) {
        this.activity = activity;
        // Width source compared in onGlobalLayout.
        rootView = activity.findViewById(android.R.id.content);
    }

    /**
     * Inflates and binds the dialog content
     */
    private LinearLayout layout() {

        // Store original width to test whether we should recreate the layout on global layout event
        lastWidth = rootView.getWidth();

        LayoutInflater inflater = LayoutInflater.from(activity);
        content = (LinearLayout)inflater.inflate(R.layout.table_of_contents_dialog,null);
        // Wires the three buttons to onButtonClicked; content is replaced on every show(), so the
        // binding always refers to the current layout.
        ButterKnife.bind(this,content);
        return content;
    }

    @OnClick({R.id.btn_login, R.id.btn_download, R.id.btn_cancel})
    protected void onButtonClicked(View view) {

        int viewId = view.getId();

        if (viewId == R.id.btn_login) {
            String path = "pugpig://login";
            PugpigProducts.handleURI(Uri.parse(path));
        }
        else if (viewId == R.id.btn_download) {
            Application.openURL(URLUtils.URLWithString("https://play.google.com/store/apps/details?id=com.priraro.lamarr"));
        }
        else if (viewId == R.id.btn_cancel){
            ExtendedAnalyticsProvider.get().eventSubscriptionCancel();
        }

        // Runs after every button, so each choice closes the dialog.
        dialog.cancel();
    }

    /**
     * Shows the dialog, replacing one already showing
     */
    public void show() {
        // Cancelling the previous dialog fires its dismiss listener, which removes this layout
        // listener; the new dialog's show listener adds it back.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = new AlertDialog.Builder(activity).setView(layout()).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(TableOfContentsDialog.this);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(TableOfContentsDialog.this);
            }
        });

        dialog.show();
    }
}

/*
 * Wires three SettingsActivity views, for privacy, terms of use and external libraries, to the
 * activity's click handlers. Each view is kept so that unbind can detach its listener again. No
 * activity fields are filled; the only state held is the target and the three views.
 */
package com.altero.pugpig.activity;

import androidx.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public final class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    private View view2131296619;

    private View view2131296752;

    private View view2131296485;

    @UiThread
    public SettingsActivity_ViewBinding(SettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each view is looked up with findRequiredView, which throws if that id is absent from source,
     * and then gets a debounced listener that calls the matching handler on the activity.
     */
    @UiThread
    public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.privacy, "method 'onPrivacyClicked'");
        view2131296619 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onPrivacyClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.term_of_use, "method 'onTermsClicked'");
        view2131296752 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onTermsClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.external_libraries, "method 'onExternalClicked'");
        view2131296485 = view;
        // The external libraries view calls onExternalClicked, the same way the two views above
        // call their handlers.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onExternalClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // target is cleared first, so a second unbind fails at this null check rather than
        // repeating the cleanup on null views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Detaching each listener drops its reference to the activity, and nulling the field lets
        // the view itself be released.
        view2131296619.setOnClickListener(null);
        view2131296619 = null;
        view2131296752.setOnClickListener(null);
        view2131296752 = null;
        view2131296485.setOnClickListener(null);
        view2131296485 = null;
    }
}

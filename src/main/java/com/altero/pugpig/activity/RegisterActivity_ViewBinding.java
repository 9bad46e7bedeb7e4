/*
 * Connects RegisterActivity's country spinner field and wires its back and cross views to
 * onBackClicked and onCrossClicked. Each clicked view is kept so that unbind can detach its
 * listener. The constructor does all the lookups, and unbind undoes them once.
 */
package com.altero.pugpig.activity;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public final class RegisterActivity_ViewBinding implements Unbinder {
    private RegisterActivity target;

    /**
     * These views are kept only so that unbind can remove the listeners set on them.
     */
    private View view2131296641;

    private View view2131296644;

    @UiThread
    public RegisterActivity_ViewBinding(RegisterActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
        this.target = target;

        View view;
        target.countrySpinner = Utils.findRequiredViewAsType(source, R.id.register_country_list, "field 'countrySpinner'", Spinner.class);
        // findRequiredView throws if the id is absent from source; the string names the handler
        // method in that error.
        view = Utils.findRequiredView(source, R.id.register_back, "method 'onBackClicked'");
        view2131296641 = view;
        // DebouncingOnClickListener drops a second click that arrives before the first has been
        // handled, so a quick double tap calls finish only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onBackClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.register_cross, "method 'onCrossClicked'");
        view2131296644 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onCrossClicked();
            }
        });
    }

    @Override
    public void unbind() {
        RegisterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.countrySpinner = null;

        // Removing the listeners releases the anonymous listeners, which hold a reference to the
        // activity.
        view2131296641.setOnClickListener(null);
        view2131296641 = null;
        view2131296644.setOnClickListener(null);
        view2131296644 = null;
    }
}

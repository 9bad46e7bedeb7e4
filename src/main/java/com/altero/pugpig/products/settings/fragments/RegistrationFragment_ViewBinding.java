/*
 * Binds RegistrationFragment's view fields and click handlers from an inflated layout and clears
 * them again on unbind. The constructor looks up each required view by id and assigns it directly
 * to the fragment's package-visible fields. It also wires the register button and the updates
 * label to debounced listeners. unbind reverses all of this and may be called only once.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class RegistrationFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private RegistrationFragment target;

  private View registerBtnClickView;

  private View updateTxtClickView;

  @UiThread
  public RegistrationFragment_ViewBinding(final RegistrationFragment target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the layout lacks the id or the view has
    // a different type.
    target.firstNameEdt = Utils.findRequiredViewAsType(source, R.id.first_name_edt, "field 'firstNameEdt'", EditText.class);
    target.lastameEdt = Utils.findRequiredViewAsType(source, R.id.last_name_edt, "field 'lastameEdt'", EditText.class);
    target.emailEdt = Utils.findRequiredViewAsType(source, R.id.email_edt, "field 'emailEdt'", EditText.class);
    target.passwordEdt = Utils.findRequiredViewAsType(source, R.id.password_edt, "field 'passwordEdt'", EditText.class);
    target.countrySpinner = Utils.findRequiredViewAsType(source, R.id.country_spinner, "field 'countrySpinner'", Spinner.class);
    target.registerText = Utils.findRequiredViewAsType(source, R.id.register_text, "field 'registerText'", TextView.class);
    View view;
    // The register button is both a field and a click target, so it is found once and then cast,
    // and a reference is kept for unbind.
    view = Utils.findRequiredView(source, R.id.register_btn, "field 'registerBtn' and method 'onRegisterClicked'");
    target.registerBtn = Utils.castView(view, R.id.register_btn, "field 'registerBtn'", Button.class);
    registerBtnClickView = view;
    // The debounced listener suppresses rapid repeated taps, so onRegisterClicked is not called
    // several times in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterClicked();
      }
    });
    target.crnEdt = Utils.findRequiredViewAsType(source, R.id.crn_edt, "field 'crnEdt'", EditText.class);
    target.updatesChBx = Utils.findRequiredViewAsType(source, R.id.updates_chbx, "field 'updatesChBx'", CheckBox.class);
    // The updates label has a click handler but no field.
    view = Utils.findRequiredView(source, R.id.updates_txt, "method 'onUpdateTxtClicked'");
    updateTxtClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateTxtClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RegistrationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstNameEdt = null;
    target.lastameEdt = null;
    target.emailEdt = null;
    target.passwordEdt = null;
    target.countrySpinner = null;
    target.registerText = null;
    target.registerBtn = null;
    target.crnEdt = null;
    target.updatesChBx = null;

    // Removing the listeners drops the anonymous handlers that hold a reference to the fragment.
    registerBtnClickView.setOnClickListener(null);
    registerBtnClickView = null;
    updateTxtClickView.setOnClickListener(null);
    updateTxtClickView = null;
  }
}

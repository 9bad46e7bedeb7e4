/*
 * Connects the dialog's login, download and cancel buttons to
 * TableOfContentsDialog.onButtonClicked. The constructor looks up each button in the inflated
 * layout, failing if one is missing. It keeps a reference to each button so unbind can later
 * detach the listener and drop both the button and the target.
 */
package com.altero.pugpig.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class TableOfContentsDialog_ViewBinding implements Unbinder {
  private TableOfContentsDialog target;

  private View loginButtonView;

  private View downloadButtonView;

  private View cancelButtonView;

  @UiThread
  public TableOfContentsDialog_ViewBinding(TableOfContentsDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'onButtonClicked'");
    loginButtonView = view;
    // Each button gets its own debouncing listener; all three pass the clicked view so
    // onButtonClicked can branch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_download, "method 'onButtonClicked'");
    downloadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onButtonClicked'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws because the target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    downloadButtonView.setOnClickListener(null);
    downloadButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}

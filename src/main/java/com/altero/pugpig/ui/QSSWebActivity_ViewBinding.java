/*
 * Binds the web view and loading container of a QSSWebActivity to its fields by view id, and
 * unbind clears them again, which works only once per binding.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class QSSWebActivity_ViewBinding implements Unbinder {
  private QSSWebActivity target;

  @UiThread
  public QSSWebActivity_ViewBinding(QSSWebActivity target) {
    // Uses the activity's window decor view as the root, so both ids must be present in the
    // activity's current content view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public QSSWebActivity_ViewBinding(QSSWebActivity target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", android.webkit.WebView.class);
    target.loadingContainer = Utils.findRequiredViewAsType(source, R.id.loading_container, "field 'loadingContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    QSSWebActivity target = this.target;
    // Clearing target before the fields means a second unbind throws instead of silently
    // succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.loadingContainer = null;
  }
}

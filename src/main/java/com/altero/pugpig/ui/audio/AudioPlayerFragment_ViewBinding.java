/*
 * Connects AudioPlayerFragment to its inflated layout. The constructor looks up the web container,
 * toolbar and outside area by id, stores them in the fragment's fields, and gives the outside area
 * a debounced click listener that calls onOutsideClicked. unbind reverses this by clearing the
 * fields and that listener.
 */
package com.altero.pugpig.ui.audio;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.altero.pugpig.ui.toolbar.PPToolbar;

import uk.co.priraro.R;

public class AudioPlayerFragment_ViewBinding implements Unbinder {
  private AudioPlayerFragment target;

  /**
   * Keeps the outside-area view so unbind can remove its click listener after the fragment's field
   * is cleared.
   */
  private View view2131296594;

  @UiThread
  public AudioPlayerFragment_ViewBinding(final AudioPlayerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has the wrong type, so a
    // layout mismatch fails here.
    target.webContainer = Utils.findRequiredViewAsType(source, R.id.web_container, "field 'webContainer'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.audioToolbar, "field 'toolbar'", PPToolbar.class);
    view = Utils.findRequiredView(source, R.id.outside_area, "field 'outsideArea' and method 'onOutsideClicked'");
    target.outsideArea = view;
    view2131296594 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOutsideClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioPlayerFragment target = this.target;
    // target is set to null on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webContainer = null;
    target.toolbar = null;
    target.outsideArea = null;

    view2131296594.setOnClickListener(null);
    view2131296594 = null;
  }
}

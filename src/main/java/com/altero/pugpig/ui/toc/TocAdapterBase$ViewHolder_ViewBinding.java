/*
 * Connects a TocAdapterBase.ViewHolder to the views of one inflated article row, and later
 * releases them. The constructor finds each bound field by its resource id in the row view and
 * stores it on the holder. unbind sets the same fields back to null, so the holder no longer
 * refers to the row's views. ButterKnife.bind in the holder's constructor creates this binding, so
 * the fields set here must stay in step with the holder's @BindView fields.
 */
package com.altero.pugpig.ui.toc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class TocAdapterBase$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound. unbind sets it to null, which is how a second unbind is detected.
   */
  private TocAdapterBase.ViewHolder target;

  @UiThread
  public TocAdapterBase$ViewHolder_ViewBinding(TocAdapterBase.ViewHolder target, View source) {
    this.target = target;

    // Each required lookup throws an exception naming the field if the row has no view with that
    // id, or if the view has another type. So every row layout the adapter inflates must contain
    // all eleven ids.
    target.titleTxt = Utils.findRequiredViewAsType(source, R.id.articleTitle, "field 'titleTxt'", TextView.class);
    target.titleIsReadImg = Utils.findRequiredViewAsType(source, R.id.article_title_read_image, "field 'titleIsReadImg'", ImageView.class);
    target.subtitleContainer = Utils.findRequiredViewAsType(source, R.id.article_subtitle_container, "field 'subtitleContainer'", ViewGroup.class);
    target.summaryTxt = Utils.findRequiredViewAsType(source, R.id.articleSummary, "field 'summaryTxt'", TextView.class);
    target.subtitleTxt = Utils.findRequiredViewAsType(source, R.id.articleSubTitle, "field 'subtitleTxt'", TextView.class);
    target.subtitleIsReadImg = Utils.findRequiredViewAsType(source, R.id.article_subtitle_read_image, "field 'subtitleIsReadImg'", ImageView.class);
    target.articleSeparator = Utils.findRequiredView(source, R.id.article_separator, "field 'articleSeparator'");
    target.imageContainer = Utils.findRequiredViewAsType(source, R.id.article_image_container, "field 'imageContainer'", RelativeLayout.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.article_image, "field 'image'", ImageView.class);
    target.lock = Utils.findRequiredViewAsType(source, R.id.article_locked_image, "field 'lock'", ImageView.class);
    target.audioButton = Utils.findRequiredViewAsType(source, R.id.article_audio_button, "field 'audioButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TocAdapterBase.ViewHolder target = this.target;
    // A second unbind throws instead of doing nothing quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a later unbind fails at the check above.
    this.target = null;

    target.titleTxt = null;
    target.titleIsReadImg = null;
    target.subtitleContainer = null;
    target.summaryTxt = null;
    target.subtitleTxt = null;
    target.subtitleIsReadImg = null;
    target.articleSeparator = null;
    target.imageContainer = null;
    target.image = null;
    target.lock = null;
    target.audioButton = null;
  }
}

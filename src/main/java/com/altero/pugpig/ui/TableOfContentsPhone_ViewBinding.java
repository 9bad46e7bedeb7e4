/*
 * Fills TableOfContentsPhone's view fields from an inflated layout and routes four clicks to its
 * handlers. The date button goes to onToggleSectionNav, the mask to onToggleSectionNavMask,
 * buy-single-issue to onSingleIssuePurchase and subscribe to onSubscribe. Each lookup fails if its
 * view is missing or, for typed fields, is of the wrong class. unbind reverses all of this,
 * nulling the target's seven fields and the four stored clickable views after clearing their
 * listeners.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.altero.pugpig.ui.custom.EcoButton;

import uk.co.priraro.R;

public class TableOfContentsPhone_ViewBinding implements Unbinder {
  private TableOfContentsPhone target;

  private View dateButtonView;

  private View sectionNavMaskView;

  private View singleIssueButtonView;

  private View subscribeButtonView;

  @UiThread
  public TableOfContentsPhone_ViewBinding(TableOfContentsPhone target, View source) {
    this.target = target;

    View view;
    // Typed lookup: the view must exist and be a RecyclerView, else binding fails naming the
    // field.
    target.tocList = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'tocList'", RecyclerView.class);
    // The date button both fills a field and takes a click, so it is found once, then cast, and
    // kept for unbind.
    view = Utils.findRequiredView(source, R.id.date_button, "field 'dateButton' and method 'onToggleSectionNav'");
    target.dateButton = Utils.castView(view, R.id.date_button, "field 'dateButton'", EcoButton.class);
    dateButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onToggleSectionNav();
      }
    });
    target.sectionNavigationList = Utils.findRequiredViewAsType(source, R.id.section_nav_layout, "field 'sectionNavigationList'", RecyclerView.class);
    target.playAllAudio = Utils.findRequiredViewAsType(source, R.id.play_all_audio_button, "field 'playAllAudio'", EcoButton.class);
    view = Utils.findRequiredView(source, R.id.section_nav_mask, "field 'sectionNavMask' and method 'onToggleSectionNavMask'");
    target.sectionNavMask = view;
    sectionNavMaskView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onToggleSectionNavMask();
      }
    });
    target.purchaseLayout = Utils.findRequiredViewAsType(source, R.id.purchase_layout, "field 'purchaseLayout'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.btn_buy_single_issue, "field 'buySingleIssue' and method 'onSingleIssuePurchase'");
    target.buySingleIssue = Utils.castView(view, R.id.btn_buy_single_issue, "field 'buySingleIssue'", EcoButton.class);
    singleIssueButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSingleIssuePurchase();
      }
    });
    // The subscribe button has no field on the target; only this binding keeps it, to clear its
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_subscribe, "method 'onSubscribe'");
    subscribeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSubscribe();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied locally so this binding drops its reference first, making a repeat unbind throw,
    // while the fields are still cleared through the copy.
    TableOfContentsPhone target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tocList = null;
    target.dateButton = null;
    target.sectionNavigationList = null;
    target.playAllAudio = null;
    target.sectionNavMask = null;
    target.purchaseLayout = null;
    target.buySingleIssue = null;

    // Listeners are cleared before the references are dropped, so the views no longer call back
    // into the target.
    dateButtonView.setOnClickListener(null);
    dateButtonView = null;
    sectionNavMaskView.setOnClickListener(null);
    sectionNavMaskView = null;
    singleIssueButtonView.setOnClickListener(null);
    singleIssueButtonView = null;
    subscribeButtonView.setOnClickListener(null);
    subscribeButtonView = null;
  }
}

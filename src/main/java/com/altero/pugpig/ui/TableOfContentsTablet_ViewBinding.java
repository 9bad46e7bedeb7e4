/*
 * Connects a TableOfContentsTablet to a view tree built on the UI thread. It looks up each
 * required view under source, assigns it to the matching field of target, and wires the
 * buy-single-issue and subscribe buttons to the target's handlers through debouncing click
 * listeners. unbind undoes all of this: it nulls the fields, removes the listeners and drops the
 * target. A second unbind throws.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.altero.pugpig.ui.custom.EcoButton;

import uk.co.priraro.R;

public class TableOfContentsTablet_ViewBinding implements Unbinder {
    private TableOfContentsTablet target;

    private View buySingleIssueView;
    private View subscribeView;

    @UiThread
    public TableOfContentsTablet_ViewBinding(final TableOfContentsTablet target, View source) {
        this.target = target;

        View view;
        target.sectionList = Utils.findRequiredViewAsType(source, R.id.section_recycler_view, "field 'sectionList'", RecyclerView.class);
        target.articleList = Utils.findRequiredViewAsType(source, R.id.article_recycler_view, "field 'articleList'", RecyclerView.class);
        target.editionCoverImg = Utils.findRequiredViewAsType(source, R.id.edition_cover_img, "field 'editionCoverImg'", ImageView.class);
        target.editionTitleTxt = Utils.findRequiredViewAsType(source, R.id.edition_title_txt, "field 'editionTitleTxt'", TextView.class);
        target.editionSummaryTxt = Utils.findRequiredViewAsType(source, R.id.edition_summary_txt, "field 'editionSummaryTxt'", TextView.class);
        target.playAllAudio = Utils.findRequiredViewAsType(source, R.id.play_all_audio_button, "field 'playAllAudio'", Button.class);
        target.purchaseLayout = Utils.findRequiredViewAsType(source, R.id.purchase_layout, "field 'purchaseLayout'", LinearLayout.class);
        // Fetched as a plain View because it serves both a field and a click handler. castView
        // then checks that it is an EcoButton.
        view = Utils.findRequiredView(source, R.id.btn_buy_single_issue, "field 'buySingleIssue' and method 'onSingleIssuePurchase'");
        target.buySingleIssue = Utils.castView(view, R.id.btn_buy_single_issue, "field 'buySingleIssue'", EcoButton.class);
        // Kept here so that unbind can still remove the listener after the target's field has been
        // nulled.
        buySingleIssueView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSingleIssuePurchase();
            }
        });

        // The subscribe button has no field in the target, so this binding holds its only
        // reference.
        view = Utils.findRequiredView(source, R.id.btn_subscribe, "method 'onSubscribe'");
        subscribeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubscribe();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A null target marks bindings that have already been released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.sectionList = null;
        target.articleList = null;
        target.editionCoverImg = null;
        target.editionTitleTxt = null;
        target.editionSummaryTxt = null;
        target.playAllAudio = null;
        target.purchaseLayout = null;
        target.buySingleIssue = null;

        buySingleIssueView.setOnClickListener(null);
        buySingleIssueView = null;
        subscribeView.setOnClickListener(null);
        subscribeView = null;

        target = null;
    }
}

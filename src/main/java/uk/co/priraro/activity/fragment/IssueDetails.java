/*
 * Shows one issue's title, publish date and overview, taken from the fragment arguments, in a
 * layout chosen by whether the user is a subscriber. Only the non-subscriber layout gets wired
 * buttons. If the user already has access to the issue's edition, the buy button is hidden and the
 * highlights label changes. Clicks go either to the IssueCovers fragment or to the Library host
 * activity, which receives the stored issue id.
 */
package uk.co.priraro.activity.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.util.Query;

public class IssueDetails extends EconomistFragment implements View.OnClickListener {

   /**
    * Assigned only in setupButtonsandHighlightColor, so it stays null for subscribers.
    */
   private Button highlights;
   /**
    * Read from the "id" argument; used to look up the edition and passed to buy and subscribe.
    */
   private long issueId;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View layout = null;

      // Without a container the fragment shows no UI, so no layout is inflated.
      if(container == null) {
         return null;
      }

      issueId = getArguments().getLong("id");

      // Must follow the issueId assignment, because the non-subscriber path uses issueId for the
      // access check.
      layout = getLayoutFromUserType(inflater);

      populateTextViews(layout);

      return layout;
   }

   private View getLayoutFromUserType(LayoutInflater inflater) {
      EconomistApplication app = (EconomistApplication) context;

      View layout;
      if(app.isSubscriber()) {
         // The subscriber layout gets no button listeners, so onClick is only reached from the
         // non-subscriber layout.
         layout = inflater.inflate(R.layout.fragment_issue_details_sub, null, false);
      } else {
         layout = inflater.inflate(R.layout.fragment_issue_details_non_sub, null, false);
         setupButtonsandHighlightColor(layout);
      }

      return layout;
   }

   /**
    * The argument keys written here must match those read in onCreateView and populateTextViews.
    */
   public static IssueDetails newInstance(String title, String overview, String publishDate, long issueId) {
      IssueDetails fragment = new IssueDetails();
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("overview", overview);
      args.putString("publish_date", publishDate);
      args.putLong("id", issueId);
      fragment.setArguments(args);

      return fragment;
   }

   private void populateTextViews(View layout) {
      TextView title = (TextView) layout.findViewById(R.id.issue_details_title);
      title.setText(getArguments().getString("title"));

      TextView publishDate = (TextView) layout.findViewById(R.id.issue_details_publish_date);
      publishDate.setText(getArguments().getString("publish_date"));

      TextView overview = (TextView) layout.findViewById(R.id.issue_details_overview);
      overview.setText(getArguments().getString("overview"));
   }

   private void setupButtonsandHighlightColor(View layout) {
      highlights = (Button) layout.findViewById(R.id.library_button_highlights);

      View offers = layout.findViewById(R.id.library_button_subscribe);
      offers.setOnClickListener(this);

      View buy = layout.findViewById(R.id.library_button_buy);
      buy.setOnClickListener(this);

      Spannable text;

      // Maps the issue id to its edition id with Query.getEditionId, then asks the application
      // whether that edition is already owned.
      if(((SubscriberManager) getActivity().getApplicationContext()).hasAccessToEditionId(Query.getEditionId(getActivity(), issueId))) {
         layout.findViewById(R.id.library_button_buy).setVisibility(View.GONE);
         text = new SpannableString(context.getString(R.string.library_button_picks_issue_purchased));
      } else {
         text = new SpannableString(context.getString(R.string.library_button_picks));
         // Colours characters at indices 5 to 8 (the end index 9 is exclusive). The label string
         // must be at least 9 characters long, or setSpan throws IndexOutOfBoundsException.
         text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.economist_brand_red)), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // Guards against a layout without a highlights button; in that case the label and listener
      // are simply skipped.
      if (highlights != null) {
         highlights.setOnClickListener(this);
         highlights.setText(text);
      }

   }

   @Override
   public void onClick(View v) {
      // Looked up on every click; only the highlights case uses it.
      IssueCovers covers = (IssueCovers) getFragmentManager().findFragmentById(R.id.issue_cover);

      switch (v.getId()) {
         case R.id.library_button_highlights:
            covers.openSelectedIssue(v);
            break;
         case R.id.library_button_subscribe:
            subscribe();
            break;
         case R.id.library_button_buy:
            buyIssue();
            break;
      }
   }

   private void buyIssue() {
      ((Library) getActivity()).buySingleIssue(issueId);
   }

   private void subscribe() {
      ((Library) getActivity()).subscribe(issueId, getArguments().getString("title"));
   }

}

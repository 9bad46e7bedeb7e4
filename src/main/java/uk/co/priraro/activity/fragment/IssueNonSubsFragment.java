/*
 * Shows the buy and subscription-offer buttons for one issue and forwards their clicks to the
 * Library host activity. If the user already has access to the issue's edition, the buy button is
 * hidden and never gets a listener.
 */
package uk.co.priraro.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.util.Query;

public class IssueNonSubsFragment extends EconomistFragment implements View.OnClickListener {

   private long issueId;
   private static final String TITLE = "title";
   /**
    * Unlike IssueDetails, this key is "ID", so the arguments must come from this class's
    * newInstance.
    */
   private static final String ID = "ID";

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = null;

      if(container == null) {
         return view;
      }

      issueId = getArguments().getLong(ID);
      view = inflater.inflate(R.layout.fragment_nonsubs_button, null, false);
      // Only an un-owned edition gets a buy listener, so onClick's buy case cannot fire for an
      // owned issue.
      if(((SubscriberManager) getActivity().getApplicationContext()).hasAccessToEditionId(Query.getEditionId(getActivity(), issueId)) ){
         view.findViewById(R.id.buy_single_issue_btn).setVisibility(View.GONE);
      } else {
         view.findViewById(R.id.buy_single_issue_btn).setOnClickListener(this);
      }
      // The offers button is wired in both cases.
      view.findViewById(R.id.subscription_button_offers).setOnClickListener(this);

      return view;
   }

   @Override
   public void onClick(View v) {
      switch(v.getId()){
         case R.id.buy_single_issue_btn :
            ((Library) getActivity()).buySingleIssue(issueId);
            break;
         case R.id.subscription_button_offers :
            ((Library)getActivity()).subscribe(issueId, getArguments().getString(TITLE));
            break;
      }
   }

   public static IssueNonSubsFragment newInstance(String title, long issueId){
      IssueNonSubsFragment nonSubFragmet = new IssueNonSubsFragment();
      Bundle args = new Bundle();
      args.putString(TITLE, title);
      args.putLong(ID, issueId);
      nonSubFragmet.setArguments(args);

      return nonSubFragmet;
   }
}

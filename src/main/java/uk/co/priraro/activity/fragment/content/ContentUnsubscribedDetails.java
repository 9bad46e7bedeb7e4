/*
 * Shows the panel offered for an issue the reader has no access to, with buy and subscribe buttons
 * that hand off to the hosting Content activity. In dual-pane mode it also fills the subscription
 * title and text from preferences, sets the cover image and wires a more-info button. That button
 * opens the nested WebViewDialogFragment. Its URL is built from the edition id in the activity's
 * intent data, whose date and region are looked up through IssueEditionDao. The issue id used for
 * buying is read from the activity in onActivityCreated, before any button click can reach
 * buyIssue.
 */
package uk.co.priraro.activity.fragment.content;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.priraro.parser.model.Edition;
import com.priraro.provider.EconomistUriMatcher;

import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.provider.dao.IssueEditionDao;
import uk.co.priraro.util.PreferenceUtil;

public class ContentUnsubscribedDetails extends ContentDetails implements View.OnClickListener {

    private long issueId;

    /**
     * Keeps the issue date in the arguments bundle under the key issue_date, so it is restored
     * when the fragment manager re-creates the fragment.
     */
    public static ContentDetails newInstance(String issueDate) {
        ContentUnsubscribedDetails details = new ContentUnsubscribedDetails();
        Bundle data = new Bundle(1);
        data.putString("issue_date", issueDate);
        details.setArguments(data);
        return details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_content_unsubscribed_details, container, false);

        layout.findViewById(R.id.content_button_buy).setOnClickListener(this);
        layout.findViewById(R.id.content_button_subscribe).setOnClickListener(this);
        // The more-info button, the subscription texts and the cover are set up only in dual-pane
        // layouts. In single-pane mode only buy and subscribe respond to clicks.
        if (((Content)getActivity()).isDualPane()) {
            setupClickListeners(layout);
            setupSubscriptionTextFromPreferences(layout);
            setImageCover(layout);
        }
        return layout;
    }

    private void setupClickListeners(View layout) {
        layout.findViewById(R.id.content_button_more_info).setOnClickListener(this);

    }

    private void setupSubscriptionTextFromPreferences(View layout) {
        TextView subscriptionTitleField = (TextView) layout.findViewById(R.id.toc_subcription_panel_title);
        String subscriptionTitle = PreferenceUtil.getSubscriptionPanelTitle(getActivity());
        subscriptionTitleField.setText(subscriptionTitle);

        TextView subscriptionTextField = (TextView) layout.findViewById(R.id.toc_subcription_panel_text);
        String subscriptionText = PreferenceUtil.getSubscriptionPanelText(getActivity());
        subscriptionTextField.setText(subscriptionText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once the activity has been created. buyIssue passes this cached value on to the
        // activity.
        issueId = ((Content)getActivity()).getIssueId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_button_subscribe:
                subscribe();
                break;

            case R.id.content_button_buy:
                buyIssue();
                break;

            case R.id.content_button_more_info:
                showMoreInfoDialog();
                break;

            default:
        }
    }

    private void buyIssue() {
        ((Content) getActivity()).buySingleIssue(issueId);
    }

    private void subscribe() {
        ((Content)getActivity()).subscribe();
    }

    private void showMoreInfoDialog() {
        String url = getMoreInfoUrl();
        WebViewDialogFragment webViewDialogFragment = WebViewDialogFragment.newInstance(url);
        webViewDialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Builds the address in three steps: the edition id from the intent, then its date and region
     * from the database, then the URI from those two values.
     */
    private String getMoreInfoUrl() {
        IssueEditionDao editionDao = new IssueEditionDao(context);

        long editionId = getEditionId();
        Pair<Integer,Edition.Region> dateAndRegion = editionDao.getDateAndRegionFor(editionId);
        Integer date = dateAndRegion.first;
        Edition.Region region = dateAndRegion.second;
        Uri uri = EconomistUriMatcher.moreInformationFor(date, region);
        return uri.toString();
    }

    /**
     * Takes the second path segment (index 1) of the intent's data URI as the edition id, so a
     * path of /x/42 gives 42. A non-numeric segment throws NumberFormatException. A path with
     * fewer than two segments throws IndexOutOfBoundsException.
     */
    private long getEditionId() {
        Uri editionUri = getActivity().getIntent().getData();
        String editionIdAsTest = editionUri.getPathSegments().get(1);
        return Long.parseLong(editionIdAsTest);
    }


    /**
     * Dialog that shows one web page. The URL travels in the arguments under URL_KEY, so a dialog
     * re-created by the fragment manager loads the same page.
     */
    public static class WebViewDialogFragment extends DialogFragment {

        public static final String URL_KEY = "url_key";

        public static WebViewDialogFragment newInstance(String url) {
            WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
            Bundle data = new Bundle();
            data.putString(URL_KEY, url);
            webViewDialogFragment.setArguments(data);
            return webViewDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View layout = getLayout();
            builder.setView(layout);
            return builder.create();
        }

        private View getLayout() {
            // Inflated with a null parent because the AlertDialog supplies the container when
            // setView is called.
            View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_webview, null);
            WebView webView = (WebView) layout.findViewById(R.id.dialog_webview);
            setupWebView(webView);
            return layout;
        }

        private void setupWebView(WebView webView) {
            WebSettings settings = webView.getSettings();
            // JavaScript and the wide viewport are switched on before loadUrl, so the first load
            // of the page already uses them.
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            String url = getArguments().getString(URL_KEY);
            webView.loadUrl(url);
        }



    }
}

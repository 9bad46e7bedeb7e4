/*
 * Shows a gift redemption dialog whose title, built from gift_redeem_title and the recipient name,
 * is italic from the app name up to just before its last character. The redeem button calls the
 * OfferRedeemedCallback, and the other button skips it; both drop the callback and dismiss, even
 * after state is saved. setRecipientName must be called before onCreateView for the name to appear
 * in the title, while the callback is read only at click time.
 */
package uk.co.priraro.activity.base;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import uk.co.priraro.R;

public class SubscriptionOfferDialog extends DialogFragment {
    String recipientName = "";
    private OfferRedeemedCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragments_gifts, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        TextView textviewRedeemTitle = (TextView) view.findViewById(R.id.gift_info_text_main);
        String redeemTitle = String.format(getResources().getString(R.string.gift_redeem_title), recipientName);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(redeemTitle);
        String appName = getResources().getString(R.string.app_name);
        // The formatted title must contain app_name: indexOf returns -1 otherwise, and setSpan
        // rejects a negative start.
        int start = redeemTitle.indexOf(appName);
        // Subtracting one leaves the last character unstyled; for a 20-character title the span
        // ends at index 19, so index 19 stays plain.
        int end = redeemTitle.length() - 1;
        stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        textviewRedeemTitle.setText(stringBuilder);

        view.findViewById(R.id.gift_redeem_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRedeemed();
                }
                // Cleared after the call so that a second tap before dismissal cannot redeem
                // twice.
                callback = null;
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.gift_nothankyou_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback = null;
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public void setCallback(OfferRedeemedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, removing the dismiss message keeps the framework from reporting
        // a dismissal when only the view is torn down, such as on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public interface OfferRedeemedCallback {
        void onRedeemed();
    }

}

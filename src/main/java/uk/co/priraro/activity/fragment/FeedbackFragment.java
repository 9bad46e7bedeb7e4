/*
 * A feedback form in which a radio group chooses subscription support, technical support or
 * general feedback. That choice sets the panel's look, the recipient address and the subject.
 * Submit builds an email from the typed text plus device and app details and hands it to an email
 * intent. "Call us" opens FeedbackDialogActivity. The stored region value indexes two parallel
 * arrays of region names and emails.
 */
package uk.co.priraro.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import uk.co.priraro.R;
import uk.co.priraro.activity.FeedbackDialogActivity;
import uk.co.priraro.util.DeviceUtil;
import uk.co.priraro.util.IntentFactory;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.view.EcoBoldText;
import uk.co.priraro.view.EcoRegularText;
import uk.co.priraro.view.EconomistButton;

@SuppressWarnings("PMD.TooManyFields")
public class FeedbackFragment extends EconomistFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private RadioGroup radioGroup;
    private LinearLayout feedbackButtonTextLayout;
    private LinearLayout linearTextView;
    private EditText editText;

    /**
     * Parallel to region_email; both are indexed by the stored region value, so every region value
     * must be a valid index into each array.
     */
    private String[] region_name;
    private String[] region_email;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout;
        layout = inflater.inflate(R.layout.fragment_feedback, container, false);

        radioGroup = (RadioGroup) layout.findViewById(R.id.radio_Group);
        radioGroup.setOnCheckedChangeListener(this);

        feedbackButtonTextLayout = (LinearLayout) layout.findViewById(R.id.linear_button_textview);
        EcoBoldText ecoTextView = (EcoBoldText) layout.findViewById(R.id.callUs_feedback);
        ecoTextView.setOnClickListener(this);

        EconomistButton button = (EconomistButton) layout.findViewById(R.id.content_button_submit);
        button.setOnClickListener(this);

        linearTextView = (LinearLayout) layout.findViewById(R.id.linear_textview);
        editText = (EditText) layout.findViewById(R.id.editTextFeedback);
        EcoRegularText regionEmail = (EcoRegularText) layout.findViewById(R.id.region_feedback_text_view);

        // get region data from resource
        region_name = getResources().getStringArray(R.array.region_feedback_name);
        region_email = getResources().getStringArray(R.array.region_feedback_email);

        // get region Value
        int regionSelected = PreferenceUtil.getRegionValue(getActivity());
        // Shows the regional contact as the name on one line and the email in brackets below it,
        // for example "Name\n[email]".
        regionEmail.setText(String.format("%s\n[%s]", region_name[regionSelected], region_email[regionSelected]));

        return layout;

    }

    private void startEmail(Intent emailIntent) {
        try {
            // Throwable is caught, so a device without a mail app shows a toast instead of
            // crashing.
            startActivity(emailIntent);
        } catch (Throwable exc) {
            Toast.makeText(context, R.string.no_mail_client, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // Both support options show the panel background and the extra text; general feedback
            // hides that text. Any other id changes nothing.
            case R.id.subscriptionSupportRadioButton:
            case R.id.technicalSupportRadioButton:
                feedbackButtonTextLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_panel));
                linearTextView.setVisibility(View.VISIBLE);
                break;
            case R.id.feedbackRadioButton:
                feedbackButtonTextLayout.setBackgroundColor(getResources().getColor(R.color.bg_feedback));
                linearTextView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.callUs_feedback:
                Intent intent = new Intent(getActivity(), FeedbackDialogActivity.class);
                startActivity(intent);
                break;

            case R.id.content_button_submit:
                // Address, subject and message are all read at click time from the current radio
                // selection and edit text.
                startEmail(IntentFactory.getEmail(getEmailAddress(), getSubject(), getMessage()));
                break;

            default:
                break;
        }

    }

    private String getMessage() {

        String message = editText.getText().toString();

        String deviceManufacturer = String.format("%s %s", getResources().getString(R.string.feedback_device_manufacturer),
                DeviceUtil.getDeviceManufacturer());

        String deviceName = String.format("%s %s", getResources().getString(R.string.feedback_device_name),
                DeviceUtil.getDeviceModel());

        String osName = String.format("%s %s", getResources().getString(R.string.feedback_os_version),
                DeviceUtil.getDeviceOSVersion());

        String osSDK = String.format("%s %s", getResources().getString(R.string.feedback_sdk_int),
                DeviceUtil.getDeviceSDKInt());

        String osCodeName = String.format("%s %s", getResources().getString(R.string.feedback_os_codename),
                DeviceUtil.getDeviceCodeName());

        String appVersionName = String.format("%s %s", getResources().getString(R.string.feedback_app_version_name),
                DeviceUtil.getAppVersion(getActivity()));

        // The message is the user's text, three line breaks, a header line, the device and app
        // details one per line, and a closing line.
        String finalMessage = String.format("%s \n\n\n%s\n\n%s\n%s\n%s\n%s\n%s\n%s\n\n%s", message,
                getResources().getString(R.string.feedback_additional_information), deviceManufacturer, deviceName,
                osName, osCodeName, osSDK, appVersionName, getResources().getString(R.string.feedback_close_addition_information));

        return finalMessage;

    }

    private String getEmailAddress() {

        String email;

        // Both support options resolve to the same regional address; general feedback, or no
        // selection at all (id -1), uses the fixed feedback address.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.subscriptionSupportRadioButton:
                email = region_email[PreferenceUtil.getRegionValue(getActivity())];
                break;
            case R.id.technicalSupportRadioButton:
                email = region_email[PreferenceUtil.getRegionValue(getActivity())];
                break;
            default:
                email = getResources().getString(R.string.feedback_address);
        }

        return email;
    }

    private String getSubject() {

        // Subscription support is the default subject, so it also applies when no radio button is
        // checked.
        int subjectId = R.string.feedback_subject_subscription_support;
        
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.feedbackRadioButton:
                subjectId = R.string.feedback_subject;
                break;
            case R.id.technicalSupportRadioButton:
                subjectId = R.string.feedback_subject_technical_support;
                break;
        }

        return getResources().getString(subjectId);
    }

}

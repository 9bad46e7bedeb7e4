/*
 * Shows a list of contact lines, one per region plus a general one, each turned into a tappable
 * link whose tap opens an e-mail compose intent. Views are looked up in onCreateView and their
 * link text is set in onActivityCreated. Every link routes taps to onClick, which uses the tapped
 * view's text as the address.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.util.IntentFactory;
import uk.co.priraro.util.LinkSpanUtil;

public class ContactFragment extends EconomistFragment implements View.OnClickListener {

	private TextView naEmail;
	private TextView apEmail;
	private TextView lamEmail;
	private TextView ukEmail;
	private TextView emeaEmail;
	private TextView general;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
		naEmail = (TextView) rootView.findViewById(R.id.contact_na_email);
		ukEmail = (TextView) rootView.findViewById(R.id.contact_uk_email);
		emeaEmail = (TextView) rootView.findViewById(R.id.contact_emea_email);
		lamEmail = (TextView) rootView.findViewById(R.id.contact_lam_email);
		apEmail = (TextView) rootView.findViewById(R.id.contact_ap_email);
		general = (TextView) rootView.findViewById(R.id.contact_general);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each pair sets link text with this fragment as listener and installs LinkMovementMethod,
		// without which the spans would not react to taps.
		naEmail.setText(LinkSpanUtil.configure(context, R.string.contact_na_email, this));
		naEmail.setMovementMethod(LinkMovementMethod.getInstance());

		ukEmail.setText(LinkSpanUtil.configure(context, R.string.contact_uk_email, this));
		ukEmail.setMovementMethod(LinkMovementMethod.getInstance());

		emeaEmail.setText(LinkSpanUtil.configure(context, R.string.contact_emea_email, this));
		emeaEmail.setMovementMethod(LinkMovementMethod.getInstance());

		lamEmail.setText(LinkSpanUtil.configure(context, R.string.contact_lam_email, this));
		lamEmail.setMovementMethod(LinkMovementMethod.getInstance());

		apEmail.setText(LinkSpanUtil.configure(context, R.string.contact_ap_email, this));
		apEmail.setMovementMethod(LinkMovementMethod.getInstance());

		general.setText(LinkSpanUtil.configure(context, R.string.contact_general_email, this));
		general.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

	@Override
	public void onClick(View v) {
		// Treats every clicked view as a TextView; its whole displayed text becomes the recipient,
		// with an empty subject and body.
		TextView clickedView = (TextView) v;
		startEmail(IntentFactory.getEmail(clickedView.getText().toString(), "", ""));
	}

	private void startEmail(Intent emailIntent) {
		try {
			startActivity(emailIntent);
		} catch (Throwable t) {
			Toast.makeText(context, R.string.no_mail_client, Toast.LENGTH_SHORT).show();
		}
	}

}

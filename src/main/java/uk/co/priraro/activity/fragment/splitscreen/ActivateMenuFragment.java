package uk.co.priraro.activity.fragment.splitscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.activity.tablet.WelcomeFragmentController;

/**
 * The activation choices on the welcome screen: sign up or log in. Each choice asks the controller
 * to show its screen.
 */
public class ActivateMenuFragment extends EconomistFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_activate_menu, container, false);
		// These listeners replace the layout's onClick handlers, which name the phone activity's methods.
		layout.findViewById(R.id.activate_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				broadcastAction(WelcomeFragmentController.ACTION_ACTIVATE_SIGN_UP);
			}
		});
		layout.findViewById(R.id.activate_log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				broadcastAction(WelcomeFragmentController.ACTION_ACTIVATE_LOG_IN);
			}
		});
		return layout;
	}

	private void broadcastAction(String action) {
		context.sendBroadcast(new Intent(action).setPackage("uk.co.priraro"));
	}
}

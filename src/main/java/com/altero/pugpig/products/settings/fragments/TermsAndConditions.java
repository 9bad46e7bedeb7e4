/*
 * Shows the terms and conditions page through the inherited web-content fragment and adds a hidden
 * entry point on top of it. Double taps on the web view are counted, and from the third one a
 * dialog asks for a URL and whether to show an action bar, both prefilled from saved preferences.
 * Choosing Open saves both values and starts PugpigWebViewActivity with them as extras.
 */
package com.altero.pugpig.products.settings.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpig.ui.PugpigWebViewActivity;
import com.altero.pugpig.util.UserDefaults;

import uk.co.priraro.R;

public class TermsAndConditions extends SettingsWebContentFragment {
	private static final String PREF_URL = "hidden_webview_url";
	private static final String PREF_ACTION_BAR = "hidden_webview_actionbar_visible";
	private String urlString = "http://example.com";
	private boolean actionBarVisible = false;
	/**
	 * Counts double taps for the life of this fragment and is never reset, so every double tap
	 * from the third onward opens the dialog.
	 */
	private int hiddenGestureCount = 0;

	private class HiddenGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			hiddenGestureCount++;
			if (hiddenGestureCount >= 3)
				openWebView();
			return super.onDoubleTap(e);
		}
	}

	private void openWebView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		final EditText urlText = new EditText(getContext());
		urlText.setText(urlString);
		linearLayout.addView(urlText);

		final CheckBox showActionBar = new CheckBox(getContext());
		showActionBar.setText("Show action bar");
		showActionBar.setChecked(actionBarVisible);
		linearLayout.addView(showActionBar);

		builder.setView(linearLayout)
				.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog's values replace both the fields and the saved preferences,
						// so the next dialog and the next init start from them.
						urlString = urlText.getText().toString();
						actionBarVisible = showActionBar.isChecked();

						UserDefaults defaults = new UserDefaults();
						defaults.setObject(urlString, PREF_URL);
						defaults.setBool(actionBarVisible, PREF_ACTION_BAR);
						defaults.synchronize();

						Intent intent = new Intent(getContext(), PugpigWebViewActivity.class);
						intent.putExtra("URL", urlString);
						intent.putExtra("ACTION BAR", actionBarVisible);
						startActivity(intent);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();
	}

	@Override
	protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = super.init(inflater, container);

		UserDefaults defaults = new UserDefaults();
		String savedUrl = defaults.stringForKey(PREF_URL);
		if (savedUrl != null)
			urlString = savedUrl;
		actionBarVisible = defaults.boolForKey(PREF_ACTION_BAR);

		// This looks up the same web view the parent set up from its layout, since the parent
		// keeps its own reference private.
		WebView webView = rootView.findViewById(R.id.webView);
		final GestureDetector gestureDetector = new GestureDetector(getContext(), new HiddenGestureListener());
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false lets the web view still receive every touch; the detector only
				// watches them.
				return false;
			}
		});
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks each long press as handled.
				return true;
			}
		});

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, which the fragment lifecycle runs before any view is built, so the
		// inherited init resolves this id to settings_1.html.
		mItemId = "settings_termsandconditions_1";
	}
}

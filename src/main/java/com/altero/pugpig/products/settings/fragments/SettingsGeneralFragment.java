/*
 * Builds and runs the general settings screen: text size, night mode, cleanup period, automatic
 * downloads, reset, help slideshow, feedback and version info, each shown only when configuration
 * and available strings allow it. init inflates the layout once and wires every control, and most
 * controls write their change straight to PugpigProducts or the AppDelegate. The
 * automatic-download section is rebuilt on each resume and on network reachability changes, so its
 * views are kept in fields. Cleanup choices map between a dialog index and a list of day counts,
 * where one extra index past the end means "never". Tapping the version text ten times within five
 * seconds opens a hidden panel for forced country, preview feed code and preview configuration.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

public class SettingsGeneralFragment extends BaseFragment {

	/**
	 * These views are held as fields rather than locals because autoDownloadRefresh re-evaluates
	 * their visibility after init, on every resume and on each reachability change.
	 */
	private TextView _allowAutoDownloadsLabel;
	private TextView _allowAutoDownloadsCopy;
	private TextView _allowAutoDownloadsWarningCopy;
	private Switch _allowMobileDownloadsSwitch;
	private Switch _allowWifiDownloadsSwitch;
	private Button cleanupDuration;
	private PPSegmentedControl _textSize;
	private LinearLayout _textSizeContinuous;
	/**
	 * Stays null unless the continuous slider mode is set up in init; textSizeChange relies on
	 * that null to decide whether to read the slider or the segmented control.
	 */
	private SeekBar _textSizeSeek;

	/**
	 * Tap count and window start for the hidden panel; a start time of 0 means no timing window is
	 * open, and both are reset together.
	 */
	private int _internalSettingsTriggerCount = 0;
	private long _internalSettingsTriggerStartTime = 0;

	//region Lifecycle
	@Override
	public void onPause() {
		super.onPause();

		// Removes the observer added in onResume, so the screen only receives reachability
		// callbacks while it is in the foreground.
		NetworkReachability.removeObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Running the refresh on each resume also picks up a change to the notification permission
		// made in the system app page opened from the warning copy.
		autoDownloadRefresh();
		hideSoftKeyboard();
		// The callback is passed by name as a string, so renaming autoDownloadRefresh requires
		// changing this string too.
		NetworkReachability.addObserver(this, "autoDownloadRefresh");
	}
	//endregion

	//region Override Methods
	@Override
	protected ViewGroup init(LayoutInflater inflater, ViewGroup settingsContentContainer) {
		// Inflated with attachToRoot false, so the container only supplies layout parameters and
		// the view is returned unattached.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.settings_general, settingsContentContainer, false);
		PPTheme theme = PPTheme.currentTheme();
		PPConfig config = PPConfig.sharedConfig();

		{
			PPStringUtils.setTextView(R.string.pugpig_title_settings_general, root.findViewById(R.id.settings_title));
			PPStringUtils.setTextView(R.string.pugpig_title_textresize, root.findViewById(R.id.text_resize_label));
			PPStringUtils.setTextView(R.string.pugpig_title_nightmode, root.findViewById(R.id.nightmodeLabel));
			PPStringUtils.setTextView(R.string.pugpig_title_cleanup, root.findViewById(R.id.autoArchiveLabel));
			PPStringUtils.setTextView(R.string.pugpig_copy_cleanup, root.findViewById(R.id.autoArchiveCopy));
			PPStringUtils.setTextView(R.string.pugpig_title_autodownloads, root.findViewById(R.id.allowAutoDownloadsLabel));
			PPStringUtils.setTextView(R.string.pugpig_copy_autodownloads_nopush, root.findViewById(R.id.allowAutoDownloadsWarningCopy));
			PPStringUtils.setTextView(R.string.pugpig_copy_autodownloads, root.findViewById(R.id.allowAutoDownloadsCopy));
			PPStringUtils.setTextView(R.string.pugpig_title_mobiledownloads, root.findViewById(R.id.allowMobileDownloadsSwitch));
			PPStringUtils.setTextView(R.string.pugpig_title_wifidownloads, root.findViewById(R.id.allowWifiDownloadsSwitch));
			PPStringUtils.setTextView(R.string.pugpig_button_more_help, root.findViewById(R.id.more_help));
			PPStringUtils.setTextView(R.string.pugpig_title_reset, root.findViewById(R.id.reset_title));
			PPStringUtils.setTextView(R.string.pugpig_copy_reset, root.findViewById(R.id.reset_copy));
			PPStringUtils.setTextView(R.string.pugpig_button_reset, root.findViewById(R.id.reset_button));
			PPStringUtils.setTextView(R.string.pugpig_title_feedback, root.findViewById(R.id.feedback_title));
			PPStringUtils.setTextView(R.string.pugpig_copy_feedback, root.findViewById(R.id.feedback_copy));
			PPStringUtils.setTextView(R.string.pugpig_button_feedback, root.findViewById(R.id.feedback_button));
		}

		cleanupDuration = (Button)root.findViewById(R.id.autoArchiveDuration);
		View text_resize_label = root.findViewById(R.id.text_resize_label);
		// One background colour is read once and passed to each of the styled buttons below
		// (cleanup, reset, slideshow, feedback).
		int buttonBackgroundColor = theme.colorForKey("PrimaryButton.BackgroundColor");

		_textSize = (PPSegmentedControl)root.findViewById(R.id.text_resize);
		_textSizeContinuous = (LinearLayout)root.findViewById(R.id.text_resize_continuous);

		int numberTextSizes = config.fontSizes().size();
		// Text resizing is offered only when enabled and there is a real choice; with zero or one
		// configured size the label and both controls are hidden.
		if (config.enableTextResize() && numberTextSizes > 1) {
			text_resize_label.setVisibility(View.VISIBLE);
			// Up to three sizes use the segmented control with icons; four or more switch to the
			// slider, which can represent any count.
			if (numberTextSizes <= 3) {
				_textSize.setVisibility(View.VISIBLE);
				_textSizeContinuous.setVisibility(View.GONE);

				float desiredSize = 32.f;
				// The spacing between segments is a fixed 32 units scaled to the display through
				// the theme.
				_textSize.spacerWidth = (int)theme.scaleToDisplaySize(desiredSize);

				ArrayList<Integer> array = new ArrayList<>();
				// With two sizes the items are small and large; with three, medium is inserted
				// between them, so each segment position equals the font size index stored by
				// PugpigProducts.
				array.add(Integer.valueOf(R.drawable.small));
				if (numberTextSizes > 2)
					array.add(Integer.valueOf(R.drawable.medium));
				array.add(Integer.valueOf(R.drawable.large));
				_textSize.setItems(array);

				int normalColor = theme.colorForKey("Settings.SegmentedControl.NormalColor");
				// NO_COLOR_PROVIDED marks an unset colour: derive one from the settings background instead
				if (normalColor == ColorUtils.NO_COLOR_PROVIDED) {
					normalColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor"));
				}
				int selectedColor = theme.colorForKey("Settings.SegmentedControl.SelectionColor");

				_textSize.setNormalColor(normalColor);
				_textSize.setHighlightedColor(selectedColor);
				_textSize.setSelectedColor(selectedColor);
				// The stored font size is used directly as the segment index, which matches
				// because the segment order follows the size order.
				_textSize.setSelectedItem(PugpigProducts.contentFontSize());
				// textSizeChange is named by string here as well, so it must keep that exact name.
				_textSize.addActionForControlEvents(this, "textSizeChange", 2);
			}
			else {
				_textSize.setVisibility(View.GONE);
				_textSizeContinuous.setVisibility(View.VISIBLE);

				_textSizeSeek = (SeekBar)root.findViewById(R.id.text_resize_seekbar);
				// The slider runs from 0 to size count minus one, so each step is one font size
				// index; with five sizes the max is 4 and progress 0..4 selects a size.
				_textSizeSeek.setMax(numberTextSizes - 1);
				_textSizeSeek.setProgress(PugpigProducts.contentFontSize());
				// The listener is attached after setProgress, so restoring the saved size does not
				// trigger textSizeChange; fromUser is not checked, so any later progress change is
				// saved.
				_textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						textSizeChange();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				theme.styleSeekBarWithName(_textSizeSeek, "Settings");

				//Style the ImageViews on each side
				int smallIconColor = theme.colorForKey("Settings.Slider.ImageTintColor", PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor")));
				// Both end icons share one tint: the theme's slider tint if present, otherwise a
				// text colour derived from the settings background.
				ImageView smallIcon = (ImageView) root.findViewById(R.id.text_resize_minimum);
				smallIcon.setImageResource(R.drawable.small);
				PPTheme.setIconForegroundColor(smallIcon, smallIconColor);

				ImageView largeIcon = (ImageView) root.findViewById(R.id.text_resize_maximum);
				largeIcon.setImageResource(R.drawable.large);
				PPTheme.setIconForegroundColor(largeIcon, smallIconColor);
			}
		}
		else {
			text_resize_label.setVisibility(View.GONE);
			_textSize.setVisibility(View.GONE);
			_textSizeContinuous.setVisibility(View.GONE);
		}

		View nightmodeLabel = root.findViewById(R.id.nightmodeLabel);
		Switch nightmodeSwitch = (Switch) root.findViewById(R.id.nightmodeSwitch);
		if (config.enableNightMode()) {
			nightmodeLabel.setVisibility(View.VISIBLE);
			nightmodeSwitch.setVisibility(View.VISIBLE);

			// The switch starts from the saved night mode and each toggle is written straight back
			// through PugpigProducts.
			nightmodeSwitch.setChecked(PugpigProducts.contentNightMode());
			nightmodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The switch is disabled while the new value is saved and enabled again
					// afterwards.
					buttonView.setEnabled(false);
					PugpigProducts.setContentNightMode(buttonView.isChecked());
					buttonView.setEnabled(true);
				}
			});
		}
		else {
			nightmodeLabel.setVisibility(View.GONE);
			nightmodeSwitch.setVisibility(View.GONE);
		}

		String cleanupTitle = PPStringUtils.get(R.string.pugpig_title_cleanup);
		int[] autoArchiveDurations = config.autoArchiveDurations();
		// The cleanup row is hidden if the document picker is off, the cleanup title string is
		// null or empty, or no durations are configured; every later cleanup method depends on a
		// non-empty durations array.
		if (!config.enableDocPicker() || cleanupTitle == null || cleanupTitle.length() == 0 || autoArchiveDurations == null || autoArchiveDurations.length <= 0) {
			root.findViewById(R.id.autoArchiveLabel).setVisibility(View.GONE);
			root.findViewById(R.id.autoArchiveDuration).setVisibility(View.GONE);
			root.findViewById(R.id.autoArchiveCopy).setVisibility(View.GONE);
		}
		else {
			theme.styleButtonWithName(cleanupDuration, "Settings.AutoArchiveButton", buttonBackgroundColor);
			// The button label shows the current choice, either a formatted duration or the
			// "never" string.
			cleanupDuration.setText(autoArchiveDurationString());
			cleanupDuration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cleanupDurationChanged();
				}
			});
		}

		_allowMobileDownloadsSwitch = (Switch)root.findViewById(R.id.allowMobileDownloadsSwitch);
		_allowWifiDownloadsSwitch = (Switch)root.findViewById(R.id.allowWifiDownloadsSwitch);
		_allowAutoDownloadsLabel = (TextView)root.findViewById(R.id.allowAutoDownloadsLabel);
		_allowAutoDownloadsCopy = (TextView)root.findViewById(R.id.allowAutoDownloadsCopy);
		_allowAutoDownloadsWarningCopy = (TextView)root.findViewById(R.id.allowAutoDownloadsWarningCopy);

		// Both download switches read and write their values through the AppDelegate rather than
		// holding local state.
		_allowMobileDownloadsSwitch.setChecked(((AppDelegate)Application.delegate()).allowMobileAutomaticDownloads());
		_allowMobileDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setEnabled(false);
				((AppDelegate)Application.delegate()).setAllowMobileAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});
		_allowWifiDownloadsSwitch.setChecked(((AppDelegate)Application.delegate()).allowWifiAutomaticDownloads());
		_allowWifiDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setEnabled(false);
				((AppDelegate)Application.delegate()).setAllowWifiAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});
		// The warning copy is shown only when notifications are disabled; tapping it opens the
		// system app details page for this package.
		_allowAutoDownloadsWarningCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivity(intent);
			}
		});

		// With reset disabled, the title, copy and button are all hidden; otherwise they are made
		// visible and filled with HTML-formatted text.
		if (!config.enableReset()) {
			root.findViewById(R.id.reset_title).setVisibility(View.GONE);
			root.findViewById(R.id.reset_copy).setVisibility(View.GONE);
			root.findViewById(R.id.reset_button).setVisibility(View.GONE);
		}
		else {
			TextView resetTitle = (TextView)root.findViewById(R.id.reset_title);
			TextView resetCopy = (TextView)root.findViewById(R.id.reset_copy);
			resetTitle.setVisibility(View.VISIBLE);
			resetCopy.setVisibility(View.VISIBLE);

			Button button = (Button)root.findViewById(R.id.reset_button);
			theme.styleButtonWithName(button, "Settings.ResetButton", buttonBackgroundColor);
			PPStringUtils.setHTML(R.string.pugpig_button_reset, button);

			button.setVisibility(View.VISIBLE);
			PPStringUtils.setHTML(R.string.pugpig_title_reset, resetTitle);
			PPStringUtils.setHTML(R.string.pugpig_copy_reset, resetCopy);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetButtonPressed();
				}
			});
		}

		// The help button is configured and shown only when slideshow images exist among the
		// assets; otherwise its layout state is left as inflated.
		String[] slideshowImages = SlideshowActivity.assetImages();
		if (slideshowImages.length > 0) {
			Button button = (Button)root.findViewById(R.id.more_help);
			theme.styleButtonWithName(button, "Settings.SlideshowButton", buttonBackgroundColor);
			PPStringUtils.setHTML(R.string.pugpig_button_more_help, button);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Application.context(), SlideshowActivity.class);
					startActivity(intent);
				}
			});

		}

		{
			TextView feedbackCopyTV = (TextView)root.findViewById(R.id.feedback_copy);
			PPStringUtils.setHTML(R.string.pugpig_copy_feedback, feedbackCopyTV);

			TextView feedbackTitleTV = (TextView)root.findViewById(R.id.feedback_title);
			feedbackTitleTV.setText(PPStringUtils.get(R.string.pugpig_title_feedback));
		}

		Button button = (Button)root.findViewById(R.id.feedback_button);
		theme.styleButtonWithName(button, "Settings.FeedbackButton", buttonBackgroundColor);
		// Visibility is based on the text already placed on the button by the setTextView block
		// above, so an empty feedback string hides it even when a custom log address is
		// configured.
		button.setVisibility(PPConfig.sharedConfig().hasCustomDebugLogEmailAddress() && button.getText().length() > 0 ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailDebugLogs();
			}
		});
		button.setText(PPStringUtils.get(R.string.pugpig_button_feedback));

		// The version line adds a preview marker for preview builds and a second "powered by" line
		// unless the configuration hides it.
		String versionText = StringUtils.machineFormat("Version %s%s %s",
				PPConfig.appVersionName(false),
				PPAppUtils.isPreviewApplication() ? " (preview)" : "",
				PPConfig.sharedConfig().hidePoweredByPugpig() ? "" : "\nPowered by Pugpig Publish " + PPConfig.versionString()
		);

		//This triggers an 'easter egg' when pressed 10 times in a row.
		TextView versionTV = (TextView)root.findViewById(R.id.version);
		versionTV.setText(versionText);
		versionTV.setAlpha(0.6f);
		versionTV.setLongClickable(true);
		// A long press posts a notification (id 1111) that deep-links back to settings and opens a
		// non-cancelable dialog with version details and a "Share logs" action.
		versionTV.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String title = "Version Information";
				String message= PPConfig.appVersionExpanded(false);
				String versionInfo = settingsVersionText();
				PPAppUtils.showNotification(1111, title, message, null, Uri.parse("pugpig://settings?index=2"));

				new AlertDialog.Builder(Application.topActivity()).setTitle(title).setMessage(versionInfo).setCancelable(false)
						.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							// The Close handler has no body; the dialog dismisses through the
							// standard button behaviour.
							public void onClick(DialogInterface dialog, int id) {}
						}).setNegativeButton("Share logs", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						emailDebugLogs();
					}
				}).show();

				return true;
			}
		});

		// Short taps are counted by handleVersionViewClick towards the hidden panel, while a long
		// press is handled separately above.
		versionTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleVersionViewClick();
			}
		});

		return root;
	}
	//endregion

	//region Private Methods
	private void hideSoftKeyboard() {
		// Also reused by the hidden panel before it dismisses, so the keyboard opened for the feed
		// code does not stay on screen.
		PPWindowUtils.hideKeyboard(getActivity());
	}

	//Get the index in Items, not the array of durations
	private int autoArchiveDurationIndex() {
		// For durations {7, 30, 90}: stored 0 gives 3 (the "never" item), 20 gives 1 (first entry
		// at least 20), and 200 matches none and stays at 2.
		int durations[] = PPConfig.sharedConfig().autoArchiveDurations();
		int duration = ((AppDelegate)Application.delegate()).autoArchiveDuration();

		// A stored value longer than every configured entry is shown as the longest entry.
		int retval = durations.length - 1; //Default to longest time length
		if (duration == 0) {
			//Never
			retval = durations.length;
		}
		else {
			for (int i = 0; i < durations.length; i++) {
				if (duration <= durations[i]) {
					retval = i;
					break;
				}
			}
		}
		return retval;
	}

	private String autoArchiveDurationString() {
		String retVal;
		int durations[] = PPConfig.sharedConfig().autoArchiveDurations();
		int durationIndex = autoArchiveDurationIndex();
		// An index equal to the array length is the extra "never" slot, which has no day count.
		if (durationIndex < durations.length) {
			int duration = durations[durationIndex];
			// Day counts are widened to long before multiplying to milliseconds; 30 days is
			// 2,592,000,000 ms, which would overflow an int.
			retVal = PPStringUtils.getDurationString(((long)duration) * 1000 * 60 * 60 * 24);
		}
		else {
			retVal = PPStringUtils.get(R.string.pugpig_option_cleanup_never);
		}
		return retVal;
	}

	private void autoDownloadRefresh() {
		// Everything is hidden first so each refresh starts from a known state and only the parts
		// that apply are shown again.
		_allowAutoDownloadsLabel.setVisibility(View.GONE);
		_allowAutoDownloadsWarningCopy.setVisibility(View.GONE);
		_allowAutoDownloadsCopy.setVisibility(View.GONE);
		_allowMobileDownloadsSwitch.setVisibility(View.GONE);
		_allowWifiDownloadsSwitch.setVisibility(View.GONE);

		//Find out whether we actually want this to be an option
		String mobileTitle = PPStringUtils.get(R.string.pugpig_title_mobiledownloads);
		String wifiTitle = PPStringUtils.get(R.string.pugpig_title_wifidownloads);
		// Mobile is offered only if its title string is non-empty and the device has mobile data;
		// wifi needs only a non-empty title.
		boolean hasMobile = !TextUtils.isEmpty(mobileTitle) && PPNetworkUtils.hasMobileDataCapability();
		boolean hasWifi = !TextUtils.isEmpty(wifiTitle);

		// Without a push provider, or with neither option available, the whole section stays
		// hidden.
		boolean showOptions = (KGPushProviderManager.sharedInstance().hasProviders() && (hasMobile || hasWifi));
		if (showOptions) {
			_allowAutoDownloadsLabel.setVisibility(View.VISIBLE);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Application.context());
			// When notifications are off, the switches stay hidden and only the warning copy is
			// shown.
			boolean enabled = notificationManager.areNotificationsEnabled();
			if (enabled) {
				_allowAutoDownloadsCopy.setVisibility(View.VISIBLE);

				_allowMobileDownloadsSwitch.setVisibility(hasMobile ? View.VISIBLE : View.GONE);
				_allowWifiDownloadsSwitch.setVisibility(hasWifi ? View.VISIBLE : View.GONE);
			}
			else {
				_allowAutoDownloadsWarningCopy.setVisibility(View.VISIBLE);
			}
		}
	}

	private void cleanupDurationChanged() {
		AlertDialog.Builder dialogBuider = new AlertDialog.Builder(getContext());
		dialogBuider.setTitle(PPStringUtils.get(R.string.pugpig_copy_cleanup));

		int durations[] = PPConfig.sharedConfig().autoArchiveDurations();
		// One more slot than durations, filled with the "never" option, so dialog positions match
		// the indices used by autoArchiveDurationIndex and setCleanupDuration.
		CharSequence durationStrings[] = new CharSequence[durations.length + 1];
		for (int i = 0; i < durations.length; i++) {
			durationStrings[i] = PPStringUtils.getDurationString(((long)durations[i]) * 1000 * 60 * 60 * 24);
		}
		durationStrings[durations.length] = PPStringUtils.get(R.string.pugpig_option_cleanup_never);

		// Pre-selects the item matching the stored value, or the nearest longer one.
		int selected = autoArchiveDurationIndex();

		dialogBuider.setSingleChoiceItems(durationStrings, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is saved and the dialog closed on a single tap, without a separate
				// confirm button.
				setCleanupDuration(which);
				dialog.dismiss();
			}
		});

		dialogBuider.show();
	}

	private void setCleanupDuration(int index) {
		int durations[] = PPConfig.sharedConfig().autoArchiveDurations();

		// Any index past the configured durations, which is the "never" item, stores 0, the value
		// autoArchiveDurationIndex reads back as never.
		int duration = 0;
		if (index < durations.length) {
			duration = durations[index];
		}

		AppDelegate delegate = (AppDelegate)Application.delegate();
		delegate.setAutoArchiveDuration(duration);
		// The button label is recomputed from the saved value, so it shows the same result a later
		// reopen would.
		cleanupDuration.setText(autoArchiveDurationString());
	}

	private void textSizeChange() {
		int contentSize;
		// A null slider means the segmented control is in use; if text resize is hidden, this
		// method is never registered.
		if (_textSizeSeek == null )
			contentSize = _textSize.selectedItem();
		else
			contentSize = _textSizeSeek.getProgress();

		PugpigProducts.setContentFontSize(contentSize);
	}

	private void resetButtonPressed() {
		// The reset only happens on confirm; cancel has an empty handler and simply closes the
		// alert.
		new AlertDialog.Builder(getActivity())
				.setTitle(PPStringUtils.getCharSequence(R.string.pugpig_reset_alert_title))
				.setNegativeButton(PPStringUtils.getCharSequence(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(PPStringUtils.getCharSequence(R.string.pugpig_reset_alert_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Settings are dismissed first, and the delegate's reset is scheduled by
						// name after a 1.0 delay rather than called immediately.
						dismissSettings();
						PPDispatchUtils.performNewSelectorAfterDelay(Application.delegate() , "reset", null, 1.0);
					}
				})
				.create()
				.show();

	}

	private void handleVersionViewClick() {

		// The first tap opens a window, and that same tap is then counted, so ten taps reach the
		// threshold.
		if (_internalSettingsTriggerStartTime == 0)
			_internalSettingsTriggerStartTime = new Date().getTime();

		//10 presses in 5 seconds opens the panel
		if (_internalSettingsTriggerCount < 10) {
			// A tap arriving 5000 ms or more after the window opened resets both values and is not
			// counted, so the next tap opens a new window.
			if ((new Date().getTime() - _internalSettingsTriggerStartTime) < 5000)
				_internalSettingsTriggerCount++;
			else {
				_internalSettingsTriggerStartTime = 0;
				_internalSettingsTriggerCount = 0;
			}
		}
		// On reaching 10 the panel opens and both values reset, so another ten fast taps are
		// needed to open it again.
		if (_internalSettingsTriggerCount >= 10) {
			showInternalSettings();
			_internalSettingsTriggerStartTime = 0;
			_internalSettingsTriggerCount = 0;
		}
	}

	//endregion

	//region Utility Methods
	protected void emailDebugLogs()
	{
		String applicationName = Application.context().getString(R.string.app_name);
		String version = PPConfig.appVersionExpanded(false);
		String bundleVersion = settingsVersionText();
		StringBuilder sharedPreferences = new StringBuilder();
		SharedPreferences prefs = Application.preferences();
		// A TreeSet sorts the preference keys so the summary has a stable alphabetical order.
		TreeSet<String> keys = new TreeSet<>(prefs.getAll().keySet());
		for (String key : keys) {
			sharedPreferences.append(' ');
			sharedPreferences.append(key);
			sharedPreferences.append('`');
			// Only the length of each value's string form is written, and an empty field for null;
			// a 5-character value produces " key`5".
			sharedPreferences.append(prefs.getAll().get(key) == null ? "" : prefs.getAll().get(key).toString().length());
			// Newlines separate entries but are not added after the last key; they become " | "
			// when logged.
			if (!keys.last().equals(key)) {
				sharedPreferences.append('\n');
			}
		}
		PPLog.Log(
				"Shared preferences: [%d] %s",
				keys.size(),
				sharedPreferences.toString().replace("\n", " | ")
		);

		PPLog.Log("---- Sharing log ----");
		String address = PPConfig.sharedConfig().debugLogEmailAddress();
		// A single recipient taken from configuration; the body repeats the app name, version and
		// bundle details, plus a preview line for preview builds.
		String[] debugLogEmailAddress = new String[] { address };
		String subject = applicationName + " " + version;
		String body = PPStringUtils.get(R.string.pugpig_copy_email_log) + "\n\nVERSION INFO:\n" + applicationName + " " + version + "\n" + bundleVersion + (PPAppUtils.isPreviewApplication() ? "\nPreview Application" : "");
		// The log file URI is passed as the email attachment.
		Uri attachment = Log.fileUri();
		PPSharingUtils.composeEmail(debugLogEmailAddress, subject, body, attachment);
	}

	protected String settingsVersionText() {
		long bundleVersion = PPDynamicBundleManager.loadedBundleVersion();
		// The configuration line appears only when a loaded bundle version is positive; otherwise
		// it is left out entirely.
		String version = bundleVersion > 0 ? StringUtils.machineFormat("Configuration %d\n\n", bundleVersion) : "";
		return StringUtils.machineFormat("Pugpig Products %s (%s)\nPugpig %s (%s)\nApp %s\n\n%sAndroid %s\n\n%s",
				"2.13.16",
				"7ccad652",
				"3.0.0",
				"bd90e46",
				PPConfig.appVersionExpanded(false),
				version,
				PPConfig.androidVersion(),
				PPConfig.webViewVersion()
		);
	}

	//endregion

	private void showInternalSettings() {
		AlertDialog.Builder dialogBuider = new AlertDialog.Builder(getContext());
		dialogBuider.setTitle("Feed Customisation");

		String currentCountryCode = ((AppDelegate)Application.delegate()).activeForcedNetworkCountryCode();
		int selectedIndex = 0;

		// Index 0 of the list is "No forced location", and country i is at i + 1, which is why the
		// click handler below subtracts one.
		String[] isoCountryCodes = Locale.getISOCountries();
		CharSequence[] countryNames = new CharSequence[isoCountryCodes.length + 1];
		countryNames[0] = "No forced location";

		for (int i = 0; i < isoCountryCodes.length; i++) {
			String countryCode = isoCountryCodes[i];
			// Only the first matching code sets the selection; an unknown or null stored code
			// leaves index 0 checked.
			if (selectedIndex == 0 && countryCode.equals(currentCountryCode)) {
				selectedIndex = i + 1;
			}
			Locale locale = new Locale("", countryCode);
			countryNames[i + 1] = locale.getDisplayCountry() + " (" + countryCode + ")";
		}
		// Inflated with a null parent because the view is handed to the dialog builder as its
		// content.
		ViewGroup root = (ViewGroup)((Activity)getContext()).getLayoutInflater().inflate(R.layout.feed_customisation, null);

		Button resetButton = (Button)root.findViewById(R.id.internalReset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetButtonPressed();
			}
		});

		View crashButton = root.findViewById(R.id.forceCrash);
		crashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throws deliberately on the UI thread to produce a test crash.
				throw new RuntimeException("Test Crash");
			}
		});

		Switch previewConfig = (Switch)root.findViewById(R.id.previewConfiguration);
		previewConfig.setChecked(PPDynamicBundleManager.previewMode());

		EditText feedCode = (EditText)root.findViewById(R.id.feedCodeText);
		ListView countriesList = (ListView)root.findViewById(R.id.countryListView);

		// Reads the dialog theme's single-choice row layout, falling back to the platform's, so
		// the list rows look like those of a standard single-choice dialog; the TypedArray is
		// recycled right after.
		TypedArray attributes = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
		int dialogSingleChoiceItemLayout = attributes.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, android.R.layout.select_dialog_singlechoice);
		attributes.recycle();

		countriesList.setAdapter(new ArrayAdapter<>(getContext(), dialogSingleChoiceItemLayout, Arrays.asList(countryNames)));
		countriesList.setItemChecked(selectedIndex, true);

		dialogBuider.setView(root);
		// The dialog is created before the listeners are attached so the feed-code and country
		// handlers can capture it and dismiss it.
		AlertDialog feedConfigDialog = dialogBuider.create();
		previewConfig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PPDynamicBundleManager.setPreviewMode(isChecked);
			}
		});
		feedCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled; a non-empty code is sent as a preview feed deep
				// link, and the panel closes whether a code was entered or not.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String code = feedCode.getText().toString();
					if (code.length() > 0) {
						String deepLink = String.format("pugpig://previewfeed?code=%s", code);
						((AppDelegate)Application.delegate()).handleDeepLink(URLUtils.URLWithString(deepLink));
					}
					hideSoftKeyboard();
					feedConfigDialog.dismiss();
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
		countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String newCode = null;
				// Position 0 clears the forced country by storing null; any other position maps
				// back to its ISO code.
				if (position != 0) {
					newCode = isoCountryCodes[position - 1];
				}
				((AppDelegate)Application.delegate()).setActiveForcedNetworkCountryCode(newCode);
				hideSoftKeyboard();
				feedConfigDialog.dismiss();
			}
		});

		feedConfigDialog.show();
	}
}

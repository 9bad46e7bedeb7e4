/*
 * Maps settings menu item ids to fragment instances and applies the current theme to a settings
 * view tree. createFragment picks a class by exact id or by prefix and stores the id under
 * ARG_ITEM_ID, which BaseFragment.onCreate reads back. styleSettingsElements walks a view
 * hierarchy recursively and sets colours, fonts and link handling by widget type.
 * BaseFragment.onCreateView calls it after init has inflated the root.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.TextViewLinkHandler;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class FragmentHelper {
    public static final String ARG_ITEM_ID = "item_id";
    public static final String PARENT_ACTIVITY = "parent_activity";

    public static Fragment createFragment(String itemId) {
        Fragment fragment = null;
        if (itemId != null) {
            // Matched by prefix, unlike the three exact ids below.
            if (itemId.startsWith("account_existing_subscribers")) {
                fragment = new AccountSubscriptionsFragment();
            } else if ("account_inapp_purchases".equals(itemId)) {
                fragment = new AccountPurchasesFragment();
            } else if ("settings_general".equals(itemId)) {
                fragment = new SettingsGeneralFragment();
            } else if ("settings_privacy".equals(itemId)) {
                fragment = new SettingsPrivacyFragment();
            } else if (itemId.startsWith("settings_webcontent_")) {
                fragment = new SettingsWebContentFragment();
            } else if (itemId.startsWith("settings_custom_")) {
                // Skips the 16-character "settings_custom_" prefix and drops everything after a
                // colon, so "settings_custom_Foo:bar" gives "Foo".
                String name = itemId.substring(16).split(":")[0];
                fragment = PPCustomClassHelper.instanceFromName(name, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
            }
        }

        if (fragment == null) {
            // A null id, an unknown id or a failed custom lookup ends up here; the fallback
            // BaseFragment gets no arguments, so its mItemId stays null.
            PPLog.Log("Could not create fragment for %s", itemId);
            fragment = new BaseFragment();
        } else {
            Bundle args = new Bundle();
            args.putString(FragmentHelper.ARG_ITEM_ID, itemId);
            fragment.setArguments(args);

        }
        return fragment;
    }

	public static void styleSettingsElements(ViewGroup parent)
	{
		TextView title = (TextView) parent.findViewById(R.id.settings_title);
		// A layout does not have to contain the title view; the title is hidden only when the host
		// is a DetailViewController.
		if (parent.getContext() instanceof DetailViewController && title != null) title.setVisibility(View.GONE);

		PPTheme theme = PPTheme.currentTheme();
		parent.setBackgroundColor(theme.settingsBackgroundColor());

		Font font = theme.fontForKey("Settings.Font");

		for (int i = 0, n = parent.getChildCount(); i < n; ++i) {
			View child = parent.getChildAt(i);
			// Spinner is a container but its children are not styled
			if (child instanceof ViewGroup && !(child instanceof Spinner)) {
				styleSettingsElements((ViewGroup) child);
			} else if (child instanceof EditText) {
				EditText textField = (EditText) child;

				int textStyle = textField.getTypeface() != null ?
						textField.getTypeface().getStyle() :
						Typeface.NORMAL;

                // The ratio of the view's current pixel size to the themed base of 16 keeps
                // relative sizes: a 24px view where 16 scales to 16px gives 1.5, and the font size
                // is multiplied by that.
                float scaleX = textField.getTextSize() / theme.scaleToDisplaySize(16);

                PPTheme.styleEditText(textField, "Settings.TextField.", textStyle, font.size, theme.settingsBackgroundColor());

                textField.setTypeface(font.typeface, textStyle);
                textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size * scaleX);

				TransformationMethod passwordProtect = textField.getTransformationMethod();
				// Password fields keep their transformation; every other field is forced onto one
				// line.
				if (passwordProtect == null || !(passwordProtect instanceof PasswordTransformationMethod)) {
					textField.setSingleLine();
				}
			} else if (child instanceof TextView && !(child instanceof Button)) {
				// This branch excludes Buttons, and because Switch is a Button subclass, that
				// exclusion is what lets Switches reach the last branch.
				TextView textView = (TextView) child;
				int textStyle = textView.getTypeface() != null ?
						textView.getTypeface().getStyle() :
						Typeface.NORMAL;

				textView.setTextColor(theme.settingsTextColor());
				textView.setLinkTextColor(theme.settingsLinkTextColor());

				float scaleX = textView.getTextSize() / theme.scaleToDisplaySize(16);

				textView.setTypeface(font.typeface, textStyle);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size * scaleX);
				textView.setMovementMethod(new TextViewLinkHandler() {
					@Override
					public void onLinkClick(String url) {
						URL linkUrl = URLUtils.URLWithString(url);
						// Links that do not parse into a URL are ignored.
						if (linkUrl != null) {
							PPBrowserHelper.openURL(linkUrl);
						}
					}
				});
			} else if (child instanceof Switch) {
				theme.styleSwitch((Switch) child, "Settings");
			}
		}
	}
}

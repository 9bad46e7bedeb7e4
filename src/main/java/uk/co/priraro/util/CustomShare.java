/*
 * Shows a dialog listing every app that accepts plain-text sends, then sends an article share to
 * the app the user picks. The constructor resolves the matching activities once. That one list
 * feeds both the dialog rows and the click listener, which maps the clicked position back to the
 * same entry, so the two must stay in the same order. On click, the intent is aimed at the chosen
 * component and its subject and text are filled from preference templates using the article
 * fields. The activity is then started and the share is tracked.
 */
package uk.co.priraro.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.R;
import uk.co.priraro.analytics.Analytics;

public class CustomShare {

	private final Context context;
	private final String headline;
	private final Long articleId;
	private final String fly;
	private final String issueDate;
	private final PackageManager pkgMgr;
	/**
	 * Set on click when the chosen app's label contains "acebook". It then makes the shared text
	 * the bare url and strips the url from the templated subject.
	 */
	private boolean isFacebookShare;
	private final List<ResolveInfo> activities;
	private final Intent shareIntent;
	private final String url;

	public CustomShare(final Context context, final String issueDate, final String fly, final String headline, final Long articleId, final String url) {
		this.context = context;
		this.pkgMgr = context.getPackageManager();
		this.issueDate = issueDate;
		this.fly = fly;
		this.headline = headline;
		this.url = url;
		this.articleId = articleId;

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// Resolved once, using the intent while it carries only its type. The position of each
		// entry here is its position in the dialog.
		activities = pkgMgr.queryIntentActivities(shareIntent, 0);
	}

	private void setupShareIntent() {

		// The subject extra is added only when the subject template preference is non-empty.
		String prefText = PreferenceUtil.getEmailSubject(context);
		if (!TextUtils.isEmpty(prefText)) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, formatArticlePrefText(prefText));
		}

		prefText = PreferenceUtil.getTweetText(context);
		if (!TextUtils.isEmpty(prefText)) {
			// Even in the url-only case, text is added only when the text template preference is
			// non-empty.
			if(isFacebookShare) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
			} else {
				shareIntent.putExtra(Intent.EXTRA_TEXT, formatArticlePrefText(prefText));
			}
		}
	}

	/**
	 * Fills the placeholders in turn. Example: "Read {fly}: {headline} {url}" with fly "Lex",
	 * headline "H" and url "U" gives "Read Lex: H U". With an empty fly, the " {fly}:" token is
	 * removed, leading space included, giving "Read H U". With the url-only flag set, " {url}" is
	 * removed instead, giving "Read Lex: H".
	 */
	private String formatArticlePrefText(String prefText) {
		prefText = TextUtils.isEmpty(fly) ? formatShareText(prefText, " {fly}:", "") : formatShareText(prefText,
																									   "{fly}", fly);
		prefText = formatShareText(prefText, "{headline}", headline);
		return isFacebookShare ? formatShareText(prefText, " {url}", "") : formatShareText(prefText, "{url}", url);
	}

	private String formatShareText(String text, final String target, final String value) {
		// Replaces every occurrence of the target. A null value becomes empty, so missing fields
		// never appear as the text "null".
		return text.replace(target, value == null ? "" : value);
	}

	public void showDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.article_share_title);
		final ShareAdapter adapter = new ShareAdapter(context,
													  R.layout.list_item_share_dialog,
													  R.id.share_dialog_text,
													  getShareItems());

		builder.setAdapter(adapter, dialogListener);
		builder.create().show();
	}

	/**
	 * Builds one row per resolved activity in list order, loading each label and icon through the
	 * package manager, so row i always describes activities.get(i).
	 */
	private List<ShareItem> getShareItems() {
		final int numActivities = activities.size();
		final List<ShareItem> items = new ArrayList<ShareItem>();
		for (int i = 0; i < numActivities; i++) {
			final ResolveInfo info = activities.get(i);
			final String label = info.loadLabel(pkgMgr).toString();
			final Drawable icon = info.loadIcon(pkgMgr);
			items.add(new ShareItem(label, icon));
		}
		return items;
	}

	private class ShareAdapter extends ArrayAdapter<ShareItem> {

		public ShareAdapter(final Context context,
							final int resource,
							final int textViewResourceId,
							final List<ShareItem> items) {
			super(context, resource, textViewResourceId, items);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Reuses a recycled row when one is given; otherwise it inflates the layout passed to
			// the constructor, without attaching it to the parent.
			View view = convertView;
			if (view == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.list_item_share_dialog, parent, false);
			}
			final ShareItem item = getItem(position);
			final TextView label = (TextView) view.findViewById(R.id.share_dialog_text);
			label.setText(item.label);
			final ImageView icon = (ImageView) view.findViewById(R.id.share_dialog_icon);
			icon.setImageDrawable(item.icon);
			return view;
		}
	}

	private class ShareItem {

		public final String label;
		public final Drawable icon;

		public ShareItem(final String label, final Drawable icon) {
			this.label = label;
			this.icon = icon;
		}
	}

	private final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {

			// which is the row position. It indexes this list correctly only because the rows were
			// built from the same list in the same order.
			final ResolveInfo info = activities.get(which);
			final ActivityInfo activity = info.activityInfo;

			// Setting the component sends the intent straight to the chosen app instead of
			// offering a chooser.
			shareIntent.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));
			final String selectedShare = info.loadLabel(pkgMgr).toString();

			if(selectedShare.contains("acebook")) {
				isFacebookShare = true;
			}

			// The extras are filled only after the label check, because both the subject and the
			// text depend on the url-only flag.
			setupShareIntent();
			context.startActivity(shareIntent);
			Analytics.track().eventShare(context, articleId, selectedShare);
		}
	};
}

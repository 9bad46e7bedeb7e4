/*
 * Builds spannable text in which a string resource, or one substring of it, becomes a clickable
 * span that calls the given listener.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import uk.co.priraro.view.InternalLinkSpan;

public class LinkSpanUtil {

	public static SpannableString configure(final Context appContext, final int contentStringId, final View.OnClickListener listener) {

		final String fullText = appContext.getString(contentStringId);
		final SpannableString spannableString = new SpannableString(fullText);
		final InternalLinkSpan linkSpan = new InternalLinkSpan(listener);
		// The span covers the whole string, so a tap anywhere on the text triggers the listener.
		spannableString.setSpan(linkSpan, 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	public static Spannable configure(final Context appContext, final int fullStringId, final int clickStringId, final View.OnClickListener listener) {

		// The styled text is used for display, and plain copies are used only to find offsets. All
		// of them come from the same resource, so the character positions line up.
		final CharSequence fullTextChars = appContext.getResources().getText(fullStringId);

		final String fullText = appContext.getString(fullStringId);
		final String clickableText = appContext.getString(clickStringId);

		final Spannable spannableString = Spannable.Factory.getInstance().newSpannable(fullTextChars);

		// Only the first occurrence is linked. The clickable string must appear in the full
		// string, because a missing match gives a start of -1, which setSpan rejects.
		final int start = fullText.indexOf(clickableText);
		final int end = start + clickableText.length();

		final InternalLinkSpan clickableSpan = new InternalLinkSpan(listener);
		spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}
}

/*
 * Builds an AudioItem for an Atom entry that has an audio/mpeg link, putting the link's href into
 * a URL and its title and duration, the document name and the entry's section category into a JSON
 * metadata object. Returns null when the entry or the href is missing.
 */
package com.altero.pugpig.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioUtils {

	public static AudioItem getAudioFromEntry(Document document, AtomEntry entry) {

		if (entry != null) {

			String audioUrlStr = entry.stringFromQuery("atom:link[@type='audio/mpeg']/@href");

			if (!TextUtils.isEmpty(audioUrlStr)) {

				// The href is treated as relative: it is appended to the document's source URL
				// once that URL's last path component has been removed.
				Uri		audioUrl = Uri.parse(URLUtils.URLByAppendingPathComponent(URLUtils.URLByDeletingLastPathComponent(document.sourceURL()), audioUrlStr).toString());
				String	title = entry.stringFromQuery("atom:link[@type='audio/mpeg']/@title");
				String	subtitle = document.name();
				String	section = entry.categoryWithScheme("http://schema.pugpig.com/section");

				if (!TextUtils.isEmpty(section)) {

					// For example, the name "Issue" and the section "Science" give "Issue —
					// Science".
					subtitle = String.format("%s \u2014 %s", subtitle, section);
				}

				String	lengthStr = entry.stringFromQuery("atom:link[@type='audio/mpeg']/@duration");
				JSONObject audioInfo = new JSONObject();

				try {

					audioInfo.put("title", title);
					audioInfo.put("subtitle", subtitle);
					audioInfo.put("length", "0");

					if (null != lengthStr) {

						try {

							// Parsing as a double and then casting truncates, so "183.9" is stored
							// as "183". Unparsable text keeps the "0" set above.
							int length = (int)Double.parseDouble(lengthStr); // We want to make sure we're accepting floats

							audioInfo.put("length", String.valueOf(length));

						} catch (NumberFormatException e) {}
					}

				} catch (JSONException e) {}

				return new AudioItem(audioUrl, audioInfo);
			}
		}

		return null;
	}
}

/*
 * Parses a backIssues document into one BackIssue that holds a year and its issues, each with its
 * editions. The constructor registers listeners on an android.sax tree. During parsing, the issue
 * listener opens an Issue, nested edition listeners fill a shared Edition, and each closing tag
 * hands the finished object up to its parent. The phone flag decides whether phoneManifest text
 * may replace the manifest.
 */
package com.priraro.parser;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;

import com.priraro.parser.model.BackIssue;
import com.priraro.parser.model.Edition;
import com.priraro.parser.model.Issue;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class BackIssueParser implements IContentHandler, BackIssueTag {
	private BackIssue current = new BackIssue();
	final RootElement root;
	final Element issue;
	private boolean isPhone;

	/**
	 * issue must be assigned before issues() runs, because issues() reads issue's edition child
	 * through that field.
	 */
	public BackIssueParser(final boolean phone) {
		isPhone = phone;
		root = new RootElement(BACK_ISSUES_TAG);
		year();
		issue = root.getChild(ISSUE_TAG);
		issues();
	}

	void year() {
		this.root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// A missing or non-numeric year throws NumberFormatException, which aborts the
				// parse.
				current.year = Integer.parseInt(attributes
						.getValue(BACK_ISSUES_YEAR_ATTR));
			}
		});
	}

	void issues() {
		Element edition = issue.getChild(EDITION_TAG);
		// Holds the Issue and Edition under construction. When an edition ends, e is added to i
		// and replaced by a fresh Edition, so one listener instance serves every issue and edition
		// in the document.
		class EditionElementListener implements ElementListener {
			Issue i;
			Edition e = new Edition();

			EditionElementListener(Element edition) {
				edition.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// Edition.Region.valueOf needs the exact enum constant name, and an
						// unknown or missing region throws.
						e.region = Edition.Region.valueOf(attributes
								.getValue(EDITION_REGION_ATTR));
					}
				});
				edition.getChild(OVERVIEW_TAG).setEndTextElementListener(
						new EndTextElementListener() {
							@Override
							public void end(String body) {
								e.overview = body.trim();
							}
						});
				edition.getChild(COVER_TAG).setTextElementListener(
						new TextElementListener() {
							public String coverSize;

							@Override
							public void start(Attributes attributes) {
								e.coverType = attributes.getValue(COVER_TYPE_ATTR);
								// Both fields read the same type attribute, and coverSize decides
								// in end which slot receives the text.
								coverSize = attributes.getValue(COVER_TYPE_ATTR);
							}

							@Override
							public void end(String body) {
								// A type of SMALL in any case, for example "small", fills
								// coverSmall, and any other value, including none, fills cover.
								if (COVER_TYPE_SMALL.equalsIgnoreCase(coverSize)) {
									e.coverSmall = body.trim();
								} else {
									e.cover = body.trim();
								}
							}
						});
				edition.getChild(MANIFEST_TAG).setEndTextElementListener(
						new EndTextElementListener() {

							@Override
							public void end(String body) {
								e.manifest = body.trim();
							}
						});
				edition.getChild(PHONE_MANIFEST_TAG).setEndTextElementListener(
						new EndTextElementListener() {

							@Override
							public void end(String body) {
								// On phones this overwrites the manifest text only when
								// phoneManifest comes after manifest in the document. If it comes
								// first, the later manifest element wins.
								if (isPhone) {
									e.manifest = body.trim();
								}
							}
						});
				edition.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						i.addEdition(e);
						e = new Edition();
					}
				});
			}

			public void end() {
				current.addIssue(i);
			}

			/**
			 * pubDate must parse as an integer, while productID is stored as given and is null
			 * when the attribute is absent.
			 */
			public void start(Attributes attributes) {
				i = new Issue();
				i.pubDate = Integer.parseInt(attributes
						.getValue(ISSUE_PUB_DATE_ATTR));
				i.productID = attributes.getValue(ISSUE_PRODUCT_ID_ATTR);
			}
		}

		this.issue.setElementListener(new EditionElementListener(edition));

	}

	@Override
	public ContentHandler getContentHandler() {
		return this.root.getContentHandler();
	}

	public BackIssue getBackIssue() {
		return current;
	}
}

/*
 * Parses an edition document into two Edition objects, one for the basic child and one for the
 * full child, plus a Config built from their config items. The constructor wires the same setup
 * methods twice, once per branch, with a flag that picks which Edition or key prefix receives the
 * results. During parsing, start callbacks create a model object from attributes, nested text
 * callbacks fill its fields, and end callbacks add it to its parent. Callers run getContentHandler
 * through a SAX parser and then read both editions and getConfig.
 */
package com.priraro.parser;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.text.TextUtils;

import com.priraro.parser.model.Ad;
import com.priraro.parser.model.AdsBundle;
import com.priraro.parser.model.Article;
import com.priraro.parser.model.Creative;
import com.priraro.parser.model.Edition;
import com.priraro.parser.model.Section;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

import uk.co.priraro.util.Log;

public class LibraryParser implements LibraryTags {
	private final boolean subscriber;
	private Edition fullEdition;
	private Edition basicEdition;
	private final RootElement root;
	private Config config;

	private Element basic;
	private Element basicDisplayAds;
	private Element basicSections;
	private Element basicConfig;

	private Element full;
	private Element fullDisplayAds;
	private Element fullSections;
	private Element fullConfig;

	/**
	 * Both editions and config must exist before the setup calls, because the listeners capture
	 * getFullEdition or getBasicEdition when they are built.
	 */
	public LibraryParser(boolean isSubscriber) {
		subscriber = isSubscriber;
		fullEdition = new Edition();
		basicEdition = new Edition();
		config = new Config();

		root = new RootElement(EDITION_TAG);

		// Basic edition
		basic = root.getChild(BASIC_TAG);
		basicDisplayAds = basic.getChild(DISPLAY_ADS_TAG);
		setupAdsBundle(basicDisplayAds, false);
		setupAds(basicDisplayAds, false);

		basicSections = basic.getChild(SECTIONS_TAG);
		setupSections(basicSections, false);

		basicConfig = basic.getChild(CONFIG_TAG);
		setupConfig(basicConfig, false);

		// Full edition
		full = root.getChild(FULL_TAG);
		fullDisplayAds = full.getChild(DISPLAY_ADS_TAG);
		setupAdsBundle(fullDisplayAds, true);
		setupAds(fullDisplayAds, true);

		fullSections = full.getChild(SECTIONS_TAG);
		setupSections(fullSections, true);

		fullConfig = full.getChild(CONFIG_TAG);
		setupConfig(fullConfig, true);
	}

	private void setupSections(Element sections, final boolean isFull) {
		Element section = sections.getChild(SECTION_TAG);
		Element title = section.getChild(TITLE_TAG);
		Element bundle = section.getChild(BUNDLE_TAG);
		Element article = section.getChild(ARTICLE_TAG);

		// One listener serves each sections branch. section is replaced at each section start and
		// added to the captured Edition at its end, so titles, bundles and articles seen between
		// those tags go to the current section.
		class SectionElementListener implements ElementListener {
			Edition e;
			Section section = new Section();

			SectionElementListener(Element title, Element bundle,
					Element article) {
				// The target Edition is fixed here, so every section of this branch lands in that
				// one object.
				e = (isFull) ? getFullEdition() : getBasicEdition();

				title.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						section.title = body;
					}
				});

				bundle.setTextElementListener(new TextElementListener() {
					String type;

					@Override
					public void start(Attributes attributes) {
						type = attributes.getValue(BUNDLE_TYPE_ATTR);
					}

					@Override
					public void end(String body) {
						// Bundle text goes to audio when type is audio and to content when type is
						// content, both compared ignoring case. Any other or missing type drops
						// the text.
						if (AUDIO_TAG.equalsIgnoreCase(type)) {
							section.audio = body.trim();
						} else if ("content".equalsIgnoreCase(type)) {
							section.content = body.trim();
						}
					}
				});

				// Holds the Article being built. The child callbacks write into a, so they rely on
				// start having run for the enclosing article.
				class ArticleElementListener implements ElementListener {
					Article a;

					ArticleElementListener(Element article) {
						article.getChild(FLY_TAG).setEndTextElementListener(
								new EndTextElementListener() {
									@Override
									public void end(String body) {
										a.fly = body.trim();
									}
								});

						article.getChild(HEADLINE_TAG)
								.setEndTextElementListener(
										new EndTextElementListener() {
											@Override
											public void end(String body) {
												a.headline = body.trim();
											}
										});

						article.getChild(RUBRIC_TAG)
								.setEndTextElementListener(
										new EndTextElementListener() {
											@Override
											public void end(String body) {
												a.rubric = body.trim();
											}
										});

						article.getChild(AUDIO_TAG).setEndTextElementListener(
								new EndTextElementListener() {
									@Override
									public void end(String body) {
										a.audio = body.trim();
									}
								});

						article.getChild(THUMBNAIL_TAG)
								.setEndTextElementListener(
										new EndTextElementListener() {
											@Override
											public void end(String body) {
												a.thumbnail = body.trim();
											}
										});

						// Only a URL element nested inside sharing is read, and its tag is matched
						// with that upper-case spelling.
						article.getChild(SHARING_TAG).getChild(URL_TAG)
								.setEndTextElementListener(
										new EndTextElementListener() {
											@Override
											public void end(String body) {
												a.sharing = body.trim();
											}
										});

						article.getChild(ADVERT_TAG).setStartElementListener(
								new StartElementListener() {
									@Override
									public void start(Attributes attributes) {
										Ad ad = new Ad();
										// A missing or non-numeric index is ignored and leaves the
										// Ad's default index. The placement, by contrast, must
										// name an Ad.Placement constant or the parse fails. An
										// article with several adverts keeps only the last one,
										// since each overwrites a.ad.
										try {
											ad.index = Integer
													.parseInt(attributes
															.getValue(ADVERT_INDEX_ATTR));
										} catch (Exception e) {
										}
										ad.id = attributes
												.getValue(ADVERT_ID_ATTR);
										ad.placement = Ad.Placement
												.valueOf(attributes
														.getValue(ADVERT_PLACEMENT_ATTR));
										a.ad = ad;
									}
								});
					}

					@Override
					public void start(Attributes attributes) {
						a = new Article();
						a.filename = attributes.getValue(ARTICLE_FILENAME_ATTR);
						a.tracking = attributes.getValue(ARTICLE_TRACKING_ATTR);
					}

					@Override
					public void end() {
						section.addArticle(a);
					}
				}
				article.setElementListener(new ArticleElementListener(article));
			}

			@Override
			public void start(Attributes attributes) {
				section = new Section();
				section.code = attributes.getValue(SECTION_CODE_ATTR);
				String preview = attributes.getValue(SECTION_PREVIEW_ATTR);
				// Boolean.parseBoolean yields true only for "true" ignoring case, so "TRUE" gives
				// true and "1" gives false. An empty or missing preview leaves the Section
				// default.
				try {
					if (!TextUtils.isEmpty(preview))
						section.preview = Boolean.parseBoolean(preview);
				} catch (NumberFormatException e) {
					Log.e(e.getMessage(), e);
				}

			}

			@Override
			public void end() {
				e.addSections(section);
			}
		}

		section.setElementListener(new SectionElementListener(title, bundle,
				article));
	}

	private void setupAds(Element adsElement, final boolean isFull) {
		Element dAd = adsElement.getChild(DISPLAY_AD_TAG);
		Element creative = dAd.getChild(CREATIVE_TAG);

		// Builds one Ad per displayad. start reads placement, id and tracking, each creative child
		// adds a Creative, and end adds the Ad to the captured Edition.
		class AdElementListener implements ElementListener {
			Edition e;
			Ad ad;

			public AdElementListener(Element creative) {
				e = (isFull) ? getFullEdition() : getBasicEdition();
				creative.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						Creative c = new Creative();
						String portrait = attributes
								.getValue(CREATIVE_PORTRAIT_ATTR);
						String landscape = attributes
								.getValue(CREATIVE_LANDSCAPE_ATTR);
						String url = attributes.getValue(CREATIVE_URL_ATTR);
						String html = attributes.getValue(CREATIVE_HTML_ATTR);
						String gestures = attributes
								.getValue(CREATIVE_GESTURES_ATTR);
						// Creative.Type.valueOf needs an exact constant name, so an unknown or
						// missing type throws IllegalArgumentException and ends the parse.
						c.type = Creative.Type.valueOf(attributes
								.getValue(CREATIVE_TYPE_ATTR));
						c.portrait = portrait;
						c.landscape = landscape;
						c.url = url;
						c.html = html;
						// An absent gestures attribute leaves the Creative default. Any present
						// value other than "true", in any case, sets false.
						if (gestures != null) {
							try {
								c.gestures = Boolean.parseBoolean(gestures);
							} catch (Exception e) {
							}
						}
						ad.addCreative(c);
					}
				});
			}

			@Override
			public void start(Attributes attributes) {
				ad = new Ad();
				ad.placement = Ad.Placement.valueOf(attributes
						.getValue(DISPLAY_AD_PLACEMENT_ATTR));
				ad.id = attributes.getValue(DISPLAY_AD_ID_ATTR);
				ad.tracking = attributes.getValue(DISPLAY_AD_TRACKING_ATTR);
			}

			@Override
			public void end() {
				e.addAd(ad);
			}
		}

		dAd.setElementListener(new AdElementListener(creative));
	}

	/**
	 * Each bundle under displayads becomes an AdsBundle whose url is the untrimmed element text.
	 * method must match an AdsBundle.Method constant or the parse fails.
	 */
	private void setupAdsBundle(Element displayAdsElement,
			final boolean isFull) {
		displayAdsElement.getChild(BUNDLE_TAG).setTextElementListener(
				new TextElementListener() {
					AdsBundle bundle;
					Edition e = (isFull) ? getFullEdition() : getBasicEdition();

					@Override
					public void start(Attributes attributes) {
						bundle = new AdsBundle();
						bundle.type = attributes.getValue(BUNDLE_TYPE_ATTR);
						bundle.method = AdsBundle.Method.valueOf(attributes
								.getValue(BUNDLE_METHOD_ATTR));
					}

					@Override
					public void end(String body) {
						bundle.url = body;
						e.addAdsBundle(bundle);
					}
				});
	}

	/**
	 * Items from both branches share one Config. The full- or basic- key prefix keeps equal keys
	 * from the two branches from overwriting each other.
	 */
	private void setupConfig(Element configElement, final boolean isFull) {
		configElement.getChild(ITEM_TAG).setStartElementListener(
				new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						String value = attributes.getValue(ITEM_VALUE_ATTR);
						String key = attributes.getValue(ITEM_KEY_ATTR);
						config.put(key, value, isFull);
					}
				});
	}

	public Config getConfig() {
		return config;
	}

	public ContentHandler getContentHandler() {
		return root.getContentHandler();
	}

	public Edition getFullEdition() {
		return fullEdition;
	}

	public Edition getBasicEdition() {
		return basicEdition;
	}
	
	
	/**
	 * Stores each key with a branch prefix: put("x", v, true) stores under "full-x", and get("x",
	 * false) reads "basic-x". The inherited one-argument get and two-argument put bypass the
	 * prefix.
	 */
	public class Config extends HashMap<String,String>{
		public String get(String key, boolean isSubscriber) {
			return super.get(getOriginalKey(key, isSubscriber));
		}

		/**
		 * true selects the full- prefix and false the basic- prefix. The same mapping serves reads
		 * by subscriber status and writes by branch.
		 */
		protected String getOriginalKey(String key, boolean isSubscriber) {
			return (isSubscriber) ? "full-"+key : "basic-"+key; 
		}

		public void put(String key, String value, boolean isFull) {
			super.put(getOriginalKey(key, isFull), value);
		}
	}
}

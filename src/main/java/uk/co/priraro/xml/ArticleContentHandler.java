/*
 * Parses an edition XML document with android.sax listeners into an ordered list of
 * ContentProviderOperations: an update that stores the displayads bundle text on the edition row,
 * one advert insert per displayad, then for each section a section insert followed by its article
 * inserts. The listeners share the builder fields and counters on this instance, so the result
 * depends on document order. A section's insert is only added when its first article starts, and
 * each article points at that insert through a back reference to its position in the list. Random
 * advert ids are collected and shuffled when displayads ends, and later section and article
 * adverts pick from that shuffled list.
 */
package uk.co.priraro.xml;

import android.content.ContentProviderOperation;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.priraro.Economist;

public class ArticleContentHandler implements PersistableXML {
	private static final String EDITION = "edition";
	
	private static final String PORTRAIT = "portrait";
	private static final String LANDSCAPE = "landscape";
	
	private static final String DISPLAYADS = "displayads";
	private static final String DISPLAYAD = "displayad";
	private static final String BUNDLE = "bundle";
	private static final String SECTION = "section";
	private static final String TITLE = "title";
	private static final String THUMBNAIL = "thumbnail";
	private static final String AUDIO = "audio";
	private static final String CONTENT = "content";
	private static final String ARTICLE = "article";
	private static final String FLY = "fly";
	private static final String HEADLINE = "headline";
	private static final String RUBRIC = "rubric";
	private static final String SHARING = "sharing";
	private static final String URL = "URL";
	private static final String ADVERT = "advert";
	protected static final String TYPE = "type";
	protected static final String ID = "id";
	protected static final String INDEX = "index";
	protected static final String FILENAME = "filename";
	protected static final String CODE = "code";
	protected static final String ACCESS = "access";
	protected static final String BASIC = "Basic";
	private static final String FULL = "Full";
	protected static final String RANDOM = "random";
	protected static final String FIXED = "fixed";

	/**
	 * Set by an advert element inside a section and cleared when each article ends, so at section
	 * end it is true only if an advert followed the section's last article.
	 */
	protected boolean hasAdvert = false;
	private ContentProviderOperation.Builder sectionOperation;
	private ContentProviderOperation.Builder articleOperation;
	/**
	 * Zero-based section position, incremented at section end, so the first section gets
	 * order_index 0.
	 */
	private int sectionIndex = 0;
	private final long editionId;
	/**
	 * True until the current section's first article starts; reset at each section end.
	 */
	private boolean firstArticle = true;
	/**
	 * Position in the operations list of the current section's insert, used as the back reference
	 * for section_id.
	 */
	private int sectionBackRef = 0;
	private String advertType;
	private String advertId;
	/**
	 * Ids of displayads whose type is random, in document order until shuffled.
	 */
	private List<String> adds;
	/**
	 * Zero-based index taken from the most recent random advert's index attribute.
	 */
	private int advertIndex;

	public ArticleContentHandler(long editionId) {
		this.editionId = editionId;
		adds = new ArrayList<String>();
	}

	/**
	 * This method is used to parse a Section Index XML file and return a list
	 * of {@link ContentProviderOperation}s to persist the articles into the
	 * database.
	 * 
	 * @param is
	 *            to a complete Article Index XML file.
	 * @return list of {@link ContentProviderOperations}.
	 * @throws IOException
	 * @throws SAXException
	 */
	@Override
	public ArrayList<ContentProviderOperation> toContentProviderOperations(final InputStream is) throws IOException, SAXException {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		RootElement root = new RootElement(EDITION);
		android.sax.Element displayAds = root.getChild(DISPLAYADS);
		android.sax.Element adbundle = displayAds.getChild(BUNDLE);
		adbundle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String xml) {
				ContentProviderOperation.Builder editionUpdate = ContentProviderOperation.newUpdate(Economist.Edition.URI);
				editionUpdate.withSelection("_id=?", new String[] { "" + editionId });
				editionUpdate.withValue("advert", xml.trim());
				operations.add(editionUpdate.build());
			}
		});
		displayAds.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Shuffled once when displayads closes, so random adverts resolved afterwards by
				// index get a different id order on each parse.
				Collections.shuffle(adds);
			}
		});
		android.sax.Element displayAd = displayAds.getChild(DISPLAYAD);
		displayAd.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				final ContentProviderOperation.Builder advert = ContentProviderOperation.newInsert(Economist.Advert.URI);
				String type = attrs.getValue(TYPE);
				String add = attrs.getValue(ID);
				// Only a type of random, in any case, gives type 0 and joins the shuffle pool; any
				// other or missing type gives type 1.
				if (RANDOM.equalsIgnoreCase(type)) {
					advert.withValue("type", 0);
					adds.add(add);
				} else {
					advert.withValue("type", 1);
				}
				advert.withValue("advert_id", add);
				advert.withValue("portrait", attrs.getValue(PORTRAIT));
				advert.withValue("landscape", attrs.getValue(LANDSCAPE));
				advert.withValue("edition_id", editionId);
				operations.add(advert.build());
			}
		});
		
		android.sax.Element section = root.getChild(SECTION);
		section.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				sectionOperation = ContentProviderOperation.newInsert(Economist.Section.URI);
				sectionOperation.withValue("edition_id", editionId);
				sectionOperation.withValue("order_index", sectionIndex);
				sectionOperation.withValue("code", attrs.getValue(CODE));
				String access = attrs.getValue(ACCESS);

				// Full access is stored as 1 and Basic access as 0; other values store nothing.
				if (FULL.equalsIgnoreCase(access)) {
					sectionOperation.withValue("access", 1);
				} else if (BASIC.equalsIgnoreCase(access)) {
					sectionOperation.withValue("access", 0);
				}
			}
		});
		section.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				sectionIndex++;
				firstArticle = true;
				if (hasAdvert) {
					addAdvert();
				}
			}

			private void addAdvert() {
				if (FIXED.equalsIgnoreCase(advertType)) {
					sectionOperation.withValue("advert_type", "0");
					sectionOperation.withValue("advert_identifier", advertId);
				} else if (RANDOM.equalsIgnoreCase(advertType)) {
					// When the index is past the end of the pool, no identifier is stored but
					// advert_type still records the index.
					if (advertIndex < adds.size()) {
						sectionOperation.withValue("advert_identifier", adds.get(advertIndex));
					}
					// For random adverts advert_type holds the zero-based index itself, not a type
					// code, while fixed adverts store the string "0".
					sectionOperation.withValue("advert_type", advertIndex);
				}
			}
		});

		android.sax.Element thumbnail = section.getChild(THUMBNAIL);
		thumbnail.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String xml) {
				sectionOperation.withValue("thumbnail", xml.trim());
			}
		});
		android.sax.Element title = section.getChild(TITLE);
		title.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String xml) {
				sectionOperation.withValue("title", xml.trim());
			}
		});
		android.sax.Element bundle = section.getChild(BUNDLE);
		bundle.setTextElementListener(new TextElementListener() {
			String type;
			@Override
			public void start(Attributes attrs) {
				type = attrs.getValue(TYPE).trim();
			}
			@Override
			public void end(String xml) {
				// Only content and audio bundles are stored; bundles of any other type are
				// ignored.
				if (type.equalsIgnoreCase(CONTENT)) {
					sectionOperation.withValue("content", xml.trim());
				} else if (type.equalsIgnoreCase(AUDIO)) {
					sectionOperation.withValue("audio", xml.trim());
				}
			}
		});
		android.sax.Element advert = section.getChild(ADVERT);
		advert.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				hasAdvert = true;
				// Creating the article builder here means the advert values belong to the next
				// article, whose start reuses this non-null builder.
				articleOperation = ContentProviderOperation.newInsert(Economist.Article.URI);
				String type = attrs.getValue(TYPE);
				advertType = type;
				advertId = attrs.getValue(ID);
				if (FIXED.equalsIgnoreCase(type)) {
					articleOperation.withValue("advert_type", "0");
					articleOperation.withValue("advert_identifier", attrs.getValue(ID));
				} else if (RANDOM.equalsIgnoreCase(type)) {
					// The index attribute is one-based: index="3" becomes 2, the third id in the
					// shuffled pool.
					int index = Integer.parseInt(attrs.getValue(INDEX)) - 1;
					advertIndex = index;
					if (index < adds.size()) {
						articleOperation.withValue("advert_identifier", adds.get(index));
					}
					articleOperation.withValue("advert_type", index);
				}
			}
		});
		android.sax.Element article = section.getChild(ARTICLE);
		article.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				// The section insert is added lazily at its first article, so a section with no
				// articles adds no section row.
				if (firstArticle) {
					operations.add(sectionOperation.build());
					// The back reference is the section's list position: with three operations
					// already present, the section insert sits at index 2.
					sectionBackRef = operations.size() - 1;
					firstArticle = false;
				}
				// Null unless a preceding advert element already created this article's builder.
				if (articleOperation == null) {
					articleOperation = ContentProviderOperation.newInsert(Economist.Article.URI);
				}
				articleOperation.withValueBackReference("section_id", sectionBackRef);
				articleOperation.withValue("filename", attrs.getValue(FILENAME).trim());
			}
		});
		article.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				operations.add(articleOperation.build());
				// Clearing the builder makes the next article start fresh unless an advert element
				// recreates it first.
				articleOperation = null;
				hasAdvert = false;
			}
		});
		article.getChild(FLY).setEndTextElementListener(new CustomEndTextElementListener("fly"));
		article.getChild(HEADLINE).setEndTextElementListener(new CustomEndTextElementListener("headline"));
		article.getChild(RUBRIC).setEndTextElementListener(new CustomEndTextElementListener("rubric"));
		article.getChild(AUDIO).setEndTextElementListener(new CustomEndTextElementListener("audio"));
		android.sax.Element shares = article.getChild(SHARING);
		shares.getChild(URL).setEndTextElementListener(
				new CustomEndTextElementListener("sharing_url"));
		shares.getChild(THUMBNAIL).setEndTextElementListener(
				new CustomEndTextElementListener("sharing_thumbnail"));

		Xml.parse(is, Xml.Encoding.ISO_8859_1, root.getContentHandler());
		return operations;
	}

	/**
	 * Copies an element's trimmed text into the current article builder under the column name
	 * given at construction.
	 */
	private class CustomEndTextElementListener implements EndTextElementListener {
		private String key;

		public CustomEndTextElementListener(String key) {
			this.key = key;
		}

		@Override
		public void end(String xml) {
			articleOperation.withValue(key, xml.trim());
		}
	}
}

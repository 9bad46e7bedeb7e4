/*
 * Registers every content path the provider answers under the "uk.co.priraro" authority, and the
 * inherited match call gives back the path's integer code. Both constructors build the whole tree
 * at once through setUp, so a new instance is ready to use. Paths join the NAME constants of the
 * Economist entity classes with literal segments. In a path, "#" matches one segment made only of
 * digits and "*" matches any one segment. The two static helpers read an id back out of a matched
 * URI by its position among the path segments.
 */
package uk.co.priraro.provider;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Iterator;

import uk.co.priraro.Economist.Advert;
import uk.co.priraro.Economist.Article;
import uk.co.priraro.Economist.Edition;
import uk.co.priraro.Economist.Issue;
import uk.co.priraro.Economist.Section;

/**
 * Maps content paths under the "uk.co.priraro" authority to integer codes. Several paths share
 * one code so that callers handle them the same way.
 */
public class EconomistUriMatcher extends UriMatcher {

	/**
	 * Several paths share ARTICLE, ARTICLES, SECTION, SECTIONS, AUDIO, ARTICLE_RESOURCES and
	 * ADVERT_RESOURCES, so a caller cannot tell those paths apart by code alone.
	 */
	public static final int CURRENT_EDITIONS = 91;
	public static final int CURRENT_EDITION = 92;
	public static final int ARTICLES = 60;
	public static final int ARTICLE = 50;
	public static final int ISSUES = 302;
	public static final int ISSUE = 301;
	public static final int SAVED_ISSUE_COLLECTION = 300;
	public static final int ISSUE_EDITION = 1234;
	public static final int YEARLY_BACK_ISSUES = 200;
	public static final int YEARLY_BACK_ISSUE = 201;
	public static final int BACK_ISSUES = 121;
	public static final int BACK_ISSUES_YEARS_INCOMING_COLLECTION = 111;
	public static final int EDITION = 11;
	public static final int ADVERT = 233;
	public static final int ADVERT_ZIP = 232;
	public static final int AUDIO = 991;
	public static final int PLAYLISTS = 992;
	public static final int PLAYLIST = 993;
	public static final int EDITIONS = 20;
	public static final int SECTIONS = 40;
	public static final int SECTION = 30;
	public static final int EDITION_BASE = 10;
	public static final int ARTICLE_RESOURCES = 980;
	public static final int SECTION_THUMBNAILS = 990;
	public static final int IMAGE = 130;
	public static final int SECTION_ZIP = 37;
	public static final int EDITION_COVER = 21;
	public static final int EDITION_SMALL_COVER = 2221;
	public static final int EDITION_MANIFEST = 22;
	public static final int EDITION_MANIFEST_XML = 23;
	public static final int ADVERT_RESOURCES = 234;
	public static final int ADVERTS = 231;
	public static final int ISSUE_EDITION_SECTION = 9854656;
	public static final int ISSUE_IMAGE_URI = 101;
	public static final int SECTION_EDITION = 321;
	public static final int SECTION_EDITIONS = 322;
	public static final int SECTION_ARTICLES = 323;
	public static final int ARCHIVE = 1654;
	public static final int ARCHIVE_ID = 1655;
	public static final int AD_BUNDLE = 1656;
	public static final int ADVERT_NEW = 1657;
	public static final int CREATIVE = 1658;

	/**
	 * These MIME strings follow the Android convention: vnd.android.cursor.dir marks a result of
	 * many rows, and vnd.android.cursor.item marks a single row.
	 */
	public static final String ADVERT_TYPE = "vnd.android.cursor.item/vnd.economist.edition.advert";

	public static final String EDITIONS_TYPE = "vnd.android.cursor.dir/vnd.economist.edition";
	public static final String EDITION_TYPE = "vnd.android.cursor.item/vnd.economist.edition";
	public static final String ISSUES_TYPE = "vnd.android.cursor.dir/vnd.economist.issue";
	public static final String ISSUE_TYPE = "vnd.android.cursor.item/vnd.economist.issue";
	public static final String SECTIONS_TYPE = "vnd.android.cursor.dir/vnd.economist.section";

	public static final String SECION_TYPE = "vnd.android.cursor.item/vnd.economist.section";
	public static final String ARTICLES_TYPE = "vnd.android.cursor.dir/vnd.economist.article";
	public static final String ARTICLE_TYPE = "vnd.android.cursor.item/vnd.economist.article";

	public static final String CURRENT_EDITION_COLLECTION_T = "vnd.android.cursor.dir/vnd.economist.current.edition";
	public static final String BACK_ISSUES_YEARS_COLLECTION_TYPE = "vnd.android.cursor.dir/vnd.economist.years.backissues";
	public static final String BACK_ISSUES_COLLECTION_TYPE = "vnd.android.cursor.dir/vnd.economist.backissues";

	public static final String IMAGE_TYPE = "vnd.android.cursor.item/vnd.economist.image";
	public static final String AUDIO_TYPE = "vnd.android.cursor.item/vnd.economist.section.audio";

	/**
	 * The code is handed to UriMatcher as the code of its root node; the no-argument form uses
	 * NO_MATCH instead.
	 */
	public EconomistUriMatcher(int code) {
		super(code);
		setUp();
	}
	
	public EconomistUriMatcher() {
		super(UriMatcher.NO_MATCH);
		setUp();
	}	

	/**
	 * Under one parent segment, UriMatcher tries the children in the order they were added and
	 * keeps the first that fits, so this order settles ties between a literal and a wildcard. For
	 * example, under Issue.NAME/# the Section.NAME literal is added before "*", so
	 * Issue.NAME/5/Section.NAME gives SECTIONS while any other third segment gives EDITION.
	 * Likewise Issue.NAME/5/Section.NAME/7 gives SECTION, but Issue.NAME/5/Section.NAME/abc falls
	 * through to SECTION_ZIP.
	 */
	public void setUp() {
		
		add("issue_edition_section", ISSUE_EDITION_SECTION);
		add(Issue.NAME + "/#/audio/*", AUDIO);
		add(Issue.NAME + "/#/playlist", PLAYLISTS);
		add(Issue.NAME + "/#/playlist/#", PLAYLIST);
		
		// The trailing slash adds no segment, because the path is split on "/" and String.split
		// drops the trailing empty piece, so this path is just issue_edition.
		add("issue_edition/", ISSUE_EDITION);

		add("section_thumbnail/", SECTION_THUMBNAILS);
		add("current_editions/", CURRENT_EDITIONS);
		add("back_issue_editions", BACK_ISSUES_YEARS_INCOMING_COLLECTION);
		add("back_issue_editions/#", BACK_ISSUES);
		add("editions_per_year", YEARLY_BACK_ISSUES);
		add("editions_per_year/#", YEARLY_BACK_ISSUE);
		add("saved_editions", SAVED_ISSUE_COLLECTION);
		add(Edition.NAME + "/#" + Article.NAME + "/#/zoom/*", IMAGE);
		add(Edition.NAME + "/#/" + Article.NAME, ARTICLES);
		add(Article.NAME, ARTICLES);
		add(Article.NAME + "/#", ARTICLE);
		add(Edition.NAME + "/#/" + Article.NAME + "/#", ARTICLE);
		// One to three free-text segments after an article id all give ARTICLE_RESOURCES; a fourth
		// extra segment matches nothing.
		add(Edition.NAME + "/#/" + Article.NAME + "/#/*", ARTICLE_RESOURCES);
		add(Edition.NAME + "/#/" + Article.NAME + "/#/*/*", ARTICLE_RESOURCES);
		add(Edition.NAME + "/#/" + Article.NAME + "/#/*/*/*", ARTICLE_RESOURCES);
		add(Edition.NAME + "/#/" + Section.NAME + "/#/" + Article.NAME + "/#", ARTICLE);
		add(Edition.NAME + "/#/" + Section.NAME + "/#/" + Article.NAME + "/#", ARTICLE);
		add(Edition.NAME + "/#/" + Section.NAME + "/#/" + Article.NAME, ARTICLES);
		add(Edition.NAME + "/#/" + Section.NAME, SECTIONS);
		add(Edition.NAME + "/#/" + Section.NAME + "/#", SECTION);
		add(Edition.NAME + "/#/" + Advert.NAME + "/*", ADVERT);
		add(Edition.NAME + "/#/" + Advert.NAME + "/*/*", ADVERT_RESOURCES);
		add(Edition.NAME + "/#/" + Advert.NAME + "/*/*/*", ADVERT_RESOURCES);
		add(Edition.NAME + "/#/" + Advert.NAME + "/*/*/*/*", ADVERT_RESOURCES);
		add(Edition.NAME + "/", EDITIONS);
		add(Edition.NAME + "/#", EDITION_BASE);
		add(Issue.NAME + "/", ISSUES);
		add(Issue.NAME + "/#", ISSUE);
		add(Issue.NAME + "/#/" + Section.NAME + "/", SECTIONS);
		add(Issue.NAME + "/#/" + Section.NAME + "/#", SECTION);
		add(Issue.NAME + "/#/*", EDITION);
		// These file names hang off the same "*" node as EDITION, so Issue.NAME/5/x gives EDITION
		// while Issue.NAME/5/x/COVER.jpg gives EDITION_COVER. Literal segments are compared
		// exactly, case included.
		add(Issue.NAME + "/#/*/COVER.jpg", EDITION_COVER);
		add(Issue.NAME + "/#/*/SMALL_COVER.cov", EDITION_SMALL_COVER);
		add(Issue.NAME + "/#/*/MANIFEST.zip", EDITION_MANIFEST);
		add(Issue.NAME + "/#/*/MANIFEST.xml", EDITION_MANIFEST_XML);
		add(Issue.NAME + "/#/*/" + Advert.NAME, ADVERTS);
		add(Issue.NAME + "/#/*/" + Advert.NAME + ".zip", ADVERT_ZIP);
		add(Issue.NAME + "/#/" + Section.NAME + "/*", SECTION_ZIP);
		
		add(Section.NAME, SECTIONS);
		add(Section.NAME + "/#", SECTION);
		add(Section.NAME + "/#/audio", AUDIO);
		
		add("section_articles/#", SECTION_EDITION);
		add("section_articles/", SECTION_EDITIONS);
		add("section_articles/", SECTION_ARTICLES);
		add("archive/", ARCHIVE);
		add("archive/#", ARCHIVE_ID);
		add("ad_bundle/", AD_BUNDLE);
		add("advert/", ADVERT_NEW);
		add("creative/", CREATIVE);
	}

	/**
	 * Every path is registered under one fixed authority, so a URI with any other authority never
	 * matches.
	 */
	public void add(String path, int code) {
		addURI("uk.co.priraro", path, code);	
	}
	
	public static final String[] getIdSelectionArgumentsFromUri(Uri uri) {
		return new String[] { uri.getPathSegments().get(1) };
	}

	/**
	 * Checks that the first segment names the table, ignoring case, then parses the second segment
	 * as a long, so table "section" with .../Section/42 returns 42. A different first segment
	 * throws RuntimeException, too few segments make the iterator throw NoSuchElementException,
	 * and a non-numeric id throws NumberFormatException.
	 */
	public static long extractId(String table, Uri uri) {
		Iterator<String> i = uri.getPathSegments().iterator();
		if (!i.next().equalsIgnoreCase(table)) {
			throw new RuntimeException("No uri matches table " + table + " "
					+ uri);
		}
		return Long.parseLong(i.next());
	}
	
}

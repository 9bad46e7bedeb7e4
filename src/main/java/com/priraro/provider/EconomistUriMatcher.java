package com.priraro.provider;

import android.net.Uri;

import com.priraro.parser.model.Edition;

import java.io.File;

import uk.co.priraro.io.FileManager;
import uk.co.priraro.util.IssueUtils;

/**
 * Where the files of an issue lie in the library folder of FileManager:
 * &lt;library&gt;/&lt;date&gt;/edition/&lt;REGION&gt; holds the manifest, thumbnails/ and the ad
 * bundle files in ad/, &lt;library&gt;/&lt;date&gt;/edition/content the articles of every section and
 * &lt;library&gt;/&lt;date&gt;/audio the audio files. The manifest is read through the provider, the
 * rest as file URIs.
 */
public class EconomistUriMatcher {

	private static final String MORE_INFORMATION = "moreinformation.html";

	/** The unpacked manifest of an edition URI issue/&lt;date&gt;/&lt;REGION&gt;. */
	public static Uri manifestFileFor(Uri edition) {
		return edition.buildUpon().appendPath(FileManager.MANIFEST_XML).build();
	}

	public static Uri thumbnailFileFor(String date, String region, String thumbnail) {
		return fileUri(new File(new File(editionRoot(date, region), "thumbnails"), thumbnail));
	}

	public static Uri moreInformationFor(int date, Edition.Region region) {
		return fileUri(new File(editionRoot(Integer.toString(date), region.name()), MORE_INFORMATION));
	}

	/** Ends with a slash, so relative links of an article resolve inside its section folder. */
	public static Uri articleRootFor(int date, Edition.Region region, String code) {
		File content = new File(new File(issueRoot(Integer.toString(date)), "edition"), "content");
		return Uri.parse(fileUri(new File(content, code)) + "/");
	}

	public static Uri articleFileFor(int date, Edition.Region region, String code, String filename) {
		return Uri.withAppendedPath(articleRootFor(date, region, code), filename);
	}

	public static Uri audioFor(int date, String code, String file) {
		return fileUri(new File(new File(issueRoot(Integer.toString(date)), "audio"), file));
	}

	public static Uri adFor(int date, Edition.Region region, String fileName) {
		return fileUri(new File(new File(editionRoot(Integer.toString(date), region.name()), "ad"), fileName));
	}

	/** The date after the issue segment of a provider URI, e.g. issue/20120331/... */
	public static int extractDate(Uri uri) {
		return Integer.parseInt(IssueUtils.extractDate(uri));
	}

	/** The region two segments after the issue segment of a provider URI. */
	public static String extractRegion(Uri uri) {
		return IssueUtils.extractRegion(uri);
	}

	private static File issueRoot(String date) {
		return new File(FileManager.getLibraryPath(), date);
	}

	private static File editionRoot(String date, String region) {
		return new File(new File(issueRoot(date), "edition"), region.toUpperCase());
	}

	private static Uri fileUri(File file) {
		return Uri.fromFile(file);
	}
}

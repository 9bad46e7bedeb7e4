/*
 * Serves the app's library folder on external storage through a content provider. openFile maps
 * each URI to a file, either from the URI's shape through the matcher or by looking up a date and
 * region in other provider tables. Read-only content such as CSS, fonts, thumbnails, web pages and
 * advert images is first copied through the XOR stream into a temp file in the cache folder "eco",
 * and that copy is what gets opened; onCreate empties that folder. Writable targets such as
 * covers, manifests, zips and audio are opened in place. Editions sit under date/edition/REGION,
 * shared content under date/edition/content, and audio under date/audio.
 */
package uk.co.priraro.io;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.provider.EconomistUriMatcher;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.UriUtils;
import uk.co.priraro.xml.model.Edition;
import uk.co.priraro.xml.model.Region;

/**
 * Abstract because query is left to a subclass, yet openFile and several helpers below call query
 * on this same provider to resolve rows.
 */
public abstract class FileManager extends ContentProvider {

	private static final String LIBRARY_ROOT_PATH = "com.priraro/library";

	private static final String FONT_FOLDER = "fonts";

	public static final String MANIFEST_ZIP = "MANIFEST.zip";

	public static final String MANIFEST_XML = "MANIFEST.xml";

	public static final String COVER_NAME = "COVER.jpg";

	public static final String SMALL_COVER_NAME = "SMALL_COVER.cov";
	private static final String ANDROID_INVERSE_CSS = "androidnormal_merlin_inverse.css";
	private static final String ANDROID_NORMAL_CSS = "androidnormal_merlin.css";
	/**
	 * Static, so one matcher is shared by every instance; both openFile and getFile switch on its
	 * result.
	 */
	private static EconomistUriMatcher matcher = new EconomistUriMatcher();

	/**
	 * Resolved when the instance is built, and getLibraryPath creates the folder if needed; the
	 * relative paths in the methods below resolve against it.
	 */
	private final File root = getLibraryPath();

	@Override
	public boolean onCreate() {
		// Temp copies left by an earlier run are removed before any new ones are made.
		deleteCachedDir();
		copyfonts();
		return true;
	}

	private void deleteCachedDir() {
		File dir = new File(getContext().getCacheDir(), "eco");
		deleteDir(dir);
	}

	/**
	 * Works depth first and returns false at the first child it cannot delete, leaving later
	 * children in place. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Copies each asset under fonts into the library's fonts folder through copyLargeXor. A file
	 * that already exists there is left as it is, even if the asset has changed. One IOException
	 * is printed and ends the loop, so the remaining fonts are skipped.
	 */
	private void copyfonts() {
		try {
			String[] fonts = getContext().getAssets().list(FONT_FOLDER);

			for (String font : fonts) {
				File fontDir = new File(getLibraryPath(), FONT_FOLDER);
				fontDir.mkdirs();

				File fontFile = new File(fontDir, font);
				if (!fontFile.exists()) {

					InputStream in = null;
					try {
						in = getContext().getAssets().open(FONT_FOLDER + "/" + font);
						FileUtils.copyLargeXor(in, fontFile);
					} finally {
						if (in != null) {
							in.close();
						}
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a .nomedia marker in the library root so that Android's media scanner skips the
	 * folder. This runs before onCreate, and a failure is only printed.
	 */
	public FileManager() {
		try {
			File nomedia = new File(getLibraryPath(), ".nomedia");
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the folder on each call if it is missing. The File is returned even if mkdirs fails.
	 */
	public static File getLibraryPath() {
		File file = new File(Environment.getExternalStorageDirectory(), LIBRARY_ROOT_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static Uri asUri(File fileFor) {
		return Uri.parse("file://" + fileFor.getAbsolutePath());
	}

	/**
	 * The date and the region's toString form the path, so date 123 with region R gives
	 * root/123/edition/R. The folder is created if it does not exist.
	 */
	public File getEditionRoot(Edition edition) {
		File result = new File(root, edition.date + "/edition/"+edition.region.toString()+"/");
		if (!result.exists()) {
			result.mkdirs();
		}
		return result;
	}

	/**
	 * Calls mkdirs even when the folder exists, which is harmless. Callers in this class pass
	 * region.name().
	 */
	public File getEditionRoot(int date, String region) {
		File result = new File(root, date + "/edition/"+region);
		result.mkdirs();
		return result;
	}

	/**
	 * Only builds the path, named MANIFEST_ plus the region and .xml inside the edition folder;
	 * nothing is created here.
	 */
	public File getManifestFor(Edition edition) {
		return new File(root, edition.date + "/edition/"+edition.region.toString()+"/MANIFEST_"+edition.region.toString()+".xml");
	}

	/**
	 * Returns the edition folder itself, so callers must append the file name, as the yearly
	 * back-issue case does with COVER_NAME.
	 */
	public File getCoverFor(Edition edition) {
		return new File(root, edition.date + "/edition/"+edition.region.toString()+"/");
	}

	/**
	 * The lock is a .lock marker in the edition folder. Locking twice returns true and still
	 * leaves a single marker, so one unlock clears any number of locks.
	 */
	public boolean lockEdition(Edition edition) throws IOException {
		File file = new File(getEditionRoot(edition), "/.lock");
		if (file.exists()) {
			return true;
		} else {
			return file.createNewFile();
		}
	}

	/**
	 * Returns true when there was no lock to remove.
	 */
	public boolean unlockEdition(Edition edition) {
		File file = new File(getEditionRoot(edition), "/.lock");
		if (file.exists()) {
			return file.delete();
		} else {
			return true;
		}
	}

	public void deleteEditon(Edition edition) {
		deleteEdition(edition, false);
	}

	/**
	 * A locked edition is kept unless force is true. recurseDelete removes files only, so the
	 * folder tree itself remains.
	 */
	public void deleteEdition(Edition edition, boolean force) {
		if (!isEditionLocked(edition) || force) {
			recurseDelete(getEditionRoot(edition));
		}
	}

	/**
	 * One content folder per date, shared by every region of that date.
	 */
	public File getContentRoot(Edition edition) {
		return new File(root, edition.date + "/edition/content/");
	}

	public File getContentRoot(int date) {
		return new File(root, date + "/edition/content/");
	}

	public File getContent(Edition edition, String rubric) {
		return new File(getContentRoot(edition), rubric);
	}

	/**
	 * Deletes files at every depth but leaves every directory, including root.
	 */
	private void recurseDelete(File root) {
		for (File child : root.listFiles()) {
			if (child.isFile()) {
				child.delete();
			} else if (child.isDirectory()) {
				recurseDelete(child);
			}
		}
	}

	/**
	 * getEditionRoot creates the edition folder, so checking a lock also makes that folder.
	 */
	public boolean isEditionLocked(Edition edition) {
		return new File(getEditionRoot(edition), "/.lock").exists();
	}

	/**
	 * The dispatch runs first on the last segment's extension (.css, then .ttf or .otf) and only
	 * then on the matcher.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (Log.FileManager.verboseLoggingEnabled()) {
			Log.FileManager.v("Opening File: " + uri);
		}
		ParcelFileDescriptor file = null;
		// Segment 1 is the edition row id. Its row gives the publication date and the region,
		// which is stored as an ordinal index into Region.values().
		if (uri.getLastPathSegment().endsWith(".css")) {
			List<String> segments = uri.getPathSegments();
			String id = segments.get(1);
			Region region = null;
			int date = -1;
			Cursor cursor = null;
			try {
				cursor = getContext().getContentResolver().query(Economist.IssueEdition.URI, null, "_id=?", new String[] { id }, null);
				if (cursor.moveToFirst()) {
					date = cursor.getInt(cursor.getColumnIndex("publication_date"));
					region = Region.values()[cursor.getInt(cursor.getColumnIndex("region"))];
				} else {
					// Throwing inside the try still runs the finally block, so the cursor is
					// closed.
					throw new FileNotFoundException("Edition not found for uri: " + uri);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// In night mode the inverse stylesheet is chosen. If the edition's css folder does not
			// have it, the normal stylesheet is used instead.
			boolean isInverse = PreferenceUtil.isNightMode(getContext());
			String cssFileName = isInverse ? ANDROID_INVERSE_CSS : ANDROID_NORMAL_CSS;
			File cssFile = new File(new File(getEditionRoot(date, region.name()), "css"), cssFileName);

			if (!cssFile.exists()) {
				if (Log.verboseLoggingEnabled()) {
					Log.v("No CSS night mode available, reverting to normal CSS");
				}
				cssFile = new File(new File(getEditionRoot(date, region.name()), "css"), ANDROID_NORMAL_CSS);
			}

			if (Log.FileManager.verboseLoggingEnabled()) {
				Log.FileManager.v("Opening css: " + cssFile.getAbsolutePath());
			}
			// The temp copy is opened, not the library file.
			cssFile = createTmp(cssFile);
			file = ParcelFileDescriptor.open(cssFile, ParcelFileDescriptor.MODE_READ_ONLY);

		} else {
			// A font name is kept inside the fonts folder by requireInside. On any IOException the
			// error is logged and control falls through to the matcher switch instead of
			// returning.
			if (uri.getLastPathSegment().endsWith(".ttf") || uri.getLastPathSegment().endsWith(".otf")) { // fonts
				try {
					File fontDir = new File(getLibraryPath(), FONT_FOLDER);
					File fontFile = requireInside(fontDir, new File(fontDir, uri.getLastPathSegment()));
					fontFile = createTmp(fontFile);

					return ParcelFileDescriptor.open(fontFile, ParcelFileDescriptor.MODE_READ_ONLY);
				} catch (IOException e) {
					Log.e("Font can not be found: " + uri + " " + e.getMessage());
				}
			}

			switch (matcher.match(uri)) {
			case EconomistUriMatcher.EDITION:
				File editionFile = getFile(uri);
				if (!editionFile.exists()) {
					throw new FileNotFoundException("Uri does not point to a file: " + editionFile.getAbsolutePath());
				} else {
					file = ParcelFileDescriptor.open(editionFile, ParcelFileDescriptor.MODE_READ_ONLY);
				}
				break;
			// Covers, manifests and small covers open read-write with MODE_CREATE, so a client can
			// write the file. getFile has already made its parent folder.
			case EconomistUriMatcher.EDITION_COVER:
				File file2 = getFile(uri);
				file = ParcelFileDescriptor.open(file2, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
				break;
			case EconomistUriMatcher.EDITION_MANIFEST:
				File file6 = getFile(uri);
				file = ParcelFileDescriptor.open(file6, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
				break;
			case EconomistUriMatcher.EDITION_SMALL_COVER:
				File file8 = getFile(uri);
				file = ParcelFileDescriptor.open(file8, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
				break;
			case EconomistUriMatcher.EDITION_MANIFEST_XML:
				File file3 = getFile(uri);
				file = ParcelFileDescriptor.open(file3, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
				break;
			// The folder comes from the date in the URI, and the zip is named by the last segment.
			// Both are checked against their base before mkdirs runs, so a rejected path creates
			// nothing.
			case EconomistUriMatcher.SECTION_ZIP:
				File sectionFolder = requireInside(root, getZipFolderForSection(uri));
				File sectionZip = requireInside(sectionFolder, new File(sectionFolder, uri.getLastPathSegment()));
				if (!sectionFolder.exists()) {
					sectionFolder.mkdirs();
				}
				if (Log.infoLoggingEnabled()) {
					Log.i("Downloading zip for : " + uri + " into " + sectionZip.getAbsolutePath());
				}
				file = ParcelFileDescriptor.open(sectionZip, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
				break;
			// This provider's own query supplies the audio file name. The file is found in the
			// folder that getFile gives for the parent URI, then copied to a temp file and opened
			// read-only.
			case EconomistUriMatcher.PLAYLIST: // Listing files inside the audio folder
				Cursor audioCursor = null;
				try {
					audioCursor = query(uri, new String[] { "audio" }, null, null, null);
					if (audioCursor.moveToFirst()) {

						String fileName = audioCursor.getString(0);
						File audioFolder = getFile(UriUtils.getParent(uri));
						File audioFile = new File(audioFolder, fileName);
						audioFile = createTmp(audioFile);
						file = ParcelFileDescriptor.open(audioFile, ParcelFileDescriptor.MODE_READ_ONLY);
					} else {
						throw new FileNotFoundException("File not found for uri: " + uri);
					}
				} finally {
					if (audioCursor != null) {
						audioCursor.close();
					}
				}
				break;

			// An empty file is created first because MODE_READ_WRITE without MODE_CREATE cannot
			// open a missing file. A failed createNewFile is only printed.
			case EconomistUriMatcher.AUDIO:
				File audioFile = getFile(uri);
				if (!audioFile.exists()) {
					try {
						audioFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				file = ParcelFileDescriptor.open(audioFile, ParcelFileDescriptor.MODE_READ_WRITE);
				break;
			case EconomistUriMatcher.SECTION_EDITION:
				File thumbFile = getThumbnail(uri);
				if (thumbFile == null) {
					throw new FileNotFoundException("Thumbnail not found for uri: " + uri);
				}
				file = ParcelFileDescriptor.open(thumbFile, ParcelFileDescriptor.MODE_READ_ONLY);
				break;
			// The last segment is a yearly row id. It yields a year, then the newest issue date in
			// that year, then the cover for the user's current region. If any lookup fails the
			// date is -1, and the path root/-1/edition/R/COVER.jpg is then opened.
			case EconomistUriMatcher.YEARLY_BACK_ISSUE:
				String year = getYearFromYearlyBackIssue(uri.getLastPathSegment());
				int date = getLatestIssueDateForYear(year);
				Region region = PreferenceUtil.getRegion(getContext());
				Edition issue = new Edition(date, region);
				File coverFlowImageFile = new File(getCoverFor(issue), COVER_NAME);
				file = ParcelFileDescriptor.open(coverFlowImageFile, ParcelFileDescriptor.MODE_READ_ONLY);
				break;
			// The zip goes in root/date/edition/region, with date and region taken from the URI by
			// IssueUtils.
			case EconomistUriMatcher.ADVERT_ZIP:
				File advertZipFolder = requireInside(root, getZipFolderForAdvert(uri));
					File advertZip = requireInside(advertZipFolder, new File(advertZipFolder, uri.getLastPathSegment()));
					if (!advertZipFolder.exists()) {
						advertZipFolder.mkdirs();
					}
					file = ParcelFileDescriptor.open(advertZip, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
					break;
			// The row is queried with "_landscape" removed from the URI, and the suffix picks the
			// column instead. A URI ending x_landscape is queried as ending x with projection
			// {landscape}; otherwise the projection is {portrait}. The value is an image name
			// under the advert folder's images directory.
			case EconomistUriMatcher.ADVERT:
				Uri tempUri = Uri.parse(uri.toString().replace("_landscape", ""));
				String portLandStr[] = getProjectionForOrientation(uri);
				String folderPath = getDirectoryPathForAdvert(uri);
				Cursor cursor = null;
				try {
					cursor = getContext().getContentResolver().query(tempUri, portLandStr, null, null, null);
					if (cursor.moveToFirst()) {
						String filePath = cursor.getString(0);
						File imageFile = getAdvertFile(folderPath, filePath);
						file = ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
						return file;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// no image row: fall back to the file inside the advert folder
			case EconomistUriMatcher.ADVERT_RESOURCES:
				// Everything after the last "advert" in the URI string is appended to the
				// edition's advert folder, then checked to stay inside that folder.
				folderPath = getDirectoryPathForAdvert(uri);
				File zipFile = requireInside(new File(folderPath), new File(folderPath + getRelativePath(uri)));
				file = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
				break;
			// Both article cases open the temp copy that getWebPage made; null there means no row
			// or a failed copy.
			case EconomistUriMatcher.ARTICLE:
			case EconomistUriMatcher.ARTICLE_RESOURCES:
				File thumbFile1 = getWebPage(uri);
				if (thumbFile1 == null) {
					throw new FileNotFoundException("Web page not found for uri: " + uri);
				}
				file = ParcelFileDescriptor.open(thumbFile1, ParcelFileDescriptor.MODE_READ_ONLY);
				break;
			default:
				throw new FileNotFoundException("Uri not implemented : " + uri);
			}
		}
		return file;
	}

	/**
	 * Rows are sorted by publication_date descending, so the first one is the latest. Returns -1
	 * for a null year, no row, or any exception.
	 */
	private int getLatestIssueDateForYear(String year) {
		if (year == null) {
			return -1;
		} else {
			Cursor cursor = null;
			try {
				cursor = query(Economist.Issue.URI, new String[] { "publication_date" }, "year=?", new String[] { year }, "publication_date desc");
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e("Problem with getYearFromYearlyBackIssue ", e);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return -1;
	}

	/**
	 * Returns null when no row matches or the query throws.
	 */
	private String getYearFromYearlyBackIssue(String segment) {
		Cursor cursor = null;
		try {
			cursor = query(Economist.YearlyEditions.URI, new String[] { "year" }, "_id=?", new String[] { segment }, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e("Problem with getYearFromYearlyBackIssue ", e);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * replaceAll is greedy, so everything up to the last "advert" is removed:
	 * ".../a/advert/img/b.png" becomes "/img/b.png".
	 */
	private String getRelativePath(Uri uri) {
		return uri.toString().replaceAll(".*advert", "");
	}

	/**
	 * Segment 1 is the edition row id. If no row matches, date and region stay null, and string
	 * concatenation puts the text "null" in their place in the path.
	 */
	private String getDirectoryPathForAdvert(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String id = segments.get(1);
		String region = null;
		String date = null;
		Cursor cursor = null;
		try {
			cursor = getContext().getContentResolver().query(Economist.IssueEdition.URI, null, "_id=?", new String[] { id }, null);
			if (cursor.moveToFirst()) {
				date = cursor.getString(cursor.getColumnIndex("publication_date"));

				region = Region.values()[cursor.getInt(cursor.getColumnIndex("region"))].name();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return getAdvertFolderPath(date, region);
	}

	private String[] getProjectionForOrientation(Uri uri) {
		String[] portLandStr;
		if (uri.toString().endsWith("_landscape")) {
			portLandStr = new String[] { "landscape" };
		} else {
			portLandStr = new String[] { "portrait" };
		}
		return portLandStr;
	}

	/**
	 * Row columns arrive in projection order: date, region ordinal, then thumbnail name. The file
	 * is edition/thumbnails/name and is returned as a temp copy. Returns null when no row matches.
	 */
	private File getThumbnail(Uri uri) throws FileNotFoundException {
		Cursor cursor = null;
		try {
			cursor = query(Economist.SectionThumbnail.URI, new String[] { "publication_date", "region",
					"thumbnail" }, "_id=?", new String[] { uri.getLastPathSegment() }, null);
			if (cursor.moveToFirst()) {
				int publicationDate = cursor.getInt(0);
				Region region = Region.values()[cursor.getInt(1)];
				String thumbnail = cursor.getString(2);
				File thumbParent = new File(getEditionRoot(publicationDate, region.name()), "thumbnails");
				File thumbFile = new File(thumbParent, thumbnail);
				thumbFile = createTmp(thumbFile);
				return thumbFile;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Segment 1 is appended as an id to the section-edition URI, and segment 3 selects the row
	 * that gives edition_id. That edition's publication date picks the content root, and segments
	 * from index 4 onward are joined under it: [a, 7, b, 9, dir, page.html] gives
	 * content/dir/page.html.
	 */
	private File getWebPage(Uri uri) {
		Cursor cursor = null;
		File file;
		File contentRoot;
		try {
		    List<String> segments = uri.getPathSegments();
		    cursor = query(ContentUris.withAppendedId(Economist.SectionEdition.URI, Long.parseLong(segments.get(1))),
		            new String[]{"edition_id"}, "_id=?", new String[]{segments.get(3)}, null);
		    if (!cursor.moveToFirst()) {
		    	return null;
		    }
		    long edition_id = cursor.getLong(0);
		    // The first cursor is closed by hand because the finally block closes only the cursor
		    // held last.
		    cursor.close();
		    cursor = query(Economist.IssueEdition.URI, new String[]{"publication_date"}, "_id=?", new String[]{Long.toString(edition_id)}, null);
			if (!cursor.moveToFirst()) {
				return null;
			}
			int publicationDate = cursor.getInt(0);

			List<String> segments2 = uri.getPathSegments();
			contentRoot = getContentRoot(publicationDate);
			file = contentRoot;
			for (int i = 4; i < segments2.size(); i++) {
				file = new File(file, segments2.get(i));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		File temp = null;
        XOR outputstream = null;
        FileInputStream fis = null;
        try {
        	File parent = new File(getContext().getCacheDir(), "eco");
        	parent.mkdirs();
        	temp = File.createTempFile("eco_", ".d", parent);
			// Runs inside the try, so a path outside the content root becomes an IOException
			// there: the temp file is deleted and null is returned.
			requireInside(contentRoot, file);
			outputstream = new XOR(temp);
			fis = new FileInputStream(file);
			copyLarge(fis, outputstream);
		} catch (IOException e) {
			e.printStackTrace();
			if (temp != null) {
				temp.delete();
			}
			return null;
		} finally {
			FileUtils.closeAndFlushSilently(outputstream);
			FileUtils.closeSilently(fis);
		}
		Log.i("Opening file path " + file.getAbsolutePath());
		return temp;
	}

	 /**
	  * Copies in 1 KB chunks until read returns -1 and returns the byte total. Neither stream is
	  * closed here.
	  */
	 public static long copyLarge(InputStream input, OutputStream output) throws IOException
	    {
	        byte[] buffer = new byte[1024];
	        long count = 0L;
	        int n = 0;
	        while(-1 != (n = input.read(buffer)))
	        {
	            output.write(buffer, 0, n);
	            count += n;
	        }
	        return count;
	    }

	private File getAdvertFile(String folderPath, String filePath) throws FileNotFoundException {
		if (Log.verboseLoggingEnabled()) {
			Log.v("filename " + filePath);
		}
		// The result is folderPath/images/filePath. A doubled slash from folderPath's trailing
		// slash is collapsed by File.
		String imagePath = folderPath + "/images" + "/" + filePath;
		File imageFile = new File(imagePath);
		imageFile = createTmp(imageFile);
		return imageFile;
	}

	/**
	 * Ends with a slash; getRelativePath's result begins with one.
	 */
	private String getAdvertFolderPath(String date, String region) {
		return getLibraryPath()+ "/" + date + "/edition/" + region + "/advert/";
	}

	private File getZipFolderForAdvert(Uri uri) {
		String publicationDate = IssueUtils.extractDate(uri);
		String region = IssueUtils.extractRegion(uri);
		return new File(root, publicationDate+"/edition/"+region);
	}

	/**
	 * Sections share the per-date content folder, whatever the region.
	 */
	public File getZipFolderForSection(Uri uri) {
		String publicationDate = IssueUtils.extractDate(uri);
		return new File(root, publicationDate + "/edition/content/");
	}

	/**
	 * These three helpers take the date as a string and clear files under the issue, its content
	 * folder, or its audio folder.
	 */
	public static void deleteIssueFiles(String date) {
		File root = new File(getLibraryPath(), "/" + date);
		deleteFiles(root);
	}

	public static void deleteEditionFiles(String date) {
		File root = new File(getLibraryPath(), "/" + date + "/edition/content");
		deleteFiles(root);
	}

	public static void deleteAudioFiles(String date) {
		File root = new File(getLibraryPath(), "/" + date + "/audio");
		deleteFiles(root);
	}

	/**
	 * When root is missing, only a warning is logged. Files directly in root are deleted one by
	 * one.
	 */
	private static void deleteFiles(File root) {
		if (root == null || !root.exists())
			Log.w(getLibraryPath().getAbsolutePath() + " doesn't exists");
		else {
			for (File child : root.listFiles()) {
				if (child.isFile()) {
					Log.v("delete : " + child.getAbsolutePath());
					child.delete();
				} else if (child.isDirectory()) {
					deleteFileRecursively(root);
				}
			}

		}
	}

	/**
	 * Removes files at every depth and leaves directories in place.
	 */
	private static void deleteFileRecursively(File root) {
		for (File child : root.listFiles()) {
			if (child.isFile()) {
				child.delete();
			} else if (child.isDirectory()) {
				deleteFileRecursively(child);
			}
		}
	}

	/**
	 * Maps a URI to a file or folder. Covers and manifests recurse on the parent URI to find the
	 * edition folder. SECTION leaves file null, and any unmatched URI throws
	 * FileNotFoundException.
	 */
	public File getFile(Uri uri) throws FileNotFoundException {
		File file = null;
		if (uri.equals(Economist.BASE_URI)) {
			file = new File(Environment.getExternalStorageDirectory(), LIBRARY_ROOT_PATH);
		} else {
			switch (matcher.match(uri)) {
			case EconomistUriMatcher.EDITION_COVER:
				file = new File(getFile(UriUtils.getParent(uri)), COVER_NAME);
				break;
			case EconomistUriMatcher.SECTION:
				break;
			case EconomistUriMatcher.AUDIO:
				int date = getIssueDate(uri);
				File issueDir = new File(getFile(Economist.BASE_URI), Integer.toString(date));
				file = new File(issueDir, "audio");
				// Audio zips are stored inside the audio folder and checked to stay there. Other
				// audio URIs map to the folder itself.
				if(uri.getLastPathSegment().endsWith("zip"))
				{
					file.mkdirs();
					file = requireInside(file, new File(file, uri.getLastPathSegment()));
				}
				break;
			case EconomistUriMatcher.PLAYLISTS:
				date = getIssueDate(uri);
				issueDir = new File(getFile(Economist.BASE_URI), Integer.toString(date));
				file = new File(issueDir, "audio");
				break;
			case EconomistUriMatcher.EDITION_SMALL_COVER:
				file = new File(getFile(UriUtils.getParent(uri)), SMALL_COVER_NAME);
				break;
			case EconomistUriMatcher.EDITION_MANIFEST:
				file = new File(getFile(UriUtils.getParent(uri)), MANIFEST_ZIP);
				break;
			case EconomistUriMatcher.EDITION_MANIFEST_XML:
				file = new File(getFile(UriUtils.getParent(uri)), MANIFEST_XML);
				// The manifest XML is returned as a temp copy, so the read-write open in openFile
				// acts on that copy.
				file = createTmp(file);
				break;
			case EconomistUriMatcher.SECTIONS:
				date = getIssueDate(uri);
				file = new File(getFile(Economist.BASE_URI), Integer.toString(date));
				break;
			case EconomistUriMatcher.EDITION:
				Pair<Integer, Region> tuple = getIssueDateAndRegion(uri);
				File parent = new File(getFile(Economist.BASE_URI), Integer.toString(tuple.first));
				parent = new File(parent, "edition");
				file = new File(parent, tuple.second.name());
				break;
			default:
				throw new FileNotFoundException("File not found for URI: " + uri);
			}

		}
		if (file == null) {
			throw new FileNotFoundException("File not found for URI: " + uri);
		} else {
			// A dot in the name marks a file, so "COVER.jpg" gets its parent created while a
			// folder name like "R" is created itself.
			if (file.getName().contains(".")) {
				File parent = file.getParentFile();
				if (!parent.exists()) {
					if (Log.verboseLoggingEnabled()) {
						Log.v("Creating directory" + parent.getAbsolutePath());
					}
					parent.mkdirs();
				}

			} else {
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			return file;
		}
	}

	/**
	 * Copies file through XOR into cache/eco/eco_*.tmp. Any IOException, including a missing
	 * source, becomes a FileNotFoundException. onCreate clears these files on the next start.
	 */
	private File createTmp(File file) throws FileNotFoundException {
		File temp = null;
		XOR outputstream = null;
		FileInputStream fis = null;
		try {
			File parent = new File(getContext().getCacheDir(), "eco");
			if (!parent.exists()) {
				parent.mkdirs();
			}
			temp = File.createTempFile("eco_", ".tmp", parent);
			outputstream = new XOR(temp);
			fis = new FileInputStream(file);
			copyLarge(fis, outputstream);
		} catch (IOException e) {
			throw new FileNotFoundException("Cannot read " + file + ": " + e.getMessage());
		} finally {
			FileUtils.closeAndFlushSilently(outputstream);
			FileUtils.closeSilently(fis);
		}
		return temp;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The file must equal base or start with base
	 * plus a separator; the separator stops a sibling such as /lib/fonts2 from passing for
	 * /lib/fonts. The original File, not its canonical form, is returned.
	 */
	private static File requireInside(File base, File file) throws FileNotFoundException {
		String basePath;
		String filePath;
		try {
			basePath = base.getCanonicalPath();
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException("Cannot resolve path: " + file);
		}
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new FileNotFoundException("Path outside of " + base + ": " + file);
		}
		return file;
	}

	/**
	 * 
	 * @param uri
	 * @return Pair with (IssueDate, Region)
	 */
	private Pair<Integer, Region> getIssueDateAndRegion(Uri uri) {
		// Segment 1 must parse as an int and segment 2 must be an exact Region name. Otherwise
		// parseInt or valueOf throws.
		List<String> segments = uri.getPathSegments();
		return Pair.create(Integer.parseInt(segments.get(1)), Region.valueOf(segments.get(2)));
	}

	private int getIssueDate(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return Integer.parseInt(segments.get(1));
	}

	public static File getYearPath(int year) {
		File yearFolder = new File(getLibraryPath(), Integer.toString(year));
		if (!yearFolder.exists()) {
			yearFolder.mkdirs();
		}
		return yearFolder;
	}

	/**
	 * Takes a different Region type and upper-cases its toString for the folder name. The folder
	 * is created if missing.
	 */
	public static File getEdition(int date, com.priraro.parser.model.Edition.Region region) {
		File dateFolder = new File(getLibraryPath(), Integer.toString(date));
		File editionRoot = new File(dateFolder, "edition");
		File editionFolder = new File(editionRoot, region.toString().toUpperCase());
		if (!editionFolder.exists()) {
			editionFolder.mkdirs();
		}
		return editionFolder;
	}

	// Output stream that stores every byte offset by 128
	private class XOR extends XorOutputStream{
		
		public XOR(File file) throws FileNotFoundException {
			super(file);
		}
		
	}
}

package uk.co.priraro.xml;

import android.net.Uri;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.priraro.xml.model.Archive;

/**
 * This class defines methods the for parsing the Archive XML files using a
 * SAX parser.
 * 
 */
public class ArchiveHandler {

	/**
	 * The element name defining the archive list.
	 */
	private static final String ARCHIVE = "archive";
	/**
	 * The element name defining the back issues.
	 */
	private static final String BACK_ISSUES = "backIssues";
	/**
	 * The element attribute name defining the year.
	 */
	protected static final String YEAR = "year";
	/**
	 * The element attribute name defining the MD5 hash code.
	 */
	protected static final String MD5 = "MD5";

	/**
	 * This method is used to build a list of individual {@link Archive}s from an
	 * XML file.
	 * 
	 * @param {@link InputStream}
	 *            to a complete Archive XML file.
	 * @return list of {@link Archive} objects.
	 * @throws IOException
	 *             if the Input Stream cannot be accessed.
	 * @throws SAXException
	 *             if the xml document cannot be parsed.
	 */
	public static List<Archive> parse(final InputStream is)
			throws IOException, SAXException {
		RootElement archive = new RootElement(ARCHIVE);
		final List<Archive> archives = new ArrayList<Archive>();

		android.sax.Element backIssues = archive.getChild(BACK_ISSUES);
		backIssues.setTextElementListener(new TextElementListener() {
			Uri uri;
			int year;
			String md5;

			public void start(Attributes attributes) {
				year = Integer.parseInt(attributes.getValue(YEAR));
				md5 = attributes.getValue(MD5);
			}

			public void end(String xml) {
				uri = Uri.parse(xml);
				archives.add(new Archive(uri, year, md5));
			}
		});

		Xml.parse(is, Xml.Encoding.ISO_8859_1, archive.getContentHandler());

		return archives;
	}
}

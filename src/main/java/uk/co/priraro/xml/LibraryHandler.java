package uk.co.priraro.xml;

import android.content.ContentProviderOperation;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.format.Time;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.priraro.Economist;
import uk.co.priraro.xml.model.Region;

/**
 * This is a convenience class that defines methods and constants for parsing
 * Library XML files using a SAX parser.
 * 
 */
public class LibraryHandler implements PersistableXML {
    /**
     * The name of the root element of the library document.
     */
    protected final String LIBRARY;
    /**
     * The flag used to mark issues as back issues or not.
     */
    protected final int IS_BACK_ISSUE;

    /**
     * The element name that is used to label the manifest.
     */
    protected static final String MANIFEST = "manifest";
    /**
     * The element name that is used to label an issue.
     */
    protected static final String ISSUE = "issue";
    /**
     * The element name that is used to label an edition.
     */
    protected static final String EDITION = "edition";
    /**
     * The attribute name that is used to label a region.
     */
    protected static final String REGION = "region";
    /**
     * The attribute name that is used to label a product id.
     */
    protected static final String PRODUCT_ID = "productID";
    /**
     * The element name that is used to label the overview resource.
     */
    protected static final String OVERVIEW = "overview";
    /**
     * The element name that is used to label the cover resource
     */
    protected static final String COVER = "cover";
    /**
     * The element name that is used to label the publication date attribute.
     */
    protected static final String PUB_DATE = "pubDate";
    /**
     * A helper {@link Time} object used to parse issue date indices.
     */
    private Time time;

    private ContentProviderOperation.Builder issueBuilder;
    private ContentProviderOperation.Builder editionBuilder;
    private boolean firstEdition = true;
    private RootElementCallback rootCallback;
    protected int editionIndex = 0;

    public LibraryHandler(String hook, boolean isBackIssue) {
        LIBRARY = hook;
        IS_BACK_ISSUE = isBackIssue ? 1 : 0;
        time = new Time();
    }
        
    public void attach(RootElementCallback callback) {
        rootCallback = callback;
    }

    /**
     * This method is used to parse a Library Index XML file and return a list
     * of {@link ContentProviderOperation}s to persist the library contents into
     * the database.
     * 
     * @param {@link InputStream} to a complete Library Index XML file.
     * @return list of {@link ContentProviderOperations}.
     * @throws IOException
     *             if the Input Stream cannot be accessed.
     * @throws SAXException
     *             if the xml document cannot be parsed.
     */
    @Override
    public ArrayList<ContentProviderOperation> toContentProviderOperations(final InputStream is) throws IOException, SAXException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        
        if (IS_BACK_ISSUE == 0) {
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(Economist.Issue.URI).withValue("is_back_issue", Integer.valueOf(1)).build();
            operations.add(operation);
        }

        RootElement library = new RootElement(LIBRARY);
        if (rootCallback != null) {
            rootCallback.onAttach(library);
        }
        
        issueBuilder = ContentProviderOperation.newInsert(Economist.Issue.URI);
        issueBuilder.withValue("is_back_issue", IS_BACK_ISSUE);
        editionBuilder = ContentProviderOperation.newInsert(Economist.Edition.URI);

        Element issue = library.getChild(ISSUE);
        issue.setStartElementListener(new StartElementListener() {
            public void start(Attributes attrs) {
                String date = attrs.getValue(PUB_DATE);
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));
                time.set(day, month - 1, year);
                long unixTS = time.toMillis(false);
                issueBuilder.withValue("publication_date", Integer.parseInt(date));
                issueBuilder.withValue("publication_date_ut", unixTS);
                issueBuilder.withValue("year", year);
                issueBuilder.withValue("product_id",
                        attrs.getValue(PRODUCT_ID));
            }
        });
        issue.setEndElementListener(new EndElementListener() {
            public void end() {
                firstEdition = true;
                issueBuilder = ContentProviderOperation.newInsert(Economist.Issue.URI);
                issueBuilder.withValue("is_back_issue", IS_BACK_ISSUE);
            }
        });
        Element edition = issue.getChild(EDITION);
        edition.setStartElementListener(new StartElementListener() {
            public void start(Attributes attrs) {
                if (firstEdition) {
                    firstEdition = false;
                    operations.add(issueBuilder.build());
                    editionIndex = 0;
                }
                editionBuilder = ContentProviderOperation.newInsert(Economist.Edition.URI);
                editionBuilder.withValueBackReference("issue_id", getIssueBackReference());
                editionBuilder.withValue("region", Region.valueOf(attrs.getValue(REGION)).ordinal());
            }

            private int getIssueBackReference() {
                return operations.size() - editionIndex - 1;
            }
        });
        edition.setEndElementListener(new EndElementListener() {
            public void end() {
                operations.add(editionBuilder.build());
                editionIndex++;
            }
        });
        edition.getChild(COVER).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String xml) {
                        editionBuilder.withValue("cover", xml.trim());
                    }
                });
        edition.getChild(OVERVIEW).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String xml) {
                        editionBuilder.withValue("overview", xml.trim());
                    }
                });
        edition.getChild(MANIFEST).setEndTextElementListener(new EndTextElementListener() {
            public void end(String xml) {
                editionBuilder.withValue("manifest", xml.trim());
            }
        });
                
        Xml.parse(is, Xml.Encoding.ISO_8859_1, library.getContentHandler());
        return operations;
    }
    
    public interface RootElementCallback {
        public void onAttach(RootElement newRoot);
    }
}

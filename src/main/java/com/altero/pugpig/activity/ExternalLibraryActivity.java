/*
 * Shows a list of external libraries, each with a heading and an optional URL, read from an XML
 * resource. onCreate inflates the layout, then initialize creates the RecyclerView and its
 * adapter, and only after that does parseXml walk the XML and pass the collected entries to the
 * adapter. The order matters because the finally block in parseXml writes to the adapter field.
 * Leaving the screen through the home button or finish plays an exit animation.
 */
package com.altero.pugpig.activity;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

import com.altero.pugpig.activity.adapter.ExternalLibraryAdapter;
import com.altero.pugpig.content.model.ExternalLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.priraro.R;

public final class ExternalLibraryActivity extends AppCompatActivity {

    private ExternalLibraryAdapter adapter;

    public static final String TAG = "ExternalLibraries";

    /**
     * Element names that parseXml matches: a Library element starts an entry, and its heading and
     * url children fill that entry's fields.
     */
    private static final String LIBRARY_TAG = "Library";
    private static final String HEADING_TAG = "heading";
    private static final String URL_TAGS = "url";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external_libraries);

        initialize();
        parseXml();
    }

    /**
     * Builds one ExternalLibrary for each Library element, in document order. The list reaches the
     * adapter even when parsing throws partway through, so entries finished before the error are
     * still shown.
     */
    private void parseXml() {
        final List<ExternalLibrary> data = new ArrayList<>();
        ExternalLibrary library = null;
        XmlResourceParser parser = null;
        try {
            parser = getResources().getXml(R.xml.external_libaries);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(LIBRARY_TAG)) {
                        library = new ExternalLibrary();
                    }
                    if (parser.getName().equals(HEADING_TAG)) {
                        // nextText reads the element's text and leaves the parser on the heading's
                        // end tag. The end-tag check below therefore sees heading rather than
                        // Library.
                        library.heading = parser.nextText();
                    }
                    if (parser.getName().equals(URL_TAGS)) {
                        library.url = parser.nextText();
                    }
                }
                // A closing Library tag adds the current entry to the list, and resetting it to
                // null makes the next Library element start a new object.
                if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(LIBRARY_TAG)) {
                    data.add(library);
                    library = null;
                }
                parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Could not parse external libraries!", e);
        } finally {
            // This runs on success and on failure, so the list shows whatever was collected before
            // the parser is closed.
            adapter.setData(data);
            if (parser != null) {
                parser.close();
            }
        }
    }

    private void initialize() {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new ExternalLibraryAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Home closes the screen; any other item returns false without asking the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit);
    }
}

/*
 * Lists the external libraries described in an XML resource. onCreate first creates the list view
 * and an empty list, then parses the resource into LibraryModel entries, then wraps the list in a
 * LibraryAdapter. The parse must follow initListView, because it adds to the list created there.
 */
package uk.co.priraro.activity;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.priraro.R;
import uk.co.priraro.activity.adapter.LibraryAdapter;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.util.ActivityHelper;
import uk.co.priraro.xml.model.LibraryModel;

public class ExternalLibraryActivity extends BaseFragmentActivity{

    public ListView listView;
    public LibraryAdapter adapter;
    private ArrayList<LibraryModel> libraries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_libraries_list_view);

        ActivityHelper.initActivity(this);
        initListView();
        handleLoginLogout();
        setupAdapter();
    }

    /**
     * Walks the parser events once: a Library start tag begins a model, heading and url tags fill
     * it from their text, and a Library end tag appends it. nextText leaves the parser on the
     * child's end tag, which the end-tag check passes over because it matches only Library. On a
     * parse or read error the trace is printed, entries already added stay, and the parser is
     * closed either way.
     */
    private void handleLoginLogout() {
        XmlResourceParser xpp = getResources().getXml(R.xml.external_libaries);
        try {
            LibraryModel lib = null;
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("Library")) {
                        lib = new LibraryModel(); }
                    if (xpp.getName().equals("heading")) {
                        lib.heading = xpp.nextText();
                    }
                    if (xpp.getName().equals("url")) {
                        lib.url = xpp.nextText();
                    }
                }
                if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    if (xpp.getName().equals("Library")) {
                        libraries.add(lib);
                        lib = null;
                    }
                }
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xpp.close();
        }
    }

    private void initListView() {
        listView = (ListView)findViewById(R.id.listview);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        libraries = new ArrayList<LibraryModel>();
    }

    /**
     * The adapter is created only once; a later call keeps the existing one.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new LibraryAdapter(this,libraries);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit_push_down_out);
    }
}

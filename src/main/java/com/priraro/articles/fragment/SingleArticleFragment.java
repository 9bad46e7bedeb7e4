/*
 * Loads one article of an edition through the content resolver, parses the file as XML into an
 * Article, and shows it in one of three ways: a view built by TemplateFactory, a WebView over the
 * raw file, or a pager driven by SingleArticleAdapter. newInstance packs the edition date, region,
 * code, file name, advert and paging data into the fragment arguments. onCreate unpacks them,
 * builds the XML parser and sets article and root, so it has to run before onCreateView. For paged
 * articles, onCreateView also queries the provider for the edition id and an advert creative
 * before attaching the adapter to the pager.
 */
package com.priraro.articles.fragment;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priraro.articles.parser.Article;
import com.priraro.articles.parser.ArticleFactory;
import com.priraro.articles.template.TemplateFactory;
import com.priraro.parser.model.Creative;
import com.priraro.parser.model.Edition;
import com.priraro.provider.EconomistUriMatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.network.NetUtils;

/**
 * Holds the article identity taken from its arguments, plus the parsed article and the pager that
 * onCreateView creates.
 */
public class SingleArticleFragment extends Fragment {

    private static final String ARTICLE_ID = "articleId";
    /**
     * Shared by every instance; each fragment asks it for its own DocumentBuilder in onCreate.
     */
    private static DocumentBuilderFactory FACTORY = DocumentBuilderFactory
            .newInstance();
    private DocumentBuilder builder;
    /**
     * Stays null when the file is missing, unreadable or unparseable, and onCreateView then
     * returns no view.
     */
    private Article article;
    private int publicationDate;
    private Edition.Region region;
    private String code;
    private String filename;
    private String advertId;
    private String advertTracking;
    /**
     * Base URI of the article's folder, passed to templates, the adapter and the WebView so
     * relative resources resolve against it.
     */
    private Uri root;
    /**
     * Assigned only in onCreateView, so it is null until the view has been created.
     */
    private SingleArticleViewPager pager;
    private long sectionId;
    private long articleId;
    private int pageIndex;

    public static final String PUB_DATE = "publication_date";
    public static final String REGION = "region";
    public static final String CODE = "code";
    public static final String FILENAME = "filename";
    public static final String ADVERT_ID = "advert_identifier";
    public static final String SECTION_ID = "sectionId";
    public static final String ADVERT_TRACKING = "advertTracking";
    public static final String PAGE_INDEX = "page_index";

    public boolean hasPager() {
        return pager != null;
    }

    public SingleArticleViewPager getPager() {
        return pager;
    }

    /**
     * Every value goes into the arguments Bundle rather than into fields, so onCreate can read it
     * back after the system recreates the fragment.
     */
    static SingleArticleFragment newInstance(int publicationDate,
                                             Edition.Region region, String code, String filename, String advertId, long sectionId, String advertTracking, long articleId, int pageIndex) {
        if (Log.verboseLoggingEnabled()) {
            // Calls region.name(), so a null region throws here only when verbose logging is on;
            // the ordinal call below throws either way.
            Log.v("Opening article " + publicationDate + " for region "
                    + region.name() + " with code " + code + " and file "
                    + filename);
            Log.v("With advert id: " + advertId);
        }
        SingleArticleFragment fragment = new SingleArticleFragment();
        Bundle args = new Bundle();
        args.putInt(PUB_DATE, publicationDate);
        // Stored as an ordinal and rebuilt in onCreate with values()[ordinal], so changing the
        // order of Edition.Region would change which region restored arguments map to.
        args.putInt(REGION, region.ordinal());
        args.putString(CODE, code);
        args.putLong(SECTION_ID, sectionId);
        args.putString(FILENAME, filename);
        args.putString(ADVERT_ID, advertId);
        args.putString(ADVERT_TRACKING, advertTracking);
        args.putLong(ARTICLE_ID, articleId);
        args.putInt(PAGE_INDEX, pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            builder = FACTORY.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        Bundle arguments = getArguments();
        publicationDate = arguments.getInt(PUB_DATE);
        region = Edition.Region.values()[arguments.getInt(REGION)];
        sectionId = arguments.getLong(SECTION_ID);
        code = arguments.getString(CODE);
        filename = arguments.getString(FILENAME);
        advertId = arguments.getString(ADVERT_ID);
        advertTracking = arguments.getString(ADVERT_TRACKING);
        pageIndex = arguments.getInt(PAGE_INDEX);
        articleId = arguments.getLong(ARTICLE_ID);
        // The same date, region, code and file name produce this article file URI again in
        // onCreateView for the WebView path.
        Uri uri = EconomistUriMatcher.articleFileFor(publicationDate, region,
                code, filename);
        root = EconomistUriMatcher.articleRootFor(publicationDate, region, code);
        try (InputStream in = getActivity().getContentResolver().openInputStream(
                uri)) {
            Document doc = builder.parse(in);
            article = ArticleFactory.parse(doc);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            // A parse failure means the file is unusable, so the user is told to download it again
            // and the host activity is closed.
            e.printStackTrace();
            Toast
                    .makeText(getActivity(),
                            "The article seems corrupted, please try to re-download",
                            Toast.LENGTH_LONG).show();
            getActivity().finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_single_article_view_pager, container, false);
        pager = (SingleArticleViewPager) view
                .findViewById(R.id.single_article_view_pager);
        TextView articleInnerNavBar = (TextView) view
                .findViewById(R.id.article_inner_nav_bar);

        // Nothing can be drawn without a parsed article, so no view is returned in that case.
        if (article == null) {
            return null;
        } else {
            // calculate height of action bar
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            // Resolves the theme's action bar size into pixels so the content starts below the
            // bar; the height stays 0 if the attribute is not defined.
            if (getActivity().getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity()
                        .getResources().getDisplayMetrics());
            }
            Article.Template template = article.getTemplate();
            // KAL articles are rendered as a single view by TemplateFactory, with -1 passed as its
            // last argument.
            if (template.equals(Article.Template.KAL)) {
                try {
                    view = TemplateFactory.getTemplate(getActivity(),
                            template, root, -1).parse(article);
                    // Top padding is the action bar height plus 20 pixels; for example, a 168
                    // pixel bar gives 188 pixels.
                    view.setPadding(0, actionBarHeight + 20, 0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (template.equals(Article.Template.KAL)
                    || template.equals(Article.Template.FullScreen) || template.equals(Article.Template.Indicators_Scroll)) {

                View webviewWrapper = inflater.inflate(R.layout.webview_wrapper_classifieds, null);
                WebView webView = (WebView) webviewWrapper.findViewById(R.id.webview_classifieds);

                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
                // The top margin equals the action bar height, so the page sits under the bar
                // instead of behind it.
                layoutParams.setMargins(0, actionBarHeight, 0, 0);

                webviewWrapper.setLayoutParams(layoutParams);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                Uri uri = EconomistUriMatcher.articleFileFor(publicationDate,
                        region, code, filename);
                try (InputStream in = getActivity().getContentResolver()
                        .openInputStream(uri);
                     Scanner scanner = new Scanner(in)) {

                    // The \A delimiter matches only the start of input, so next() returns the
                    // whole stream as one string.
                    String content = scanner
                            .useDelimiter("\\A").next();

                    // Using root as the base URL lets relative links and images in the article
                    // load from its folder; the content is declared as XHTML in ISO-8859-1.
                    webView.loadDataWithBaseURL(root.toString(), content,
                            "application/xhtml+xml", "ISO-8859-1", null);
                    return webviewWrapper;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // Every other template is paged: the adapter supplies the pages, writes to the
                // inner nav bar, and listens for page changes.
                SingleArticleAdapter adapter = new SingleArticleAdapter(this, article, root, articleInnerNavBar);
                if (hasAdvert()) {
                    // The edition id is looked up first because the advert query filters creatives
                    // by advert id and edition id.
                    Pair<Uri, String> advert = getAdvertUri(getEditionId(), advertId);
                    if (advert != null) {
                        adapter.withAdUri(advert.first, advert.second, advertTracking, sectionId, articleId);
                    }
                }
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(adapter);
            }
        }
        return view;
    }

    private boolean hasAdvert() {
        return !TextUtils.isEmpty(advertId);
    }

    /**
     * Returns the ad file URI paired with the creative's url column, or null when no creative row
     * matches or any lookup step throws.
     */
    private Pair<Uri, String> getAdvertUri(long editionId, String advertId) {
        if (Log.verboseLoggingEnabled())
            Log.i("Getting advert URI for: " + editionId + " and " + advertId);
        boolean isOnline = NetUtils.isNetworkConnected(getActivity());
        String orientation;
        // The result names the creative column that holds the file name; any orientation other
        // than landscape reads the portrait column.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;
            default:
                orientation = "portrait";
        }
        Pair<Uri, String> toReturn = null;
        Cursor creative = null;

        try {
            // Online, any creative for the advert in this edition may match, ordered by the
            // provider's orderBy; offline, the query keeps only offline-type creatives.
            if (isOnline) {
                creative = getActivity().getContentResolver().query(
                        Economist.Creative.URI, null,
                        Economist.Creative.where_withoutType,
                        new String[]{advertId, Long.toString(editionId)},
                        Economist.Creative.orderBy);
            } else {
                int type = Creative.Type.offline.ordinal();
                creative = getActivity().getContentResolver().query(
                        Economist.Creative.URI,
                        null,
                        "advert_id=(select _id from advert where advert_id=? AND edition_id=?) AND type=?",
                        new String[]{advertId,
                                Long.toString(editionId),
                                Integer.toString(type)},
                        null);
            }
            // Only the first row is used, so with several matches the online sort order decides
            // which creative is shown.
            if (creative.moveToFirst()) {
                String url = creative.getString(creative
                        .getColumnIndex("url"));
                String fileName = creative.getString(creative
                        .getColumnIndexOrThrow(orientation));
                toReturn = Pair.create(EconomistUriMatcher.adFor(
                        publicationDate, region, fileName), url);
            }
        } catch (Exception err) {
            Log.e(String.format("Error while gettingAdvertUri() in SingleArticleFragment. Message = %s", err.toString()));
            return null;
        } finally {
            if (creative != null)
                creative.close();
        }
        return toReturn;
    }

    /**
     * Looks up the provider id of the edition matching this publication date and region ordinal,
     * and reads the first column of the first row.
     */
    private long getEditionId() {
        Cursor cur = getActivity().getContentResolver().query(
                Economist.IssueEdition.URI,
                new String[]{"_id"},
                "publication_date=? AND region=?",
                new String[]{Integer.toString(publicationDate),
                        Integer.toString(region.ordinal())}, null);
        cur.moveToFirst();
        try {
            return cur.getLong(0);
        } finally {
            cur.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PAGE_INDEX, pageIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports the page index taken from the arguments in onCreate.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}

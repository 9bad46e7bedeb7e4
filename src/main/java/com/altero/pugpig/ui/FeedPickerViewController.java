/*
 * Shows a screen listing the configured feed endpoints and lets the user pick one. onCreate builds
 * the background, an optional logo, an optional intro label, the title label and a table view, all
 * with placeholder frames. viewDidLoad styles them from theme keys and derives the row height from
 * the list font. viewWillAppear and the rotation callbacks call layoutSubviews, which stacks the
 * list at the bottom, the title and intro above it and the logo at the top. The controller is its
 * own table data source and delegate: each row shows an endpoint's "Name", and tapping a row
 * passes its "URL" to the app delegate's resetActiveEndpoint.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController implements TableView.Delegate, TableView.DataSource
{
    private RelativeLayout view;
    private ImageView backgroundImage;
    private ImageView logoImage;
    private Label titleLabel;
    private Label introLabel;
    private TableView feedListView;
    /**
     * Endpoint entries from PPConfig, filled in setup; each element is cast to Dictionary and read
     * for its "Name" and "URL" keys.
     */
    private ArrayList feeds;
    /**
     * Row height, 1.4 times the measured height of "Mj" in the list font; it stays zero until
     * viewDidLoad runs, and layoutSubviews multiplies by it.
     */
    private float cellHeight;
    private AppDelegate appDelegate;
    
    /**
     * Tag that lets a reused cell's label be found again with findViewWithTag.
     */
    private static final int cellLabelId = 1;
    private static final float textFontSize = 24.0f;
    
    public FeedPickerViewController()
    {
        super(R.layout.plainview);
    }
    
    /**
     * Computes every subview frame from the root view's current frame, working bottom-up from list
     * to title, intro and logo, and shrinks or drops the logo before clipping the list.
     */
    private void layoutSubviews()
    {
        PPTheme theme = PPTheme.currentTheme();
        float margin = theme.scaleToDisplayDensity(PPTheme.isPhone() ? 20 : 40);
        float padding = cellHeight * 0.5f;
        
        // A theme value above zero but below the feed count limits the visible rows and turns
        // scrolling on; with 3 configured and 5 feeds, 3 rows show, while 0 or 7 shows all 5.
        int numberOfCells = theme.intForKey("Feeds.List.NumberOfLines", 0);
        boolean scrollEnabled = false;
        
        if (0 < numberOfCells && numberOfCells < feeds.size())
            scrollEnabled = true;
        else
            numberOfCells = feeds.size();
        
        Rect mainFrame = PPViewUtils.getViewFrame(this.view);
        
        float maxListWidth = mainFrame.size.width - (margin * 2);
        
        float listWidth = Math.min(maxListWidth, theme.scaleToDisplayDensity(400));
        float listHeight = cellHeight * numberOfCells;
        // A logo starts with half the screen height and sits one padding below the status bar;
        // without a logo both are zero.
        float logoHeight = logoImage != null ? (mainFrame.size.height * 0.5f) : 0;
        float logoTop = logoImage != null ? (padding + PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height)) : 0;
        float labelWidth = mainFrame.size.width - (2 * margin);
        // 0x7fff acts as an effectively unbounded height, so the intro is measured at its full
        // wrapped height.
        float introHeight = introLabel != null ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(labelWidth, 0x7fff)).height : 0;
        // "Mj" has an ascender and a descender, so this gives one full line's height whatever the
        // title text is.
        float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(labelWidth, 0x7fff)).height;
        float minLogoHeight = 0.5f * logoHeight;
        float maxListHeight = cellHeight * 2.5f;
        // The height left for the list once the margins, the title padding, the title, the intro
        // with its padding, and the logo with its top offset are taken away.
        float requiredHeight = mainFrame.size.height - (margin * 2) - padding - titleHeight - introHeight - (introHeight > 0 ? padding : 0) - logoHeight - logoTop;
        // With cellHeight 40 the list wants 100; if only 60 is left, the logo shrinks by 40, and
        // only if that puts it below half its starting height is the logo removed and its whole
        // space given to the list.
        float remainingHeight = maxListHeight - requiredHeight;
        if (remainingHeight > 0) {
            logoHeight -= remainingHeight;
            if (logoHeight < minLogoHeight) {
                // logoHeight plus remainingHeight equals the logo's starting height, so this adds
                // the full logo and its top offset back into the list's space.
                requiredHeight += logoTop + logoHeight + remainingHeight;
                maxListHeight = requiredHeight;
                logoHeight = logoTop = 0;
            }
        } else {
            // When at least 2.5 rows fit, the list may grow into all of the remaining space.
            maxListHeight = requiredHeight;
        }
        // A list taller than its cap is clipped and gets a scroll bar, even when the theme row
        // limit was not hit.
        if (listHeight > maxListHeight) {
            listHeight = maxListHeight;
            scrollEnabled = true;
        }
        
        PPViewUtils.setViewFrame(this.backgroundImage, new Rect(0, 0, mainFrame.size.width, mainFrame.size.height));
        setBackground(Application.orientation());
        
        // The list is centred horizontally and sits one margin above the bottom edge.
        PPViewUtils.setViewFrame(this.feedListView, new Rect(((mainFrame.size.width - listWidth) / 2), mainFrame.size.height - margin - listHeight, listWidth, listHeight));
        // The title sits one padding above the list's top; the intro is then placed the same way
        // above the title.
        PPViewUtils.setViewFrame(this.titleLabel, new Rect(0, PPViewUtils.getViewFrame(this.feedListView).origin.y - padding - titleHeight, mainFrame.size.width, titleHeight));
        
        if (this.introLabel != null) {
            PPViewUtils.setViewFrame(this.introLabel, new Rect(0, PPViewUtils.getViewFrame(this.titleLabel).origin.y - padding - introHeight, mainFrame.size.width, introHeight));
        }
        
        if (this.logoImage != null) {
            PPViewUtils.setViewFrame(this.logoImage, new Rect(0, logoTop, mainFrame.size.width, logoHeight));
        }
        
        // Applied last because scrollEnabled may be set by either the row limit or the height cap.
        feedListView.setVerticalScrollBarEnabled(scrollEnabled);
    }
    
    private void setBackground(int orientation)
    {
        PPTheme theme = PPTheme.currentTheme();
        // Only ORIENTATION_PORTRAIT picks the portrait image; any other value picks landscape. Without a
        // resource the previous image stays.
        String imageName = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape";
        int resourceId = theme.imageForKey(imageName);
        if (resourceId != 0)
            backgroundImage.setImageResource(resourceId);
    }
    
    
    
    /**
     * Caches the app delegate and the endpoint list; row counts, cells and selection all read this
     * cached list.
     */
    private void setup()
    {
        PPConfig config = PPConfig.sharedConfig();

        appDelegate = (AppDelegate) Application.delegate();
        feeds = config.endpoints();
    }
    
    // MARK: Rotation handling
    
    @Override
    public void didRotateFromInterfaceOrientation(int oldOrientation)
    {
        super.didRotateFromInterfaceOrientation(oldOrientation);
        // Relays out after rotation because the root frame's width and height have changed.
        layoutSubviews();
    }
    
    @Override
    public void init()
    {
        // Applies the theme's orientation lock for this screen before loading the endpoints.
        PPTheme.currentTheme().setOrientation(this, "Feeds.LockOrientation");
        this.setup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.view = (RelativeLayout) this.findViewById(R.id.root);

        PPTheme theme = PPTheme.currentTheme();
        // Every subview is added with this square placeholder frame and its resize flags;
        // layoutSubviews sets the real frames.
        float width = theme.scaleToDisplaySize(1024);
        float height = theme.scaleToDisplaySize(1024);
        Rect maxRect = new Rect(0, 0, width, height);
        
        this.backgroundImage = new ImageView(getContext());
        PPViewUtils.addSubview(this.view, this.backgroundImage, maxRect, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
        
        // The logo view exists only when a "feedlogo" resource is found; otherwise logoImage stays
        // null and layout gives it no space.
        int logoResourceId = PPTheme.currentTheme().imageForResourceName("feedlogo");
        if (logoResourceId != 0) {
            this.logoImage = new ImageView(getContext());
            this.logoImage.setImageResource(logoResourceId);
            this.logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PPViewUtils.addSubview(this.view, this.logoImage, maxRect, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);

        }
        
        String introCopy = PPStringUtils.get(R.string.pugpig_copy_feeds);
        // The intro label is created only for non-empty copy, so introLabel may be null and later
        // code checks it.
        if (introCopy != null && !introCopy.isEmpty()) {
            this.introLabel = new Label(getContext());
            this.introLabel.setText(introCopy);
            PPViewUtils.addSubview(this.view, this.introLabel, maxRect, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
        }
        
        this.titleLabel = new Label(getContext());
        this.titleLabel.setId(R.id.feedPickerTitleLabel);
        PPViewUtils.addSubview(this.view, this.titleLabel, maxRect, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);
        
        this.feedListView = new TableView(getContext());
        this.feedListView.setId(R.id.feedPickerTableView);
        this.feedListView.setScrollbarFadingEnabled(false);
        this.feedListView.setVerticalScrollBarEnabled(false);
        PPViewUtils.addSubview(this.view, this.feedListView, maxRect, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleTopMargin);

    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();
        
        PPTheme theme = PPTheme.currentTheme();
        
        this.view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));
        
        if (this.introLabel != null) {
            this.introLabel.setGravity(Gravity.CENTER);
            int introTextColor = theme.colorForKey("Feeds.Copy.TextColor");
            // A returned colour of exactly NO_COLOR_PROVIDED is replaced with opaque black.
            if (introTextColor == ColorUtils.NO_COLOR_PROVIDED)
                introTextColor = Color.BLACK;
            this.introLabel.setTextColor(introTextColor);
            this.introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", textFontSize * 0.8f));
            this.introLabel.setMaxLines(0);
        }
        
        this.titleLabel.setGravity(Gravity.CENTER);
        int titleTextColor = theme.colorForKey("Feeds.Title.TextColor");
        if (titleTextColor == ColorUtils.NO_COLOR_PROVIDED)
            titleTextColor = Color.BLACK;
        this.titleLabel.setTextColor(titleTextColor);
        this.titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
        this.titleLabel.setText(PPStringUtils.get(R.string.pugpig_title_feeds));
        
        this.feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
        this.feedListView.setDelegate(this);
        this.feedListView.setDataSource(this);
        
        // Measured with the list font so that rows fit one line of cell text with room to spare.
        Size size = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(0x7fff, 0x7fff));
        this.cellHeight = size.height * 1.4f;
    }

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();
        layoutSubviews();
        
        // Records the feed picker screen with analytics each time it appears.
        KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
    }

    @Override
    public void viewWillDisappear()
    {
        super.viewWillDisappear();
    }
    
    @Override
    public void willRotateToInterfaceOrientation(int newOrientation)
    {
        // Swaps the background to the new orientation before the superclass handles the rotation;
        // layoutSubviews later resizes it.
        setBackground(newOrientation);
        super.willRotateToInterfaceOrientation(newOrientation);
    }
    
// MARK: TableView.DataSource methods
    
    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section)
    {
        // Reports all feeds; the theme row limit only affects the list's visible height.
        return this.feeds.size();
    }
    
    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath)
    {
        // A new cell and label are built only when no reusable "FeedCell" is available.
        ViewGroup cell = tableView.dequeueReusableCellWithIdentifier("FeedCell");
        if (cell == null) {
            PPTheme theme = PPTheme.currentTheme();
            
            cell = tableView.cellWithIdentifier("FeedCell");
            cell.setBackgroundColor(Color.TRANSPARENT);
            ((RelativeLayout) cell).setGravity(Gravity.CENTER);
            
            Label label = new Label(this);
            label.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
            label.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
            label.setGravity(Gravity.CENTER);
            label.setTag(cellLabelId);
            label.setMaxLines(1);
            // Names too long for one line are cut off at the end with an ellipsis
            label.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(label);
        }
        
        // Looked up by tag so the same path fills both new and reused cells.
        Label label = (Label) cell.findViewWithTag(cellLabelId);
        
        // The row index is used directly as the list index.
        Dictionary feed = (Dictionary) this.feeds.get(indexPath);
        label.setText((String) feed.objectForKey("Name"));

        return cell;
    }
    
// MARK: TableView.Delegate methods
    
    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath)
    {
        return this.cellHeight;
    }
    
    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath)
    {
        // Returns the row unchanged, so every row can be selected.
        return indexPath;
    }
    
    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath)
    {
        // The selected entry's "URL" is read and handed to the app delegate to become the active
        // endpoint.
        Dictionary endPoint = (Dictionary) this.feeds.get(indexPath);
        String url = (String) endPoint.objectForKey("URL");
        
        appDelegate.resetActiveEndpoint(url);
    }
    
    /**
     * Left empty; cells are fully configured in tableViewCellForRowAtIndexPath.
     */
    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath)
    {
    }
}

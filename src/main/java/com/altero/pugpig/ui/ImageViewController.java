package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ImageViewController extends StandardViewController implements ScrollViewDelegate, Observable {

    protected ArrayList<URL> imageURLs;
    protected ArrayList<String> captions;
    protected ArrayList<String> copyrights;
    protected Label captionLabel;
    protected Label copyrightLabel;
    protected ActivityIndicatorView loadingView;
    protected ScrollView scrollView;
    protected ImageViewInstance leftView;
    protected ImageViewInstance centerView;
    protected ImageViewInstance rightView;
    protected int pageNumber;
    protected int numberOfPages;
    protected boolean showsPositionIndicator;
    protected int backgroundColor;
    protected boolean captionOverlaysImage;
    protected boolean rotating;
    protected boolean dismissing;
    protected boolean viewHasLoaded = false;
    protected boolean viewHasUnloaded = false;
    protected boolean hasPresentedImages = false;

    /**
     * Setting every page number to -1 makes positionView treat each view as holding a new page, so
     * each reloads its image and frame at the new size; only the size of frame is used.
     */
    private void layoutToFrame(Rect frame) {
        if (scrollView != null) {
            scrollView.setContentSize(new Size(frame.size.width * numberOfPages, frame.size.height));
            leftView.setPageNumber(-1);
            centerView.setPageNumber(-1);
            rightView.setPageNumber(-1);
            positionViewsForPage(pageNumber);
        }
    }

    /**
     * Pages outside 0..numberOfPages-1 are hidden. A view gets new data only when it is given a
     * different page; otherwise it is just laid out again.
     */
    private void positionView(ImageViewInstance view, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= numberOfPages) {
            view.setVisibility(View.GONE);
        } else if (view.pageNumber() != pageIndex) {
            view.setPageNumber(pageIndex);
            view.setCaption(captions.get(pageIndex));
            view.setCopyright(copyrights.get(pageIndex));
            // Reads the URL's contents and decodes them here, before the frame is set, with a size
            // limit taken from the scroll view's height and width.
            view.setImage(BitmapUtils.decodeByteArrayWithSizeLimit(DataUtils.dataWithContentsOfURL(imageURLs.get(pageIndex)), scrollView.getHeight(), scrollView.getWidth()));
            Rect viewRect = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
            // Pages sit side by side: with a page width of 1080, page 2 starts 2160 to the right
            // of the scroll view's left edge.
            viewRect.origin.x += pageIndex * viewRect.size.width;
            ViewUtils.setViewFrame(view, viewRect);
            view.refresh();
        } else if (view.image() != null) {
            view.refresh();
        }
    }

    /**
     * Recycles the three views so that a page already held by one of them is not decoded again.
     */
    private void positionViewsForPage(int page) {
        if (!rotating) {
            ImageViewInstance[] views = new ImageViewInstance[] {leftView, centerView, rightView};
            for (int i = 0; i < 3; ++i) {
                // Slot i covers page page-1+i. For example, moving from page 3 to 4 with left=2,
                // center=3 and right=4: slot 0 takes the old center (3), slot 1 takes the old
                // right (4), and the old left ends in slot 2, which positionView then loads with
                // page 5.
                int pageIndex = i + page - 1;
                ImageViewInstance view = views[i];
                for (int j = 0; j < 3; ++j) {
                    ImageViewInstance other = views[j];
                    if (i != j && other.pageNumber() == pageIndex) {
                        // Swap views
                        views[i] = other;
                        views[j] = view;
                        break;
                    }
                }
            }
            leftView = views[0];
            centerView = views[1];
            rightView = views[2];
        }
        // The center page is positioned first, so the visible image is decoded before its
        // neighbours.
        positionView(centerView, page);
        positionView(leftView, page - 1);
        positionView(rightView, page + 1);
        if (!hasPresentedImages) {
            view().setBackgroundColor(Color.TRANSPARENT);
            hasPresentedImages = true;
        }
    }

    private void parseFigureInfo(String clickedFigureID, String figureInfo) {
        if (figureInfo != null) {
            // Removes a surrounding pair of double quotes from the script result, if present.
            if (figureInfo.startsWith("\"") && figureInfo.endsWith("\"")) {
                figureInfo = figureInfo.substring(1, figureInfo.length() - 1);
            }
            if (figureInfo.startsWith("\u200B") && figureInfo.endsWith("\u200B")) {
                figureInfo = figureInfo.substring(1, figureInfo.length() - 1);
            }
            if (figureInfo.endsWith("\u200B")) {
                figureInfo += " ";
            }
            String[] components = figureInfo.split("\u200B");
            // If the field count is not a multiple of four, nothing is added and onImagesLoaded is
            // never posted, so the loading indicator stays.
            if (components.length % 4 == 0) {
                for (int i = 0; i < components.length; i += 4) {
                    String id = components[i];
                    // Figures with an empty URL, or one that URLWithString turns into null, are
                    // skipped, so page indices count only the figures that are kept.
                    URL url = components[i + 1].length() != 0 ? URLUtils.URLWithString(components[i + 1]) : null;
                    if (url != null) {
                        if (id.equals(clickedFigureID)) {
                            // Assigned directly rather than through setPageNumber, so no observer
                            // is notified here.
                            pageNumber = imageURLs.size();
                        }
                        imageURLs.add(url);
                        captions.add(StringUtils.stringWithNativeUnescapedString(components[i + 2]).trim());
                        copyrights.add(StringUtils.stringWithNativeUnescapedString(components[i + 3]).trim());
                    }
                }
                // Posted so that numberOfPages and the views are changed on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> onImagesLoaded());
            }
        }
    }

    /**
     * If the view has not loaded yet, viewDidLoad will see numberOfPages > 0 and call showImages
     * itself.
     */
    private void onImagesLoaded() {
        numberOfPages = imageURLs.size();
        if (viewHasLoaded) {
            showImages();
            view().postDelayed(this::scrollToCurrentPage, 50);
        }
    }

    /**
     * Does nothing until showImages has created scrollView; otherwise lays out to the full size of
     * the root view and moves to pageNumber.
     */
    private void scrollToCurrentPage() {
        if (scrollView != null) {
            layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
            scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
        }
    }

    /**
     * Once the view has unloaded, the views are not rebuilt.
     */
    private void showImages() {
        if (viewHasUnloaded) {
            return;
        }
        // Clears whatever the root view holds, such as the loading indicator.
        view().removeAllViews();
        loadingView = null;

        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setPagingEnabled(true);
        scrollView.setDelegate(this);

        // Each page is given the page count so it can decide whether to show the position label.
        leftView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
        centerView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
        rightView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);

        view().addView(scrollView);
        scrollView.addView(leftView);
        scrollView.addView(centerView);
        scrollView.addView(rightView);
    }

    //region Properties

    public int backgroundColor() {
        return backgroundColor;
    }

    public EdgeInsets captionEdgeInsets() {
        return captionLabel.getEdgeInsets();
    }

    public String captionForPageNumber(int i) {
        return captions.get(i);
    }

    public Label captionLabel() {
        return captionLabel;
    }

    public boolean captionOverlaysImage() {
        return captionOverlaysImage;
    }

    public EdgeInsets copyrightEdgeInsets() {
        return copyrightLabel.getEdgeInsets();
    }

    public Label copyrightLabel() {
        return copyrightLabel;
    }

    public int numberOfPages() {
        return numberOfPages;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCaptionEdgeInsets(EdgeInsets edgeInsets) {
        captionLabel.setEdgeInsets(edgeInsets);
    }

    public void setCaptionOverlaysImage(boolean captionOverlaysImage) {
        this.captionOverlaysImage = captionOverlaysImage;
        // Overlaid captions get black at alpha 191 of 255 so the image shows through; otherwise
        // the strip is opaque black.
        captionLabel.setBackgroundColor(this.captionOverlaysImage ? Color.argb(191, 0, 0, 0) : Color.BLACK);
    }

    private void setCaptionLabel(Label captionLabel) {
        this.captionLabel = captionLabel;
    }

    public void setCopyrightEdgeInsets(EdgeInsets edgeInsets) {
        copyrightLabel.setEdgeInsets(edgeInsets);
    }

    private void setCopyrightLabel(Label copyrightLabel) {
        this.copyrightLabel = copyrightLabel;
    }

    /**
     * Observers are told only when the value actually changes, with will/did wrapped around the
     * assignment.
     */
    public void setPageNumber(int pageNumber) {
        if (this.pageNumber != pageNumber) {
            willChangeValueForKey("pageNumber");
            this.pageNumber = pageNumber;
            didChangeValueForKey("pageNumber");
        }
    }

    public void setShowsPositionIndicator(boolean showsPositionIndicator) {
        this.showsPositionIndicator = showsPositionIndicator;
    }

    public boolean showsPositionIndicator() {
        return showsPositionIndicator;
    }

    public URL urlForPageNumber(int i) {
        return imageURLs.get(i);
    }

    //endregion

    //region ViewController

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // Shows the images at once if the script result has already arrived; otherwise shows a
        // spinner until onImagesLoaded replaces it.
        view().setBackgroundColor(backgroundColor);
        if (numberOfPages > 0) {
            showImages();
        } else {
            loadingView = new ActivityIndicatorView(getContext());
            loadingView.setBackgroundColor(backgroundColor);
            loadingView.setStyleForColor(backgroundColor);
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view().addView(loadingView);
        }
        // Set after the branch so that onImagesLoaded knows it must build the views itself.
        viewHasLoaded = true;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Deferred by 50 ms through the view's message queue; scrollToCurrentPage does nothing
        // while scrollView is null.
        view().postDelayed(this::scrollToCurrentPage, 50);
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        rotating = false;
    }

    @Override
    public void viewDidUnload() {
        // viewHasUnloaded is set so that a late onImagesLoaded does not rebuild views.
        loadingView = null;
        scrollView = null;
        leftView = null;
        centerView = null;
        rightView = null;
        super.viewDidUnload();
        viewHasUnloaded = true;
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
    }

    @Override
    public void didRotateFromInterfaceOrientation(int oldOrientation) {
        if (scrollView != null) {
            layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
            // Moves back to the same page at the new width, since the old offset was measured in
            // the old page widths.
            scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
        }
        rotating = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dismissViewController();
        }
        // Reports every menu item as handled, not only home.
        return true;
    }

    //endregion

    //region ScrollViewDelegate

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
    }

    @Override
    public void scrollViewDidScroll(ScrollView sender) {
        if (!rotating) {
            // Reads the stored scrollView, not the sender, and turns the horizontal offset into a
            // page index by dividing by the page width.
            int page = Math.round(scrollView.contentOffset().x / scrollView.getWidth());
            setPageNumber(page);
            positionViewsForPage(page);
        }
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
    }

    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
    }

    //endregion

    //region Internal

    public Object initWithPagedDocControl(PagedDocControl pagedDocControl, final String figureID) {
        initControllerDefaults();
        if (pagedDocControl != null && pagedDocControl.mainWebView != null) {
            pagedDocControl.mainWebView.evaluateJavaScriptFromString(String.format(Locale.US, clickedFigureInfoJS, figureID), figureInfo -> parseFigureInfo(figureID, figureInfo));
        }
        return this;
    }

    /**
     * ImageViewInstance turns this off while its image is zoomed and back on when zoom ends.
     */
    boolean touchesEnabled() {
        return scrollView.interceptTouches;
    }

    void setTouchesEnabled(boolean flag) {
        scrollView.interceptTouches = flag;
    }

    /**
     * Guards against several pages asking to dismiss, so dismissViewController runs once.
     */
    void dismissAction() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        dismissViewController();
    }

    /**
     * The labels set up here only serve as style templates. Pages copy them in initWithController,
     * so changes must be made before showImages runs.
     */
    private void initControllerDefaults() {
        imageURLs = new ArrayList<>(32);
        captions = new ArrayList<>(32);
        copyrights = new ArrayList<>(32);
        setCaptionLabel(new Label(getContext()));
        captionLabel.setFont(new Font("Georgia", Typeface.ITALIC, ViewUtils.screenDensity() * 16.0f));
        captionLabel.setBackgroundColor(Color.argb(191, 0, 0, 0));
        captionLabel.setTextColor(Color.WHITE);
        // With maxLines 0 here, captionTapHandler in each page never toggles the caption length.
        captionLabel.setMaxLines(0);
        captionLabel.setEllipsize(TextUtils.TruncateAt.END);
        setCopyrightLabel(new Label(getContext()));
        copyrightLabel.setFont(new Font("Helvetica", Typeface.NORMAL, ViewUtils.screenDensity() * 12.0f));
        copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
        copyrightLabel.setTextColor(Color.WHITE);
        copyrightLabel.setShadowLayer(1, 1, 1, Color.BLACK);
        copyrightLabel.setMaxLines(1);
        copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
        copyrightLabel.setRotation(90f);
        setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
        setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
        // Called after captionLabel exists, because it sets that label's background.
        setCaptionOverlaysImage(true);
        setBackgroundColor(Color.BLACK);
        setShowsPositionIndicator(true);
    }

    //endregion

    //region Observable

    @Override
    public void addObserver(Object object, String keyPath, int options, Object context) {
        observationManager.addObserver(object, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object object, String keyPath) {
        observationManager.removeObserver(object, keyPath);
    }

    @Override
    public void willChangeValueForKey(String keyPath) {
        observationManager.willChangeValueForKey(keyPath);
    }

    @Override
    public void didChangeValueForKey(String keyPath) {
        observationManager.didChangeValueForKey(keyPath);
    }

    /**
     * Initialised when the object is built, before any observer method can run.
     */
    private Observable.ObservationManager observationManager = new Observable.ObservationManager(this);

    //endregion

    //region Constants

    private static final String clickedFigureInfoJS =
                    "(function () {" +
                    "  var clickedFigure = document.getElementById('%s');\n" +
                    "  if (clickedFigure) {\n" +
                    "    var figInfo = [];\n" +
                    "    var figures = [ clickedFigure ];\n" +
                    "    var groupId = clickedFigure.getAttribute('data-image-group');\n" +
                    "    if (groupId != null && groupId.length != 0) {\n" +
                    "      figures = document.querySelectorAll('figure[data-image-group=\\'' + groupId + '\\']');\n" +
                    "    }\n" +
                    "    for (var i = 0; i < figures.length; i++) {\n" +
                    "      var f = figures[i];\n" +
                    "      figInfo.push((f.id == null ? '' : f.id).replace(/\\u200B/gi, ' '));\n" +
                    "      var ie = f.getElementsByTagName('img');\n" +
                    "      figInfo.push((ie.length ? ie[0].src : '').replace(/\\u200B/gi, ' '));\n" +
                    "      var ce = f.getElementsByTagName('figcaption');\n" +
                    "      figInfo.push((ce.length ? ce[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
                    "      var re = f.getElementsByClassName('copyright');\n" +
                    "      figInfo.push((re.length ? re[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
                    "    }" +
                    "    return '\\u200B' + figInfo.join('\\u200B') + '\\u200B';" +
                    "  }" +
                    "  return null;" +
                    "}())";

    //endregion

}

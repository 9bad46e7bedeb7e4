package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.altero.pugpig.util.StringUtils;

class ImageViewInstance extends AbsoluteLayout {

    protected ImageViewController controller;
    protected int pageNumber;
    protected int pageCount;
    protected Bitmap image;
    protected ZoomableImageView imageView;
    protected String caption;
    protected Label captionLabel;
    protected Label countLabel;
    protected String copyright;
    protected Label copyrightLabel;
    protected View captionView;
    protected boolean showingCaption;
    protected boolean showingCount;
    protected int captionNumberOfLines;
    protected Size countSize;

    public ImageViewInstance(Context context) {
        super(context);
    }

    public ImageViewInstance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewInstance(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    String caption() {
        return caption;
    }

    String copyright() {
        return copyright;
    }

    Bitmap image() {
        return image;
    }

    /**
     * Page number -1 means no page is assigned, so the controller's first positionView loads this
     * view. showingCount is fixed here: on only if the controller shows the indicator and there is
     * more than one page.
     */
    ImageViewInstance initWithController(ImageViewController parentController, int count) {
        controller = parentController;
        pageNumber = -1;
        pageCount = count;
        showingCount = controller.showsPositionIndicator() && pageCount > 1;

        imageView = new ZoomableImageView(getContext());
        imageView.setBackgroundColor(parentController.backgroundColor());
        imageView.setOnChangeStart(() -> hideLabelsForZoomStart());
        imageView.setOnChangeEnd(() -> repositionLabelsAfterZoom());
        imageView.setOnZoomChanged(zoom -> updateTouchesForZoom(zoom));
        imageView.setOnDismiss(() -> onDismissRequested());
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        captionView = new View(getContext());
        // captionView gives the strip its backdrop, so the caption and count labels copied from
        // the same template are made transparent below.
        captionView.setBackgroundColor(ViewUtils.getBackgroundColor(controller.captionLabel()));
        captionView.setOnClickListener(view -> onCaptionClicked(view));

        captionLabel = createLabelFromTemplate(controller.captionLabel());
        captionNumberOfLines = captionLabel.getMaxLines();

        copyrightLabel = createLabelFromTemplate(controller.copyrightLabel());

        countLabel = createLabelFromTemplate(controller.captionLabel());
        captionLabel.setBackgroundColor(Color.TRANSPARENT);
        countLabel.setBackgroundColor(Color.TRANSPARENT);
        countLabel.setGravity(Gravity.END);

        // The order of addView sets the stacking: the image is at the bottom and the labels sit
        // above the caption backdrop.
        addView(imageView);
        addView(captionView);
        addView(captionLabel);
        addView(copyrightLabel);
        addView(countLabel);

        // The count area is measured once, on the sample "999 of 999" plus the caption insets, and
        // that space is kept free to the right of the caption.
        countSize = new Size(1000, 1000);
        countSize = StringUtils.stringSizeWithLabel(String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), 999, 999), captionLabel, countSize);
        EdgeInsets edgeInsets = controller.captionEdgeInsets();
        countSize.width += edgeInsets.left + edgeInsets.right;
        countSize.height += edgeInsets.top + edgeInsets.bottom;

        return this;
    }

    /**
     * Needs caption to be non-null. A missing image is replaced by a 1x1 ALPHA_8 bitmap, so the
     * page still lays out.
     */
    void refresh() {
        if (image == null) {
            image = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }
        showingCaption = caption.length() != 0;
        captionLabel.setText(caption);
        copyrightLabel.setText(copyright);
        countLabel.setText(String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), pageNumber + 1, pageCount));

        Rect captionFrame = new Rect(0, 0, getWidth(), getHeight());
        float width = captionFrame.size.width;
        float height = captionFrame.size.height;
        // When captions do not overlay, the image is shortened by the caption strip height so the
        // strip sits below it.
        if (!controller.captionOverlaysImage() && (showingCaption || showingCount)) {
            float labelHeight = heightOfLabel(captionLabel, captionFrame, controller.captionEdgeInsets(), captionLabel.getMaxLines());
            height -= labelHeight;
        }
        ViewUtils.setViewFrame(imageView, new Rect(0.0f, 0.0f, width, height));
        // Exceptions thrown while setting the bitmap are ignored, and the labels are still placed.
        try {
            imageView.setImageBitmap(image);
        } catch (RuntimeException e) {
        }
        positionLabels(imageView.imageRect());
        setVisibility(View.VISIBLE);
    }

    void setCaption(String caption) {
        this.caption = caption;
    }

    void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }

    void setPageNumber(int i) {
        pageNumber = i;
    }

    int pageNumber() {
        return pageNumber;
    }

    /**
     * When captions overlay, the label area is clipped to the image's on-screen rectangle, kept
     * within this view, so labels follow the letterboxed or zoomed image.
     */
    public void positionLabels(Rect rect) {
        showLabels(true);
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        if (controller.captionOverlaysImage() && rect != null) {
            bounds.origin.x = Math.max(rect.origin.x, 0.0f);
            bounds.origin.y = Math.max(rect.origin.y, 0.0f);
            bounds.size.width = Math.min(rect.size.width, bounds.size.width);
            bounds.size.height = Math.min(rect.size.height, bounds.size.height);
        }

        float labelHeight = heightOfLabel(captionLabel, bounds, controller.captionEdgeInsets(), captionLabel.getMaxLines());
        Rect captionRect = new Rect(bounds.origin.x, bounds.origin.y + bounds.size.height - labelHeight,
                bounds.size.width, labelHeight);
        ViewUtils.setViewFrame(captionView, captionRect);
        if (showingCount) {
            // The caption gets the strip width minus the count width, and the count label is
            // placed right after it.
            captionRect.size.width -= countSize.width;
        }
        ViewUtils.setViewFrame(captionLabel, captionRect);

        Rect countRect = new Rect(captionRect);
        countRect.size = countSize;
        countRect.origin.x += captionRect.size.width;
        ViewUtils.setViewFrame(countLabel, countRect);

        float rightEdge = bounds.origin.x + bounds.size.width;
        float top = bounds.origin.y;
        float copyrightFrameWidth = copyrightLabel.getLineHeight() + controller.copyrightEdgeInsets().top + controller.copyrightEdgeInsets().bottom;
        float maxCopyrightHeight = bounds.size.height;
        if (rightEdge > bounds.size.width - copyrightFrameWidth) {
            rightEdge -= copyrightFrameWidth;
            if (captionView.getVisibility() == View.VISIBLE) {
                maxCopyrightHeight -= labelHeight;
            }
        }
        // Because the label is turned, its text length is measured as a width, with the available
        // height given as the width limit.
        float copyrightHeight = widthOfLabel(copyrightLabel, new Rect(0.0f, 0.0f, maxCopyrightHeight, 1000.0f), controller.copyrightEdgeInsets());
        ViewUtils.setViewFrame(copyrightLabel, new Rect(rightEdge, top, copyrightFrameWidth, copyrightHeight));
    }

    public void showLabels(boolean show) {
        if (show) {
            // Labels fade in only on API 23 and above; older versions switch them without
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TransitionManager.beginDelayedTransition(this, new Fade());
            }
            // The caption backdrop is shown only when there is a caption or a count to place on
            // it.
            captionView.setVisibility(showingCaption || showingCount ? View.VISIBLE : View.GONE);
            captionLabel.setVisibility(View.VISIBLE);
            copyrightLabel.setVisibility(View.VISIBLE);
            countLabel.setVisibility(showingCount ? View.VISIBLE : View.GONE);
        } else {
            captionView.setVisibility(View.GONE);
            captionLabel.setVisibility(View.GONE);
            copyrightLabel.setVisibility(View.GONE);
            countLabel.setVisibility(View.GONE);
        }
    }

    //region ZoomableImageView delegate methods

    private void hideLabelsForZoomStart() {
        if (controller.captionOverlaysImage()) {
            showLabels(false);
        }
    }

    private void repositionLabelsAfterZoom() {
        if (controller.captionOverlaysImage()) {
            positionLabels(imageView.imageRect());
        }
    }

    /**
     * Paging touches are off while zoomed, so pans move the image instead of the gallery.
     */
    private void updateTouchesForZoom(Boolean zoom) {
        controller.setTouchesEnabled(!zoom);
    }

    private void onDismissRequested() {
        controller.dismissAction();
    }

    //endregion

    //region Internal

    private float heightOfLabel(Label label, Rect rect, EdgeInsets insets, int maxLines) {
        // The height is limited by the label's expected height for maxLines, and the width leaves
        // out the insets and, when shown, the count area, never going below 0.
        Size bounds = new Size(rect.size.width - insets.left - insets.right, label.getExpectedHeight(maxLines));
        if (showingCount) {
            bounds.width -= countSize.width;
        }
        if (bounds.width < 0) {
            bounds.width = 0;
        }
        Size labelSize = StringUtils.stringSizeWithLabel(label.getText(), label, bounds);
        labelSize.height += insets.top + insets.bottom;
        // The strip is at least as tall as the count area, even with an empty caption.
        if (showingCount) {
            labelSize.height = Math.max(labelSize.height, countSize.height);
        }
        return labelSize.height;
    }

    private float widthOfLabel(Label label, Rect rect, EdgeInsets insets) {
        // Measures text length with a height of 1000 allowed; the result includes the left and
        // right insets.
        Size bounds = new Size(Math.max(rect.size.width - insets.left - insets.right, 0.0f), 1000.0f);
        Size labelSize = StringUtils.stringSizeWithLabel(label.getText(), label, bounds);
        labelSize.width += insets.left + insets.right;
        return labelSize.width;
    }

    /**
     * Switches maxLines between 0 and the template's value, then refresh lays the page out again;
     * nothing happens when the template value is 0.
     */
    private void captionTapHandler() {
        if (showingCaption && captionNumberOfLines > 0) {
            captionLabel.setMaxLines(captionLabel.getMaxLines() == 0 ? captionNumberOfLines : 0);
            refresh();
        }
    }

    private Label createLabelFromTemplate(Label labelTemplate) {
        Label newLabel = new Label(getContext());
        newLabel.setFont(labelTemplate.getFont());
        newLabel.setBackgroundColor(ViewUtils.getBackgroundColor(labelTemplate));
        newLabel.setTextColor(labelTemplate.getTextColors());
        newLabel.setShadowLayer(labelTemplate.getShadowRadius(), labelTemplate.getShadowDx(), labelTemplate.getShadowDy(), labelTemplate.getShadowColor());
        newLabel.setMaxLines(labelTemplate.getMaxLines());
        newLabel.setEllipsize(labelTemplate.getEllipsize());
        newLabel.setRotation(labelTemplate.getRotation());
        newLabel.setGravity(labelTemplate.getGravity());
        newLabel.setEdgeInsets(labelTemplate.getEdgeInsets());
        // New labels start hidden until showLabels makes them visible.
        newLabel.setVisibility(View.GONE);
        return newLabel;
    }

    private void onCaptionClicked(View view) {
        captionTapHandler();
    }

    //endregion

}

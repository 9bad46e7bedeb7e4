/*
 * Shows one promotion as an image inside an inflated layout, along with the metadata that
 * PromoSlotsManager fills in when it parses the promo feed: placement, type, spacing, layout size,
 * link, rank and filter keys. Whenever the view's laid-out size changes, it picks the image
 * variant whose dimensions best fit that size. It then asks the shared PromoSlotsManager for that
 * image's bytes, from cache or a download, and fades the decoded bitmap in. A failed download is
 * retried at most twice. The click listener is remembered so that copy() can build a second view
 * with the same metadata and click behaviour.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

//---------------------------------------------------------------------------------------------------------

public class PromoSlot extends RelativeLayout {

    /**
     * Holds the size the image was last chosen for. Because it starts at 0x0, the first layout
     * with a non-zero size triggers a load, while a layout at 0x0 does not.
     */
    private final Size   lastLayoutSize = new Size(0, 0);
    /**
     * Scratch size that is refilled on every onLayout pass and compared against lastLayoutSize.
     */
    private final Size   tempLayoutSize = new Size(0, 0);
    /**
     * Package-visible so that PromoSlotsManager can assign it directly. Null means the promo has
     * no usable filter keys, which makes shouldShowFilteredPromoForDocument return false.
     */
    ArrayList<String>    filterKeys;
    private String       identifier;
    private String       placement;
    private PromoSlotTypes type;
    private int          spacing;
    private int          layoutWidth;
    private int          layoutHeight;
    private URL          link;    private ImageView.ScaleType imageScaleType;
    /**
     * Kept alongside the listener given to the superclass, so that copy() can attach the same
     * listener to the new view.
     */
    private View.OnClickListener onClickListener = null;
    /**
     * Sort key set by PromoSlotsManager. Lower values sort first, and promos without a rank get
     * 999999.
     */
    int                  rank;
    /**
     * Parallel to imageUrls: the size at index i describes the image at the same index, and
     * URLForSize relies on that pairing.
     */
    private ArrayList<Size> imageDimensions;
    private ArrayList<URL> imageUrls;
    private ImageView    imageView;
    private View         activityIndicator;
    /**
     * Counts this view's failed downloads and is never reset, so at most two retries are ever
     * scheduled over the view's lifetime.
     */
    private int          imageDownloadAttempts = 0;

    //---------------------------------------------------------------------------------------------------------
    public PromoSlot(Context context) {
        super(context);
        // Every constructor calls init, so views created in code or from XML get the same child
        // views.
        init(context);
    }

    //---------------------------------------------------------------------------------------------------------
    public PromoSlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    //---------------------------------------------------------------------------------------------------------
    public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    //---------------------------------------------------------------------------------------------------------
    private URL URLForSize() {
        // Seeded with 0x0 so that the first candidate is compared against a size smaller than any
        // view.
        Size last = new Size(0, 0);

        // Both sizes are compared along the candidate's longer side
        for (Size s : imageDimensions) {
            float width = s.width > s.height ? (s.width - 1.0f * getWidth())
                    : (s.height - 1.0f * getHeight());
            float lastWidth = s.width > s.height ? (last.width - 1.0f * getWidth())
                    : (last.height - 1.0f * getHeight());

            // Selects s when the current pick is smaller than the view and s is larger. It also
            // selects s when s is closer in absolute difference, unless that would swap a
            // larger-than-view pick for a smaller one. For a 300-wide view with 320x100 then
            // 640x200, 320 wins first (-300 versus 20), then 640 loses (340 is further than 20).
            // For a 500-wide view, 320 wins first (-180 beats -500), then 640 replaces it because
            // 140 is positive and -180 is not.
            if ((lastWidth < 0 && width > 0) || (Math.abs(lastWidth) > Math.abs(width) && !(lastWidth > 0 && width < 0))) {
                last = s;
            }
        }

        // If no candidate was selected, the 0x0 seed is looked up instead. When the pick isn't
        // found, or its index has no matching URL, the first URL is used, so imageUrls must be
        // non-empty.
        int idx = imageDimensions.indexOf(last);
        if (idx < 0 || idx >= imageUrls.size()) {
            return imageUrls.get(0);
        }

        return imageUrls.get(idx);
    }

    //---------------------------------------------------------------------------------------------------------
    private void init(Context context) {
        // Inflates the promo_slot layout straight into this RelativeLayout, then grabs its image
        // and progress views.
        inflate(context, R.layout.promo_slot, this);

        imageView = (ImageView)findViewById(R.id.promoImage);
        // imageScaleType starts as null, so this call always applies FIT_CENTER to the image view.
        setImageScaleType(ImageView.ScaleType.FIT_CENTER);

        activityIndicator = findViewById(R.id.promoProgress);
        // Stays hidden until updateImage starts a fetch.
        activityIndicator.setVisibility(GONE);
    }

    //---------------------------------------------------------------------------------------------------------
    private void layoutSubviews() {
        updateImage();
    }

    //---------------------------------------------------------------------------------------------------------
    private void updateImage() {
        // Shown before the fetch and hidden again only once a bitmap has been decoded and set.
        activityIndicator.setVisibility(VISIBLE);

        final URL url = URLForSize();
        // A null URL leaves nothing to fetch.
        if (url == null) {
            return;
        }

        // The completion may run at once when the bytes are already cached, or later when a
        // download finishes.
        PromoSlotsManager.sharedInstance().fetchDataForURL(url, new RunnableWith<byte[]>() {
            @Override
            public void run(byte[] data) {
                if (data != null) {
                    Bitmap image = BitmapUtils.decodeByteArray(data);
                    if (image != null) {
                        imageView.setImageBitmap(image);
                        // setDuration takes milliseconds, so the fade to full opacity lasts 300
                        // ms.
                        imageView.animate().alpha(1.0f).setDuration(300);
                        activityIndicator.setVisibility(GONE);
                    }
                } else {
                    // A null result means the download failed. The first retry is scheduled with a
                    // delay of 20 and the second with 40, as passed to Dispatch; after that the
                    // view stops trying.
                    imageDownloadAttempts++;
                    if (imageDownloadAttempts <= 2) {
                        // The method is named here as a string, so this must stay in step with
                        // updateImage's name.
                        Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage", null, imageDownloadAttempts * 20);
                    }

                }
            }
        });
    }


    //---------------------------------------------------------------------------------------------------------
    public PromoSlot copy() {
        // The copy gets its own inflated child views but shares the same filterKeys, imageUrls and
        // imageDimensions list objects with this slot, so any change to those lists shows in both.
        // The scale type and the download attempt count are not carried over.
        PromoSlot copy = new PromoSlot(getContext());
        copy.identifier = identifier;
        copy.placement = placement;
        copy.filterKeys = filterKeys;
        copy.type = type;
        copy.spacing = spacing;
        copy.imageUrls = imageUrls;
        copy.imageDimensions = imageDimensions;
        copy.layoutWidth = layoutWidth;
        copy.layoutHeight = layoutHeight;
        copy.link = link;
        copy.rank = rank;
        // Goes through the overriding setter so that the copy also records the listener.
        copy.setOnClickListener(onClickListener);
        return copy;
    }             

    //---------------------------------------------------------------------------------------------------------
    public ArrayList<String> filterKeys() {
        return filterKeys;
    }

    //---------------------------------------------------------------------------------------------------------
    public String identifier() {
        return identifier;
    }

    //---------------------------------------------------------------------------------------------------------
    public ArrayList<URL> imageUrls() {
        return imageUrls;
    }

    //---------------------------------------------------------------------------------------------------------
    public int layoutHeight() {
        return layoutHeight;
    }

    //---------------------------------------------------------------------------------------------------------
    public int layoutWidth() {
        return layoutWidth;
    }  

    //---------------------------------------------------------------------------------------------------------
    public URL link() {
        return link;
    }     

    //---------------------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        // Reloads the image only when the size differs from the last one handled, so repeated
        // layout passes at the same size don't fetch again.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
            // Recorded after layoutSubviews has started the fetch, so a fetch that later fails
            // still counts as handled for this size.
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

//---------------------------------------------------------------------------------------------------------
    public String placement() {
        return placement;
    }

//---------------------------------------------------------------------------------------------------------
    public float promoHeightForWidth(float width) {
        // Scales by the aspect ratio of the first listed image size: for 640x200, a width of 320
        // gives 100. At least one dimension entry is needed.
        Size size = imageDimensions.get(0);
        return width * size.height / size.width;
    }

//---------------------------------------------------------------------------------------------------------
    public float promoWidthForHeight(float height) {
        // Inverse of promoHeightForWidth, using the same first size: 640x200 with a height of 100
        // gives 320.
        Size size = imageDimensions.get(0);
        return height * size.width / size.height;
    }

//---------------------------------------------------------------------------------------------------------
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    //---------------------------------------------------------------------------------------------------------
    public void setImageDimensions(ArrayList<Size> array) {
        this.imageDimensions = array;
    }

//---------------------------------------------------------------------------------------------------------
    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        // Skips the call when the type is unchanged, and guards against the image view not yet
        // being set.
        if (this.imageScaleType != imageScaleType) {
            this.imageScaleType = imageScaleType;
            if (imageView != null) {
                imageView.setScaleType(imageScaleType);
            }
        }
    }

//---------------------------------------------------------------------------------------------------------
    public void setImageUrls(ArrayList<URL> array) {
        this.imageUrls = array;
    }

//---------------------------------------------------------------------------------------------------------
    public void setLayoutHeight(int num) {
        layoutHeight = num;
    }

//---------------------------------------------------------------------------------------------------------
    public void setLayoutWidth(int num) {
        layoutWidth = num;
    }

//---------------------------------------------------------------------------------------------------------
    public void setLink(URL link) {
        this.link = link;
    }

//---------------------------------------------------------------------------------------------------------
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
        // Also registers the listener with View so that clicks reach it.
        super.setOnClickListener(l);
    }

    //---------------------------------------------------------------------------------------------------------
    public void setPlacement(String placement) {
        this.placement = placement;
    }

    //---------------------------------------------------------------------------------------------------------
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    //---------------------------------------------------------------------------------------------------------
    public void setType(PromoSlotTypes type) {
        this.type = type;
    }

    //---------------------------------------------------------------------------------------------------------
    public int spacing() {
        return spacing;
    }

    //---------------------------------------------------------------------------------------------------------
    public PromoSlotTypes type() {
        return type;
    }
}

//---------------------------------------------------------------------------------------------------------
// End of PromoSlot.java

/*
 * Draws a horizontal strip of page thumbnails for a PagedDocThumbnailControl, which supplies the
 * page size, padding, separation, orientation, page count and bitmaps. setControl must be called
 * before drawing, because onDraw reads the control without a null check. Only the columns that
 * fall inside the view are drawn, each centred vertically, with a white box standing in for any
 * page whose image is not available.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

class PagedDocThumbnailContentView extends View
{
    protected PagedDocThumbnailControl control;

    public PagedDocThumbnailContentView(Context context)
    {
        super(context);
    }

    public PagedDocThumbnailContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    PagedDocThumbnailControl control()
    {
        return control;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final Rect bounds = new Rect(getLeft(), getTop(), getWidth(), getHeight());
        final Size thumbSize = control.pageSize();
        // The view's left edge within its parent, less the padding, is the scroll offset into the
        // strip: with left 500, padding 20, thumbnail width 100 and separation 20, startOffset is
        // 480 and columnWidth 120, so startIndex is 4, and a 360-wide view gives endIndex
        // ceil(840/120)=7, drawing pages 4 to 6 with page 4 at x 0.
        final float startOffset = bounds.origin.x - control.horizontalPadding();
        final float top = (bounds.size.height - thumbSize.height) / 2.0f;
        final float columnWidth = thumbSize.width + control.pageSeparation();
        final int orientation = control.pageOrientation();
        final int startIndex = (int) Math.floor(startOffset / columnWidth);
        final int endIndex = (int) Math.ceil((bounds.size.width + startOffset) / columnWidth);
        final Rect pageRect = new Rect(0.0f, top, thumbSize.width, thumbSize.height);
        Paint emptyPagePaint = null;

        for (int i = startIndex; i < endIndex; ++i)
        {
            // Visible columns can lie before the first page or after the last, e.g. a negative
            // startIndex when the left edge is inside the padding, and these are skipped.
            if (i >= 0 && i < control.numberOfPages())
            {
                Bitmap image;

                pageRect.origin.x = i * columnWidth - startOffset;
                image = control.imageForPageNumber(i, orientation);

                if (image != null)
                {
                    BitmapUtils.drawInRect(image, pageRect, canvas);
                }
                else
                {
                    // The paint is made at most once per draw, and only if some page lacks an
                    // image.
                    if (emptyPagePaint == null)
                    {
                        emptyPagePaint = new Paint();
                        emptyPagePaint.setARGB(255, 255, 255, 255);
                    }

                    canvas.drawRect(pageRect.origin.x, pageRect.origin.y, pageRect.origin.x + pageRect.size.width, pageRect.origin.y + pageRect.size.height, emptyPagePaint);
                }
            }
        }
    }

    void setControl(PagedDocThumbnailControl control)
    {
        this.control = control;
    }
}

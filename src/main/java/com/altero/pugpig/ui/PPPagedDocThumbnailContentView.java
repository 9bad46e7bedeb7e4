/*
 * Draws, for the horizontal slice of a thumbnail strip that this view covers, every thumbnail
 * image except the one at the control's current thumbnail number. Sizes, padding, spacing and the
 * thumbnails themselves come from the control given to setControl, which must happen before the
 * first draw. One Paint and one Rect are reused across draws.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

public class PPPagedDocThumbnailContentView extends View {

	private final Paint tempContext = new Paint();
	/**
	 * reuseRect always returns this same instance, so each result is only valid until the next
	 * call.
	 */
	private final Rect tempRect = new Rect();
	private static Paint cachedFade;
	private static float cachedHeight = -1;
	
	private PPPagedDocThumbnailControl _control;
	
	
	public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PPPagedDocThumbnailContentView(Context context) {
		super(context);
	}
	
	private void drawImage(Bitmap image, Rect r, Canvas context, Paint paint) {
		if (image != null) {
			// A bitmap is scaled into the slot. A missing bitmap becomes an opaque white box of the
			// slot size.
			BitmapUtils.drawInRect(image, r, context);
		}
		else {
			paint.setARGB(255, 255, 255, 255);
			context.drawRect(r.origin.x, r.origin.y, r.origin.x + r.size.width, r.origin.y + r.size.height, paint);
		}
	}
	
	private Rect reuseRect(float x, float y, float w, float h) {
		tempRect.origin.x = x;
		tempRect.origin.y = y;
		tempRect.size.width = w;
		tempRect.size.height = h;
		return tempRect;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect 												rect = reuseRect(getLeft(), getTop(), getWidth(), getHeight());
		final Size 											size = _control.pageSize();

		// This is the strip position of the view's left edge: its left in the parent, minus the
		// control's left padding, plus the left page separation.
		final float 										offset = rect.origin.x - _control.leftHorizontalPadding() + _control.pageSeparation().left;
		// Pages are centred vertically in the view.
		final float 										vertical = (rect.size.height - size.height) * 0.5f; 
		// The bottom tenth of the page height is left undrawn, so thumbnails are drawn at 90% of
		// the page height.
		final float 										rightEdge = size.height * 0.1f;
		final float 										itemWidth = _control.fullWidth();
		
		// With itemWidth 100, offset 250 and a view 300 wide, startNumber is 2 and endNumber is
		// ceil(5.5) = 6, so slots 2 to 5 are visited.
		final int startNumber = (int)Math.floor(offset / itemWidth);
		final int endNumber = (int)Math.ceil((offset + rect.size.width) / itemWidth);
		
		final float width = size.width;
		final float height = size.height - rightEdge;

		tempContext.reset();
				
		if (cachedFade == null) 
			cachedFade = new Paint();
		if (cachedHeight != rightEdge) {
			cachedFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			cachedFade.setShader(new LinearGradient(0, 0, 0, rightEdge, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			cachedHeight = rightEdge;
		}
		
		for (int i = startNumber; i < endNumber; i++) {
			// Indexes below zero or past the thumbnail count are skipped, as is the control's
			// current thumbnail.
			if (i >= 0 && i < _control.numberOfThumbs() && i != _control.thumbNumber()) {
				// Slot x is i*itemWidth - offset, so in the example above slot 2 starts at -50 and
				// is partly clipped on the left.
				drawImage(_control.thumbImageForThumbNumber(i), 
						reuseRect(i * itemWidth - offset, vertical, width, height), 
						canvas, 
						tempContext);
			}
		}
	}
	
	public void setControl(PPPagedDocThumbnailControl control) {
		this._control = control;
	}
	
}

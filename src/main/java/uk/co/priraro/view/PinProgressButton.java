/*
 * Draws a grey ring and, inside it, a red pie that fills clockwise from the top. setMax and
 * setProgress store their value and invalidate, so the next onDraw repaints from these fields. The
 * view is 32 dp square by default but gives way to exact or limiting sizes from the parent.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import uk.co.priraro.R;

/**
 * Round download marker on an issue cover. A ring with a pie filled to progress/max; a negative
 * progress (an issue the user may read but has not downloaded) leaves the ring empty.
 */
public class PinProgressButton extends View {

    private static final int DEFAULT_SIZE_DP = 32;

    private int max = 100;
    private int progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PinProgressButton(Context context) {
        this(context, null);
    }

    public PinProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(getResources().getColor(R.color.GREY));
        piePaint.setColor(getResources().getColor(R.color.economist_red));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: at density 2 the default is 64 px. resolveSize keeps it unless the parent fixes
        // a size or allows less.
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so the bounds are inset by the stroke width to
        // keep the ring from being clipped at the view border.
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A max of zero or less gets no fill, which avoids dividing by zero. A progress above max
        // is capped at a full circle. Example: progress 25 of 100 sweeps 90 degrees.
        if (max > 0 && progress > 0) {
            float sweep = 360f * Math.min(progress, max) / max;
            canvas.drawArc(bounds, -90f, sweep, true, piePaint);
        }
        canvas.drawOval(bounds, ringPaint);
    }
}

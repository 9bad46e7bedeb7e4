/*
 * Keeps a clamped progress value and a single drawable, copies the value into the drawable's level
 * whenever either one changes, and paints the drawable inside the padding on every draw.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * A determinate progress bar. The progress, from 0 to 1, is the level of the progress drawable,
 * so a ClipDrawable shows the done part. By default a white bar runs over a dark track.
 */
public class ProgressView extends View {
    private Drawable progressDrawable;
    private float progress;

    public ProgressView(Context context) {
        super(context);
        initControl();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    private void initControl() {
        setBackgroundColor(0x80000000);
        setProgressDrawable(new ClipDrawable(new ColorDrawable(Color.WHITE), Gravity.LEFT, ClipDrawable.HORIZONTAL));
    }

    public float progress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Progress is clamped to 0..1 and then scaled to the 0–10000 level range. For example,
        // 0.25 gives level 2500, 1.7 clamps to 1 and gives 10000, and -0.3 gives 0.
        this.progress = Math.max(0.0f, Math.min(1.0f, progress));
        progressDrawable.setLevel((int) (this.progress * 10000));
        invalidate();
    }

    public void setProgressDrawable(Drawable drawable) {
        // The old drawable's callback is cleared so it can no longer invalidate this view.
        if (progressDrawable != null) {
            progressDrawable.setCallback(null);
        }
        progressDrawable = drawable;
        drawable.setCallback(this);
        // The new drawable takes the current progress at once, so swapping drawables does not
        // reset the bar.
        drawable.setLevel((int) (progress * 10000));
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the progress drawable here lets its invalidations redraw this view, since it
        // isn't the background.
        return who == progressDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are recomputed from the size and padding on every draw, so a resize needs no
        // extra handling.
        progressDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        progressDrawable.draw(canvas);
    }
}

/*
 * A progress bar with a single-line centered label drawn over it, whose fill and background colors
 * are built as shapes with a configurable corner radius. The chosen colors and radius are kept in
 * fields so that changing the radius rebuilds whichever drawables have already been set, while the
 * progress value itself is passed straight to the inner progress view.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout {
    public PPProgressView(Context context) {
        super(context);
        init(context);
    }

    private TextView _label;
    private ProgressView _progressView;
    /**
     * The flags below record whether a color has been set, so setCornerRadius can reapply any
     * color, white included.
     */
    private int trackColor = -1;
    private int backgroundColor = -1;
    private boolean trackColorSet;
    private boolean backgroundColorSet;
    private int cornerRadius;

    private void init(Context context) {
        _progressView = new ProgressView(context);
        _progressView.setTag(5);
        // The progress view fills the layout and the label is added after it, so the text is drawn
        // on top of the fill.
        _progressView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        addView(_progressView);

        _label = new TextView(context);
        _label.setBackgroundColor(Color.TRANSPARENT);
        _label.setMaxLines(1);
        // Long text stays on one line and is cut with an ellipsis at the end.
        _label.setEllipsize(TextUtils.TruncateAt.END);
        _label.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        _label.setLayoutParams(params);

        addView(_label);
    }

    public void setAllCaps(boolean allCaps) {
        _label.setAllCaps(allCaps);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        backgroundColorSet = true;
        if (cornerRadius > 0) {
            // RoundRectShape takes eight radii, an x and a y for each of the four corners, so
            // every corner gets the same radius.
            float[] outerR = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            shapeDrawable.getPaint().setColor(color);
            setBackground(shapeDrawable);
        }
        else {
            // With a radius of zero or less the plain color is set on the view without a shape.
            super.setBackgroundColor(color);
        }
    }

    public void setCornerRadius(int radius) {
        // Nothing is rebuilt when the radius is unchanged; otherwise only colors set earlier are
        // reapplied, so if no track color was ever given, no progress drawable is created here.
        if (radius != cornerRadius) {
            cornerRadius = radius;
            if (trackColorSet) {
                setTrackImage(trackColor);
            }
            if (backgroundColorSet) {
                setBackgroundColor(backgroundColor);
            }
        }
    }

    public void setFont(Font font) {
        _label.setTypeface(font.typeface);
        // The font size is applied as raw pixels, without scaling for display density.
        _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setProgress(float progress) {
        _progressView.setProgress(progress);
    }

    public void setText(String text) {
        _label.setText(text);
    }
    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    public void setTrackImage(int color) {

        trackColor = color;
        trackColorSet = true;

        ShapeDrawable progressShape;
        if (cornerRadius > 0) {
            float[] outerR = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            progressShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        }
        else {
            progressShape = new ShapeDrawable(new RectShape());
        }
        // With a radius above zero the fill has rounded corners to match the background; otherwise
        // it is a plain rectangle.
        progressShape.getPaint().setColor(color);

        // Clipped horizontally from the left, so the progress level reveals the fill from left to
        // right in proportion to the progress.
        ClipDrawable clipDrawable = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        _progressView.setProgressDrawable(clipDrawable);
    }

    public PPProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
}

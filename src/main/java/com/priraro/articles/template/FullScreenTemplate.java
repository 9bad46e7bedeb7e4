/*
 * Shows an article's first figure on its own, filling its parent, scaled to fit, padded and on a
 * white background. It reports layout id 0, a single page and no header height.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.priraro.articles.parser.Article;

public class FullScreenTemplate implements Template {
    private final Context context;

    /**
     * Padding in pixels, applied on all four sides.
     */
    private final static int PADDING = 10;
    private final Uri base;

    FullScreenTemplate(Context context, Uri base) {
        this.context = context;
        this.base = base;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public View parse(Article article) {
        ImageView v = new ImageView(context);
        // Requires at least one figure. Uri.Builder.appendPath encodes src as one path segment, so
        // a slash inside it is escaped instead of adding a directory level.
        String src = article.figures().get(0).src;
        Uri uri = base.buildUpon().appendPath(src).build();

        v.setImageURI(uri);
        v.setAdjustViewBounds(true);
        v.setImageURI(uri);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setPadding(PADDING, PADDING, PADDING, PADDING);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
        v.setLayoutParams(params);
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public int getHeaderSize(Context context) {
        return 0;
    }
}

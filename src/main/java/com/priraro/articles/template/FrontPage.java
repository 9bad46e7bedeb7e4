/*
 * Renders a front page as one continuous styled text: a red, bold "Business" label with an
 * overline and taller line, a newline, then the article's spanned text. The whole text goes to the
 * layout directly, with column width 220 and one more column than the column_count resource. It
 * reports no header height and returns true from isBusiness.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.priraro.articles.parser.Article;

import uk.co.priraro.R;

public class FrontPage extends BaseTemplate {
    public FrontPage(Context context, Uri base, int containerSize) {
        super(context, base, containerSize);
    }

    @Override
    public int getLayoutId() {
        return R.layout.article_template_frontpage;
    }

    @Override
    public View parse(Article article) {


        layout.setColumnWidth(220);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Business");
        // All three spans cover exactly the label; EXCLUSIVE_EXCLUSIVE keeps them from spreading
        // onto text appended after it.
        builder.setSpan(new OverlineSpan(), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append('\n');

        builder.append(getSpannedText(article));

        layout.setColumnCount(context.getResources().getInteger(R.integer.column_count) + 1);
        layout.setText(builder);
        return layout;
    }

    @Override
    public int getHeaderSize(Context context) {
        return 0;
    }

    @Override
    protected boolean isBusiness() {
        return true;
    }

    /**
     * On each line the span touches, draws a red rule just below the line's top and enlarges the
     * line's height.
     */
    class OverlineSpan implements LineBackgroundSpan, LineHeightSpan {

        public OverlineSpan() {
        }

        @Override
        public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
            // The shared Paint's colour is saved and restored so later drawing with it is
            // unaffected.
            int oldColor = p.getColor();

            p.setColor(Color.RED);
            c.drawLine(left, top + 1, right, top + 1, p);

            p.setColor(oldColor);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            // top and ascent are negative above the baseline, so subtracting 10 adds 10 px above;
            // with 20 more below, the line grows by 30 px.
            fm.top -= 10;
            fm.ascent -= 10;
            fm.descent += 20;
        }
    }
}

/*
 * Lays out the opening article of a section: header texts, a large section image, the remaining
 * figures, then the body text. The section image is kept in a field, so once it is set on an
 * instance, later parse calls reuse it instead of each article's own first figure. The header
 * height adds twice the bitmap height, four text heights measured across one or two column widths,
 * and a fixed allowance scaled by the same span.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.articles.parser.Article;

import java.io.IOException;

import uk.co.priraro.R;
import uk.co.priraro.util.Log;

public class SectionStart extends BaseTemplate {

    private int totalHeaderHeight;
    /**
     * Null until a parse sees an article with figures. TemplateFactory builds a new instance on
     * each call, so it starts null for each instance it returns.
     */
    Article.Figure sectionStartImage;

    public SectionStart(Context context, Uri base, int containerSize) {
        super(context, base, containerSize);
    }

    @Override
    public int getLayoutId() {
        return R.layout.article_template_section_start;
    }

    @Override
    public View parse(Article article) throws IOException {
        init();

        View header = layout.findViewById(R.id.header);
        if (sectionStartImage == null && !article.figures().isEmpty()) {

            sectionStartImage = article.figures().get(0);
        }
        ((TextView) header.findViewById(R.id.h2)).setText(article.header().h2);
        ((TextView) header.findViewById(R.id.h1)).setText(article.header().h1);
        ((TextView) header.findViewById(R.id.rubric)).setText(article.header().rubric);
        ((TextView) header.findViewById(R.id.location)).setText(article.header().location);


        setColor((TextView) header.findViewById(R.id.location));
        setColor((TextView) header.findViewById(R.id.rubric));
        setColor((TextView) header.findViewById(R.id.h1));
        totalHeaderHeight = 0;


        ImageView image = (ImageView) layout.findViewById(R.id.section_start_image);
        if (sectionStartImage != null) {
            Bitmap bitmap = getHeaderImage(sectionStartImage.src);

            if (bitmap != null) totalHeaderHeight += 2 * (bitmap.getHeight());
            image.setImageBitmap(bitmap);
        }
        LineCounter lc = new LineCounter();
        int headerTextWidth;
        // Three columns give a header one column wide; any other count spans two. The cast applies
        // before the multiply, so a columnWidth of 300.7 with two columns gives 300 × 2 = 600.
        int columnSpan = columnCount == 3 ? 1 : 2;
        headerTextWidth = (int) columnWidth * columnSpan;
        Log.i("Header width : " + headerTextWidth);

        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.h2)), headerTextWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.h1)), headerTextWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.location)), headerTextWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.rubric)), headerTextWidth);

        // convertToPx(70) is 94 (70 × 1.33125 = 93.19, plus 0.5, rounded up), so this adds 94 or
        // 188.
        totalHeaderHeight += convertToPx(70) * columnSpan;

        // Figure 0 is always skipped here, even when sectionStartImage came from an earlier
        // article. On an article with no figures, no figures are added.
        addFigures(article.figures().subList(Math.min(1, article.figures().size()), article.figures().size()));

        Spanned text = this.getSpannedText(article);
        getPageCount(); // just to calculate column correctly
        addTextView(totalColumn, text);
        layout.setText(""); // making sure there is nothing in the layout
        return layout;
    }

    private int convertToPx(float value) {

        return (int) Math.ceil(new Double((value * 1.33125F) + 0.5));
    }

    @Override
    public int getHeaderSize(Context context) {
        return totalHeaderHeight;
    }
}

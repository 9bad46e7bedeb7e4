/*
 * Builds the standard article page. It sets the four header texts, colours three of them, and
 * estimates the header height from their wrapped line counts plus a fixed allowance. It then adds
 * the figures and the body text. init() runs before any view lookup.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.priraro.articles.parser.Article;

import java.io.IOException;

import uk.co.priraro.R;

public class Default extends BaseTemplate {

    /**
     * Header height from the last parse, measured at one column's width and, unlike some other
     * templates, not multiplied by the column count.
     */
    private int totalHeaderHeight;

    Default(Context context, Uri base, int containerSize) {
        super(context, base, containerSize);
    }

    @Override
    public int getLayoutId() {
        return R.layout.article_template_default;
    }

    public View parse(Article article) {
        init();
        ((TextView) layout.findViewById(R.id.h2)).setText(article.header().h2);
        ((TextView) layout.findViewById(R.id.h1)).setText(article.header().h1);
        ((TextView) layout.findViewById(R.id.location)).setText(article.header().location);
        ((TextView) layout.findViewById(R.id.rubric)).setText(article.header().rubric);

        setColor((TextView) layout.findViewById(R.id.location));
        setColor((TextView) layout.findViewById(R.id.rubric));
        setColor((TextView) layout.findViewById(R.id.h1));

        LineCounter lc = new LineCounter();
        totalHeaderHeight = 0;
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.h2)), (int) columnWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.h1)), (int) columnWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.location)), (int) columnWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.rubric)), (int) columnWidth);
        // convertToPx(69) is 93: 69 × 1.33125 = 91.856, plus 0.5, rounded up.
        totalHeaderHeight += convertToPx(69);
        try {
            addFigures(article.figures());
        } catch (IOException e) {
            e.printStackTrace();
        }
        Spanned text = this.getSpannedText(article);
        getPageCount(); // just to calculate column correctly
        addTextView(totalColumn, text);

        layout.setText(""); // making sure there is nothing in the layout
        return layout;
    }

    @Override
    public int getHeaderSize(Context context) {
        return totalHeaderHeight;
    }

    /**
     * Rounds value × 1.33125 + 0.5 up to an int.
     */
    private int convertToPx(float value) {

        return (int) Math.ceil(new Double((value * 1.33125F) + 0.5));
    }
}

/*
 * Lays out a leader article whose header text sits beside an image. The header texts are measured
 * at the page width minus the image's width, and a small fixed allowance is added. The body is
 * then added through addTextView after getPageCount. totalHeaderHeight is rebuilt on every parse,
 * and getHeaderSize multiplies it by the column count.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.articles.parser.Article;

import uk.co.priraro.R;

public class Leaders extends BaseTemplate {
    private int totalHeaderHeight;

    public Leaders(Context context, Uri base, int containerSize) {
        super(context, base, containerSize);
    }

    @Override
    public int getLayoutId() {
        return R.layout.article_template_leaders;
    }

    @Override
    public View parse(Article article) {
        init();

        View header = layout.findViewById(R.id.header);
        ((TextView) header.findViewById(R.id.h2)).setText(article.header().h2);
        ((TextView) header.findViewById(R.id.h1)).setText(article.header().h1);
        ((TextView) header.findViewById(R.id.rubric)).setText(article.header().rubric);

        setColor((TextView) layout.findViewById(R.id.rubric));
        setColor((TextView) layout.findViewById(R.id.h1));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        LineCounter lc = new LineCounter();
        totalHeaderHeight = 0;

        // Page width is the column width times the column count. If the image view has not been
        // laid out yet, getWidth() is 0 and the full page width is used.
        float pageWidth = columnWidth * this.columnCount;
        int headerWidth = (int) pageWidth - image.getWidth();
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.h2)), headerWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.h1)), headerWidth);
        totalHeaderHeight += lc.getTextHeight(((TextView) layout.findViewById(R.id.rubric)), headerWidth);

        // convertToPx(5) is 8: 5 × 1.33125 = 6.656, plus 0.5, rounded up.
        totalHeaderHeight += convertToPx(5);

        image.setImageBitmap(getHeaderImage(article.figures().get(0).src));
        // The header height is never less than the image view's height, measured when not laid out yet.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        image.measure(unspecified, unspecified);
        int imageHeight = image.getHeight() > 0 ? image.getHeight() : image.getMeasuredHeight();
        if (totalHeaderHeight < imageHeight) {
            totalHeaderHeight = imageHeight;
        }
        Spanned text = this.getSpannedText(article);
        getPageCount(); // just to calculate column correctly
        addTextView(totalColumn, text);
        layout.setText(""); // making sure there is nothing in the layout
        return layout;
    }

    private int convertToPx(float value) {

        return (int) Math.ceil(new Double((value * 1.33125F) + 0.5));
    }

    /**
     * E.g. header texts totalling 120 px plus 8 give 128. An image measuring 300 px raises this to
     * 300, and with two columns this returns 600.
     */
    @Override
    public int getHeaderSize(Context context) {
        return totalHeaderHeight * columnCount;
    }
}

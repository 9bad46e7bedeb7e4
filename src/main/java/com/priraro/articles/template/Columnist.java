/*
 * Lays out a columnist article: fills the header views, estimates the space the header and picture
 * take, then pours the body text into columns. With more than one column, both headlines go into
 * one view beside a separator, and the body flows through a chain of FlowableTextView instances.
 * With one column, the headlines are separate and the body is one wrapping TextView. Each parse
 * recomputes totalHeaderHeight, and getHeaderSize reads it, so that value is only meaningful after
 * parse.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.articles.layout.ColumnLayout;
import com.priraro.articles.layout.FlowableTextView;
import com.priraro.articles.parser.Article;

import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;

public class Columnist extends BaseTemplate {

    private int totalHeaderHeight = 0;

    Columnist(Context context, Uri base, int containerSize) {
        super(context, base, containerSize);
    }

    @Override
    public int getLayoutId() {
        return R.layout.article_template_columnist;
    }

    public ViewGroup parse(Article article) {

        if (columnCount > 1) {
            TextView h2h1 = (TextView) layout.findViewById(R.id.h2h1);
            h2h1.setText(getSpannedHeader(article.header().h2, article.header().h1), TextView.BufferType.SPANNABLE);
            ImageView imgSeperator = (ImageView) layout.findViewById(R.id.columnist_seperator);

            // The separator is white in night mode and black otherwise.
            if (PreferenceUtil.isNightMode(context)) {
                imgSeperator.setBackgroundColor(Color.WHITE);
            } else {
                imgSeperator.setBackgroundColor(Color.BLACK);
            }

        } else {
            TextView textH2 = ((TextView) layout.findViewById(R.id.h2));
            textH2.setText(article.header().h2);
            TextView textH1 = ((TextView) layout.findViewById(R.id.h1));
            textH1.setText(article.header().h1);
            setColor(textH1);
        }
        TextView rubric = (TextView) layout.findViewById(R.id.rubric);
        rubric.setText(article.header().rubric);
        setColor((TextView) layout.findViewById(R.id.rubric));

        // Reset so that a repeated parse does not add onto the previous height.
        totalHeaderHeight = 0;
        LineCounter lc = new LineCounter();
        totalHeaderHeight += lc.getTextHeight(rubric, (int) columnWidth);
        // convertToPx(140) is 187 (186.375 plus 0.5, rounded up), so a 60 px rubric gives a header
        // height of 247.
        totalHeaderHeight += convertToPx(140);

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        // Needs at least one figure, since get(0) throws on an empty list.
        Bitmap bit = getHeaderImage(article.figures().get(0).src);
        // Landscape reserves whatever the container has left below the header, and portrait
        // reserves the bitmap height, if the image could be read. Either amount is doubled into
        // takenHeights.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            takenHeights += (containerSize - totalHeaderHeight) * 2; // skipping rest of the page..
        } else if (bit != null) {

            takenHeights += (bit.getHeight()) * 2; // skipping rest of the page..
        }


        image.setImageBitmap(bit);

        Spanned text = this.getSpannedText(article);
        getPageCount(); // just to calculate column correctly

        layout.setText(""); // making sure there is nothing in the layout

        if (columnCount > 1) {
            TextView view = new FlowableTextView(context);
            this.modifyTextView(view);

            ColumnLayout.LayoutParams params = new ColumnLayout.LayoutParams(ColumnLayout.LayoutParams.MATCH_PARENT, ColumnLayout.LayoutParams.MATCH_PARENT);
            params.setColumn(0);
            ((FlowableTextView) view).setFlowableText(text);
            layout.addView(view, params);

            // With two columns the chain continues straight into column 1. Otherwise it resumes at
            // column columnCount: with columnCount 3 and totalColumn 5 it fills columns 3 to 5,
            // and columns 1 and 2 get no flowing text from here.
            if (columnCount == 2) {
                flowFrom(0, (FlowableTextView) view, totalColumn + 1);
            } else {
                flowFrom(columnCount - 1, (FlowableTextView) view, totalColumn + 1);
            }
        } else {
            TextView view = new TextView(context);
            ColumnLayout.LayoutParams params = new ColumnLayout.LayoutParams(ColumnLayout.LayoutParams.MATCH_PARENT, ColumnLayout.LayoutParams.WRAP_CONTENT);
            view.setText(text);
            view.setLayoutParams(params);
            layout.addView(view);
            view.setTextColor(Color.BLACK);
            this.modifyTextView(view);
        }

        return layout;
    }

    /**
     * Rounds value × 1.33125 + 0.5 up to an int.
     */
    private int convertToPx(float i) {

        return (int) Math.ceil((i * 1.33125F) + 0.5);
    }

    /**
     * Adds a FlowableTextView for each column from offset + 1 to columns − 1 and links each to the
     * previous one with flowTo, so leftover text continues in the next. Nothing is added when
     * offset + 1 is not below columns.
     */
    private void flowFrom(int offset, FlowableTextView view, int columns) {

        for (int i = offset + 1; i < columns; i++) {
            FlowableTextView flowableTextView = new FlowableTextView(context);
            this.modifyTextView(flowableTextView);

            ColumnLayout.LayoutParams param = new ColumnLayout.LayoutParams(ColumnLayout.LayoutParams.MATCH_PARENT, ColumnLayout.LayoutParams.MATCH_PARENT);
            param.setColumn(i);
            view.flowTo(flowableTextView);
            layout.addView(flowableTextView, param);
            view = flowableTextView;
        }
    }

    /**
     * Scales the one-column header height by the column count, e.g. 247 × 3 = 741.
     */
    @Override
    public int getHeaderSize(Context context) {
        return totalHeaderHeight * columnCount;
    }
}

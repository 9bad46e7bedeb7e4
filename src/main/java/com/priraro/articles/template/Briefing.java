/*
 * Fills the briefing header views and sums their heights into totalHeaderHeight, then places
 * figures, builds the body text, estimates columns via getPageCount and pours the text through
 * chained columns. getPageCount reads the header height through getHeaderSize, so the sum must be
 * complete before it runs.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.articles.parser.Article;

import java.io.IOException;

import uk.co.priraro.R;

public class Briefing extends BaseTemplate {

	Briefing(Context context, Uri base, int containerSize) {
		super(context, base, containerSize);
	}

	@Override
	public int getLayoutId() {
		return R.layout.article_template_briefing;
	}

	@Override
	public View parse(Article article) {
		((TextView) layout.findViewById(R.id.h2)).setText(article.header().h2);
		((TextView) layout.findViewById(R.id.h1)).setText(article.header().h1);
		((TextView) layout.findViewById(R.id.location)).setText(article.header().location);
		((TextView) layout.findViewById(R.id.rubric)).setText(article.header().rubric);
		ImageView image = (ImageView) layout.findViewById(R.id.main_image);
		// The first figure is the header image, so the article needs at least one figure.
		image.setImageBitmap(getHeaderImage(article.figures().get(0).src));
		
		// Reset so a second parse on the same template does not add to the previous total.
		totalHeaderHeight = 0;
		
		setColor((TextView) layout.findViewById(R.id.location));
		setColor((TextView) layout.findViewById(R.id.rubric));
		setColor((TextView) layout.findViewById(R.id.h1));
		
		
		LineCounter lc = new LineCounter();
		totalHeaderHeight += lc.getTextHeight((TextView) layout.findViewById(R.id.h2), (int)columnWidth);
		totalHeaderHeight += lc.getTextHeight((TextView) layout.findViewById(R.id.h1), (int)columnWidth);
		totalHeaderHeight += lc.getTextHeight((TextView) layout.findViewById(R.id.location), (int)columnWidth);
		totalHeaderHeight += lc.getTextHeight((TextView) layout.findViewById(R.id.rubric), (int)columnWidth);
		
		totalHeaderHeight += convertToPx(49);
		// In landscape the header counts as filling the whole container: adding containerSize
		// minus the running total leaves exactly containerSize.
		if (context.getResources().getConfiguration().orientation ==
		         Configuration.ORIENTATION_LANDSCAPE)
			totalHeaderHeight += containerSize - totalHeaderHeight;
		else if (image.getHeight() > 0) totalHeaderHeight += image.getHeight();
		else {
			// Not laid out yet, so measure the image to get its height.
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			image.measure(unspecified, unspecified);
			totalHeaderHeight += image.getMeasuredHeight();
		}
		try {
			addFigures(article.figures());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		Spanned s = getSpannedText(article);
		
		// Called for its side effect of setting totalColumn.
		getPageCount();
		int offset = 0;
		// With 3 columns per page, text starts at column 3, the first column of page 2, and two
		// more columns are allowed.
		if (columnCount==3){
			offset = 3;
			totalColumn += 2;
		}

		// Columns from offset through totalColumn get text views.
		addTextView(totalColumn + 1, s, offset);
		layout.setText("");
		return layout;
	}
	private int totalHeaderHeight;
	
	@Override
	public int getHeaderSize(Context context) {
		// For example, a 600px header with 3 columns counts as 1800 in getPageCount.
		return totalHeaderHeight * columnCount;
	}
	
	/**
	 * Uses a fixed factor of 1.33125 instead of the display density and rounds up after adding
	 * 0.5; for example, 49 gives 65.23 + 0.5 = 65.73, so 66.
	 */
	private int convertToPx(float dp){
		float scale = 1.33125f;
		float pixels = scale * dp;
		double offset = 0.5;
		double precisePx = pixels + offset;
		return (int) Math.ceil(new Double(precisePx));
	}
}

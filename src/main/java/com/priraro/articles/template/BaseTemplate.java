/*
 * Lays out an article across columns and pages. The constructor reads the column count and width,
 * recomputing the width from the screen when there is one column, and init builds a ColumnLayout
 * and inflates the subclass layout into it. Subclasses then call addFigures to place images by
 * their data-* attributes and getSpannedText to turn the content blocks into one styled text. They
 * call getPageCount to estimate columns and pages from header, image and text heights, and
 * addTextView to pour the text through chained views. The cached builder and the takenHeights
 * total are shared state, so getSpannedText and addFigures must run before getPageCount measures
 * them.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priraro.articles.layout.ColumnLayout;
import com.priraro.articles.layout.FlowableTextView;
import com.priraro.articles.parser.Article;
import com.priraro.articles.parser.Article.Content;
import com.priraro.articles.parser.Article.Figure;
import com.priraro.articles.utils.Html2;
import com.priraro.articles.utils.OverlineSpan;
import com.priraro.articles.utils.TypefaceSpan2;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.priraro.R;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.util.PreferenceUtil;

public abstract class BaseTemplate implements Template {

	private static final String SPAN = "span";
	private static final String DIV = "div";
	public static final int MARGIN_BLOCKQUOTE = 30;
	private static int H3_open_tag_length = "<h3>".length();
	private static int H3_closing_tag_length = "</h3>".length();
	Context context;
	Uri base;
	ColumnLayout layout;
	protected final int containerSize;
	int columnCount;
	float columnWidth;
	/**
	 * pageCount and totalColumn stay 0 until getPageCount computes them, except in one-column mode
	 * where the constructor fixes both at 1 so the estimate is skipped.
	 */
	int pageCount;
	int totalColumn;
	/**
	 * Running sum of pixel heights taken by figures and captions, weighted by the number of
	 * columns each spans; getImageSize feeds it into the page estimate.
	 */
	public int takenHeights;
	/**
	 * Built once by getSpannedText and reused; getPageCount measures its plain text.
	 */
	protected SpannableStringBuilder builder;
	private boolean nightMode;

	BaseTemplate(Context context, Uri base, int containerSize) {
		this.context = context;
		this.base = base;
		this.containerSize = containerSize;
		columnCount = context.getResources().getInteger(R.integer.column_count);
		columnWidth = context.getResources().getDimension(R.dimen.column_width);
		nightMode = PreferenceUtil.isNightMode(context);
		// With one column, the column width is the screen width less one column gap scaled by
		// xdpi/160. For example, 1080px wide with a 16px gap and xdpi 320 gives 1080 - 32 = 1048.
		if (columnCount == 1){
			totalColumn = 1;
			pageCount = 1;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width =size.x;
			DisplayMetrics m = context.getResources().getDisplayMetrics();
			int pff= Math.round(context.getResources().getDimension(R.dimen.column_gap) *  (m.xdpi / DisplayMetrics.DENSITY_DEFAULT));	
			columnWidth = width - pff;
		}
		// init runs last so the layout gets the final columnWidth.
		init();
	}

	protected void init() {
		layout = new ColumnLayout(context);
		layout.setPadding(0, 0, 0, 0);
		layout.setColumnCount(columnCount);
		layout.setColumnWidth(columnWidth);
		layout.setColumnGap(context.getResources().getDimension(
				R.dimen.column_gap));
		// Header views come from the subclass layout and sit inside the column layout before any
		// figure or text view is added.
		if (getLayoutId() > 0) {
			LayoutInflater.from(context).inflate(getLayoutId(), layout, true);
		}
	}

	@Override
	public int getPageCount() {
		// A cached estimate is returned as is; otherwise the text is measured at column width and
		// added to the header and image heights.
		if (pageCount > 0 && totalColumn > 0) {
			return pageCount;
		} else {
			int textSize = computeTextSize(
					builder.toString(),
					getTextPaint(),(int)columnWidth);

			long totalUsedHeight = getHeaderSize(context) + getImageSize() + textSize;
			double columnCoeff = (double) totalUsedHeight / containerSize;
			// Two extra columns are always added. For example, header 500 + images 300 + text 3200
			// = 4000 over containerSize 1000 gives ceil(4.0) + 2 = 6 columns, and with 3 columns
			// per page ceil(6/3) = 2 pages.
			totalColumn = (int) Math.ceil(columnCoeff) + 2;
			pageCount = (int) Math.ceil((double) totalColumn / columnCount);
			return pageCount;
		}

	}

	protected int getImageSize() {
		return takenHeights;
	}
	
	
	
	/**
	 * Scratch values shared between iterations of addFigures.
	 */
	private int page, span, column, index, align;

	private String verticalPosition, horizontalPosition;

	private ColumnLayout.LayoutParams params;
	
	/**
	 * Only multi-column layouts place figure views here; one-column layouts show images inline
	 * through getSpannedText, so this returns the unchanged total. Figures whose bitmap cannot be
	 * loaded are skipped entirely.
	 */
	protected int addFigures(List<Figure> figures) throws IOException {
		if (columnCount > 1) {
			for (Figure figure : figures) {

				View v = LayoutInflater.from(context).inflate(
						R.layout.article_image_container, null);
				Bitmap bitmap = getBitmap(figure.src);
				if (bitmap == null) continue;
				ImageView imageView = (ImageView) v.findViewById(R.id.image);
				imageView.setImageBitmap(bitmap);
				// Figures without placement attributes are only counted towards the used height
				if (figure.attr == null
						|| figure.attr.getNamedItem("data-page") == null
						|| figure.attr.getNamedItem("data-vertical-position") == null
						|| figure.attr.getNamedItem("data-colspan") == null) {
					// Counted at twice the bitmap height, though no view is added for them.
					takenHeights += bitmap.getHeight() * 2;
					continue;
				}
				// data-page is 1-based and data-colspan gives the number of columns covered; a
				// non-numeric value throws NumberFormatException out of this method.
				page = Integer.parseInt(figure.attr
						.getNamedItem("data-page").getTextContent());
				verticalPosition = figure.attr
						.getNamedItem("data-vertical-position")
						.getTextContent();
				horizontalPosition = figure.attr
						.getNamedItem("data-horizontal-position") == null ? null : figure.attr
						.getNamedItem("data-horizontal-position")
						.getTextContent();
				span = Integer.parseInt(figure.attr
						.getNamedItem("data-colspan")
						.getTextContent());

				if (!TextUtils.isEmpty(figure.caption)) {
					TextView imgCaption = (TextView) v
							.findViewById(R.id.caption);
					imgCaption.setText(figure.caption);	
					setColor(imgCaption);
					imgCaption.setVisibility(View.VISIBLE);
					// Caption height is measured at one column width and multiplied by the span,
					// matching how bitmap heights are weighted below.
					lc = new LineCounter();
					takenHeights += lc.getTextHeight(imgCaption, (int)columnWidth) * span;
				}


				params = new ColumnLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				column = computeColumn(page, horizontalPosition, span);
				align = computeAlignment(verticalPosition);
				// Bottom-aligned figures (alignment 1) get 20px of top padding, which the padding
				// term below also counts.
				if (align ==1 ) v.setPadding(0, 20, 0, 0);
				params.setColumn(column);
				params.setColumnSpan(span);
				params.setAlignment(computeAlignment(verticalPosition));

				// A top-aligned figure in the very first column is inserted just before the header
				// container in child order, so it precedes the header instead of following it.
				if (column == 0 && align == 2) {	
					index = layout.indexOfChild(layout.findViewById(R.id.header_container));
					layout.addView(v, index, params);
				} else
					layout.addView(v, params);
				// Heights are weighted by span. For example, a 400px image spanning 2 columns with
				// 20px of padding adds 800 + 40 = 840.
				takenHeights += bitmap.getHeight() * span;
				takenHeights += (v.getPaddingBottom() + v.getPaddingTop()) * span;

			}
		}
		return takenHeights;
	}

	/**
	 * Maps the vertical position to ColumnLayout alignment codes: 2 for top, 1 for bottom, and -1
	 * for anything else, including null.
	 */
	protected int computeAlignment(String verticalPosition) {
		if ("top".equalsIgnoreCase(verticalPosition)) {
			return 2;
		} else if ("bottom".equalsIgnoreCase(verticalPosition)) {
			return 1;
		} else
			return -1;
	}

	/**
	 * Global column index is the columns of earlier pages plus the offset within the page. For
	 * example, page 2 with 3 columns per page, "right" and span 2 gives 3 + (3 - 2) = 4.
	 */
	protected int computeColumn(int page, String horizontalPosition,
			int span) {
		int columnsCount = context.getResources().getInteger(
				R.integer.column_count);

		int leftCount = (page - 1) * columnsCount;
		int offset = getHorizontalOffset(horizontalPosition, columnsCount,
				span, page);
		return leftCount + offset;
	}

	/**
	 * Offset within the page, 0 by default. "left" shifts only on page 1, to the rightmost
	 * position that still fits the span, and "right" always does. "center-left" is 1 for 3
	 * columns, 0 for 2, otherwise ceil(n/2); "center-right" is floor(n/2).
	 */
	protected int getHorizontalOffset(String horizontalPosition, int columnsCount,
			int span, int page) {
		int i = 0;
		 if ("left".equalsIgnoreCase(horizontalPosition)) {
			if (page == 1)
				i = columnsCount - span;
		} else if ("right".equalsIgnoreCase(horizontalPosition)) {
			i = columnsCount - span;
		} else if ("center-left".equalsIgnoreCase(horizontalPosition)) {
			float cc = columnsCount;
			float two = 2f;
			if (columnsCount == 3) {
				i = 1;
			} else if (columnsCount == 2) {
				i = 0;
			} else
				i = (int) Math.ceil(cc / two);
		} else if ("center-right".equalsIgnoreCase(horizontalPosition)) {
			float cc = columnsCount;
			float two = 2f;
			i = (int) Math.floor(cc / two);
		}

		return i;
	}

	
	private LineCounter lc;
	
	/**
	 * Builds a single line "h2 | h1"; h2 gets its style and the night or day colour, h1 only its
	 * style, applied to the last h1.length() characters.
	 */
	protected Spanned getSpannedHeader(String h2, String h1) {
		int i = nightMode?Color.WHITE:Color.BLACK;
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(h2);
		builder.setSpan(new TextAppearanceSpan(context, R.style.h2), 0,
				h2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(i), 0, h2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		builder.append(" | ");
		builder.append(h1);
		builder.setSpan(new TextAppearanceSpan(context, R.style.h1),
				builder.length() - h1.length(), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return builder;
	}

	/**
	 * Resolves src as an already-encoded path under base and decodes it through the content
	 * resolver; a missing file yields null, which the callers in this class check.
	 */
	protected Bitmap getBitmap(String src) {
		Uri img = base.buildUpon().appendEncodedPath(src).build();
		Bitmap bitmap;
		try {
			AssetFileDescriptor afd = context.getContentResolver()
					.openAssetFileDescriptor(img, "r");
			bitmap = BitmapFactoryInstrumentation.decodeFileDescriptor(afd.getFileDescriptor());
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Builds the body text once and caches it in builder, so later calls return the same object.
	 * Each block is classified by its markup. Blocks mentioning "img" become inline images in
	 * one-column mode and are ignored otherwise. h3 blocks become bold lines, blockquotes get a
	 * 30px leading margin, a bookinfo div is held back for the end, and the rest goes through
	 * Html2.fromHtml.
	 */
	protected Spanned getSpannedText(Article article) {

		List<Content> contents = article.contents();
		if (builder == null) {
			BookInfo bookInfoObj = null;
			// True for the first ordinary block and for the first one after each h3; passed to
			// Html2.fromHtml.
			boolean isFirst = true;
			builder = new SpannableStringBuilder();
			int img_count = 0;
			for (Content c : contents) {
				if (!c.content.toString().contains("img")) {

					if (c.content.toString().startsWith("<h3>")) {
						int len = builder.length();
						// Strips "<h3>" from the front and "</h3>" plus one more character from
						// the end.
						CharSequence f = c.content.subSequence(
								H3_open_tag_length,
								c.content.length() - (H3_closing_tag_length + 1));
						builder.append('\n');
						builder.append(f);
						builder.setSpan(new StyleSpan(Typeface.BOLD), len,
								builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.append('\n');
						isFirst = true;
						continue;

					} else if (c.content.toString().startsWith("<blockquote")) {
						int bl = builder.length();
						CharSequence blockquote = addBlockQuote(c.content);
						builder.append(blockquote);
						builder.setSpan(new LeadingMarginSpan.Standard(MARGIN_BLOCKQUOTE),
								bl, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.append('\n').append('\n');
						continue;
					} 
					if (handleBookInfoCase(c)){
						bookInfoObj = new BookInfo(c.content.toString()).get();
					} else {
						builder.append(Html2.fromHtml(c.content.toString(), isFirst));
					}
					isFirst = false;
				} else if (columnCount == 1){
					// Single-column layouts show images inline in the text
					builder.append('\n');
					// Figures are consumed in order, one per image block, so the nth image block
					// uses the nth figure; img_count advances even when the figure is skipped
					// below.
					List<Figure> list = article.figures();
					Figure f = list.get(img_count++);
					
					if (f.attr == null
							|| f.attr.getNamedItem("data-page") == null
							|| f.attr.getNamedItem("data-vertical-position") == null
							|| f.attr.getNamedItem("data-colspan") == null) {
						continue;
					}
					
					Bitmap unscaled = getBitmap(f.src);
					if (unscaled == null) continue;
					// Scaled to the column width keeping proportions. For example, an 800x600
					// image in a 1048px column uses factor 1.31 and becomes 1048x786.
					float aspect = getAspectRatio(unscaled.getWidth());
					float newHeight = unscaled.getHeight() * aspect;
					float newWidth = unscaled.getWidth() * aspect;
					Bitmap scaled = Bitmap.createScaledBitmap(unscaled, (int)newWidth, (int)newHeight, false);
					unscaled.recycle();
					int len = builder.length();
					// The square character is a placeholder that the ImageSpan draws over.
					builder.append("\u25a0");
					
					builder.setSpan(new ImageSpan(context, scaled), len, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					if (!TextUtils.isEmpty(f.caption)) {
						
						builder.append('\n');
						int builderLength = builder.length();
						builder.append(f.caption);
						builder.setSpan(new TypefaceSpan2(EconomistApplication.getOfficinaBold()), builderLength, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					builder.append('\n');
					builder.append('\n');
				}
			}
			// Drops the last character when there is more than one, then ends with a space and a
			// red bold square at 75% size as the end mark.
			int len = builder.length();
            if (len > 1)
            	builder.delete(len-1, len);
            builder.append(" ");
            len = builder.length();
            builder.append("\u25a0");

            builder.setSpan(new ForegroundColorSpan(Color.RED), len, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.BOLD), len, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(.75f), len, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The book details follow the end mark after a blank line: a bold title, the author,
			// and an italic publisher, all at 75% size.
			if (bookInfoObj != null) {
				builder.append("\n\n");
				int lineStartLength = builder.length();
				int builderLength = builder.length();
				// The span starts empty at the end of the text; being inclusive at both ends, it
				// grows over the text appended after it.
				builder.setSpan(new OverlineSpan(Color.BLACK, true), lineStartLength, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				builder.append(bookInfoObj.title);
				builder.setSpan(new TypefaceSpan2(EconomistApplication.getOfficinaBold()), builderLength, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE );
				builderLength = builder.length();
				builder.append(" ");
				builder.append(bookInfoObj.authorName);
				builder.setSpan(new TypefaceSpan2(EconomistApplication.getOfficina()), builderLength, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE );
				builderLength = builder.length();
				builder.append(" ");
				builder.append(bookInfoObj.pubisher);
				builder.append("\n");
				builder.setSpan(new TypefaceSpan2(EconomistApplication.getOfficina()), builderLength, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE );
				
				builder.setSpan(new StyleSpan(Typeface.ITALIC), builderLength, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(new RelativeSizeSpan(.75f), lineStartLength, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if (columnCount == 1)
				builder.append("\n");
				
			
		}
		return builder;
	}
	
	/**
	 * Holds the author, title and publisher read from a bookinfo div; each stays an empty string
	 * when its tag is absent or parsing fails.
	 */
	private class  BookInfo  {
		
		private String authorName = "";
		
		private String title = "";
		
		private String pubisher = "";
		
		private String xml;
		
		BookInfo(String xml) {
			this.xml = xml;
		}
		
		
		private BookInfo get() {
			class BookInfoScheme {

				RootElement root() {
					RootElement el = new RootElement(DIV);
					Element div = el.getChild(SPAN);
					// Each span child of the root div is matched by its class attribute: author,
					// title or publisher fills the matching field with trimmed text, and other
					// classes are ignored.
					div.setTextElementListener(new TextElementListener() {
						public static final String AUTHOR_NAME = "author";
						public static final String TITLE = "title";
						public static final String PUBLISHER = "publisher";
						public static final String CLASS = "class";
						public String currentTag;
				
						
						@Override
						public void start(Attributes attributes) {
							currentTag = attributes.getValue(CLASS);
						}
						
						@Override
						public void end(String s) {
							if (AUTHOR_NAME.equalsIgnoreCase(currentTag))
								authorName = s.trim();
							else if (TITLE.equalsIgnoreCase(currentTag))
								title = s.trim();
							else if (PUBLISHER.equalsIgnoreCase(currentTag))
								pubisher = s.trim();
						}
					});
					return el;
				}
			}
			
			RootElement root = new BookInfoScheme().root();
		    // A SAXException is printed and the fields read so far are kept.
		    try {
		    	
				Xml.parse(xml, root.getContentHandler());
			} catch (SAXException e1) {
				e1.printStackTrace();
			}
		    return this;
		}
		
	}

	/**
	 * Only a block starting with exactly <div class="bookinfo" counts; other attribute orders or
	 * quoting do not.
	 */
	private boolean handleBookInfoCase(Content c) {
		if (c.content.toString().startsWith("<div class=\"bookinfo\"")){
			return true;
		}
		return false;
	} 

	/**
	 * Scale factor that brings an image of the given width to the column width; a value above 1
	 * means upscaling.
	 */
	private float getAspectRatio(int currentWidth) {
		return (float) (columnWidth) / currentWidth;
	}

	/**
	 * In multi-column layouts, and whenever the image is already at least as wide as the column,
	 * the decoded bitmap is returned unscaled.
	 */
	protected Bitmap getHeaderImage(String imageUri) {
		Bitmap unscaled = getBitmap(imageUri);
		if (unscaled == null) return null;
		float aspect = getAspectRatio(unscaled.getWidth());
		if (columnCount == 1 && aspect > 1f){
			float newHeight = unscaled.getHeight() * aspect;
			float newWidth = unscaled.getWidth() * aspect;
			Bitmap scaled = Bitmap.createScaledBitmap(unscaled, (int)newWidth, (int)newHeight, false);
			unscaled.recycle();
			return scaled;
		}
		return unscaled;
	}

	/**
	 * Drops the 12-character opening tag and the last 14 characters (the 13-character closing tag
	 * and one more), then turns each <br/> into a newline and trims.
	 */
	private CharSequence addBlockQuote(CharSequence content) {
		int start = "<blockquote>".length();
		int finish = content.length() - (start + 2);
		CharSequence contentWithoutBlockquoteTags = content.subSequence(start, finish);
		CharSequence withoutBrTags = contentWithoutBlockquoteTags.toString()
				.replaceAll("<br/>", "\n").trim();
		return withoutBrTags;
	}



	protected boolean isBusiness() {
		return false;
	}

	public void setColor(TextView view) {
		if (nightMode) view.setTextColor(Color.WHITE);
		else view.setTextColor(Color.BLACK);
	}

	/**
	 * Height in pixels of the text laid out at the given width with normal line spacing and font
	 * padding included.
	 */
	protected int computeTextSize(CharSequence text, TextPaint paint, int width) {
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		return layout.getHeight();
	}
	
	/**
	 * Paint from a throwaway view set to the paragraph style, the day or night colour and the
	 * preferred font size, so measurements follow the reading settings.
	 */
	protected TextPaint getTextPaint(){
		FlowableTextView view = new FlowableTextView(context);
		view.setTextAppearance(context, R.style.paragraph);
		view.setTextColor(nightMode?Color.WHITE:Color.BLACK);
		int textSize = PreferenceUtil.getFontSize(context);
		view.setTextSize(textSize);
		return view.getPaint();
	}
	
	public void addTextView(int columns, CharSequence text) {
		addTextView(columns, text, 0);
	}
	
	/**
	 * In multi-column mode, the first view sits at column offset and each further column up to
	 * columns - 1 gets a view chained with flowTo, so overflowing text continues in the next
	 * column. With one column, a single wrap-content TextView holds all the text.
	 */
	public void addTextView(int columns, CharSequence text, int offset){
		if (columnCount > 1){
			TextView view = new FlowableTextView(context);
			modifyTextView(view);
			ColumnLayout.LayoutParams params = new ColumnLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.setColumn(offset);
			((FlowableTextView)view).setFlowableText(text);
			layout.addView(view, params);
			for (int i = offset + 1; i < columns; i++) {
				FlowableTextView flow = new FlowableTextView(context);
				// modifyTextView runs after this and replaces the colour with the night or day
				// one.
				flow.setTextColor(Color.BLACK);
				modifyTextView(flow);
				ColumnLayout.LayoutParams param = new ColumnLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				param.setColumn(i);
				((FlowableTextView)view).flowTo(flow);
				layout.addView(flow, param);
				view = flow;
			}
		}else {
			TextView view = new TextView(context);
			ColumnLayout.LayoutParams params = new ColumnLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setText(text);
			view.setLayoutParams(params);
			layout.addView(view);
			// Overridden by modifyTextView just below, which sets the night or day colour.
			view.setTextColor(Color.BLACK);
			modifyTextView(view);
		}
	}
	
	/**
	 * Applies the paragraph style, the night or day colour, the preferred font size and the body
	 * typeface to each text view added by addTextView.
	 */
	protected void modifyTextView(TextView view){
		view.setTextAppearance(context, R.style.paragraph);
		view.setTextColor(nightMode?Color.WHITE:Color.BLACK);
		int textSize = PreferenceUtil.getFontSize(context);
		view.setTextSize(textSize);
		view.setTypeface(EconomistApplication.getEcoNewText());
	}
}

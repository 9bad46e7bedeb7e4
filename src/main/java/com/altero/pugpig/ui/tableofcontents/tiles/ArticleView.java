/*
 * Builds one fixed-size table-of-contents tile for an article and recolours it when the selection
 * changes. The article constructor reads colours and a font from the current theme, lets the
 * article's own colours replace them, inflates the tile layout, puts the title into a text view
 * and asks the delegate to load the tile image. The article's page token is stored as the view
 * tag. Later calls to updateCard compare that tag with the selected token to choose the selected
 * or normal colours.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.util.ColorUtils;

public class ArticleView extends LinearLayout {

    /**
     * Set only by the article constructor, so updateCard needs a view built that way.
     */
    private CardView _cardView;
    private TextView _title;

    private int _articleBackgroundColor;
    private int _selectionBackgroundColor;
    private int _selectionTextColor;
    private int _articleTextColor;
    private Font _articleFont;

    public ArticleView(Context context) {
        super(context);
    }

    /**
     * Tries the article title id first, then the section title id, then falls back to scanning
     * children.
     */
    public static TextView getTitleTextView(ViewGroup container){
        View title = container.findViewById(R.id.article_title);
        if (title == null){
            title = container.findViewById(R.id.section_title);
        }
        if (title == null){
            // The scan starts at index 1 because the constructor treats child 0 as the tile's
            // image view.
            for (int i=1; i<container.getChildCount(); i++){
                title = container.getChildAt(i);
                if (title instanceof TextView){
                    break;
                }
            }
        }
        return (TextView) title;
    }

    /**
     * Picks colours by comparing this view's tag token with the given token; a null tag or a null
     * selection always gives the normal colours.
     */
    public void updateCard(PPUniquePageToken selectedArticleToken){
        PPUniquePageToken viewPageToken = (PPUniquePageToken) getTag();
        if (viewPageToken != null && viewPageToken.equals(selectedArticleToken)){
            _cardView.setCardBackgroundColor(_selectionBackgroundColor);
            _title.setTextColor(_selectionTextColor);
        }
        else{
            _cardView.setCardBackgroundColor(_articleBackgroundColor);
            _title.setTextColor(_articleTextColor);
        }
        // Font and size are set on every call, so a tile shows the theme font whether or not it is
        // selected.
        _title.setTypeface(_articleFont.typeface);
        // Font size is in raw pixels, not scaled units.
        _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, _articleFont.size);
    }


    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs under whatever theme namespace is current, so the theme keys below resolve in that
     * namespace.
     */
    public ArticleView(Context context, Article article, RecyclerViewDelegate recyclerViewDelegate) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        PPTheme currentTheme = PPTheme.currentTheme();
        _articleBackgroundColor = currentTheme.colorForKey("TableOfContents.Article.BackgroundColor");
        _selectionBackgroundColor = currentTheme.colorForKey("TableOfContents.SelectionBackgroundColor");
        // Text colours are derived against the theme backgrounds before any article override, so
        // an article background colour alone does not change the derived text colour.
        _selectionTextColor = PPTheme.colorForBackgroundColor(
                currentTheme.colorForKey("TableOfContents.SelectionTextColor"), _selectionBackgroundColor);
        _articleTextColor = PPTheme.colorForBackgroundColor(
                currentTheme.colorForKey("TableOfContents.Article.TextColor"), _articleBackgroundColor);
        // Default size is 14 divided by the display scale.
        _articleFont = currentTheme.fontForKey("TableOfContents.Article.Font", 14f / currentTheme.displayScale());

        // Stored here so updateCard can read it back as the tile's identity.
        setTag(article.token());
        // NO_COLOR_PROVIDED means the article has no colour of its own
        if (article.color() != ColorUtils.NO_COLOR_PROVIDED){
            // An article colour replaces the theme-derived text colour as is, with no adjustment
            // for the background.
            _articleTextColor = article.color();
        }
        if (article.backgroundColor() != ColorUtils.NO_COLOR_PROVIDED){
            _articleBackgroundColor = article.backgroundColor();
        }

        // Set size and margins
        int tileHeight = (int)(PPTheme.dpToPixels(currentTheme.floatForKey("TableOfContents.Tile.Height", 140f)));
        // Theme defaults are 120 dp wide by 140 dp tall, plus a 4 dp margin on every side.
        int tileWidth = (int)(PPTheme.dpToPixels(currentTheme.floatForKey("TableOfContents.Tile.Width", 120f)));
        LayoutParams layoutParams = new LayoutParams(tileWidth, tileHeight);
        int margin = (int)PPTheme.dpToPixels(4f);
        layoutParams.setMargins(margin,margin,margin,margin);
        setLayoutParams(layoutParams);

        // Initialise view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Attaches the inflated layout to this view, so findViewById below searches it.
        inflater.inflate(R.layout.tableofcontents_tiled_article_item, this, true);


        // Initialise and set up Card View
        _cardView = (CardView)findViewById(R.id.card_view);
        // The card's first child is the container that holds the image and the title.
        ViewGroup container = (ViewGroup)_cardView.getChildAt(0);
        _title = getTitleTextView(container);
        _title.setText(article.title());
        // Without a delegate the tile shows only its title, with no image.
        if (recyclerViewDelegate != null) {
            // Child 0 of the container must be an ImageView, or this cast fails.
            recyclerViewDelegate.loadImageViewForPageNumber((ImageView) container.getChildAt(0), article.pageNumber(),
                    new Size(PPTheme.currentTheme().scaleToDisplayDensity(100f), PPTheme.currentTheme().scaleToDisplayDensity(50f)));
        }
    }

}

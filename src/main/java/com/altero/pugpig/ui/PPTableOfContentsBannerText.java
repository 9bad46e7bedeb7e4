/*
 * A table-of-contents banner that shows a single themed text label. configureWithDocument must run
 * before contentView. It chooses the text from the document's name or a category and reads colour,
 * padding and gravity from configuration. contentView then builds the label once and returns the
 * same instance on later calls.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

public class PPTableOfContentsBannerText extends PPTableOfContentsBanner {
    private String bannerText;

    private int backgroundColor;
    private int verticalPadding;
    private int horizontalPadding;
    private int gravity;

    private Label label;

    @Override
    void configureWithDocument(Document document) {
        // A Content value of "edition_name" uses the document name. Any other non-empty value is
        // treated as a category scheme, so "region" would give
        // document.categoryWithScheme("region").
        String contentCategory = stringForConfigurationKey("Content", null);
        if (contentCategory != null && !contentCategory.isEmpty()) {
            if ("edition_name".equals(contentCategory)) {
                bannerText = document.name();
            } else {
                bannerText = document.categoryWithScheme(contentCategory);
            }
        }
        // Also covers a missing or empty category. If Content is unset, any text kept from an
        // earlier call stays.
        if (bannerText == null || bannerText.isEmpty()) {
            bannerText = PPStringUtils.get(R.string.pugpig_tableofcontents_banner_text);
        }

        // parse configuration params
        backgroundColor = colorForConfigurationKey("BackgroundColor", Color.WHITE);
        verticalPadding = integerForConfigurationKey("VerticalPadding", 30);
        horizontalPadding = integerForConfigurationKey("HorizontalPadding", (int) PPTheme.currentTheme().tocGutter());

        // Only r, c and l are recognised, in any case. Any other value aligns the text to the
        // start.
        String configurationGravity = stringForConfigurationKey("Gravity", "l").toLowerCase();
        switch (configurationGravity) {
            case "r":
                gravity = Gravity.END;
                break;
            case "c":
                gravity = Gravity.CENTER;
                break;
            case "l":
            default:
                gravity = Gravity.START;
                break;
        }
    }

    @Override
    public View contentView() {
        if (bannerText != null && !bannerText.isEmpty()) {
            // The label is cached, so configuration read after the first call does not reach it.
            if (label == null) {
                label = PPTheme.currentTheme().labelWithName("TableOfContents.Banner.Text", 20, backgroundColor);

                label.setBackgroundColor(backgroundColor);
                label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                label.setGravity(gravity);
                label.setMaxLines(Integer.MAX_VALUE);
                label.setText(bannerText);
            }
            return label;
        }
        // Returns null when there is no banner text, for example if configureWithDocument has not
        // run.
        return null;
    }

    @Override
    public ViewGroup.LayoutParams layoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected String themeNamespace() {
        return "TableOfContents.Banner.Text.";
    }
}

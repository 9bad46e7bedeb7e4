/*
 * Text banner for the table of contents. configureWithDocument resolves the banner text,
 * background color, padding and alignment from the feed configuration and the theme. contentView
 * then builds a themed label from these values on its first call and reuses it afterwards.
 * Settings are read under the TableOfContents.Banner.Text. theme namespace.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

public class PPTableOfContentsBannerText extends PPTableOfContentsBanner
{
	private int backgroundColor;
	private Label label;
	private String bannerText;
	private int verticalPadding;
	private int horizontalPadding;
	private int gravity;

	@Override
	void configureWithDocument(Document document)
	{
		// use the categoryScheme here,
		// or the issue title
		String catScheme = stringForConfigurationKey("Content", null);
		// The value edition_name selects the document name; any other non-empty value is used as a
		// category scheme on the document.
		if (catScheme != null && !catScheme.isEmpty()) {
			if ("edition_name".equals(catScheme)) {
				bannerText = document.name();
			} else {
				bannerText = document.categoryWithScheme(catScheme);
			}
		}

		// bannerText is a field, so a later call without a Content setting keeps the earlier text;
		// an empty or missing result falls back to the string resource.
		if (bannerText == null || bannerText.isEmpty()) {
			bannerText = PPStringUtils.get(R.string.pugpig_tableofcontents_banner_text);
		}

		backgroundColor = colorForConfigurationKey("BackgroundColor", -1);
		verticalPadding = integerForConfigurationKey("VerticalPadding", 30);
		horizontalPadding = integerForConfigurationKey("HorizontalPadding", (int) PPTheme.currentTheme().scaleToDisplaySize(20));
		// Gravity c means center and r means end; l or any other value means start.
		String grav = stringForConfigurationKey("Gravity", "l").toLowerCase();

		switch (grav) {
			case "c":
				gravity = Gravity.CENTER;
				break;
			case "r":
				gravity = Gravity.END;
				break;
			default:
				gravity = Gravity.START;
		}

	}

	@Override
	public View contentView()
	{
		if (bannerText == null || bannerText.isEmpty())
			return null;

		// The label is built only on the first call, so later configuration changes do not reach
		// it.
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

	@Override
	public ViewGroup.LayoutParams layoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected String themeNamespace()
	{
		return "TableOfContents.Banner.Text.";
	}
}

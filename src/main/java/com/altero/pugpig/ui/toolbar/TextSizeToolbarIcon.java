/*
 * Provides a text-size toolbar icon that opens a TextResizePopover when clicked. It is shown only
 * while there is a current document that passes the checks in iconVisible. It uses the inherited
 * toolbar field, which must be set before iconVisible is called.
 */
package com.altero.pugpig.ui.toolbar;

import android.view.View;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.TextResizePopover;

import java.util.Map;

import uk.co.priraro.R;

public class TextSizeToolbarIcon extends AbstractToolbarIcon {

	private boolean selected = false;
	private View customPopoverView = null;

	/**
	 * Counts the click as handled even when the toolbar is null or its context cannot launch
	 * popovers, and nothing is shown.
	 */
	@Override
	public boolean handleClick(String iconName) {
		// context of the right type: present popover
		if (toolbar != null && toolbar.getContext() instanceof PPPopoverLauncher) {
			((PPPopoverLauncher) toolbar.getContext()).presentPopover(new TextResizePopover(), null, "text_resize_popover");
		}

		return true;
	}

	@Override
	public int iconAction(String actionName) {
		return PPToolbarIconsHelper.iconAction(actionName);
	}

	@Override
	public int iconResourceID(String iconName) {
		int resID = 0;

		// Case-sensitive prefix match, so "textsizetoolbaricon:always" also maps to this drawable.
		if (iconName != null && iconName.startsWith("textsizetoolbaricon")) {
			resID = R.drawable.textsize;
		}

		return resID;

	}

	@Override
	public boolean iconVisible(String iconName) {
		boolean iconIsVisible;
		Document doc = DocumentManager.sharedManager().currentlyReadingDocument();
		// Visible when there is a current document and the toolbar's context is a
		// ScrapbookingViewController, or the document's state is 5, or its download progress has
		// reached 1.0.
		iconIsVisible = doc != null
				&& (toolbar.getContext() instanceof ScrapbookingViewController || doc.state() == 5 || doc.downloadProgress() >= 1.0f);
		return iconIsVisible;
	}

	/**
	 * Same drawable as the normal state, so the selected state shows no change of icon.
	 */
	@Override
	public int selectedIconResourceID(String iconName) {
		return R.drawable.textsize;
	}

	@Override
	public int textResourceID(String iconName) {
		return R.string.text_size;
	}

	@Override
	public boolean updateWithContext(String iconName, Map context) {
		// do nothing
		return false;
	}

}

/*
 * Toolbar icon that offers the audio of the page being read. updateWithContext takes the current
 * document and page from the context map, looks up that page's audio item, and shows the icon only
 * when one exists. handleClick then opens an audio actions popup for that item. The item is kept
 * in a static field, so all instances share it and it reflects the latest update.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.utils.AudioUtils;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import uk.co.priraro.R;

public class EconAddAudioIcon extends AbstractToolbarIcon {

    private static final String THIS_ICON = "econaddaudioicon";
    private static AudioItem audioItem;

    @Override
    public boolean handleClick(String iconName) {
        // A click before any update, or on a page without audio, opens nothing but still reports
        // the click as handled.
        if (audioItem != null) {
            AudioActionsPopupWindow window = new AudioActionsPopupWindow(getActivity(), new ArrayList<>(Collections.singleton(audioItem)));
            // The x offset lines up the popup's right edge with the toolbar's. A 1080-pixel
            // toolbar and a 400-pixel popup give an offset of 680.
            window.showAsDropDown(toolbar, toolbar.getMeasuredWidth() - window.getContentView().getMeasuredWidth(), 0);
        }
        return true;
    }

    @Override
    public int iconAction(String iconName) {
        return PPToolbarIconsHelper.iconAction(iconName);
    }

    @Override
    public int iconResourceID(String iconName) {
        // Matches by prefix, so any name starting with the icon name gets the audio drawable. Null
        // or other names give 0.
        return (iconName != null && iconName.startsWith(THIS_ICON)) ? R.drawable.audio : 0;
    }

    @Override
    public void init(PPToolbar toolbar) {
        super.init(toolbar);
    }

    @Override
    public boolean updateWithContext(String iconName, Map contextItems) {
        // Cleared first, so a missing key, a null data source or an out-of-range page leaves no
        // audio and hides the icon.
        audioItem = null;
        // The stored control must be a PagedDocControlEx, or this cast throws.
        PagedDocControl pagedDocControl = (PagedDocControlEx) contextItems.get("KGPagedDocControl");
        Document entry = (Document) contextItems.get("KGDocument");
        if (entry != null && pagedDocControl != null) {
            DocumentDataSource dataSource = pagedDocControl.dataSource();
            int pageNum = pagedDocControl.pageNumber();
            // Only pages 0 through numberOfPages minus 1 are looked up.
            if (dataSource != null && pageNum < dataSource.numberOfPages() && pageNum >= 0) {
                audioItem = AudioUtils.getAudioFromEntry(entry, PPDataSourceUtils.entryForPageNumber(dataSource, pageNum));
            }
        }
        toolbar.setIconVisibleState(iconName, (audioItem != null));
        return true;
    }

    @Override
    public boolean iconVisible(String iconName) {
        return true;
    }

    @Override
    public int selectedIconResourceID(String iconName) {
        return R.drawable.audio;
    }

    @Override
    public int textResourceID(String iconName) {
        return R.string.toolbar_icon_add_audio;
    }

}

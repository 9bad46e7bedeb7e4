/*
 * Toolbar toggle between day and night reading modes. A click flips the local flag, updates the
 * icon's selected state and notifies view controllers straight away. The content night mode itself
 * is applied 250 ms later through a Handler. pendingContentUpdates counts these delayed updates,
 * so iconVisible, which resyncs the flag from the content setting, waits until none are pending.
 */
package com.altero.pugpig.ui.toolbar;

import android.os.Handler;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.NightModeHelper;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.ScrapbookingViewController;

import java.util.Map;

import uk.co.priraro.R;

public class NightModeToolbarIcon extends AbstractToolbarIcon {

    private static final String THIS_ICON = "nightmodetoolbaricon";
    private boolean nightMode = false;
    /**
     * Number of delayed content updates posted but not yet run.
     */
    private int pendingContentUpdates = 0;

    private void setNightMode(boolean newNightMode) {
        nightMode = newNightMode;
        toolbar.setIconSelectedState(THIS_ICON, newNightMode);

        // Apply the content night mode after a short delay
        Handler handler = new Handler();
        // Counted before posting and decremented inside the runnable, so the count stays nonzero
        // for the whole 250 ms window. Handler() uses the calling thread's Looper, so this must
        // run on a thread that has one.
        pendingContentUpdates++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingContentUpdates--;
                PugpigProducts.setContentNightMode(newNightMode);
            }
        }, 250);

        // notify view controllers
        NightModeHelper.notifyNightModeChanged(newNightMode);
    }

    @Override
    public boolean handleClick(String iconName) {
        setNightMode(!nightMode);
        return true;
    }

    @Override
    public int iconAction(String iconName) {
        return PPToolbarIconsHelper.iconAction(iconName);
    }

    @Override
    public int iconResourceID(String iconName) {
        if (iconName != null && iconName.startsWith(THIS_ICON)) {
            return R.drawable.nightmode;
        } else {
            return 0;
        }
    }

    @Override
    public boolean iconVisible(String iconName) {

        // sync with the content night mode
        boolean isContentNightMode = PugpigProducts.contentNightMode();
        // Example: a tap sets nightMode to true with one update pending. A call here within 250 ms
        // sees the content setting still false but skips the resync, so the tap is not undone.
        if (pendingContentUpdates == 0 && nightMode != isContentNightMode) {
            setNightMode(isContentNightMode);
        }

        // needs a current document; visible in the scrapbooking view controller or once the document is downloaded
        Document kgd = DocumentManager.sharedManager().currentlyReadingDocument();

        // A current document is required. Given one, the icon shows in the scrapbooking view, when
        // the document's state is 5, or once download progress reaches 1.0.
        return kgd != null && (toolbar.getContext() instanceof ScrapbookingViewController || kgd.state() == 5 || kgd.downloadProgress() >= 1.0f);
    }

    @Override
    public void init(PPToolbar toolbar) {
        super.init(toolbar);
        // Starts from the stored content setting, so the first iconVisible call finds nothing to
        // resync.
        nightMode = PugpigProducts.contentNightMode();
    }

    @Override
    public int selectedIconResourceID(String iconName) {
        return R.drawable.daymode;
    }

    @Override
    public int textResourceID(String iconName) {
        return R.string.toolbar_icon_nightmode;
    }

    @Override
    public boolean updateWithContext(String iconName, Map contextItems) {
        return false;
    }

}

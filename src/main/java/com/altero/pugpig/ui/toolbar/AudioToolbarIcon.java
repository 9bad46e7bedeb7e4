/*
 * Toolbar icon that toggles the shared audio player popover for the document being read. It is
 * visible only when the current document is in state 5 or fully downloaded and its edition has
 * audio. Through AdvertLoadHelper it is disabled while an advert loads and enabled again when the
 * advert exits. On the document toolbar it also installs a delegate that destroys the popover when
 * the user leaves via the table of contents or back icon. Whether the popover is shown is kept in
 * AudioPlayerFragment's static flag, which toggleAudioPopover reads and updates after each present
 * or hide.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.AdvertLoadHelper;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.audio.AudioPlayerFragment;
import com.altero.pugpig.ui.audio.AudioPlaylistManager;

import java.util.Map;

import uk.co.priraro.R;

public class AudioToolbarIcon extends AbstractToolbarIcon implements AdvertLoadHelper.Listener {
    private PPToolbarDelegate toolbarDelegate =
            new PPToolbarDelegate() {
                @Override
                public boolean handleIconClick(String iconName) {
                    // close the audio player when leaving via the table of contents or back icon
                    if ("tableofcontents".equalsIgnoreCase(iconName) || "back".equalsIgnoreCase(iconName)) {
                        ((PPPopoverLauncher)toolbar.getContext()).destroyPopover("audio_player");
                        // The flag is cleared so the next toggle presents the popover again
                        // instead of trying to hide a destroyed one.
                        AudioPlayerFragment.setDisplayed(false, false);
                    }
                    // Always returns false; the popover cleanup is only a side effect of the
                    // click.
                    return false;
                }
            };

    @Override
    public void init(PPToolbar toolbar) {
        super.init(toolbar);

        // Registers for the advert load and exit callbacks at the bottom of this class.
        AdvertLoadHelper.addListener(this);

        // Specific behaviour for the document toolbar
        if(this.toolbar.getId() == R.id.documentToolbar){
            this.toolbar.setDelegate(toolbarDelegate);
        }
    }

    @Override
    public boolean iconVisible(String iconName) {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();

        // Either condition counts as ready: state 5, or a download progress of at least 1.0.
        if((document != null) && (document.state() == 5 ||document.downloadProgress() >= 1.0f)) {
            return AudioPlaylistManager.editionHasAudio(document.uuid());
        }
        return false;
    }

    @Override
    public int iconResourceID(String iconName) {
        // Any name with this prefix gets the audio drawable; all other names get 0.
        if (iconName!=null && iconName.startsWith("audiotoolbaricon"))
            return R.drawable.webaudio;
        return 0;
    }

    @Override
    public boolean handleClick(String iconName) {
        toggleAudioPopover();
        return true;
    }

    @Override
    public int iconAction(String iconName) {
        return PPToolbarIconsHelper.iconAction(iconName);
    }

    /**
     * Toggle the audio player popover
     */
    private void toggleAudioPopover() {
        // Needs the toolbar's context to be a PPPopoverLauncher; otherwise the click does nothing
        // but handleClick still returns true.
        if (    this.toolbar != null &&
                this.toolbar.getContext() instanceof PPPopoverLauncher) {

            // the popover is not currently visible, show it
            if (!AudioPlayerFragment.isDisplayed()) {
                ((PPPopoverLauncher)this.toolbar.getContext()).presentPopover(AudioPlayerFragment.getInstance(), null, "audio_player");
                // The second argument is false here, while the table-of-contents icon passes true.
                AudioPlayerFragment.setDisplayed(true, false);

            // hide the popover
            } else {
                ((PPPopoverLauncher)this.toolbar.getContext()).hidePopover("audio_player");
                AudioPlayerFragment.setDisplayed(false, false);
            }
        }
    }

    @Override
    public int selectedIconResourceID(String iconName) {
        return R.drawable.webaudio;
    }

    @Override
    public int textResourceID(String iconName) {
        return R.string.pugpig_toolbar_icon_audio;
    }

    @Override
    public boolean updateWithContext(String iconName, Map context) {
        return false;
    }

    @Override
    public void onAdvertLoad() {
        // Targets the fixed name audiotoolbaricon, so only an icon registered under exactly that
        // name is disabled.
        toolbar.setIconEnabledState("audiotoolbaricon",false);
    }

    @Override
    public void onAdvertExit() {
        toolbar.setIconEnabledState("audiotoolbaricon",true);
    }
}

/*
 * Audio toolbar icon for table-of-contents pages that toggles the same audio player popover as the
 * document icon, passing true as the second flag to AudioPlayerFragment.setDisplayed. It is
 * visible only when the current document is in state 5 or fully downloaded and its edition has
 * audio. While the document is still downloading, iconVisible returns false and starts a
 * one-second poll. Once that same document is ready, the poll resets the toolbar icons.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.audio.AudioPlayerFragment;
import com.altero.pugpig.ui.audio.AudioPlaylistManager;

import java.util.Map;

import uk.co.priraro.R;

/**
 * Audio ToolbarIcon used in ToC pages
 */
public class ToCAudioToolbarIcon extends AbstractToolbarIcon {
    @Override
    public boolean iconVisible(String iconName) {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();

        if(document != null) {
            // remember which document the visibility check belongs to
            activeDocUuid = document.uuid();

            if(document.state() == 5 || document.downloadProgress() >= 1.0f) {
                return AudioPlaylistManager.editionHasAudio(activeDocUuid);
            }

            // not fully downloaded yet: check again later
            scheduleVisibilityUpdate();
        }
        return false;
    }

    @Override
    public int iconResourceID(String iconName) {
        if (iconName!=null && iconName.startsWith("tocaudiotoolbaricon"))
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
        if (    this.toolbar != null &&
                this.toolbar.getContext() instanceof PPPopoverLauncher) {

            // the popover is not currently visible, show it
            if (!AudioPlayerFragment.isDisplayed()) {
                ((PPPopoverLauncher)this.toolbar.getContext()).presentPopover(AudioPlayerFragment.getInstance(), null, "audio_player");
                AudioPlayerFragment.setDisplayed(true, true);

            // hide the popover
            } else {
                ((PPPopoverLauncher)this.toolbar.getContext()).hidePopover("audio_player");
                AudioPlayerFragment.setDisplayed(false, true);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the same document is still downloading; the loop stops
     * once it is ready, when the current document is null or has a different uuid, or when the
     * toolbar is null.
     */
    private void scheduleVisibilityUpdate(){
        if(toolbar != null){
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(toolbar != null) {
                        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
                        // Comparing with activeDocUuid drops polls left over from a document that
                        // is no longer being read.
                        if(document != null && document.uuid().equals(activeDocUuid)) {
                            if (document.state() == 5 || document.downloadProgress() >= 1.0f) {
                                // Refreshes the toolbar icons now that the document is ready,
                                // instead of posting another poll.
                                toolbar.resetIcons();
                            } else {
                                scheduleVisibilityUpdate();
                            }
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Uuid of the document last seen by iconVisible; it stays null until iconVisible finds a
     * current document.
     */
    private String activeDocUuid;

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
}

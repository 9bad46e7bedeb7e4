/*
 * Hosts the audio player screen: init inflates the layout, gives the toolbar a localized title
 * that also serves as its accessibility description, and sends both toolbar commands and back
 * presses to close the screen. It then places a new AudioPlayerFragment into the container view.
 */
package com.altero.pugpig.sounds;

import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public class AudioPlayerViewController extends AppCompatViewController implements AppCompatViewController.OnBackPressedHandler {

    @Override
    public void init() {
        super.init();
        setContentView(R.layout.audio_player);

        setOnBackPressedHandler(this);

        PPToolbar toolbar = (PPToolbar) findViewById(R.id.audio_player_toolbar);

        String navTitle = PPStringUtils.get(R.string.audioplayer_navigation_title);

        toolbar.setTitle(navTitle);

        //set the title for accessibillity
        toolbar.setContentDescription(navTitle);

        toolbar.setDelegate(this::handleToolbarCommand);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes any fragment already in containerView before adding the new player
        // fragment.
        transaction.replace(R.id.containerView, new AudioPlayerFragment()).commit();
    }

    /**
     * Only the "back" command finishes the screen; any other command returns false, reporting it
     * as unhandled.
     */
    private boolean handleToolbarCommand(String command) {
        if (command.equals("back")) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * A back press always finishes the screen and reports it handled.
     */
    @Override
    public boolean hasHandledBackPress() {
        finish();
        return true;
    }

}

/*
 * Toolbar for the audio player that replaces any logo with an empty drawable and uses a close icon
 * for navigation.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.priraro.R;

public class AudioPlayerToolbar extends PPToolbar {
    public AudioPlayerToolbar(Context context) {
        super(context);
    }

    public AudioPlayerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioPlayerToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // disable any branding by always using an empty logo
    @Override
    public void setLogo(int resId) {
        super.setLogo(R.drawable.empty_logo);
    } 

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Set after super.onLayout on every layout pass, so the close icon is in place once the
        // base toolbar has laid itself out.
        setNavigationIcon(R.drawable.close);
    }
}

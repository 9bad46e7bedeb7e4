/*
 * Hands the stored context to the audio player, running product initialisation on every request
 * before returning it.
 */
package com.altero.pugpig.app;

import android.content.Context;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public final class ApplicationContextDelegate implements PugpigAudioPlayer.ContextDelegate {

    public final Context context;

    public ApplicationContextDelegate(Context context) {
        this.context = context;
    }

    @Override
    public final Context getContext() {
        PugpigProductsInitProvider.initPugpigProducts(context);
        return context;
    }
}

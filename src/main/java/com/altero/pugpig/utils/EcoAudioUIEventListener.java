/*
 * Opening the audio player runs the base handling first, then marks the user as an audio user in
 * preferences.
 */
package com.altero.pugpig.utils;

import android.content.Context;

import com.altero.pugpig.sounds.PPAudioUIEventListener;

public class EcoAudioUIEventListener extends PPAudioUIEventListener {

	@Override
	public void onOpenAudioPlayer(Context context) {

		super.onOpenAudioPlayer(context);

		PreferenceUtils.setAudioUser();
	}
}

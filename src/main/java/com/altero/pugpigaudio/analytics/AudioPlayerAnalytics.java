/*
 * Callback contract for reporting audio player events to analytics. Five playback callbacks
 * receive the item together with the current position and the duration, while the others take
 * fewer or different values.
 */
package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.altero.pugpigaudio.domain.AudioItem;

public interface AudioPlayerAnalytics {

	/**
	 * This is the only callback that takes an Activity rather than an audio item.
	 */
	void trackAudioPlayerAppear(Activity activity);

	void trackAudioPlay(@NonNull AudioItem audioItem, long currentPos, long duration);

	void trackAudioPause(@NonNull AudioItem audioItem, long currentPos, long duration);

	void trackAudioSkipNext(@NonNull AudioItem audioItem, long currentPos, long duration);

	void trackAudioSkipPrevious(@NonNull AudioItem audioItem, long currentPos, long duration);

	void trackAudioAddToQueue(@NonNull AudioItem audioItem);

	void trackAudioStartedPlaying(@NonNull AudioItem audioItem, long currentPos, long duration);

	void trackAudioClear();

	void trackAudioOfflineToggle(boolean enabled);

	void trackAudioTrackComplete(@NonNull AudioItem track, long duration);
}

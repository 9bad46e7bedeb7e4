package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import androidx.annotation.j0;

import com.altero.pugpigaudio.domain.AudioItem;

/**
 * Receives audio player events for tracking; most carry the item, current position and duration.
 */
public interface AudioPlayerAnalytics {

	void trackAudioPlayerAppear(Activity activity);

	void trackAudioPlay(@j0 AudioItem audioItem, long currentPos, long duration);

	void trackAudioPause(@j0 AudioItem audioItem, long currentPos, long duration);

	void trackAudioSkipNext(@j0 AudioItem audioItem, long currentPos, long duration);

	void trackAudioSkipPrevious(@j0 AudioItem audioItem, long currentPos, long duration);

	void trackAudioAddToQueue(@j0 AudioItem audioItem);

	void trackAudioStartedPlaying(@j0 AudioItem audioItem, long currentPos, long duration);

	void trackAudioClear();

	void trackAudioOfflineToggle(boolean enabled);

	/**
	 * Unlike the other item events, this one gets only the duration and no current position.
	 */
	void trackAudioTrackComplete(@j0 AudioItem track, long duration);
}

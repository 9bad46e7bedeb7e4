/*
 * Builds a media description from an audio item's id, URIs, image, title and subtitle, with the
 * player's current duration stored in the extras.
 */
package com.altero.pugpigaudio.util;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;

import com.altero.pugpigaudio.domain.AudioItem;

import com.google.android.exoplayer2.Player;

public class MediaUtil {
	public static MediaDescriptionCompat buildItemDescription( @NonNull AudioItem item, @NonNull Player player ) {
		Bundle extras = new Bundle();
		long duration = player.getDuration();
		// ExoPlayer reports an unknown duration as a negative value, so any duration that is not
		// positive is stored as -1.
		extras.putLong( MediaMetadataCompat.METADATA_KEY_DURATION, duration > 0 ? duration : -1L );

		MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
			.setMediaId( item.getId() )
			.setMediaUri( item.getSourceUri() )
			.setIconUri( item.getImageUri() )
			.setIconBitmap( item.getImage() )
			.setTitle( item.getTitle() )
			.setSubtitle( item.getSubtitle() )
			.setExtras( extras )
			.build();

		// The MediaItem constructor rejects a description without a media id, so the item id must
		// be non-empty here.
		return new MediaBrowserCompat.MediaItem( description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE ).getDescription();
	}
}

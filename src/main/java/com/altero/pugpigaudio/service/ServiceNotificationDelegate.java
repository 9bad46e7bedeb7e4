package com.altero.pugpigaudio.service;

import android.graphics.Bitmap;

/**
 * Supplies what the player's notifications need from the host app: the channel names, the small
 * icon and the art shown when an item has no image of its own.
 */
public interface ServiceNotificationDelegate {
    String getAudioPlayerChannelName();

    String getDownloaderChannelName();

    int getSmallIcon();

    Bitmap getFallbackImage();
}

/*
 * Supplies the audio service with notification details: localized channel names for the player and
 * the downloader, a fixed small icon, and a fallback bitmap looked up by name at runtime.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;

public class PPAudioNotificationDelegate implements ServiceNotificationDelegate {

    final Context context;

    public PPAudioNotificationDelegate(final Context context) {
        this.context = context;
    }

    @Override
    public String getAudioPlayerChannelName() {
        return StringUtils.getLocalizedString("pugpig_notification_channel_name_audio_player", "");
    }

    @Override
    public String getDownloaderChannelName() {
        return StringUtils.getLocalizedString("pugpig_notification_channel_name_audio_downloader", "");
    }

    @Override
    public Bitmap getFallbackImage() {
        Resources r = context.getResources();
        // getIdentifier returns 0 when the app package has no drawable of that name, so the
        // fallback image is optional and null is returned instead of decoding.
        final int resourceId = r.getIdentifier("media_notification_fallback", "drawable", context.getPackageName());
        return resourceId != 0 ? BitmapFactory.decodeResource(r, resourceId) : null;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.notificationicon;
    }
}

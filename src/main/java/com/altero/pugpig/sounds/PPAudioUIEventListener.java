/*
 * Connects the audio player UI library to this app's theme, localised strings, deep-link routing
 * and image loading through the UIEventListener callbacks. Each on...Created callback receives a
 * newly built fragment, popup, bottom sheet or view holder. It pushes colours, fonts, icons and
 * content descriptions from the shared PPTheme onto that object's child views through small
 * private helpers. The helpers skip any colour lookup that returns NO_COLOR_PROVIDED and any image
 * lookup that returns 0. The remaining callbacks supply alert-dialog and header strings and a
 * notification PendingIntent, forward URLs and player-open requests to AppDelegate, and load
 * bitmaps from file or network URLs.
 */
package com.altero.pugpig.sounds;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements two listener interfaces at once. The only state is the theme captured at
 * construction, which every callback reads.
 */
public class PPAudioUIEventListener implements UIEventListener, AudioUIEventListener {

    /**
     * Read once when the listener is created. Every themed view in every callback draws its
     * colours, images and text styles from this one instance.
     */
    private final PPTheme theme = PPTheme.currentTheme();

    /**
     * Sets the label and the matching content description on the three shared AudioActions
     * buttons. Only text is set here; colours and icons are left to the caller. Article, edition
     * and section callbacks reuse it with their own localised strings.
     */
    private void setPopupText (
            final AudioActions popupWindow,
            final String playNowText,
            final String playNextText,
            final String addToQueueText) {

        // Each content description mirrors the visible label, so a screen reader announces the
        // same words the user sees.
        final Button playNowButton = popupWindow.getPlayNowButton();
        playNowButton.setText(playNowText);
        playNowButton.setContentDescription(playNowText);


        final Button playNextButton = popupWindow.getPlayNextButton();
        playNextButton.setText(playNextText);
        playNextButton.setContentDescription(playNextText);

        final Button addToQueueButton = popupWindow.getAddToQueueButton();
        addToQueueButton.setText(addToQueueText);
        addToQueueButton.setContentDescription(addToQueueText);
    }

    private void themeBackground (final View view, final String themeKey) {

        final int colorInt = theme.colorForKey(themeKey);

        // colorForKey results equal to NO_COLOR_PROVIDED are skipped, so the view keeps whatever background it
        // already had. Every colour lookup in this class follows the same rule.
        if (colorInt != ColorUtils.NO_COLOR_PROVIDED) view.setBackgroundColor(colorInt);
    }

    /**
     * Styling shared by history rows and queued rows. It sets the cell background, then styles the
     * title at 16F and the subtitle, separator and duration at 10F against the same cell colour.
     */
    private void themeAudio (final AudioViewHolder row) {

        themeBackground(row.getContainer(), "AudioPlayer.Tracklist.Cell.BackgroundColor");

        // The colour is looked up again rather than taken from the view. Here the raw result,
        // NO_COLOR_PROVIDED included, goes to the text styling as the background the text sits on.
        final int backgroundColor = theme.colorForKey("AudioPlayer.Tracklist.Cell.BackgroundColor");

        theme.styleTextViewWithName(row.getTitle(), "AudioPlayer.Tracklist.Cell.Title", 16F, backgroundColor);

        theme.styleTextViewWithName(row.getSubtitle(), "AudioPlayer.Tracklist.Cell.Subtitle", 10F, backgroundColor);

        // The separator reuses the subtitle's theme key, so it always matches the subtitle's
        // style.
        theme.styleTextViewWithName(row.getSeparator(), "AudioPlayer.Tracklist.Cell.Subtitle", 10F, backgroundColor);

        theme.styleTextViewWithName(row.getDuration(), "AudioPlayer.Tracklist.Cell.Duration", 10F, backgroundColor);

        // The image's accessibility label is fixed per row type. The track artwork itself is
        // loaded elsewhere.
        row.getImage().setContentDescription(StringUtils.getLocalizedString(
                "audioplayer_description_tracklist_cell_image", ""));
    }

    /**
     * Text is only replaced when non-null, so views whose text is filled at runtime (elapsed time,
     * track length) keep it. The content description is applied unconditionally, so passing null
     * clears any existing one.
     */
    private void themeTextView (
            final TextView textView,
            final String text,
            final String contentDescription,
            final String themeKey,
            final float fontSize,
            final int backgroundColor) {

        if (text != null) textView.setText(text);

        textView.setContentDescription(contentDescription);

        theme.styleTextViewWithName(textView, themeKey, fontSize, backgroundColor);
    }

    /**
     * Convenience overload that uses the visible text as the content description as well. A null
     * text therefore also clears the description.
     */
    private void themeTextView (
            final TextView textView,
            final String text,
            final String themeKey,
            final float fontSize,
            final int backgroundColor) {

        themeTextView(textView, text, text, themeKey, fontSize, backgroundColor);
    }

    /**
     * The content description is read back from the button after the optional setText. With null
     * text, the button's existing label still becomes its description.
     */
    private void themeButton (
            final Button button,
            final String text,
            final String imageKey,
            final String themeKey,
            final int backgroundColor) {

        if (text != null) button.setText(text);

        button.setContentDescription(button.getText());

        themeButton(button, imageKey, themeKey, backgroundColor);
    }

    /**
     * Sets an optional icon and the button text style. A 0 image id leaves the current compound
     * drawables in place; otherwise the icon goes in the start (left) slot at its intrinsic size,
     * with top, right and bottom cleared.
     */
    private void themeButton (
            final Button button,
            final String imageKey,
            final String themeKey,
            final int backgroundColor) {

        final int imageId = theme.imageForKey(imageKey);

        if (imageId != 0) button.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);

        // A colour of NO_COLOR_PROVIDED is never forwarded to styleButtonWithName. It becomes 0 instead, so
        // callers can pass the raw colorForKey result.
        theme.styleButtonWithName(
                button, themeKey, backgroundColor == ColorUtils.NO_COLOR_PROVIDED ? 0 : backgroundColor, false);
    }

    /**
     * Derives both lookups from one base key. For example, "AudioPlayer.Control.PlayButton" reads
     * the image from "AudioPlayer.Control.PlayButton.Image" and the tint from
     * "AudioPlayer.Control.PlayButton.TintColor". A missing image or tint leaves the current
     * resource or filter as it is.
     */
    private void themeImageButton (
            final ImageButton imageButton,
            final String themeKey,
            final String contentDescription) {

        final int imageId = theme.imageForKey(String.format("%s.Image", themeKey));

        if (imageId != 0) imageButton.setImageResource(imageId);

        final int colorInt = theme.colorForKey(String.format("%s.TintColor", themeKey));

        // SRC_ATOP paints the tint only over the icon's opaque pixels, so the icon keeps its shape
        // and transparent areas stay clear.
        if (colorInt != ColorUtils.NO_COLOR_PROVIDED) imageButton.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorInt, BlendModeCompat.SRC_ATOP));

        imageButton.setContentDescription(contentDescription);
    }

    /**
     * Differs from themeImageButton: the image key is resolved with imageForResourceName as given,
     * and the tint uses an independent colour key rather than a suffix of the image key. A null
     * contentDescription clears any existing description.
     */
    private void themeImageView (
            final ImageView imageView,
            final String imageKey,
            final String colorKey,
            final String contentDescription) {

        final int imageId = theme.imageForResourceName(imageKey);

        if (imageId != 0) imageView.setImageResource(imageId);

        final int colorInt = theme.colorForKey(colorKey);

        if (colorInt != ColorUtils.NO_COLOR_PROVIDED) imageView.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorInt, BlendModeCompat.SRC_ATOP));

        imageView.setContentDescription(contentDescription);
    }

    /**
     * Builds the "up next" header subtitle from a track count and a pre-formatted duration. A
     * queue of zero, or a negative size, yields an empty string instead of "0 tracks".
     */
    @Override
    public String getQueuedHeaderSubtitle (final int queueSize, final String totalDuration) {

        if (queueSize < 1) return "";

        // The quantity string chosen for queueSize under the plural rule becomes the suffix of the
        // localisation key. The resulting template, or the fallback "%s", is then formatted with
        // the count. With both fallbacks in effect, queueSize 3 and duration d give "3 d".
        final String trackCount = String.format(
                StringUtils.getLocalizedString(String.format("audioplayer_number_of_tracks_%s",
                        StringUtils.getLocalisableQuantityString(R.plurals.plural_rule, queueSize)), "%s"), queueSize);

        return String.format(
                StringUtils.getLocalizedString("audioplayer_header_subtitle_up_next", "%s %s"), trackCount, totalDuration);
    }

    /**
     * The context argument is not used. The URL is parsed and handed to the app delegate's
     * deep-link handling. The cast throws ClassCastException if the application delegate is not an
     * AppDelegate.
     */
    @Override
    public void handleUrl (final Context context, final String url) {
        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        appDelegate.handleDeepLink(Uri.parse(url));
    }

    /**
     * File URLs are read synchronously on the calling thread, and the completion runs there. If
     * the file read returns null, the completion is never called. Any other URL starts a new
     * thread per request.
     */
    @Override
    public void retrieveBitmapFromUri (final String uri, final Size size, final RunnableWith<Bitmap> completion) {
        final URL url = URLUtils.URLWithString(uri);
        if (URLUtils.isFileURL(url)) {
            final byte [] fileContents = DataUtils.dataWithContentsOfURL(url);
            if (fileContents != null) completion.run(BitmapUtils.decodeByteArray(fileContents));
        }
        else {
            // Remote images are fetched off the main thread and delivered back on it
            final Thread request = new Thread(() -> {
                // Stays null when opening or reading the connection throws, and
                // BitmapFactory.decodeStream also returns null for data it cannot decode. In both
                // cases the completion still runs, with null.
                Bitmap bitmap = null;

                try {
                    final URLConnection urlConnection = new URL(uri).openConnection();
                    // try-with-resources closes the stream even when decoding throws.
                    try (final InputStream inputStream = urlConnection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Copied into an effectively final local, because a lambda cannot capture the
                // reassigned bitmap variable.
                final Bitmap imageBitmap = bitmap;
                // The result is posted to the main looper, so the completion can touch views even
                // though the download ran on a background thread.
                final Handler mainLoop = new Handler(Looper.getMainLooper());
                mainLoop.post(() -> completion.run(imageBitmap));
            });

            request.start();
        }
    }

    /**
     * The notification tap opens AudioPlayerViewController. With request code 0 and
     * FLAG_CANCEL_CURRENT, each call cancels any earlier matching PendingIntent and issues a fresh
     * one, so only the newest stays valid.
     */
    @Override
    public PendingIntent getAudioNotificationPendingIntent () {

        return PendingIntent.getActivity(Application.context(), 0,
                new Intent(Application.context(), AudioPlayerViewController.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Each getter of the returned object looks up its string when called, not when this method
     * runs, so the dialog reflects the strings current at display time.
     */
    @Override
    public AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText () {

        return new AudioPlayerFragment.AlertDialogText() {
            @Override
            public String message () {

                return StringUtils.getLocalizedString("audioplayer_clear_all_alert_title", "");
            }

            @Override
            public String negative () {

                return StringUtils.getLocalizedString("audioplayer_clear_all_alert_cancel", "");
            }

            @Override
            public String positive () {

                return StringUtils.getLocalizedString("audioplayer_clear_all_alert_confirm", "");
            }
        };
    }

    /**
     * Text for the prompt shown when a track is selected. The negative choice is the "clear queue"
     * string and the positive choice is the "keep queue" string.
     */
    @Override
    public AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText () {

        return new AudioPlayerFragment.AlertDialogText() {
            @Override
            public String message () {

                return StringUtils.getLocalizedString(
                        "audioplayer_description_tracklist_cell_alert_message", "");
            }

            @Override
            public String negative () {

                return StringUtils.getLocalizedString(
                        "audioplayer_description_tracklist_cell_alert_clear_queue", "");
            }

            @Override
            public String positive () {

                return StringUtils.getLocalizedString(
                        "audioplayer_description_tracklist_cell_alert_keep_queue", "");
            }
        };
    }

    /**
     * None of the three fallback-image callbacks supplies a drawable; each returns null.
     */
    @Override
    public Drawable getFallbackNowPlayingImage () {

        return null;
    }

    @Override
    public Drawable getFallbackNowPlayingMiniImage () {

        return null;
    }

    @Override
    public Drawable getFallbackAudioViewHolderImage () {

        return null;
    }

    /**
     * Themes all six bottom-sheet buttons with the shared "AudioPlayer.Actions.Button" style and a
     * per-action icon key. Labels and content descriptions come from localised strings.
     */
    @Override
    public void onActionsBottomSheetCreated (final AudioActionsBottomSheet audioActionsBottomSheet) {

        themeBackground(
                audioActionsBottomSheet.getContentView(), "AudioPlayer.Actions.BackgroundColour");

        // The same key as the sheet background. The raw result is passed on, and themeButton turns
        // NO_COLOR_PROVIDED into 0.
        final int backgroundColor = theme.colorForKey("AudioPlayer.Actions.BackgroundColour");

        themeButton(audioActionsBottomSheet.getPlayNowButton(),
                StringUtils.getLocalizedString("audioplayer_play_article_now", ""),
                "AudioPlayer.Actions.PlayNow.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsBottomSheet.getPlayNextButton(),
                StringUtils.getLocalizedString("audioplayer_play_article_next", ""),
                "AudioPlayer.Actions.PlayNext.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsBottomSheet.getAddToQueueButton(),
                StringUtils.getLocalizedString("audioplayer_add_article_to_queue", ""),
                "AudioPlayer.Actions.AddToQueue.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsBottomSheet.getGoToQueueButton(),
                StringUtils.getLocalizedString("audioplayer_go_to_queue", ""),
                "AudioPlayer.Actions.GoToQueue.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsBottomSheet.getShareButton(),
                StringUtils.getLocalizedString("audioplayer_share_url", ""),
                "AudioPlayer.Actions.ShareUrl.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsBottomSheet.getUrlButton(),
                StringUtils.getLocalizedString("audioplayer_go_to_url", ""),
                "AudioPlayer.Actions.GoToUrl.Icon", "AudioPlayer.Actions.Button", backgroundColor);
    }

    /**
     * The popup has fewer actions than the bottom sheet: there are no share or URL buttons.
     */
    @Override
    public void onActionsPopupCreated (final AudioActionsPopupWindow audioActionsPopupWindow) {

        // Sets labels and descriptions for the three shared actions first. They are then themed
        // with the text-less themeButton overload, which leaves that text alone.
        setPopupText(
                audioActionsPopupWindow,
                StringUtils.getLocalizedString("audioplayer_play_article_now", ""),
                StringUtils.getLocalizedString("audioplayer_play_article_next", ""),
                StringUtils.getLocalizedString("audioplayer_add_article_to_queue", ""));

        themeBackground(
                audioActionsPopupWindow.getContentView(), "AudioPlayer.Actions.BackgroundColour");

        final int backgroundColor = theme.colorForKey("AudioPlayer.Actions.BackgroundColour");

        themeButton(audioActionsPopupWindow.getPlayNowButton(),
                "AudioPlayer.Actions.PlayNow.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsPopupWindow.getPlayNextButton(),
                "AudioPlayer.Actions.PlayNext.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        themeButton(audioActionsPopupWindow.getAddToQueueButton(),
                "AudioPlayer.Actions.AddToQueue.Icon", "AudioPlayer.Actions.Button", backgroundColor);

        // Go-to-queue is not one of setPopupText's buttons, so it takes the overload that also
        // sets its label.
        themeButton(audioActionsPopupWindow.getGoToQueueButton(),
                StringUtils.getLocalizedString("audioplayer_go_to_queue", ""),
                "AudioPlayer.Actions.GoToQueue.Icon", "AudioPlayer.Actions.Button", backgroundColor);
    }

    /**
     * Themes the full player in layout order: container and header, now-playing texts, track list,
     * then the controls bar with its seek bar, time labels, indicators, transport buttons and
     * spinner. Views outside the controls bar are styled against "AudioPlayer.BackgroundColor",
     * and views inside it against the controls background.
     */
    @Override
    public void onAudioPlayerCreated (final AudioPlayerFragment audioPlayerFragment) {

        themeBackground(audioPlayerFragment.getAudioPlayerContainer(), "AudioPlayer.BackgroundColor");

        /* Header */

        themeBackground(
                audioPlayerFragment.getTopHeaderSeparator(), "AudioPlayer.HeaderView.SeparatorColor");

        themeBackground(
                audioPlayerFragment.getBottomHeaderSeparator(), "AudioPlayer.HeaderView.SeparatorColor");

        // The player background colour is passed to the header text styling. The separators above
        // use their own key.
        final int backgroundColor = theme.colorForKey("AudioPlayer.BackgroundColor");

        /* Now Playing Header Title */

        themeTextView(
                audioPlayerFragment.getNowPlayingHeading(),
                StringUtils.getLocalizedString("audioplayer_now_playing_title", ""),
                "AudioPlayer.HeaderView.NowPlaying.Title",
                16F,
                backgroundColor);

        /* Now Playing Empty Message */

        themeTextView(
                audioPlayerFragment.getNowPlayingEmptyMessage(),
                StringUtils.getLocalizedString("audioplayer_now_playing_nothing", ""),
                "AudioPlayer.HeaderView.NowPlaying.Track.Title",
                16F,
                backgroundColor);

        /* Now Playing Track Title */

        theme.styleTextViewWithName(
                audioPlayerFragment.getNowPlayingTitle(),
                "AudioPlayer.HeaderView.NowPlaying.Track.Title",
                16F,
                backgroundColor);

        /* Now Playing Track Subtitle */

        theme.styleTextViewWithName(
                audioPlayerFragment.getNowPlayingSubtitle(),
                "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle",
                16F,
                backgroundColor);

        /* Now Playing Track Url */

        theme.styleButtonWithName(
                audioPlayerFragment.getNowPlayingUserUrl(),
                "AudioPlayer.HeaderView.NowPlaying.Track.Url",
                backgroundColor);

        // Only the accessibility label is set on the now-playing image. Its bitmap is supplied
        // elsewhere.
        audioPlayerFragment
                .getNowPlayingImage()
                .setContentDescription(StringUtils.getLocalizedString("audioplayer_description_now_playing_image", ""));

        /* Tracklist */

        themeBackground(audioPlayerFragment.getAudioItemList(), "AudioPlayer.Tracklist.BackgroundColor");

        /* Controls */

        themeBackground(audioPlayerFragment.getControlsContainer(), "AudioPlayer.Control.BackgroundColor");

        /* Seek Bar */

        final SeekBar seekBar = audioPlayerFragment.getSeekBar();

        // The slider's description is fixed. Its position is not part of it.
        seekBar.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_control_slider", ""));

        theme.styleSeekBarWithName(seekBar, "AudioPlayer.Control");

        // Controls sit on the controls container, so their text and button styling uses that
        // background rather than the player's. The time labels get null text to keep their runtime
        // values, while only their descriptions are set.
        final int controlColor = theme.colorForKey("AudioPlayer.Control.BackgroundColor");

        /* Elapsed time */

        themeTextView(
                audioPlayerFragment.getTimeElapsed(),
                null,
                StringUtils.getLocalizedString("audioplayer_description_time_elapsed", ""),
                "AudioPlayer.Control.TimeElapsed",
                10F,
                controlColor);

        /* Total Time */

        themeTextView(
                audioPlayerFragment.getTrackLength(),
                null,
                StringUtils.getLocalizedString("audioplayer_description_duration", ""),
                "AudioPlayer.Control.TrackLength",
                10F,
                controlColor);

        /* Playback Rate Button */

        theme.styleButtonWithName(
                audioPlayerFragment.getPlaybackRateButton(),
                "AudioPlayer.Control.PlaybackRate",
                controlColor,
                false);

        /* Downloaded Indicator */

        themeImageView(
                audioPlayerFragment.getDownloadedIndicator(),
                "AudioPlayer.Control.DownloadedImage",
                "AudioPlayer.Control.DownloadedTintColor",
                StringUtils.getLocalizedString("audioplayer_description_control_downloaded", ""));

        /* Downloading Indicator */

        themeImageView(
                audioPlayerFragment.getDownloadingIndicator(),
                null, "AudioPlayer.Control.DownloadingTintColor", null);

        /* Download Button */

        themeImageButton(
                audioPlayerFragment.getDownloadButton(),
                "AudioPlayer.Control.DownloadButton",
                StringUtils.getLocalizedString("audioplayer_description_control_download", ""));

        /* Previous Track Button */

        themeImageButton(
                audioPlayerFragment.getPreviousTrackButton(),
                "AudioPlayer.Control.PreviousTrack",
                StringUtils.getLocalizedString("audioplayer_description_control_previous", ""));

        /* Skip Behind Button */

        themeImageButton(
                audioPlayerFragment.getSkipBehindButton(),
                "AudioPlayer.Control.SkipBehindButton",
                StringUtils.getLocalizedString("audioplayer_description_control_skip_behind", ""));

        /* Play Button */

        themeImageButton(
                audioPlayerFragment.getPlayButton(),
                "AudioPlayer.Control.PlayButton",
                StringUtils.getLocalizedString("audioplayer_description_control_play", ""));

        /* Pause Button */

        themeImageButton(
                audioPlayerFragment.getPauseButton(),
                "AudioPlayer.Control.PauseButton",
                StringUtils.getLocalizedString("audioplayer_description_control_pause", ""));

        /* Skip Ahead Button */

        themeImageButton(
                audioPlayerFragment.getSkipAheadButton(),
                "AudioPlayer.Control.SkipAheadButton",
                StringUtils.getLocalizedString("audioplayer_description_control_skip_ahead", ""));

        /* Next Track Button */

        themeImageButton(
                audioPlayerFragment.getNextTrackButton(),
                "AudioPlayer.Control.NextTrackButton",
                StringUtils.getLocalizedString("audioplayer_description_control_next", ""));

        /* Share Button */

        themeImageButton(
                audioPlayerFragment.getShareButton(),
                "AudioPlayer.Control.ShareTrackButton",
                StringUtils.getLocalizedString("audioplayer_description_control_share", ""));

        /* Loading Spinner */

        final int loadingColor = theme.colorForKey("AudioPlayer.Control.LoadingSpinner.Color");

        // The spinner's indeterminate drawable is tinted only when a loading colour is configured.
        final ProgressBar loadingSpinner = audioPlayerFragment.getBufferingSpinner();

        loadingSpinner.setContentDescription(
                StringUtils.getLocalizedString("audioplayer_description_control_loading_spinner", ""));

        // SRC_IN keeps the spinner's shape and replaces its colour entirely with the theme colour.
        if (loadingColor != ColorUtils.NO_COLOR_PROVIDED) loadingSpinner.getIndeterminateDrawable().setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(loadingColor, BlendModeCompat.SRC_IN));
    }

    /**
     * Edition and section popups only relabel the three shared actions. They get no colour or icon
     * theming.
     */
    @Override
    public void onEditionActionsPopupCreated (final AudioActions articleActionsWindow) {

        setPopupText(
                articleActionsWindow,
                StringUtils.getLocalizedString("audioplayer_play_edition_now", ""),
                StringUtils.getLocalizedString("audioplayer_play_edition_next", ""),
                StringUtils.getLocalizedString("audioplayer_add_edition_to_queue", ""));
    }

    /**
     * Passes 0 as the background colour, so the empty-queue message is styled without a theme
     * background context.
     */
    @Override
    public void onEmptyQueueCreated (final AudioItemAdapter.EmptyQueueHolder emptyQueueHolder) {

        final TextView message = emptyQueueHolder.getMessage();

        theme.styleTextViewWithName(message, "AudioPlayer.Tracklist.NoTracks.Title", 16F,  0);

        message.setText(StringUtils.getLocalizedString("audioplayer_no_tracks_up_next_title", ""));
    }

    /**
     * History rows share the cell styling with queued rows. They differ only in the row-level
     * accessibility label and in having no download or drag views themed.
     */
    @Override
    public void onHistoryAudioCreated (final AudioViewHolder historyViewHolder) {

        themeAudio(historyViewHolder);

        historyViewHolder.itemView.setContentDescription(StringUtils.getLocalizedString(
                "audioplayer_description_tracklist_cell_history", ""));
    }

    /**
     * History and queue headers share background and title keys but have separate separator colour
     * keys.
     */
    @Override
    public void onHistoryHeaderCreated (final HistoryHeaderViewHolder historyHeaderViewHolder) {

        themeBackground(historyHeaderViewHolder.itemView, "AudioPlayer.Tracklist.Header.BackgroundColor");

        historyHeaderViewHolder.itemView.setContentDescription(StringUtils.getLocalizedString(
                "audioplayer_description_tracklist_header_history", ""));

        // The header background colour is looked up inline so the title is styled against the
        // header's own colour.
        themeTextView(
                historyHeaderViewHolder.getTitle(),
                StringUtils.getLocalizedString("audioplayer_header_title_history", ""),
                "AudioPlayer.Tracklist.Header.Title",
                16F,
                theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor"));

        themeBackground(historyHeaderViewHolder.getSeparator(), "AudioPlayer.Tracklist.Header.History.SeparatorColor");
    }

    /**
     * Deliberately left empty: the mini player is not themed here.
     */
    @Override
    public void onMiniAudioPlayerCreated (final MiniAudioPlayerFragment miniAudioPlayerFragment) {
    }

    /**
     * The context argument is not used. Opening the player is delegated to the app delegate, with
     * the same cast requirement as handleUrl.
     */
    @Override
    public void onOpenAudioPlayer (final Context context) {

        final AppDelegate appDelegate = (AppDelegate)Application.delegate();

        appDelegate.openAudioPlayer();
    }

    /**
     * The rate is formatted into a localised template with the default locale. For example, a
     * template "Speed %.1f" with 1.5 gives "Speed 1.5". With the empty fallback the description
     * becomes empty.
     */
    @Override
    public void onPlaybackRateUpdated (final MaterialButton materialButton, final float playbackRate) {

        materialButton.setContentDescription(String.format(
                StringUtils.getLocalizedString("audioplayer_description_control_playback_rate", ""), playbackRate));
    }

    @Override
    public void onQueueHeaderCreated (final QueueHeaderViewHolder queueHeaderViewHolder) {

        queueHeaderViewHolder.itemView.setContentDescription(StringUtils.getLocalizedString(
                "audioplayer_description_tracklist_header_up_next", ""));

        // The header and its separator take separate colour keys, and each is skipped
        // independently when its key yields NO_COLOR_PROVIDED.
        themeBackground(queueHeaderViewHolder.itemView, "AudioPlayer.Tracklist.Header.BackgroundColor");
        themeBackground(queueHeaderViewHolder.getSeparator(), "AudioPlayer.Tracklist.Header.UpNext.SeparatorColor");

        themeTextView(
                queueHeaderViewHolder.getTitle(),
                StringUtils.getLocalizedString("audioplayer_header_title_up_next", ""),
                "AudioPlayer.Tracklist.Header.Title",
                16F,
                theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor"));

        // The subtitle uses a smaller size (14F) than the title (16F) but the same header
        // background colour.
        themeTextView(
                queueHeaderViewHolder.getSubtitle(),
                StringUtils.getLocalizedString("audioplayer_header_subtitle_up_next", ""),
                "AudioPlayer.Tracklist.Header.Subtitle",
                14F,
                theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor"));

        // The clear-all button gets no image key and a header-specific style. Its content
        // description comes from its localised label.
        themeButton(queueHeaderViewHolder.getClearButton(),
                StringUtils.getLocalizedString("audioplayer_clear_all_label", ""),
                null, "AudioPlayer.HeaderView.Controls.ClearAllButton", theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor"));

        // The download and check icons get null descriptions, which clears any existing
        // accessibility label on them.
        themeImageView(
                queueHeaderViewHolder.getDownloadIcon(),
                "AudioPlayer.Tracklist.Header.DownloadImage",
                "AudioPlayer.Tracklist.Header.DownloadTintColor",
                null);

        themeImageView(
                queueHeaderViewHolder.getCheckIcon(),
                "AudioPlayer.Tracklist.Header.DownloadedImage",
                "AudioPlayer.Tracklist.Header.DownloadedTintColor",
                null);
    }

    /**
     * Queued rows extend the shared cell styling with download, downloading and drag-handle views.
     */
    @Override
    public void onQueuedAudioCreated (final AudioViewHolder queuedViewHolder) {

        themeAudio(queuedViewHolder);

        queuedViewHolder.itemView.setContentDescription(StringUtils.getLocalizedString(
                "audioplayer_description_tracklist_cell_up_next", ""));

        themeImageView(
                queuedViewHolder.getDownload(),
                "AudioPlayer.Tracklist.Cell.DownloadButton.Image",
                "AudioPlayer.Tracklist.Cell.DownloadButton.TintColor",
                StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_download_icon", ""));

        // The downloading indicator gets no image key and shares the download button's tint, so
        // both states show the same colour.
        themeImageView(
                queuedViewHolder.getDownloading(),
                null,
                "AudioPlayer.Tracklist.Cell.DownloadButton.TintColor",
                StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_downloading_icon", ""));

        // The drag handle has its own image and tint keys and a null description, so no existing
        // label remains on it.
        themeImageView(
                queuedViewHolder.getHandle(),
                "AudioPlayer.Tracklist.Cell.DragButton.Image",
                "AudioPlayer.Tracklist.Cell.DragButton.TintColor",
                null);
    }

    /**
     * Same pattern as the edition popup, with section-specific strings.
     */
    @Override
    public void onSectionActionsPopupCreated (final AudioActions articleActionsWindow) {

        setPopupText(
                articleActionsWindow,
                StringUtils.getLocalizedString("audioplayer_play_section_now", ""),
                StringUtils.getLocalizedString("audioplayer_play_section_next", ""),
                StringUtils.getLocalizedString("audioplayer_add_section_to_queue", ""));
    }
}

/*
 * Shows a Material bottom sheet with playback actions for one or more audio items: play now, play
 * next, add to queue and go to queue, plus open URL and share for a single item that has a user
 * URL. onCreateView inflates the layout and looks up every view by name through ResourceUtil. It
 * then lets the host UI listener customise the sheet before filling the single-item header and
 * wiring the buttons. Each queue action hands the whole item list to AudioPlayerService with a
 * different pair of flags, logs one add-to-queue analytics event per item and closes the sheet.
 * onStart forces the sheet open fully expanded.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigaudio.util.UriUtil;
import com.altero.pugpigaudio.util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AudioActionsBottomSheet extends BottomSheetDialogFragment implements AudioActions {

    //region Properties
    private final ArrayList<AudioItem> audioItems;
    private View rootView;

    private View headerContainer;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView headerDuration;
    private ImageView headerIcon;

    private MaterialButton playNowButton;
    private MaterialButton playNextButton;
    private MaterialButton addToQueueButton;
    private MaterialButton urlButton;
    private MaterialButton shareButton;
    private MaterialButton goToQueueButton;
    //endregion

    //region Constructor
    public AudioActionsBottomSheet() {
        this(new ArrayList<>());
    }

    public AudioActionsBottomSheet(@NonNull final ArrayList<AudioItem> items) {
        this.audioItems = items;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items are not saved, so a sheet that the system restores has none: it closes.
        if (audioItems.isEmpty()) {
            // The state-loss variant allows the dismissal even if the fragment manager's state has
            // already been saved.
            dismissAllowingStateLoss();
        }
    }
    //endregion

    //region Click listeners
    private void onUrlClicked(@NonNull final String url, final View view) {
        // Dismisses after handing the URL to the host, so the sheet closes whatever handleUrl
        // does.
        PugpigAudioPlayer.getUIEventListener().handleUrl(getContext(), url);
        dismiss();
    }

    private void onShareClicked(@NonNull final AudioItem audioItem, final View view) {
        ViewUtils.shareAudio(getContext(), audioItem);
        dismiss();
    }

    /**
     * Play now, play next and add to queue differ only in the two flags passed to addTracks:
     * true/true, true/false and false/false.
     */
    private void onPlayNowClicked(@NonNull final Activity activity, final View view) {
        AudioPlayerService.addTracks(activity, audioItems, true, true);
        // Every queue action logs add-to-queue analytics for each item before closing, including
        // play now.
        onAudioAdded();
        dismiss();
    }

    private void onPlayNextClicked(final Activity activity, final View view) {
        AudioPlayerService.addTracks(activity, audioItems, true, false);
        onAudioAdded();
        dismiss();
    }

    private void onAddToQueueClicked(final Activity activity, final View view) {
        AudioPlayerService.addTracks(activity, audioItems, false, false);
        onAudioAdded();
        dismiss();
    }

    private void onGoToQueueClicked(final View view) {
        // Leaves opening the full player to the host listener.
        PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
        dismiss();
    }
    //endregion

    //region AudioActions methods

    @Override
    public MaterialButton getAddToQueueButton() {
        return addToQueueButton;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public MaterialButton getGoToQueueButton() {
        return goToQueueButton;
    }

    public View getHeaderContainer() {
        return headerContainer;
    }

    public TextView getHeaderDuration() {
        return headerDuration;
    }

    public ImageView getHeaderIcon() {
        return headerIcon;
    }

    public TextView getHeaderSubtitle() {
        return headerSubtitle;
    }

    public TextView getHeaderTitle() {
        return headerTitle;
    }

    @Override
    public MaterialButton getPlayNextButton() {
        return playNextButton;
    }

    @Override
    public MaterialButton getPlayNowButton() {
        return playNowButton;
    }

    public MaterialButton getShareButton() {
        return shareButton;
    }

    public MaterialButton getUrlButton() {
        return urlButton;
    }

    /**
     * Fires trackAudioAddToQueue once per item in list order; an empty list logs nothing.
     */
    public void onAudioAdded() {
        for (final AudioItem audioItem : audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(audioItem);
        }
    }

    //endregion

    //region Lifecycle
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The layout and the view ids below are resolved by name at runtime through ResourceUtil.
        final View view = inflater.inflate(ResourceUtil.getLayoutId("view_audio_actions_bottom_sheet"), container, false);
        // For a view inflated with attachToRoot false, getRootView returns the view itself, so
        // this holds the inflated layout.
        this.rootView = view.getRootView();

        headerContainer = view.findViewById(ResourceUtil.getId("header_container"));
        headerTitle     = view.findViewById(ResourceUtil.getId("header_title"));
        headerSubtitle  = view.findViewById(ResourceUtil.getId("header_subtitle"));
        headerIcon      = view.findViewById(ResourceUtil.getId("header_icon"));
        headerDuration  = view.findViewById(ResourceUtil.getId("header_duration"));

        playNowButton    = view.findViewById(ResourceUtil.getId("play_now"));
        playNextButton   = view.findViewById(ResourceUtil.getId("play_next"));
        addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
        urlButton        = view.findViewById(ResourceUtil.getId("user_url"));
        shareButton      = view.findViewById(ResourceUtil.getId("share"));
        goToQueueButton  = view.findViewById(ResourceUtil.getId("go_to_queue"));

        // Called after all views are found but before the header and click listeners below are
        // set, so the text, visibility and listeners assigned below take precedence over any the
        // listener sets on those views.
        PugpigAudioPlayer.getUIEventListener().onActionsBottomSheetCreated(this);

        // With two or more items, the header, URL and share views keep whatever visibility the
        // layout or the listener gave them.
        final boolean isHeaderVisible = audioItems.size() == 1;
        if (isHeaderVisible) { // header visible only when a single item is given in
            final AudioItem audioItem = audioItems.get(0);
            headerContainer.setVisibility(View.VISIBLE);
            headerTitle.setText(audioItem.getTitle());
            headerSubtitle.setText(audioItem.getSubtitle());
            // The duration is in seconds, and NO_DURATION (-1) is passed to the formatter
            // unchanged.
            headerDuration.setText(TimeUtil.getReadableAbbreviatedTime(audioItem.getDuration(), TimeUnit.SECONDS));

            final String userDefinedUrl = audioItem.getUserDefineUrl();
            if (!TextUtils.isEmpty(userDefinedUrl)) {
                urlButton.setVisibility(View.VISIBLE);
                // The URL read here is captured in the lambda, so a click uses it even if the
                // metadata changes later.
                urlButton.setOnClickListener(view1 -> onUrlClicked(userDefinedUrl, view1));

                // Share appears only when the URL is non-empty and UriUtil.isShareable also
                // accepts it.
                if (UriUtil.isShareable(userDefinedUrl)) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(view1 -> onShareClicked(audioItem, view1));
                }
            }
        }

        // Without an attached activity, the three queue buttons get no click listener and do
        // nothing when tapped.
        final Activity activity = getActivity(); if (activity != null) {
            playNowButton.setOnClickListener(view1 -> onPlayNowClicked(activity, view1));
            playNextButton.setOnClickListener(view1 -> onPlayNextClicked(activity, view1));
            addToQueueButton.setOnClickListener(view1 -> onAddToQueueClicked(activity, view1));
        }

        goToQueueButton.setOnClickListener(this::onGoToQueueClicked);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewGroup parent = (ViewGroup)getView();
        if (parent != null) {
            View container = (View)parent.getParent();
            // The parent of the fragment's view is the sheet container that carries the
            // BottomSheetBehavior; expanding it shows tall content in full instead of stopping at
            // the peek height.
            BottomSheetBehavior behavior = BottomSheetBehavior.from(container);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
    //endregion
}

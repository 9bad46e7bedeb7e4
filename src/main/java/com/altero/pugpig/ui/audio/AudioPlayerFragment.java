/*
 * Hosts the audio player as a popover: one shared AudioPlayerFragment instance places the WebView
 * from AudioWebHolder in its container and switches between a collapsed strip and a full-height
 * view with a toolbar. The static setDisplayed and the isToc flag choose the mode, and
 * onViewCreated applies that flag again in case it was set before the view existed. AudioWebHolder
 * calls back through AudioWebHolder.Listener for player readiness, track changes, playlist opening
 * and offline state, and NightModeHelper pushes theme changes. Back and outside taps close the
 * popover through the PPPopoverDelegate given in setDelegate.
 */
package com.altero.pugpig.ui.audio;

import android.app.Dialog;
import androidx.fragment.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import uk.co.priraro.application.EconomistApplication;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.ExtendedAnalyticsProvider;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.NightModeHelper;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.ui.PPPopover;
import com.altero.pugpig.ui.PPPopoverDelegate;
import com.altero.pugpig.ui.toc.TableOfContentsBase;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.utils.DisplayUtils;

import uk.co.priraro.R;

public class AudioPlayerFragment extends Fragment implements NightModeHelper.Listener, PPPopover, AudioWebHolder.Listener {

    public static final String TAG = "AudioFragment";

    /**
     * Holder-class idiom: the JVM creates the instance once, when getInstance, isDisplayed or
     * setDisplayed first touches InstanceHolder.
     */
    private static class InstanceHolder {
        public static final AudioPlayerFragment instance = new AudioPlayerFragment();
    }

    public static AudioPlayerFragment getInstance() {
        return InstanceHolder.instance;
    }

    public static boolean isDisplayed() {
        return InstanceHolder.instance.isDisplayed;
    }

    /**
     * The layout changes only when fullScreen differs from the stored isToc, so calling twice with
     * true resizes once. Before the view is bound, showFullScreen and showCollapsed do nothing,
     * but isToc keeps the mode for onViewCreated.
     */
    public static void setDisplayed(boolean displayed, boolean fullScreen) {

        InstanceHolder.instance.isDisplayed = displayed;
        if (InstanceHolder.instance.isToc != fullScreen) {
            InstanceHolder.instance.isToc = fullScreen;
            if (fullScreen) {
                InstanceHolder.instance.showFullScreen();
            } else {
                InstanceHolder.instance.showCollapsed();
            }
        }
    }

    @BindView(R.id.web_container)       protected FrameLayout webContainer;
    @BindView(R.id.audioToolbar)        protected PPToolbar toolbar;
    @BindView(R.id.outside_area)        protected View outsideArea;

    /**
     * Static, so it is computed once (220 dp in pixels) by the first onCreate and kept for every
     * later view; showCollapsed uses it as the container height.
     */
    private static int collapsedHeight = 0;

    private PPPopoverDelegate delegate = null;

    protected Dialog offlineDialog;

    /**
     * Cleared only on the paths that call delegate.destroy(); setDisplayed is the other writer.
     */
    protected boolean isDisplayed;
    /**
     * True means full-screen mode. In this mode the toolbar back button closes the popover instead
     * of collapsing it.
     */
    protected boolean isToc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero means the pixel height has not been worked out yet.
        if (collapsedHeight == 0) {
            collapsedHeight = DisplayUtils.dpToPixels(EconomistApplication.getContext(), 220);
        }

        // Registered here and removed in onDestroy, so the listener lives as long as the fragment.
        NightModeHelper.addListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_audio, container, false);

        // Fills webContainer, toolbar and outsideArea and wires the outside tap; the toolbar calls
        // below need these fields set.
        ButterKnife.bind(this, view);

        toolbar.setNavigationIcon("back");
        // Only the "back" icon is handled; any other type returns false.
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String type) {
                switch (type) {
                    case "back":
                        onToolbarBackClicked();
                        return true;
                    default:
                        break;
                }

                return false;
            }
        });
        toolbar.setTitle("Audio");

        setContainerSize(getResources().getConfiguration());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Applies the mode stored in isToc, which setDisplayed may have changed while no view
        // existed.
        if (isToc) {
            showFullScreen();
        } else {
            showCollapsed();
        }

        // The WebView is shared and can have only one parent, so it is removed from any earlier
        // parent before addView. detachWebView also clears the holder's listener, so
        // setListener(this) has to come after it.
        WebView webView = AudioWebHolder.getWebView(getActivity().getApplication());
        detachWebView();
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AudioWebHolder.setListener(this);

        if (isToc) {
            showFullScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContainerSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        checkNightMode();

        AudioWebHolder.renderPlaylist();
    }

    @Override
    public void onDestroy() {
        ExtendedAnalyticsProvider.get().eventAudioClose();
        detachWebView();
        NightModeHelper.removeListener(this);
        super.onDestroy();
    }

    /**
     * The configuration is not read. When a delegate is set, it is always given centred
     * match-parent params; without one, nothing happens.
     */
    private void setContainerSize(Configuration config) {
        if (delegate != null) {
            int gravity = Gravity.CENTER;
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
            delegate.setLayoutParams(parms);
        }
    }

    // PPPopover

    @Override
    public void setDelegate(PPPopoverDelegate del) {
        delegate = del;
    }

    /**
     * onOpenPlaylist expands the view without setting isToc, so in that state back collapses the
     * view again rather than closing the popover.
     */
    protected void onToolbarBackClicked() {
        if (isToc) {
            if (delegate != null) {
                isDisplayed = false;
                delegate.destroy();
            }
        } else {
            showCollapsed();
        }
    }

    @OnClick(R.id.outside_area)
    protected void onOutsideClicked() {
        if (delegate != null) {
            isDisplayed = false;
            delegate.destroy();
        }
    }

    // show

    public void showFullScreen() {

        // webContainer is null until onCreateView binds it, so calls made before that only leave
        // isToc set.
        if (webContainer != null) {

            // The cast relies on the container's parent in fragment_audio being a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webContainer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webContainer.setLayoutParams(params);

            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void showCollapsed() {

        if (webContainer != null) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webContainer.getLayoutParams();
            params.height = collapsedHeight;
            webContainer.setLayoutParams(params);

            toolbar.setVisibility(View.GONE);
        }
    }

    // other

    private void detachWebView() {
        WebView webView = AudioWebHolder.getWebView(getActivity().getApplication());
        ViewGroup parentView = (ViewGroup) webView.getParent();
        if (parentView != null) {
            parentView.removeView(webView);
        }
        AudioWebHolder.setListener(null);
    }

    private void checkNightMode() {
        boolean isNightMode = PugpigProducts.contentNightMode();
        AudioWebHolder.setNightMode(isNightMode);
    }

    // AudioWebHolder.Listener

    @Override
    public void onPlayerReady() {
        checkNightMode();
        AudioWebHolder.renderPlaylist();
    }

    @Override
    public void onTrackChanged(final AudioArticle audioArticle) {
        Log.d(TAG, "onTrackChanged " + audioArticle);
        // The callback body is posted to the UI thread because the table-of-contents selection
        // touches views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TableOfContentsBase.instance().selectPage(audioArticle.page);
            }
        });
    }

    @Override
    public void onOpenPlaylist() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFullScreen();
            }
        });
    }

    @Override
    public void onNightModeChanged(boolean nightMode) {
        AudioWebHolder.setNightMode(nightMode);
    }

    @Override
    public void onOffline() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built only when none exists or the last one is no longer
                // showing, so repeated offline events show one dialog at a time.
                if (offlineDialog == null || !offlineDialog.isShowing()) {

                    AlertDialog.Builder builder = (new AlertDialog.Builder(getActivity()))
                            .setTitle(R.string.audio_no_connection_title)
                            .setMessage(R.string.audio_no_connection_msg)
                            .setNeutralButton(R.string.audio_no_connection_btn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    offlineDialog = builder.create();
                    offlineDialog.show();
                }
            }
        });
    }

    // not used

    @Override
    public void setDocument(Document d) {}

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void setPageToken(PPUniquePageToken token) {}
}

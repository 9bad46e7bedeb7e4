package com.altero.pugpig.products;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.lang.ref.WeakReference;

/**
 * The splash screen. Once shown (and again on each updateSplashScreen) it hands on to the first
 * real screen: a staged deep link is replayed, a content deep link is loaded, an endpoint is picked
 * when none is active, and otherwise the app returns to the document picker.
 */
public class StartViewController extends AppCompatViewController
{
    /** A command link that arrived on a cold start, replayed once the splash is up. */
    public Uri delayedDeepLink;
    /** An http(s) link to content, resolved to an edition by PPDeepLinkUtils. */
    public Uri contentDeepLink;

    private boolean appeared;
    private boolean returning;

    public StartViewController()
    {
        super(R.layout.activity_start);
    }

    @Override
    public void init()
    {
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
    }

    @Override
    public void viewDidLoad()
    {
        PPTheme theme = PPTheme.currentTheme();
        theme.styleTextViewWithName((TextView) findViewById(R.id.start_message), "Splash.ProgressMessage");
        int barColor = theme.colorForKey("Splash.ProgressBarColor");
        if (barColor != ColorUtils.NO_COLOR_PROVIDED)
        {
            ((ProgressBar) findViewById(R.id.start_progress)).setIndeterminateTintList(ColorStateList.valueOf(barColor));
        }
    }

    @Override
    public void viewDidAppear()
    {
        // Only the first appearance moves on by itself; coming back to the splash (e.g. from the
        // feed picker) waits for the next updateSplashScreen.
        if (!appeared)
        {
            appeared = true;
            updateSplashScreen();
        }
    }

    /**
     * Moves on from the splash. Nothing happens during a reset (it picks the endpoint itself when
     * done) or while the document picker is being returned to (without a storefront that shows
     * the splash again while the documents refresh).
     */
    public void updateSplashScreen()
    {
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        if (returning || isFinishing() || appDelegate.isResetting())
        {
            return;
        }
        if (delayedDeepLink != null)
        {
            Uri link = delayedDeepLink;
            delayedDeepLink = null;
            PPLog.Log("StartViewController: delayed deep link: %s", link);
            if (appDelegate.handleDeepLink(link))
            {
                return;
            }
        }
        if (contentDeepLink != null)
        {
            Uri link = contentDeepLink;
            contentDeepLink = null;
            PPLog.Log("StartViewController: content deep link: %s", link);
            if (PPDeepLinkUtils.loadDeepLink(link, new WeakReference<>(this)))
            {
                return;
            }
        }
        if (appDelegate.activeEndpoint() == null)
        {
            // Once an endpoint is chosen the splash is shown again, which then moves on.
            appDelegate.pickEndpoint();
        }
        else
        {
            returning = true;
            try
            {
                appDelegate.returnToDocumentPicker(null);
            }
            finally
            {
                returning = false;
            }
            // With a storefront the picker takes over, so back from it leaves the app.
            if (appDelegate.hasDocumentPicker)
            {
                finish();
            }
        }
    }

    /**
     * Called by PPDeepLinkUtils once the content deep link has opened its screen.
     */
    public void finishedContentDeepLink()
    {
        finish();
    }
}

package com.altero.pugpig.net.analytics;

import android.net.Uri;
import android.os.Handler;

import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.utils.PreferenceUtils;

/**
 * Analytics implementation that shows the login on first run and passes the
 * feed name on to the subscriptions manager.
 *
 * @see KGAnalytics
 */
public class KGHelpAnalytics extends KGAnalyticsContext
{
    /**
     * Log tag.
     */
    public static final  String TAG = "AutoAnalyticsHelper";

    /**
     * Show login on first startup
     */
    private static final String PREF_FIRST_RUN = "pp_first_run";
    
    /**
     * Overridden for no operation.
     *
     * @param config hash of config parsed from the json configuration file 
     */
    @Override
    public Object init (Dictionary config)
    {
        return super.init(config);
    }


    private void showFirstRunLogin() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Cleared when the runnable runs, not when it is posted, so storefront views
                // inside the 2 s window each post another runnable.
                PreferenceUtils.setBoolean(PREF_FIRST_RUN, false);
                // The flag is cleared even when the user is already logged in, so the login is
                // offered at most once per install.
                if (!AuthManager.get().isLoggedIn()) {
                    PugpigProducts.handleURI(Uri.parse("pugpig://account?index=0"));
                }                
            }
           
        }, 2000);
         
    }
    
    /**
     * Overridden to show the login on the first storefront view.
     *
     * @param screenName screen class and screen name
     */
    @Override
    public void setCurrentScreen (String screenName)
    {
        super.setCurrentScreen(screenName);
        
        // Needs an exact "/Storefront" match; a missing preference counts as a first run.
        if("/Storefront".equals(screenName) && PreferenceUtils.getBoolean(PREF_FIRST_RUN, true)) {
            showFirstRunLogin();
        }
        

    }

    /**
     * Overridden to update the subscriptions feed name.
     *
     * @param feedName the feed name configured in the json configuration
     */
    @Override
    public void setFeedName (String feedName)
    {
        super.setFeedName(feedName);
        String name = ">> FeedName >> " + feedName;

        // Called after the base class has stored the feed name.
        SubsManager.init(feedName);
    }
}

/*
 * Bridges an AppCompat activity to the ViewController contract by forwarding touch, lifecycle,
 * result, configuration and presentation calls to a per-instance ViewControllerHelper, mostly
 * after the framework's own handling. Before delegating, it checks incoming and outgoing intents
 * with PPAppUtils, and when one is invalid it shows the delegate's splash screen instead. Back
 * presses can be intercepted through an optional OnBackPressedHandler. Resume and pause are
 * reported to the shared analytics manager, and the ViewController callbacks such as viewDidLoad
 * are left empty for subclasses to override.
 */
package com.altero.pugpig.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

@SuppressLint("Registered")
@SuppressWarnings("unused")
public class AppCompatViewController extends AppCompatActivity implements ViewController {
    /**
     * Created in both constructors, so every forwarded call below can rely on it being non-null.
     */
    private ViewControllerHelper helper = null;
    /**
     * Optional interceptor for the back key; when null the activity keeps the framework's default
     * back behaviour.
     */
    private OnBackPressedHandler onBackPressedHandler = null;

    // Initialisation
    protected AppCompatViewController() {
        this.helper = new ViewControllerHelper(this);
    }
    protected AppCompatViewController(int layoutResID) {
        // This variant passes a layout resource ID to the helper as well as the activity.
        this.helper = new ViewControllerHelper(this, layoutResID);
    }

    // Public accessors
    public void dismissViewController() {
        this.helper.dismissViewController();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The helper sees the event first; because of the short-circuit, when it reports true the
        // framework dispatch is skipped and the view hierarchy never receives the event.
        boolean bHandled = this.helper.dispatchTouchEvent(ev);
        return bHandled || super.dispatchTouchEvent(ev);
    }
    @Override
    public void finish() {
        // The framework finish runs before the helper is told, so the activity is already marked
        // as finishing when the helper's finish runs.
        super.finish();
        this.helper.finish();
    }
    public OnBackPressedHandler getOnBackPressedHandler() {
        return onBackPressedHandler;
    }
    @SuppressWarnings("WeakerAccess")
    public boolean launchIntent(IntentSender intent, IntentCompletionHandler completionHandler) {
        return this.helper.launchIntent(intent, completionHandler);
    }
    @SuppressWarnings("WeakerAccess")
    public void presentViewController(ViewLauncher vl) {
        this.helper.presentViewController(vl);
    }
    public void setOnBackPressedHandler(final OnBackPressedHandler handler) {
        this.onBackPressedHandler = handler;
    }
    @Override
    public void startActivity(Intent intent) {
        // An invalid intent is never started: the static presenting flag on ViewControllerHelper
        // is cleared and the application delegate shows its splash screen instead.
        if (PPAppUtils.hasInvalidIntent(this, intent)) {
            ViewControllerHelper.isPresenting = false;
            ((AppDelegate)Application.delegate()).showSplashScreen();
        } else {
            super.startActivity(intent);
        }
    }
    public ViewGroup view() {
        return this.helper.view();
    }

    // Lifecycle callbacks
    @Override
    public void init() {
    }
    @Override
    public void didReceiveMemoryWarning() {
    }
    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
    }
    @Override
    public Context getContext() {
        return this;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.helper.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        /* 
        We're overriding this method, so that we can preserve the default action when
        this behavior is not needed 
        */
        if (onBackPressedHandler == null || !onBackPressedHandler.hasHandledBackPress()) {
            // Reached when no handler is set or the handler returns false; a true return consumes
            // the press and the activity stays open.
            super.onBackPressed();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.helper.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // On an invalid launch intent the helper's onCreate is skipped entirely, so none of its
        // creation work runs for this instance.
        if (PPAppUtils.hasInvalidIntent(this, intent)) {
            // Something went wrong with the intent composition
            // Application is in unknow state so we need to start again from scratch
            ((AppDelegate)Application.delegate()).showSplashScreen();
        } else {
            ParcelableIntentExtra init = ViewControllerHelper.getIntentExtra(intent, "initMethod");
            // An initMethod extra whose wrapped object is null causes the initBundle extra to be
            // dropped from the intent before the helper reads it.
            if (init != null && init.object() == null) {
                intent.removeExtra("initBundle");
            }

            this.helper.onCreate(savedInstanceState);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.helper.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.helper.onLowMemory();
    }
    @Override
    protected void onPause() {
        super.onPause();
        this.helper.onPause();

        // Reported after the helper's pause handling; onResume mirrors this with
        // trackViewWillAppear after the helper's resume.
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        this.helper.onRestart();

    }
    @Override
    protected void onResume() {
        super.onResume();
        this.helper.onResume();

        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }
    @Override
    protected void onStart() {
        this.helper.onPreStart();   // Must be called before super.onStart()
        super.onStart();
        this.helper.onPostStart();
    }
    @Override
    protected void onStop() {
        // Mirrors onStart: the helper gets a hook on each side of the framework's stop.
        this.helper.onPreStop();
        super.onStop();
        this.helper.onPostStop();
    }
    /**
     * Empty ViewController hooks; subclasses override only the ones they need.
     */
    @Override
    public void viewDidAppear() {
    }
    @Override
    public void viewDidDisappear() {
    }
    @Override
    public void viewDidLoad() {
    }
    @Override
    public void viewDidUnload() {
    }
    @Override
    public void viewWillAppear() {
    }
    @Override
    public void viewWillDisappear() {
    }
    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
    }

    // Handler for "back" action
    public interface OnBackPressedHandler {
        /**
         * Returns true when the press has been consumed, which suppresses the default back action
         * in onBackPressed.
         */
        boolean hasHandledBackPress();
    }
}

/*
 * Provides the same ViewController bridge as AppCompatViewController, but on FragmentActivity: a
 * per-instance ViewControllerHelper receives touch, lifecycle, activity-result, configuration and
 * presentation calls, mostly after the framework has handled them. Unlike the AppCompat variant,
 * it does not validate intents, offers no back-press handler, overrides neither finish nor
 * startActivity, and sends no analytics events. Its back-press and startActivityForResult
 * overrides only call the superclass.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

@SuppressWarnings("unused")
public class FragmentViewController extends FragmentActivity implements ViewController {
    /**
     * Assigned in both constructors, so the forwarding methods use it without null checks.
     */
    private ViewControllerHelper helper = null;

    // Initialisation
    protected FragmentViewController() {
        this.helper = new ViewControllerHelper(this);
    }
    protected FragmentViewController(int layoutResID) {
        this.helper = new ViewControllerHelper(this, layoutResID);
    }

    // Public accessors
    public void dismissViewController() {
        this.helper.dismissViewController();
    }
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A true result from the helper skips the framework dispatch, so the view hierarchy does
        // not see the event.
        boolean bHandled = this.helper.dispatchTouchEvent(ev);
        return bHandled || super.dispatchTouchEvent(ev);
    }
    @SuppressWarnings("WeakerAccess")
    public boolean launchIntent(IntentSender intent, IntentCompletionHandler completionHandler) {
        return this.helper.launchIntent(intent, completionHandler);
    }
    
    @Override
    public void onBackPressed() {
        // Always takes the default back behaviour; there is no handler here that could consume the
        // press.
        super.onBackPressed();
    } 
    
    @SuppressWarnings("WeakerAccess")
    public void presentViewController(ViewLauncher vl) {
        this.helper.presentViewController(vl);
    }
    public ViewGroup view() {
        return this.helper.view();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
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
        // Framework result handling runs first, then the helper receives the same request code,
        // result code and data.
        this.helper.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.helper.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the AppCompat variant, the helper's onCreate always runs, with no check of the
        // launch intent or its extras.
        this.helper.onCreate(savedInstanceState);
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
    }
    @Override
    protected void onStart() {
        this.helper.onPreStart();   // Must be called before super.onStart()
        super.onStart();
        this.helper.onPostStart();
    }
    @Override
    protected void onStop() {
        // Mirrors onStart, with helper hooks before and after the framework's stop.
        this.helper.onPreStop();
        super.onStop();
        this.helper.onPostStop();
    }
    /**
     * Empty ViewController hooks that subclasses override as needed.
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
}

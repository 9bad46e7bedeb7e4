/*
 * An Activity that acts as a ViewController by forwarding lifecycle, touch, result and
 * presentation calls to a ViewControllerHelper made in its constructor. For most lifecycle events
 * the Activity's own handling runs first and the helper second. onStart and onStop instead call
 * the helper before and after super. The ViewController hooks (viewDidLoad, viewWillAppear,
 * rotation, memory warning, init) are empty, for subclasses to override.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class StandardViewController extends Activity implements ViewController {
	
	/**
	 * Created in the constructor, so it exists before any lifecycle callback runs.
	 */
	private ViewControllerHelper helper = null;
	
	protected StandardViewController () {
		super ();
		helper = new ViewControllerHelper (this);
	}

	/**
	 * The layout id is handed to the helper rather than set here.
	 */
	protected StandardViewController (int layoutResID) {
		super ();
		helper = new ViewControllerHelper (this, layoutResID);
	}

	@Override
	public void didReceiveMemoryWarning ()
	{
		
	}

	@Override
	public void didRotateFromInterfaceOrientation (int fromInterfaceOrientation)
	{
		
	}
	
	@Override
	public void dismissViewController ()
	{
		helper.dismissViewController ();
	}	
	
	@Override
	public Context getContext() {
		// The activity itself serves as the controller's context.
		return this;
	}

	@Override
	public void init ()
	{
		
	}
	
	@Override
	public boolean launchIntent (IntentSender intentSender, ViewController.IntentCompletionHandler handler)
	{
		return helper.launchIntent (intentSender, handler);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		helper.onActivityResult (requestCode, resultCode, data);
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev)
	{
		// If the helper consumes the event, the activity's normal dispatch is skipped.
		return (helper.dispatchTouchEvent (ev) || super.dispatchTouchEvent (ev));
	}
	
	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged (newConfig);
		helper.onConfigurationChanged (newConfig);
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		helper.onCreate (savedInstanceState);
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
		helper.onDestroy ();
	}
	
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
		helper.onLowMemory ();
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause ();
		helper.onPause ();
	}
	
	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		helper.onRestart ();
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume ();
		helper.onResume ();
	}
	
	@Override
	protected void onStart ()
	{
		// The helper gets calls both before and after the Activity's own start.
		helper.onPreStart ();
		super.onStart ();
		helper.onPostStart ();
	}
	
	@Override
	protected void onStop ()
	{
		// Mirrors onStart: the helper runs around the Activity's own stop.
		helper.onPreStop ();
		super.onStop ();
		helper.onPostStop ();
	}
	
	@Override
	public void presentViewController (ViewLauncher launcher)
	{
		helper.presentViewController (launcher);
	}
	
	@Override
	public ViewGroup view ()
    {
        return helper.view ();
    }

	@Override
	public void viewDidAppear ()
	{
		
	}

	@Override
	public void viewDidDisappear ()
	{
		
	}

	
	@Override
	public void viewDidLoad ()
	{
		
	}

	@Override
	public void willRotateToInterfaceOrientation (int toInterfaceOrientation)
	{
		
	}
	
	@Override
	public void viewDidUnload ()
	{
		
	}
	
	@Override
	public void viewWillAppear ()
	{
		
	}


	@Override
	public void viewWillDisappear ()
	{
		
	}


}

/*
 * Turns one activity's Android lifecycle callbacks into app-wide notifications and delegate calls
 * (launch, become active, resign active, background, foreground, terminate) and into the
 * ViewController view callbacks. Static fields are shared by every instance and track the resumed
 * activity, the count of started activities and which app-level events have already fired.
 * Presenting packs a ViewLauncher into intent extras, and onCreate unpacks them to run the chosen
 * init method and callbacks. onCreate must run before onPreStart, because the layout listener
 * attaches to the view that onCreate sets.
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
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

class ViewControllerHelper
{
	/**
	 * Set by onResume and cleared by onPause of the activity holding it; null means no activity is
	 * currently resumed.
	 */
	private static Activity foregroundActivity = null;
	/**
	 * Incremented after each start and decremented before each stop; zero means every activity has
	 * stopped.
	 */
	private static int activityCount = 0;
	/**
	 * Set when the last activity stops, so the next start posts the will-enter-foreground event
	 * once.
	 */
	private static boolean appDidEnterBackground = false;
	/**
	 * Static, so did-finish-launching is posted only for the first activity created in the
	 * process.
	 */
	private static boolean finishedLaunching = false;
	/**
	 * True between a did-become-active post and the matching will-resign-active post.
	 */
	private static boolean isActive = false;
	static boolean isPresenting = false;
	
	private Activity activity;
	private boolean wasCreated = false;
	private ViewGroup view;
	/**
	 * Orientation passed to didRotateFromInterfaceOrientation as the old orientation on the next
	 * rotation.
	 */
	private int currentOrientation;

	/**
	 * Non-null while an intent-sender request is pending; only one may be pending at a time.
	 */
	private ViewController.IntentCompletionHandler intentCompletionHandler = null;
	/**
	 * Bumped before each launch, so the first request uses 9001 and results carrying an older code
	 * are ignored.
	 */
	private int intentRequestCode = 9000;
	
	/**
	 * Pending size poll, kept so that a later configuration change can cancel it.
	 */
	private Runnable sizeRunnable;
	
	/**
	 * Set by finish, so the launch class is popped once and later layout callbacks skip the view
	 * events.
	 */
	private boolean isFinished = false;
	/**
	 * Zero means no layout resource, so onCreate reuses or builds a content view instead.
	 */
	private int layoutResID;

	
	ViewControllerHelper(Activity activity)
	{
		this.activity = activity;
		Application.registerActivity(activity);
	}
	
	ViewControllerHelper(Activity activity, int layoutResID)
	{
		this.activity = activity;
		this.layoutResID = layoutResID;
		Application.registerActivity(activity);
	}
	
	/**
	 * Runs after the delayed pause check, or when the started count reaches zero; the app resigns
	 * active only if no activity has resumed in the meantime.
	 */
	private void checkForegroundActivityState()
	{
		if( isActive && foregroundActivity == null )
		{
			NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
			Application.delegate.willResignActive();		
			isActive = false;
		}
	}

	/**
	 * The bundle's class loader is set so the ParcelableIntentExtra values can be read back in the
	 * new activity.
	 */
	static Intent getIntent(ViewLauncher launcher, Context context)
	{
		Intent intent = new Intent(context, launcher.cls);
		Bundle bundle = new Bundle();
		
		bundle.setClassLoader(ParcelableIntentExtra.class.getClassLoader());
		
		bundle.putParcelable("initMethod", new ParcelableIntentExtra(launcher.method));
		bundle.putParcelable("initArguments", new ParcelableIntentExtra(launcher.args));
		bundle.putParcelable("onInitRunnable", new ParcelableIntentExtra(launcher.onInitRunnable));
		bundle.putParcelable("onLoadRunnable", new ParcelableIntentExtra(launcher.onLoadRunnable));
		
		intent.putExtra("initBundle", bundle);
		
		// The launch class name is pushed on presenting and popped when the activity finishes.
		intent.putExtra("launchClass", launcher.cls.getCanonicalName());
		
		return intent;
	}
	
	/**
	 * Returns null when the intent, the init bundle or the named extra is absent.
	 */
	static ParcelableIntentExtra getIntentExtra(Intent intent, String name)
	{
		Bundle bundle = null;
		
		if( intent != null )
			bundle = intent.getBundleExtra("initBundle"); 
		
		ParcelableIntentExtra extra = null;
		
		if( bundle != null )
			extra = (ParcelableIntentExtra)bundle.getParcelable(name);
		
		return extra;
	}
	
	void dismissViewController()
	{
		activity.finish();
	}
	
	/**
	 * Returns true only while a presentation is in flight.
	 */
	boolean dispatchTouchEvent(MotionEvent event)
	{
		return( isPresenting ? true : false );		
	}
	
	/**
	 * May run more than once; the isFinished guard ensures the launch-class entry is popped once
	 * per activity.
	 */
	void finish()
	{
		if( Application.topViewController == activity )
			Application.topViewController = null;
		
		Intent intent = activity.getIntent();

		if( !isFinished && intent.hasExtra("launchClass") )
			ParcelableIntentExtra.popIntent(intent.getStringExtra("launchClass"));
		
		Application.unregisterActivity(activity);
		
		isFinished = true;
	}
	
	Context getContext()
	{
		return activity;
	}
	
	/**
	 * Returns false without launching if a request is pending or the sender fails; on failure the
	 * handler is cleared so a later launch is allowed.
	 */
	boolean launchIntent(IntentSender intent, ViewController.IntentCompletionHandler handler )
	{
		if( intentCompletionHandler != null )   // There's an intent already in progress.
			return false;
		
		try
		{
			intentCompletionHandler = handler;
			++intentRequestCode;
			activity.startIntentSenderForResult(intent, intentRequestCode, new Intent(), 0, 0, 0);
			
			return true;
		}
		catch( IntentSender.SendIntentException e )
		{
			intentCompletionHandler = null;
			return false;
		}
	}
	
	/**
	 * Results with other request codes are ignored; clearing the handler after it runs lets
	 * launchIntent accept a new request.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( intentCompletionHandler != null && requestCode == intentRequestCode )
		{
			intentCompletionHandler.run(resultCode, data);
			intentCompletionHandler = null;
		}
	}

	/**
	 * Cancels any earlier poll, announces the rotation, then polls every 25 ms until the view's
	 * size differs from its size at this call.
	 */
	void onConfigurationChanged(Configuration newConfig)
	{
		final int newOrientation = newConfig.orientation;
		
		if( sizeRunnable != null )
		{
			if( view().getHandler() != null )
				view().getHandler().removeCallbacks(sizeRunnable);
			
			sizeRunnable = null;
		}
		
		((ViewController)activity).willRotateToInterfaceOrientation(newOrientation);
		
		// Polls until the view size changes, then reports the rotation as done.
		class SizeChecker implements Runnable
		{
			Size currentSize;
			
			public SizeChecker(Size size)
			{
				currentSize = size;
			}
			
			@Override
			public void run()
			{
				// Example: a 1080x1920 view stays equal until layout applies 1920x1080; only then
				// is didRotate called with the old orientation and currentOrientation updated.
				if( !new Size(view.getWidth(), view.getHeight()).equals(currentSize) )
				{
					((ViewController)activity).didRotateFromInterfaceOrientation(currentOrientation);
					currentOrientation = newOrientation;
				}
				else
				{
					// If the size is unchanged, a fresh checker with the same baseline is stored
					// so it can still be cancelled.
					sizeRunnable = new SizeChecker(currentSize);
					view().postDelayed(sizeRunnable, 25L);
				}
			}
		}

		sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
		view.post((SizeChecker)sizeRunnable);
	}

	void onCreate(Bundle savedInstanceState)
	{
		Application.initialiseFromActivity(activity);
		
		currentOrientation = activity.getResources().getConfiguration().orientation;
		
		// Only the first created activity becomes top here; onResume updates it afterwards.
		if( Application.topViewController == null )
			Application.topViewController = (ViewController)activity;
		
		Intent intent = activity.getIntent();

		// Call the activity's initializer method (or init() if none was passed).
		ParcelableIntentExtra initMethodExtra = getIntentExtra(intent, "initMethod");
		ParcelableIntentExtra initArgumentsExtra = getIntentExtra(intent, "initArguments");
		
		// Both extras must be present, otherwise plain init() runs; an extra holding a null method
		// finishes the activity instead.
		if( initMethodExtra != null && initArgumentsExtra != null )
		{
			Method initMethod = (Method)initMethodExtra.object();
			Object[] initArguments = (Object[])initArgumentsExtra.object();
			
			if( initMethod == null )
				activity.finish();
			else
			{
				// Null arguments means the method is invoked with no arguments.
				if( initArguments == null )
					Dispatch.invokeMethod(initMethod, activity);
				else
					Dispatch.invokeMethod(initMethod, activity, initArguments);
			}
		}
		else
			((ViewController)activity).init();
			
		
		ParcelableIntentExtra initRunnable = getIntentExtra(intent, "onInitRunnable");
		
		if( initRunnable != null )
		{
			RunnableWith runnable = (RunnableWith)initRunnable.object();
			
			if( runnable != null )
				runnable.run(activity);
		}
		
		// The launch event fires after the first activity's init and onInit callback have run.
		if( !finishedLaunching )
		{
			finishedLaunching = true;
			
			NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
			Application.delegate.didFinishLaunching();
		}
		
		// A layout resource sets the content directly; otherwise an existing content view with
		// children is reused, and if there is none an empty full-size FrameLayout is installed.
		if( this.layoutResID != 0)
		{
			activity.setContentView(layoutResID);
			view = (ViewGroup)activity.findViewById(android.R.id.content);
		}
		else
		{
			view = (ViewGroup)activity.findViewById(android.R.id.content);

			if( view == null || view.getChildCount() == 0 )
			{
				view = new FrameLayout(getContext());
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				activity.setContentView(view);
			}
		}

		// Lets the next layout pass run viewDidLoad and the onLoad callback once.
		wasCreated = true;
	}
	
	void onDestroy()
	{
		finish();
		((ViewController)activity).viewDidUnload();
		
		// Posts will-terminate only when no activity is started at destroy time.
		if( activityCount == 0 )
		{
			NotificationCenter.postNotification(Application.WillTerminateNotification, null);
		}
	}
	
	void onLowMemory()
	{
		((ViewController)activity).didReceiveMemoryWarning();
	}
	
	void onPause()
	{
		if( foregroundActivity == activity )
			foregroundActivity = null;
		
		// Delayed by 100 ms, so an activity resumed within that window sets foregroundActivity and
		// the app stays active.
		Dispatch.mainQueue().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				checkForegroundActivityState();
			}
		}, 100L);
	}
	
	void onPostStart()
	{
		// Android starts the incoming activity before stopping the outgoing one, so during a
		// switch the count stays above zero and no background event fires.
		++activityCount;
	}
	
	void onPostStop()
	{
		((ViewController)activity).viewDidDisappear();
		
		// Zero only when no other activity is started.
		if( activityCount == 0 )
		{
			appDidEnterBackground = true;
			
			NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
			Application.delegate.didEnterBackground();
		}
	}

	void onPreStart()
	{
		if( appDidEnterBackground )
		{
			appDidEnterBackground = false;
			
			NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
			Application.delegate.willEnterForeground();
		}
		
		final Activity vc = activity;
		
		final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener is removed first, so it acts on a single layout pass per start.
				DeprecatedUtils.removeOnGlobalLayoutListener(view, this);
				
				if( !isFinished )
				{
					if( wasCreated )
					{
						((ViewController)activity).viewDidLoad();
						
						if( view.getChildCount() == 1 )
							view.getChildAt(0).invalidate();
						
						ParcelableIntentExtra onLoadExtra = getIntentExtra(activity.getIntent(), "onLoadRunnable");
						
						if( onLoadExtra != null )
						{
							RunnableWith runnable = (RunnableWith)onLoadExtra.object();
							
							if( runnable != null )
								runnable.run(vc);
						}
					}
					
					((ViewController)activity).viewWillAppear();
					((ViewController)activity).viewDidAppear();
				}
				
				// Cleared even when finished, so presenting ends and viewDidLoad does not repeat
				// on later starts.
				isPresenting = false;
				wasCreated = false;
			}
		};
		
		view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		// Forces a layout pass so the listener fires even if none was pending.
		if( !view.isLayoutRequested() )
			view.requestLayout();
	}
	
	void onPreStop()
	{
		// When the last started activity stops, the resign check runs immediately.
		if( (--activityCount) == 0 )
			checkForegroundActivityState();
		
		((ViewController)activity).viewWillDisappear();
	}
	
	void onRestart()
	{
	}
	
	void onResume()
	{
		// The first resumed activity claims the foreground and becomes the top view controller; a
		// resume while another activity holds the foreground changes neither.
		if( foregroundActivity == null )
			Application.topViewController = (ViewController)(foregroundActivity = activity);

		if( !isActive )
		{
			NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
			Application.delegate.didBecomeActive();
			isActive = true;
		}
	}
	
	void presentViewController(ViewLauncher launcher)
	{
		presentViewController(activity, getIntent(launcher, activity));
	}
	
	ViewGroup view()
	{
		return view;
	}

	/**
	 * The launch class is pushed before starting, so the new activity's finish can pop it;
	 * isPresenting stays set until a layout listener clears it.
	 */
	static void presentViewController(Context context, Intent intent)
	{
		isPresenting = true;
		ParcelableIntentExtra.pushIntent(intent.getStringExtra("launchClass"));
		context.startActivity(intent);
	}
}

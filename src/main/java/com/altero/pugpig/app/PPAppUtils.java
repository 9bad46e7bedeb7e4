/*
 * Static helpers that tie the app to Android, in three groups. The first moves between screens:
 * each startViewController overload ends in a ViewLauncher, which becomes an Intent that
 * ViewControllerHelper presents. The second posts status notifications on a fixed channel, and a
 * tap on one is broadcast to AppReceiver. The third reads package data such as the icon, the
 * version and manifest meta-data, caching some of it. The class also looks after the static intent
 * stack and object map that ParcelableIntentExtra shares with it. When asked for a class, the top
 * controller decides whether to launch, retry after a delay, or reuse the one already on screen.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class PPAppUtils {
    /**
     * Cached launcher icon resource id, null until the first applicationIcon() call that finds a
     * context.
     */
    private static Integer  applicationIcon;
    /**
     * Cached manifest flag, null until first read; it is set to false before the lookup, so a
     * failed lookup is cached as false too.
     */
    private static Boolean  isPreviewApplication;


    /**
     * With a top controller the intent is presented at once; otherwise the delegate first returns
     * to the document picker and the intent is presented only from that callback.
     */
    public static void addViewController (final Intent intent)
    {
        if (Application.topViewController() != null)
            startViewController (intent);
        else
        {
            AppDelegate delegate = (AppDelegate) Application.delegate ();
            // The controller passed to the callback is ignored; the same intent captured above is
            // presented.
            delegate.returnToDocumentPicker (new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController param) {
                    startViewController (intent);
                }
            });
        }

    }

    /**
     * Reads the icon from this package's ApplicationInfo. With no context it returns the launcher
     * mipmap without caching it, so a later call can still read the real value.
     */
    public static int applicationIcon ()
    {
        if (applicationIcon == null)
        {
            Context context = Application.context ();
            if (context == null)
                return (R.mipmap.ic_launcher);
            try {
                applicationIcon = context.getPackageManager().getApplicationInfo(context.getPackageName (), PackageManager.GET_META_DATA).icon;
            }
            catch (PackageManager.NameNotFoundException e) {
                // It's us, so this can never happen
                applicationIcon = R.mipmap.ic_launcher;
            }
        }
        return (applicationIcon);
    }

/**
 * Builds an activity PendingIntent that opens AppViewController with the parsed URL as its data.
 * It uses request code 0 and FLAG_ONE_SHOT, so it can be sent only once.
 */
public static PendingIntent deepLinkPendingIntent (String deepLinkUrl) {
    final Intent openIntent = new Intent(Application.context(), AppViewController.class);
    openIntent.setData (Uri.parse(deepLinkUrl));


    return (PendingIntent.getActivity(Application.context (), 0,
            openIntent, PendingIntent.FLAG_ONE_SHOT));
}

	/**
	 * Renders the activity stack for diagnostics, e.g. "[A, B]", or "[]" when empty. A null
	 * WeakReference shows "(null)", and a cleared one shows "null" through string concatenation.
	 */
	private static String getActivityStackString ()
	{
		String result = "";
		
		for (WeakReference<Activity> activity : Application.activityStack)
		{
			if (result.equals (""))
				result += (activity != null ? activity.get () : "(null)");
			else
				result += ", " + (activity != null? activity.get () : "(null)");
		}
		
		return ("[" + result + "]");
	}
	
    /**
     * Returns the meta-data value only when it is a String; missing keys, non-string values such
     * as ints or booleans, and a failed lookup all give null.
     */
    public static String getApplicationMetaData(String propertyName)
    {
        try {
            ApplicationInfo app = Application.context().getPackageManager().getApplicationInfo(Application.context().getPackageName(), PackageManager.GET_META_DATA);

            if (app.metaData.get(propertyName) instanceof String) {
                return app.metaData.getString(propertyName);
            }
        } catch (PackageManager.NameNotFoundException e) { }
        return null;
    }


    /**
     * Always returns "status_updates". On Android O and later it also creates the low-importance
     * channel on every call; creating a channel whose id already exists does not add a second one.
     * Below O the id is only passed to the builder.
     */
    public static String getNotificationChannelId (Context context) {
        String channelId = "status_updates";

        // Android Oreo needs a notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {

                CharSequence channelName = PPStringUtils.get(R.string.pugpig_notification_channel_name_status_updates);
                // Fallback label used when the localized resource is empty.
                if (TextUtils.isEmpty(channelName))
                    channelName = "Status updates";
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(PPStringUtils.get(R.string.pugpig_notification_channel_description_status_updates));
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channelId;
}

	/**
	 * Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
	 * Activity, such as the application context.
	 */
	public static Intent getViewControllerIntent(ViewLauncher launcher)
	{
		Context context = Application.context ();
		
		Intent intent = ViewControllerHelper.getIntent (launcher, context);
		
		if (!(context instanceof Activity))
			intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return (intent);
	}
	

	/**
	 * An "initMethod" extra that reads back a null object means the static map in
	 * ParcelableIntentExtra no longer holds its key, as after the process has restarted. The
	 * pending intent cannot be rebuilt, so the delegate shows the splash screen instead.
	 */
	public static void handleRestartingFromCrash()
    {
        Activity activity = Application.topActivity();
        if (activity != null)
        {
            Intent intent = activity.getIntent ();
            ParcelableIntentExtra intentExtra = ViewControllerHelper.getIntentExtra (intent, "initMethod");
            if (intentExtra != null && intentExtra.object() == null)
            {
                // If we got here we probably phone e.g. crashed just after orientation change
                // It doesn't matter what intent we had, start it from the beginning.
                // Always show a splash screen
                ((AppDelegate) Application.delegate()).showSplashScreen ();
            }
        }
    }

    /**
     * Returns true only when the "initMethod" Method's declaring class has a canonical name
     * different from the target component's class name. In that case it first reports an analytics
     * developer event with the context, intent stack, object map and activity stack. Intents
     * without the extra, or with a null method, count as valid.
     */
    static boolean hasInvalidIntent(Context context, Intent intent)
    {
        boolean result = false;


        ComponentName componentName = intent.getComponent();
        ParcelableIntentExtra intentExtra = ViewControllerHelper.getIntentExtra (intent, "initMethod");
        Method initMethod = intentExtra != null && intentExtra.object() != null? (Method)intentExtra.object() : null;
        
        if (initMethod != null)
        {
	        Class<?> targetClass = initMethod.getDeclaringClass();

	        if (!targetClass.getCanonicalName().equals(componentName.getClassName()))
	        {
		        KGAnalyticsManager.sharedInstance().trackDeveloperEvent (StringUtils.machineFormat (
		            "INVALID INTENT: context: %s\nintentStack: %s\nintentMap: %s\nactivityStack: %s\nExpected receiver of type %s, but got %s",
			            context, ParcelableIntentExtra.intentStack, ParcelableIntentExtra.hashMap, getActivityStackString (),
			            initMethod, componentName.getClassName ()));
		        result = true;
	        }
        }

        return (result);
    }

    /**
     * Returns true only for URIs whose scheme starts with "http" and that resolve through
     * ACTION_VIEW to an activity named com.altero.pugpig.products.AppViewController. A null URI,
     * any other scheme, or no such match gives false.
     */
    public static boolean isAppDomainHttpDeeplink (Uri uri) {

        // Is there a registered http/https deeplink that will open?
        if (uri != null &&
            uri.getScheme() != null &&
            uri.getScheme().startsWith("http")) {

            Intent intent = new Intent();
            intent.setComponent (null);
            //This should force it to go to the default deeplink for the app.
            intent.setDataAndType (uri, null);

            intent.setAction(Intent.ACTION_VIEW);
            // With flags 0 this lists every matching activity on the device, and the loop looks
            // for this library's viewer among them by class name.
            List<ResolveInfo> infos =
                    Application.context().getPackageManager().queryIntentActivities(intent, 0);

            boolean hasRegisteredCatchall = false;
            for (ResolveInfo info : infos) {
                if (info.activityInfo.name.equals("com.altero.pugpig.products.AppViewController")) {
                    hasRegisteredCatchall = true;
                    break;
                }
            }
            return hasRegisteredCatchall;
        }
        return false;
    }

    /**
     * Reads the "com.altero.ispreviewapplication" meta-data once and caches it; a missing or
     * non-Boolean value leaves it false.
     */
    public static boolean isPreviewApplication ()
    {
        if (isPreviewApplication == null)
        {
            isPreviewApplication = false;

            try {
                ApplicationInfo app = Application.context().getPackageManager().getApplicationInfo(Application.context().getPackageName(), PackageManager.GET_META_DATA);
                Object isPreview = app.metaData.get("com.altero.ispreviewapplication");
                if (isPreview != null && isPreview instanceof Boolean)
                    isPreviewApplication = (Boolean) isPreview;
            }
            catch (PackageManager.NameNotFoundException e) { }
        }


        return (isPreviewApplication);
    }
    /**
     * Falls back to "Unspecified Package" on any exception from the lookup, e.g. before a context
     * exists.
     */
    public static String packageName()
    {
        String packageName = "Unspecified Package";
        try {
            PackageInfo packageInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (Exception e) {
            // Could not get package name
        }
        return packageName;
    }

    /**
     * Routes the given URL scheme to PugpigStreamHandler through Application.
     */
    public static void registerProtocolHandler(String protocol)
    {
        Application.registerProtocolHandler (protocol, PugpigStreamHandler.class);
    }

    /**
     * Empties both static structures; any extra already written to a parcel then reads back a null
     * object.
     */
    public static void resetParcelableIntentExtra ()
    {
        ParcelableIntentExtra.hashMap.clear();
        ParcelableIntentExtra.intentStack.clear();
    }

    /**
     * Same as the full overload, with no extras attached to the tap intent.
     */
    public static void showNotification(int notifyId, String title, String contentText, String bodyText, Uri deeplinkURI)
    {
        showNotification(notifyId, title, contentText, bodyText, deeplinkURI, null);
    }

    // Posts a status notification whose tap is delivered to AppReceiver with the deeplink as data
    public static void showNotification(int notifyId, String title, String contentText, String bodyText, Uri deeplinkURI, Bundle notificationBundle) {
        PPLog.Log("PPAppUtils: showNotification: %s | %s | %s | %s | %s | %s", notifyId, title, contentText, bodyText, deeplinkURI, notificationBundle);
        Context context = Application.context ();

        if (context != null)
        {
            // Requesting the channel id here also creates the channel on O+ before the
            // notification is posted into it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(context));
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());

            Intent notificationIntent = new Intent(context, AppReceiver.class);
            // Make the deeplink the canonical URI of the intent.
            notificationIntent.setData (deeplinkURI);
            if (notificationBundle != null) {
                notificationIntent.putExtras(notificationBundle);
            }
            // PendingIntents are matched by filterEquals, which compares the data but not the
            // extras. Two notifications with the same deeplink therefore share one PendingIntent,
            // and FLAG_UPDATE_CURRENT replaces its extras with the latest bundle. Different
            // deeplinks get separate ones.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Application.context(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.notificationicon)
                .setLargeIcon(icon)
                .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setDefaults(0)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
            // The expanded big-text style is added only when there is non-empty body text.
            if (bodyText != null && !bodyText.isEmpty()) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bodyText));
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Posting again with the same notifyId replaces the earlier notification with that
                // id.
                notificationManager.notify(notifyId, builder.build());
            }
        }
    }

    /**
     * Hands the URI to AppService as queued work through its enqueueWork.
     */
    public static void startAppService (Uri uri)
    {
        PPLog.Log ("PPAppUtils: startAppService: %s",uri);

        Intent startAppIntent = new Intent(Application.context(), AppService.class);
        startAppIntent.setData (uri);
        AppService.enqueueWork(Application.context(), startAppIntent);
    }

	/**
	 * Shorthand with no completion callbacks.
	 */
	public static void startViewController (Class<? extends ViewController> cls)
	{
		startViewController (cls, null, null);
	}

	
	/**
	 * Returns "Unspecified Version" on any exception from the lookup.
	 */
	public static String versionName()
    {
        String versionName = "Unspecified Version";
        try {
            PackageInfo pInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            // Could not get version name
        }
        return versionName;
    }

	/**
	 * The one callback serves both a fresh launch and a controller already on screen.
	 */
	public static void startViewController (Class<? extends ViewController> cls, RunnableWith<? extends ViewController>onLoadCompletion)
	{
		startViewController (cls, onLoadCompletion, onLoadCompletion);
	}
	
	/**
	 * onLoadCompletion is attached to the launcher when a new controller is started.
	 * onExistingControllerCompletion runs synchronously only when the top controller is exactly of
	 * class cls.
	 */
	public static void startViewController (final Class<? extends ViewController> cls, final RunnableWith<? extends ViewController> onLoadCompletion, final RunnableWith<? extends ViewController>onExistingControllerCompletion)
	{
		ViewController existingViewController = Application.topViewController ();
		
		if (existingViewController == null)
		{
			// With no context at all, the class is logged and the process ends with
			// System.exit(0).
			if (Application.context () != null)
			{
				ViewLauncher launcher = ViewLauncher.launcherForClass (cls);
				if (onLoadCompletion != null)
					launcher.onLoad (onLoadCompletion);
				
				startViewController (launcher);
			}
			else
			{
				PPLog.Log ("Could not present activity %s as no context was available. Terminating.", cls.toString ());
				System.exit (0);
			}
		}
		else if (ViewControllerHelper.isPresenting)
        {
            // Try again in a little bit
            Handler handler = new Handler (Looper.getMainLooper ());
            // Retries every 10 ms on the main thread while a presentation is running. Each retry
            // re-reads the top controller, so a different branch may be taken next time.
            handler.postDelayed (new Runnable() { public void run () {
                startViewController (cls, onLoadCompletion, onExistingControllerCompletion);
            }}, 10);
        }
        else if (existingViewController.getClass () != cls)
		{
			// The class test is exact, so a subclass of cls counts as different and gets a new
			// launch.
			ViewLauncher launcher = ViewLauncher.launcherForClass (cls);
			if (onLoadCompletion != null)
				launcher.onLoad (onLoadCompletion);
			startViewController (launcher);
		}
		else
		{
			if (onExistingControllerCompletion != null) {
				((RunnableWith) onExistingControllerCompletion).run (existingViewController);
			}
			// The reused controller gets viewWillAppear here, after the callback, as no new
			// activity is started for it.
			existingViewController.viewWillAppear ();
		}
	}
	
	public static void startViewController(ViewLauncher launcher)
	{
		Intent intent = getViewControllerIntent(launcher);
		startViewController(intent);
	}

	/**
	 * Prefers the top activity as the launch context; it falls back to the application context and
	 * logs the intent's extras only in that case.
	 */
	private static void startViewController(Intent intent)
	{
		Context context = Application.topActivity();
		if (context == null)
        {
            context = Application.context();
            PPLog.Log ("PPAppUtils: startViewController: context %s %s", context, intent != null? intent.getExtras() : null);
        }
		ViewControllerHelper.presentViewController(context, intent);
	}

	
}

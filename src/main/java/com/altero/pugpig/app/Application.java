/*
 * Holds process-wide state in static fields: a weakly held context, shared preferences, files
 * directory, assets, version name, the ApplicationDelegate named in the manifest, and a queue of
 * weakly referenced activities. initialise must run before most accessors, since it fills these
 * fields, installs the URL stream handler factory for the pugpig and mailto schemes, registers
 * document types and sizes cover images by device memory class. Activities add and remove
 * themselves through registerActivity and unregisterActivity, while resetActivityStack and
 * runningActivityOfType walk that queue in registration order. Device size, orientation and screen
 * size are read from the stored context's display and configuration.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Application {
    // These notification names are public and not final, so an assignment anywhere changes them
    // for every reader.
    public static String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification";
    public static String WillResignActiveNotification = "UIApplicationWillResignActiveNotification";
    public static String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
    public static String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
    public static String DidBecomeActiveNotification = "UIApplicationDidBecomeActiveNotification";
    public static String WillTerminateNotification = "UIApplicationWillTerminateNotification";

    // Keeps registration order, oldest first; weak references let finished activities be
    // collected, and cleared entries stay until unregisterActivity or resetActivityStack drops
    // them. The concurrent queue allows removal while it is being iterated.
    public final static ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<>();

    // Checked first by topActivity(); when null, the top view controller is used instead.
    public static Activity topActivity;

    static ViewController topViewController;

    static ApplicationDelegate delegate = null;

    private static boolean initialised = false;

    private static WeakReference<Context> context = null;
    private static SharedPreferences preferences = null;
    private static File filesDir = null;
    private static AssetManager assets = null;
    private static String versionName = null;
    private static int deviceWidth = 0;
    private static int deviceHeight = 0;
    private static boolean deviceSizeCached = false;

    public static boolean canOpenExternalApplications = true;

    // Matches by exact runtime class, so a subclass of an allowed class is not allowed; a null
    // activity or an empty allowed list gives false.
    private static boolean activityClassIsAllowed(Class<? extends Activity> resetActivityStackAllowedClasses[], Activity activity) {
        boolean bAllowed = false;
        if (activity != null) {
            for (Class<? extends Activity> allowedClass: resetActivityStackAllowedClasses) {
                if (allowedClass.equals(activity.getClass())) {
                    return true;
                }
            }
        }

        return bAllowed;
    }

    public static AssetManager assets() {
        return assets;
    }
    private static void cacheDeviceSize() {
        // Needs initialise to have stored a context that is still reachable; otherwise the system
        // service lookup throws.
        Display display = ((WindowManager)context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int width;
        int height;

        try {
            // Raw sizes are tried first through reflection; if those methods are absent or fail,
            // the plain display width and height are used.
            Method getRawW = Display.class.getMethod("getRawWidth");
            Method getRawH = Display.class.getMethod("getRawHeight");
            width = (Integer)getRawW.invoke(display);
            height = (Integer)getRawH.invoke(display);
        } catch (Exception ex) {
            width = display.getWidth();
            height = display.getHeight();
        }

        try {
            // getRealSize, when available, overrides whichever values were found above; if it
            // fails, those values are kept.
            Point size = new Point();
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            getRealSize.invoke(display, size);
            width = size.x;
            height = size.y;
        } catch (Exception ex) {
            // Do nothing; sticking with raw width and height values
        }

        // Normalises to portrait so width is always the shorter side: a 1920 by 1080 reading is
        // stored as width 1080, height 1920.
        if (width > height) {
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }

        deviceWidth = width;
        deviceHeight = height;
        // Computed once; later calls to deviceWidth or deviceHeight reuse these values without
        // querying the display again.
        deviceSizeCached = true;
    }
    private static Configuration configuration() {
        // Null when the weakly held context has been collected; orientation() and screenSize()
        // then return their fallback values.
        return context() != null ? context().getResources().getConfiguration() : null;
    }
    public static Context context() {
        // Throws if called before any initialise has set the reference, and returns null once the
        // context has been collected.
        return context.get();
    }
    public static ApplicationDelegate delegate() {
        return delegate;
    }
    public static int deviceHeight() {
        if (!deviceSizeCached)  {
            cacheDeviceSize();
        }

        return deviceHeight;
    }
    public static int deviceWidth() {
        if (!deviceSizeCached)  {
            cacheDeviceSize();
        }

        return deviceWidth;
    }
    public static File filesDir() {
        return filesDir;
    }
    public static int orientation() {
        Configuration configuration = Application.configuration();
        // Falls back to ORIENTATION_UNDEFINED when no configuration is available.
        return configuration != null ? configuration.orientation : Configuration.ORIENTATION_UNDEFINED;
    }

    static void initialise(Context cx, String settingsName) {
        // The guard matters because the JVM accepts only one URL stream handler factory per
        // process; a second setURLStreamHandlerFactory call throws an Error.
        if (!initialised) {
            // Register protocol handler
            URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());
            Application.registerProtocolHandler("pugpig", PugpigStreamHandler.class);
            // Email is not really a Pugpig protocol but we can intercept the call in the same way
            Application.registerProtocolHandler("mailto", PugpigStreamHandler.class);

            try
            {
                PackageManager pm = cx.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(cx.getPackageName(), 0);
                versionName = pi.versionName;
                ApplicationInfo ai = pm.getApplicationInfo(cx.getPackageName(), PackageManager.GET_META_DATA);
                // The delegate class name comes from the manifest meta-data key
                // ApplicationDelegate and is instantiated through its no-argument constructor; a
                // class that does not implement ApplicationDelegate leaves delegate null without
                // any error.
                String appDelegateClassName = ai.metaData.getString("ApplicationDelegate");
                if (appDelegateClassName == null) {
                    throw new Error("ApplicationDelegate not specified in Android manifest");
                } else {
                    Class<?> appDelegateClass = Class.forName(appDelegateClassName);
                    Object appDelegateObject = appDelegateClass.newInstance();
                    if (appDelegateObject instanceof ApplicationDelegate) {
                        delegate = (ApplicationDelegate)appDelegateObject;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Each package lookup or reflection failure becomes an unchecked Error, so a
                // misconfigured manifest stops start-up here.
                throw new Error(e);
            } catch (ClassNotFoundException e) {
                throw new Error(e);
            } catch (InstantiationException e) {
                throw new Error(e);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            }

            // The context is held weakly; initialiseFromActivity passes the application context
            // here rather than the activity.
            context = new WeakReference<>(cx);
            preferences = cx.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            filesDir = cx.getFilesDir();
            assets = cx.getAssets();

            // Register document classes
            AtomFeedDocumentType.register();
            HTMLManifestDocumentType.register();

            ActivityManager mgr = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = mgr.getMemoryClass();
            // The thresholds apply cumulatively, in order: a memory class of 64 gives a 512 by 512
            // cover limit; 100 gives 1024 by 1024 with ARGB_8888 bitmaps; 200 gives -1 by -1 and
            // keeps ARGB_8888 from the previous step. A memory class of 48 or less leaves both
            // defaults untouched.
            if (memClass > 48) {
                Document.coverImageSizeLimit = new Size(512, 512);
            }
            if (memClass > 96) {
                Document.coverImageSizeLimit = new Size(1024, 1024);
                BitmapUtils.preferredConfig = Bitmap.Config.ARGB_8888;
            }
            if (memClass > 128) {
                Document.coverImageSizeLimit = new Size(-1, -1);
            }

            // Set only after every step above succeeds, so an Error thrown earlier leaves the flag
            // false.
            initialised = true;
        }
    }
    static void initialiseFromActivity(Activity activity) {
        if (!initialised) {
            // The activity's local class name becomes the preferences file name, so that name
            // depends on which activity triggers initialisation first.
            initialise(activity.getApplicationContext(), activity.getLocalClassName());
        }
    }
    public static void initialiseInEditModeForView(View view) {
        if (!initialised) {
            // Marks the class initialised but sets only the context, so later initialise calls do
            // nothing, and delegate, preferences, filesDir and assets stay null.
            initialised = true;
            context = new WeakReference<>(view.getContext());
        }
    }
    public static void initialise(Context cx) {
        // Uses the fixed preferences name Pugpig.Application.
        initialise(cx, "Pugpig.Application");
    }
    public static void openURL(final URL url) {
        try {
            // The URL is parsed as an intent URI; clearing the component and selector below leaves
            // an implicit intent that the system resolves by action, data and category only.
            Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);

            intent.setComponent(null);
            intent.setSelector(null);
            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the stored context,
            // which need not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // When FileProvider yields a content URI, a separate VIEW intent is started with a
            // MIME type guessed from the name and a read grant; this does not prevent the
            // browsable launch below.
            Uri uri = FileProvider.externalUriForURL(url);
            
            if(null != uri) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(uri, URLConnection.guessContentTypeFromName(uri.toString()));
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context().startActivity(viewIntent);
            }

            if (canOpenExternalApplications && !URLUtils.isFileURL(url)) {
                // Only non-file URLs are handed to external apps
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // An unparsable URL or ActivityNotFoundException from either start is swallowed;
                // if the first start fails, this one is skipped.
                context().startActivity(intent);
            }
        } catch (URISyntaxException | ActivityNotFoundException e) {
            // do nothing
        }
    }
    public static SharedPreferences preferences() {
        return preferences;
    }
    public static void registerActivity(@NonNull Activity activity) {
        // Appends without checking for duplicates, so registering the same activity twice leaves
        // two entries.
        activityStack.add(new WeakReference<>(activity));
    }
    public static void registerProtocolHandler(String scheme, Class<? extends URLStreamHandler> handler) {
        PugpigStreamHandlerFactory.registerProtocolHandler(scheme, handler);
    }
    public static void resetActivityStack(Class<? extends Activity> ... resetActivityStackAllowedClasses) {
        // Finish all activities that do not match the allowed list
        final List<Activity> activitiesToClose = new ArrayList<>();
        for (final WeakReference<Activity> wr : activityStack) {
            // With no allowed classes every activity is finished; entries whose reference is
            // cleared count as not allowed and are removed as well.
            if (wr != null && !activityClassIsAllowed(resetActivityStackAllowedClasses, wr.get())) {
                activityStack.remove(wr);
                // Inserting at the front reverses registration order, so the most recently
                // registered activity is finished first: a queue of A, B, C yields C, B, A.
                activitiesToClose.add(0, wr.get());
            }
        }

        for (final Activity activity : activitiesToClose) {
            // Cleared references are dropped from the stack without finishing anything
            if (activity != null) {
                activity.finish();
            }
        }
    }
    public static Activity runningActivityOfType(Class<? extends Activity> activityClass) {
        // Return the running activity which has the specified class
        for (final WeakReference<Activity> wr : activityStack) {
            // Returns the oldest registered exact-class match, or null when none is alive.
            if (wr != null && wr.get() != null && wr.get().getClass().equals(activityClass)) {
                return wr.get();
            }
        }
        return null;
    }
    public static int screenSize() {
        Configuration configuration = Application.configuration();
        // Keeps only the size bits of screenLayout; without a configuration,
        // SCREENLAYOUT_SIZE_NORMAL is reported.
        return configuration != null ? (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) : Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    // No-op
    public static void setNetworkActivityIndicatorVisible(boolean visible) {

    }
    public static Activity topActivity() {
        // The fallback casts the controller to Activity; AppCompatViewController and
        // FragmentViewController both extend activities, so the cast holds for them. The result is
        // null when neither field is set.
        return topActivity != null ? topActivity : (Activity)topViewController;
    }
    public static ViewController topViewController() {
        return topViewController;
    }
    public static void unregisterActivity(@NonNull Activity activity) {
        for (final WeakReference<Activity> wr : activityStack) {
            if (wr != null && wr.get() != null) {
                // Matches by identity; every entry whose reference has been cleared is pruned in
                // the same pass.
                if (activity == wr.get()) {
                    activityStack.remove(wr);
                }
            } else {
                activityStack.remove(wr);
            }
        }
    }
    public static void unregisterProtocolHandler(String scheme) {
        PugpigStreamHandlerFactory.unregisterProtocolHandler(scheme);
    }
    public static String versionName() {
        // Returns "unknown" until initialise has read the package version, or when the package has
        // none.
        return versionName != null ? versionName : "unknown";
    }
}

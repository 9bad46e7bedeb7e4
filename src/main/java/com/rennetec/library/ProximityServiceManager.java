/*
 * Broadcast receiver that reacts to boot, power connect/disconnect, user-present and
 * install-referrer broadcasts. Each branch first refreshes ProximityConfig from an app-side
 * configuration class found by reflection and from stored overrides. The boot-style broadcasts
 * then start ProximityService with a "bootstrap" command if auto start is enabled. An
 * install-referrer broadcast instead hands the referrer string to InstallTracker on a new thread.
 * The context is kept in a field so that thread's runnable can reach it.
 */
package com.rennetec.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Starts the service on boot, power and user-present broadcasts, and
 * handles install referrer broadcasts.
 * 
 * This attempts to load the ProximityConfiguration class from the app through
 * reflection.
 */
public class ProximityServiceManager extends BroadcastReceiver {

    private Context context;


    /**
     * Any other action falls through both branches and does nothing beyond the optional debugger
     * wait and log.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (ProximityConfig.waitForDebugger) {
            android.os.Debug.waitForDebugger();
        }

        String action = intent.getAction();
        if (ProximityConfig.loggingEnabled) {
            Log.i("ProximitySDK", "ProximityServiceManager received action to start service " + action);
        }
        // Stored because InstallReferrerRunnable, an inner class, reads this field when it runs on
        // its own thread.
        this.context = context;


        if ("android.intent.action.BOOT_COMPLETED".equals(action) || "android.intent.action.ACTION_POWER_CONNECTED".equals(action) || "android.intent.action.ACTION_POWER_DISCONNECTED".equals(action) || "android.intent.action.USER_PRESENT".equals(action)) {
            // start the ProximityService
            final ProximityConfig config = ProximityConfig.getInstance();
            applyConfiguration(this.context, config);

            // Read after applyConfiguration, so a SERVICE_AUTO_START value found by reflection
            // decides this branch.
            if(config.isServiceAutoStart()) {
                Intent i = new Intent(context, ProximityService.class);
                i.setAction("com.smartwhere.proximity.servicecommand");
                i.putExtra("command", "bootstrap");
                context.startService(i);
                Log.i("ProximitySDK", "starting service via ProximityServiceManager");
            } else {
                Log.i("ProximitySDK", "ProximityServiceManager - SERVICE_AUTO_START disabled");
            }

        } else if (action.equals("com.android.vending.INSTALL_REFERRER")) {
            ProximityConfig proximity_config = ProximityConfig.getInstance();
            applyConfiguration(this.context, proximity_config);

            try {
                String referrer = intent.getStringExtra("referrer");
                if (ProximityConfig.loggingEnabled) {
                    Log.d("REFERRER", "ReferrerReceiver. " + referrer);
                }

                InstallReferrerRunnable mReferrerRunnable = new InstallReferrerRunnable(referrer);
                Thread myThread = new Thread(mReferrerRunnable);
                myThread.start();

            } catch (Exception e) {
                Log.d("REFERRER", "ReferrerReceiver. Exception " + e.getMessage());
                e.printStackTrace();
            }


        }

    }

    /**
     * Loads the class named by the app package plus ".ProximityConfiguration", for example
     * com.example.app.ProximityConfiguration, and copies its public SERVICE_AUTO_START into
     * config. A missing class or field is only logged and leaves config unchanged.
     */
    private void applyConfiguration(Context context, ProximityConfig config) {
        try {

            String sProximityConfigClass = context.getPackageName()+".ProximityConfiguration";
            Log.i("ProximitySDK", "Reading Proximity Configuration class "+sProximityConfigClass);

            Class<?> cProxConfig = Class.forName(sProximityConfigClass);
            Field cSERVICE_AUTO_START;

            try {
                cSERVICE_AUTO_START = cProxConfig.getField("SERVICE_AUTO_START");
                // The argument to get is ignored for a static field, so passing the Class object
                // still reads the value.
                boolean boolSERVICE_AUTO_START = (Boolean) cSERVICE_AUTO_START.get(cProxConfig);

                config.setServiceAutoStart(Boolean.valueOf(boolSERVICE_AUTO_START));
                if (ProximityConfig.loggingEnabled) {
                    Log.i("ProximitySDK", "Set ProximityConfiguration Class value SERVICE_AUTO_START to "+String.valueOf(boolSERVICE_AUTO_START));
                }
            } catch (NoSuchFieldException e) {
                if (ProximityConfig.loggingEnabled) {
                    Log.i("ProximitySDK", "No ProximityConfiguration Class value SERVICE_AUTO_START");
                }
            } catch (IllegalAccessException e) {
                if (ProximityConfig.loggingEnabled) {
                    Log.i("ProximitySDK", "No ProximityConfiguration illegal access.");
                }
                e.printStackTrace();
            }


        } catch (ClassNotFoundException e) {
            if (ProximityConfig.loggingEnabled) {
                Log.i("ProximitySDK", "No ProximityConfiguration Class found.");
            }
        } catch (IllegalArgumentException e) {
            if (ProximityConfig.loggingEnabled) {
                Log.i("ProximitySDK", "No ProximityConfiguration illegal argument.");
            }
            e.printStackTrace();
        }

        // Runs whether or not the reflection step succeeded, so stored overrides are applied after
        // the reflected value has been set.
        HashMap<String, String> overrideConfig = ConfigStore.readOverrides(context);
        if (overrideConfig != null) {
            ConfigManager cm = ConfigManager.getInstance();
            cm.applyOverrides(overrideConfig);
        }

    }




    public class InstallReferrerRunnable implements Runnable {

        private final String referrer;

        InstallReferrerRunnable(String referrer) {
            this.referrer = referrer;

        }

        public void run() {
            // Gives this new thread a Looper, so code run from here that needs one on the current
            // thread does not throw; each broadcast gets its own thread, so prepare is called once
            // per thread.
            Looper.prepare();

            if (ProximityConfig.loggingEnabled) {
                Log.i("ProximitySDK", "InstallTracking - starting.");
            }

            InstallTracker cls = new InstallTracker(context);
            cls.trackReferrer(this.referrer);
        }
    }



}

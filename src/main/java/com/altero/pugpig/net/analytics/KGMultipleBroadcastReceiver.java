/*
 * Relays a received broadcast to the other receiver classes in this app's own package that are
 * registered for the same action. onReceive asks the PackageManager which receivers match the
 * action and skips its own class. It creates each match by reflection and calls its onReceive with
 * the original context and intent. A failure with one receiver is logged, and the loop moves on to
 * the next.
 */
package com.altero.pugpig.net.analytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.altero.pugpig.util.PPLog;

import java.util.List;

public class KGMultipleBroadcastReceiver extends BroadcastReceiver {

    @SuppressLint("QueryPermissionsNeeded")
    @Override
    public void onReceive(Context context, Intent intent) {

        PPLog.Log("KGMultipleBroadcastReceiver: intent action called " + intent.getAction());
        // The query intent carries only the action and the package. The original intent, with its
        // extras, is what each relayed receiver gets.
        Intent broadcastIntent = new Intent(intent.getAction());
        broadcastIntent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryBroadcastReceivers(broadcastIntent, 0);

        for (ResolveInfo resInfo: resInfos) {

            PPLog.Log("KGMultipleBroadcastReceiver: query result class " + resInfo.activityInfo.name);

            // This receiver matches its own action too, so without this skip it would call itself
            // again and recurse.
            if (resInfo.activityInfo.name.equals(this.getClass().getName())) {
                continue;
            }

            try {
                Class broadcastClass = Class.forName(resInfo.activityInfo.name);
                BroadcastReceiver object = (BroadcastReceiver) broadcastClass.newInstance();
                object.onReceive(context, intent);
            } catch (ClassNotFoundException e) {
                PPLog.Log("KGMultipleBroadcastReceiver: " + resInfo.activityInfo.name + " class not found");
                e.printStackTrace();
            } catch (InstantiationException e) {
                PPLog.Log("KGMultipleBroadcastReceiver: Failed to instantiate " + resInfo.activityInfo.name);
                e.printStackTrace();
            } catch (ClassCastException e) {
                PPLog.Log("KGMultipleBroadcastReceiver: Failed to cast " + resInfo.activityInfo.name + " to BroadcastReceiver");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

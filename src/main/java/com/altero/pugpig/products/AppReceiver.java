package com.altero.pugpig.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.util.PPLog;

/*
    Receives status notification taps and hands the deep link (data) and the notification's extras
    on to AppService.
 */
public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PPLog.Log("AppReceiver: onReceive: %s", intent.getData());

        Intent work = new Intent(context, AppService.class);
        work.setData(intent.getData());
        if (intent.getExtras() != null) {
            work.putExtras(intent.getExtras());
        }
        AppService.enqueueWork(context, work);
    }
}

// Stand-in for Firebase's legacy FirebaseInstanceIdService (com.google.firebase.iid), which no served
// firebase-iid holds: a service that calls onTokenRefresh() each time it is started (a token refresh).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service
{
	public abstract void onTokenRefresh();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}

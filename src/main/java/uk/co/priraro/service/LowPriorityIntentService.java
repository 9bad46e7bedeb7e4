package uk.co.priraro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * An IntentService whose worker thread runs at background priority: each started intent is handed
 * to onHandleIntent on that one thread, in order, and the service stops itself when the last one
 * is done.
 */
public abstract class LowPriorityIntentService extends Service {

	private final String name;
	private Looper looper;
	private Handler handler;

	public LowPriorityIntentService(String name) {
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("LowPriorityIntentService[" + name + "]", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				onHandleIntent((Intent) msg.obj);
				stopSelf(msg.arg1);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.sendMessage(handler.obtainMessage(0, startId, 0, intent));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		looper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}

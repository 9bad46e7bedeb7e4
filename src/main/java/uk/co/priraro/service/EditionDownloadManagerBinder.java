/*
 * Starts EditionDownloadManager and binds to it in-process, keeping the service reference that
 * LocalBinder hands over while the connection is up. isDownloading and cancelDownload forward to
 * the service and do nothing before the connection callback arrives or after a disconnect.
 */
package uk.co.priraro.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class EditionDownloadManagerBinder {

	private EditionDownloadManager editionDownloadManager;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			EditionDownloadManager.LocalBinder binder = (EditionDownloadManager.LocalBinder) service;
			editionDownloadManager = binder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			editionDownloadManager = null;
		}
	};
	
	public EditionDownloadManagerBinder(){};
	
	public void initAndBind(Context context){
		init(context);
		bind(context);
	}
	
	/**
	 * Starting the service as well as binding keeps it running after unbind, until it stops
	 * itself.
	 */
	public void init(Context context){
		context.startService(new Intent(context, EditionDownloadManager.class));		
	}
	
	public void bind(Context context){
		context.bindService(new Intent(context, EditionDownloadManager.class),	serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void unbind(Context context){
		context.unbindService(serviceConnection);
	}
	
	public boolean isBinded(){
		return editionDownloadManager != null;
	}
	
	/**
	 * True only while bound and some edition is live, as shown by a non-null current issue date.
	 */
	public boolean isDownloading(){
		boolean result = false;
		if (isBinded()){
			String date = editionDownloadManager.getCurrentDownloadingIssueDate();
			result = date != null;
		}
		return result;
	}
	
	public void cancelDownload(){
		if(editionDownloadManager != null){
			editionDownloadManager.cancelDownloadOfCurrentIssue();
		}
	}
}

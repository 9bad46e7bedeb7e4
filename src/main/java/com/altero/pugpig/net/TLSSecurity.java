/*
 * Keeps one process-wide holder for the SSL socket factory and hostname verifier used by network
 * code. It makes sure the Google Play Services security provider is updated before the socket
 * factory is handed out or replaced. The update check runs lazily from the socket factory
 * accessors rather than the constructor, so it waits until an application context exists.
 */
package com.altero.pugpig.net;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Log;

import com.google.android.gms.security.ProviderInstaller;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class TLSSecurity {

	private static TLSSecurity StaticSharedManager;
	
	/**
	 * Set before the install attempt, so a failing or throwing install is not retried; it stays
	 * false while no context exists, so a later call tries again.
	 */
	private boolean checkedSecurity = false;
	
	private TLSSecurity() { }
	
	public static TLSSecurity sharedManager() {
		if (StaticSharedManager == null) {
			StaticSharedManager = new TLSSecurity();
		}
		return StaticSharedManager;
	}
	
	void checkSecurity() {
		if (checkedSecurity == false) {
			if (Application.context() != null) {
				checkedSecurity = true;
				
				try {
					GoogleApiAvailability api = GoogleApiAvailability.getInstance();
					int errorCode = api.isGooglePlayServicesAvailable(Application.context());
					// Update-required and updating statuses still let installIfNeeded run; any
					// other status only logs the code.
					if (errorCode == ConnectionResult.SUCCESS || 
							errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
							errorCode == ConnectionResult.SERVICE_UPDATING) {
						ProviderInstaller.installIfNeeded(Application.context());
						
						Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: done: %s", errorCode);
					}
					else {
						Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: unavailable: %s", errorCode);
					}
				}
				catch (Throwable ex) {
					Log.log("TLSSecurity: checkSecurity: ERROR: %s", ex.getLocalizedMessage());
				}
			}
			else {
				Log.log("TLSSecurity: No context available!");
			}
		}
	}
	
	//----------------------------------------------------------------
	
	HostnameVerifier getHostnameVerifier() {
		// Unlike the socket factory accessors, this does not trigger the security check.
		return hostnameVerifier;
	}
	
	SSLSocketFactory getSSLSocketFactory() {
		checkSecurity();
		return sslSocketFactory;
	}
	
	void setHostnameVerifier(HostnameVerifier newHostnameVerifier) {
		hostnameVerifier = newHostnameVerifier;
	}
	
	void setSSLSocketFactory(SSLSocketFactory newSSLSocketFactory) {
		checkSecurity();
		sslSocketFactory = newSSLSocketFactory;
	}
	
	//----------------------------------------------------------------
	
	private SSLSocketFactory sslSocketFactory = null;
	
	private HostnameVerifier hostnameVerifier = null;

}

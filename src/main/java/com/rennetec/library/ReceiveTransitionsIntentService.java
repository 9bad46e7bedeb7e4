/*
 * Receives geofencing events from Google Play services and forwards them to ProximityService. An
 * event carrying an error is logged and dropped. For enter, exit and dwell transitions, each
 * triggering geofence starts ProximityService once with action "geofence-transition" and extras
 * "id" and "transition". Other transition types are only logged.
 */
package com.rennetec.library;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rennetec.library.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * This class listens for geofence events from the google play geofencing service
 * It then sends the event to the Proximity Service process to report to the Proximity SDK
 */
public class ReceiveTransitionsIntentService extends IntentService{

	public ReceiveTransitionsIntentService() {
	    super("ReceiveTransitionsIntentService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		
	    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
	    
	    // Errors stop handling before the transition or geofence list is read.
	    if (geofencingEvent.hasError()) {
	        int errorCode = geofencingEvent.getErrorCode();
	        String errorMessage = TransitionFormatter.getErrorString(errorCode);
	        if (ProximityConfig.loggingEnabled) {
	        	Log.e("ProximitySDK", errorMessage);	
	        }
	        return;
	    }	    
	    int transitionType = geofencingEvent.getGeofenceTransition();
	    
	    
	    // Only these three transition types are forwarded; any other value goes to the logging
	    // branch below.
	    if (
	    		(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) || 
	    		(transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) ||
	    		(transitionType == Geofence.GEOFENCE_TRANSITION_DWELL)
	    			) {
	    	
		    List <Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();
		           
			Context context = getApplicationContext();
		    
		    for (int i = 0; i < geofenceList.size(); i++) {
		    	String geofenceId = geofenceList.get(i).getRequestId();

		    	if (ProximityConfig.loggingEnabled) {
		    		Log.i("ProximitySDK", "(geofence-transition) received geofence event id="+geofenceId);
		    	}
		    	
		    	// One service start per geofence: an event with three triggering geofences sends
		    	// three intents that share the same transition type.
		    	Intent sIntent = new Intent(this, ProximityService.class);
		    	sIntent.setAction("geofence-transition");
		    	
		    	Bundle extras = new Bundle();
		    	extras.putString("id", geofenceId);
		    	extras.putInt("transition", transitionType);
		    	sIntent.putExtras(extras);
		    	
		        context.startService(sIntent);		    	
		    }


		    if (ProximityConfig.loggingEnabled) {
		    	Log.d("ProximitySDK", "(geofence-transition) Received transition type: " + String.valueOf(transitionType));
		    }
	    } else {
	        // An invalid transition was reported
	    	if (ProximityConfig.loggingEnabled) {
	    		Log.d("ProximitySDK", "(geofence-transition) Received invalid geofence transition type of "+String.valueOf(transitionType));
	    	}
	    }

	}
	

	
}

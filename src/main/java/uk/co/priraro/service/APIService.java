/*
 * Runs a chained account check by sending intents to other services and getting the replies back
 * through ResultReceiver fields. getApplicationToken starts the chain. On success the token and
 * timestamp are stored, and getAuthorized sends a login request whose reply reports subscriber or
 * non-subscriber status to the attached Callback. getUserDetails requests user details, and its
 * reply stores an access level in preferences. Bound clients reach the instance through
 * LocalBinder and must call attachCallback before starting the chain, since the status and failure
 * replies call the callback without a null check.
 */
package uk.co.priraro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.mutualmobile.androidshared.utils.MMLogger;

import org.json.JSONException;

import uk.co.priraro.api.Intents;
import uk.co.priraro.billing.Purchase;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.SubscriberTypeEnum;

public class APIService extends Service {

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set only through attachCallback, and read by the token and login receivers whenever they
	 * report a result.
	 */
	Callback callback;

	// Callback that acts on the results returned by the services.
	public interface Callback {

		void isSubscriber();

		void isNonSubsriber();

		void onFailure(long lastSynchronizedAt);
	}

	// Class used for the client Binder.
	public class LocalBinder extends Binder {

		public APIService getService() {
			// Return this instance of APIService so clients can call public
			// methods
			return APIService.this;
		}
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void attachCallback( final Callback cb ) {
		callback = cb;
	}

	/**
	 * Retrieves application token from the service.
	 */
	public void getApplicationToken() {

		MMLogger.logInfo( "TheEconomist", "Getting application token" );

		// The same fixed value is passed as the udid on every token request.
		String udid = "7823457812";

		Intent applicationToken = Intents.getApplicationToken( getApplicationContext(), udid );
		// The receiver travels as the "callback" extra, so the token reply comes back into
		// applicationReceiver.
		applicationToken.putExtra( "callback", applicationReceiver );
		startService( applicationToken );
	}

	/**
	 * ResultReceiver to receive the application token from the service.
	 */
	private ResultReceiver applicationReceiver = new ResultReceiver( new Handler() ) {

		@Override
		protected void onReceiveResult( int resultCode, Bundle resultData ) {

			MMLogger.logInfo( "TheEconomist", "received application token from actor, result code: " + resultCode );

			// This runs before the result code is checked, so user details are requested after
			// every token reply, failures included.
			getUserDetails();

			switch ( resultCode ) {

				// Code 0 counts as success; any other code reports failure with the last stored
				// subscriber sync value.
				case 0:

					PreferenceUtil.setToken( getApplicationContext(), resultData.getString( "token" ) );
					PreferenceUtil.setTimestamp( getApplicationContext(),
							resultData.getLong( "timestamp" ) );

					// Authorization is only attempted after a successful token reply.
					getAuthorized();

					if ( Log.infoLoggingEnabled() ) {
						Log.i( "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX" );
						Log.i( "application token received" );
						Log.i( "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX" );
					}

					break;

				default:
					callback.onFailure( PreferenceUtil.getSubscriberSync( getApplicationContext() ) );
					break;
			}

			super.onReceiveResult( resultCode, resultData );
		}
	};

	/**
	 * ResultReceiver to receive the authorized status from the service.
	 */
	private ResultReceiver loginReceiver = new ResultReceiver( new Handler() ) {

		@Override
		protected void onReceiveResult( int resultCode, Bundle resultData ) {

			switch ( resultCode ) {

				// Code 1 is a completed check, and the sync is marked before the status callbacks;
				// later failures read it back through getSubscriberSync.
				case 1:
					PreferenceUtil.setSubscriberSync( getApplicationContext() );

					String response = resultData.getString( "response" );
					// A response other than "true" or "false" fires neither callback but still
					// goes on to request user details.
					if ( response.equalsIgnoreCase( "true" ) ) {
						callback.isSubscriber();
					}
					else if ( response.equalsIgnoreCase( "false" ) ) {
						callback.isNonSubsriber();
					}
					getUserDetails();
					break;

				// Codes 0 and 2 both report failure, while any other code is only logged.
				case 0:
				case 2:
					callback.onFailure( PreferenceUtil.getSubscriberSync( getApplicationContext() ) );
					break;

				default:
					Log.e( "can not check login status" );
					break;
			}

			super.onReceiveResult( resultCode, resultData );
		}
	};

	private void getAuthorized() {

		String purchasePayload = PreferenceUtil.getGoogleSubscriptionPayLoad( getApplicationContext() );

		// Nothing is sent and no callback fires unless the user is logged in or a non-empty
		// purchase payload is stored.
		if ( isRegisteredUser()
				|| ( purchasePayload != null && !purchasePayload.equalsIgnoreCase( "" ) ) ) {
			String username = PreferenceUtil.getEmail( getApplicationContext() );
			String password = PreferenceUtil.getPassword( getApplicationContext() );
			// The token stays empty when there is no payload or the payload fails to parse, and it
			// is sent empty in that case.
			String token = "";
			if ( purchasePayload != null && !purchasePayload.equalsIgnoreCase( "" ) ) {

				try {
					Purchase purchase = new Purchase( "subs", purchasePayload, "" );
					// The order id of the stored purchase is used as the token.
					token = purchase.getOrderId();
				}
				catch ( JSONException e ) {
					MMLogger.logError( this.getClass().getSimpleName(), "JSON Parsing of sub payload failed", e );
				}

			}

			// The login reply is routed to loginReceiver.
			Intent authorized = Intents.getAuthorized( getApplicationContext(), username, password, token,
					false, loginReceiver );
			startService( authorized );
		}
	}

	private boolean isRegisteredUser() {
		return PreferenceUtil.isLoggedIn( this );
	}

	private ResultReceiver subscriberReceiver = new ResultReceiver( new Handler() ) {

		@Override
		protected void onReceiveResult( int resultCode, Bundle resultData ) {
			MMLogger.logInfo( " response ", " APIService subscriberReceiver resultCode = " + resultCode );
			MMLogger.logInfo( " response ", " APIService subscriberReceiver resultData = " + resultData );
			// 0 keeps the stored access level, 1 stores the reply's "access_level", and 2 resets
			// to the free no-access level.
			switch ( resultCode ) {

				case 0:
					// Nothing to update
					break;
				case 1:
					PreferenceUtil.setSubscriptionAccessLevel( getApplicationContext(),
							resultData.getInt( "access_level" ) );
					break;
				case 2:
					PreferenceUtil.setSubscriptionAccessLevel( getApplicationContext(),
							SubscriberTypeEnum.NO_ACCESS_FREE.getAccessLevel() );
					break;
				default:
					Log.e( "can not check subscriber type" );
					break;
			}
			super.onReceiveResult( resultCode, resultData );
		}
	};

	private void getUserDetails() {

		// The request is sent only when a stored user value is non-empty.
		if ( !PreferenceUtil.getUser( getApplicationContext() ).equalsIgnoreCase( "" ) ) {

			MMLogger.logInfo( "TheEconomist", "Getting UserDetails" );

			Intent userDetails = Intents.getUserDetails( getApplicationContext(), subscriberReceiver );
			getApplicationContext().startService( userDetails );
		}
	}

}

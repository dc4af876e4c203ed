/*
 * Wraps a Google Play services location client so the app can take one GPS fix and turn it into a
 * street address. The constructor builds a high-accuracy request and a client that reports back to
 * this object, and stores itself in the static instance. After connect(),
 * startGeoLocationUpdates(true) asks for updates. The first fix in onLocationChanged sets the
 * coordinate flag, cancels updates and geocodes the point on a background task. That task stores
 * the first Address and then raises the location flag. Callers poll the two flags, read the Get*
 * accessors, and reset the flags before asking again.
 */
package org.calranor.geea.spark2;

import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ubisoft.drawrace3.SparkActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Geolocation implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Listener object passed to the fused API inside the UI-thread runnables, so the same object
	 * is both registered and removed.
	 */
	private static Geolocation instance = null;
	private AtomicBoolean mUpdatesRequested = null;
	private AtomicBoolean mLocationCoordsUpdated = null;
	private AtomicBoolean mLocationUpdated = null;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	private Address mCurrentAddress;
	
	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 1000 × 5 gives the 5000 ms normal update interval.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
			MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	public static final int FAST_CEILING_IN_SECONDS = 1;
	/**
	 * 1000 × 1 gives 1000 ms, the fastest rate at which updates are accepted.
	 */
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
			MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;
			
	/**
	 * Request code passed with the resolution intent, so its result can be recognised when it
	 * returns to the activity.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	
	public Geolocation() { initGeoLocation(); }
	private void initGeoLocation()
	{
		mLocationRequest = LocationRequest.create();
		
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
		
		mUpdatesRequested = new AtomicBoolean(false);
		mLocationCoordsUpdated = new AtomicBoolean(false);
		mLocationUpdated = new AtomicBoolean(false);
		mCurrentAddress = null;
        
        mGoogleApiClient = new GoogleApiClient.Builder(SparkActivity.thiz)
						   .addApi(LocationServices.API)
						   .addConnectionCallbacks(this)
						   .addOnConnectionFailedListener(this).build();
		
		// Set last, after the client exists, because the update runnables use this as the
		// listener.
		instance = this;						   
	}
	
	public void connect()
	{
		mGoogleApiClient.connect();
	}
	
	public void disconnect()
	{
		mGoogleApiClient.disconnect();
	}
	
	public void startGeoLocationUpdates(boolean startRequest)
	{
		// The flag outlives the call: if the client is not yet connected, onConnected reads it and
		// issues the request later.
		mUpdatesRequested.set(startRequest);
		if (mUpdatesRequested.get()) {
			startPeriodicUpdates();
		} else {
			stopPeriodicUpdates();
		}
	}

	private void startPeriodicUpdates()
	{
		// Registration runs on the UI thread and is skipped while disconnected; a pending request
		// is replayed from onConnected.
		SparkActivity.thiz.runOnUiThread(new Runnable() {
			public void run() {
			if (mGoogleApiClient.isConnected()) { 
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
														mLocationRequest,
														instance);
			}
			} 
       });
	}

	private void stopPeriodicUpdates()
	{
		SparkActivity.thiz.runOnUiThread(new Runnable() {
			public void run() {
			if (mGoogleApiClient.isConnected()) { 
				// Removes the listener registered in startPeriodicUpdates; nothing happens while
				// disconnected.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, instance);
			}
			} 
       });
	}

	/**
	 * Checks only that Play services is installed and usable on the device, not that the client is
	 * connected.
	 */
	private boolean servicesConnected() 
	{		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SparkActivity.thiz);

		if (ConnectionResult.SUCCESS == resultCode) 
		{
			Log.d("Spark2", "Google Play services is available");
			return true;
		} 
		else 
		{
			Log.d("Spark2", "Google Play services is not available");
			return false;
		}
	}

	private void getAddress(Location location) 
	{
		// Geocoder.isPresent exists from API 9 on, so the version test short-circuits before it is
		// called on older systems.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
			!Geocoder.isPresent()) 
		{
			Log.i("Spark2", "Cannot get address. No geocoder available.");
			return;
		}

		// If Google Play Services is available
		if (servicesConnected()) 
		{
			(new GetAddressTask(SparkActivity.thiz)).execute(location);
		}
	}
	
	public String GetCountry() 
	{
		// Each accessor returns "not_found" until a geocode has stored an address; Address fields
		// may still be null when one is stored.
		return mCurrentAddress != null ? mCurrentAddress.getCountryName() : "not_found";
	}
	public String GetCountryCode() 
	{
		return mCurrentAddress != null ? mCurrentAddress.getCountryCode() : "not_found";
	}
	public String GetState() 
	{
		return mCurrentAddress != null ? mCurrentAddress.getAdminArea() : "not_found";
	}
	public String GetCity() 
	{
		return mCurrentAddress != null ? mCurrentAddress.getLocality() : "not_found";
	}
	public String GetStreet() 
	{
		return mCurrentAddress != null ? mCurrentAddress.getThoroughfare() : "not_found";
	}
	public int GetPostalCode() 
	{
		try
		{
			// Parses a numeric code such as "75001" to 75001, drops leading zeros ("01234" becomes
			// 1234), and returns 0 for a null or non-numeric code.
			return mCurrentAddress != null && mCurrentAddress.getPostalCode() != null ? Integer.parseInt(mCurrentAddress.getPostalCode()) : 0;
		}
		catch (NumberFormatException e) // Non-numeric postal codes
		{
			return 0;
		}
	}

	/**
	 * Runs the geocoder off the UI thread and writes its result into the enclosing object's
	 * mCurrentAddress.
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, String> 
	{

		private Context mLocalContext;
		
		public GetAddressTask(Context context) 
		{
			super();
			mLocalContext = context;
		}

		@Override
		protected String doInBackground(Location... params) 
		{
			// The default locale sets the language of the returned place names.
			Geocoder geocoder =	new Geocoder(mLocalContext, Locale.getDefault());

			// Get the current location from the input parameter list
			Location loc = params[0];

			// Create a list to contain the result address
			List<Address> addresses = null;

			// Try to get an address for the current location. Catch IO or network problems.
			try 
			{
				// Asks for at most one address for the fix.
				addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

			} 
			catch (IOException e1) 
			{
				Log.e("Spark2", "IO Exception in Geocoder.getFromLocation()");
				e1.printStackTrace();
				// On any failure mCurrentAddress keeps its previous value.
				return "exception";
			} 
			catch (IllegalArgumentException e2) // Catch incorrect latitude or longitude values
			{
				String errorString = "Illegal arguments: " +
					                 "Latitude " + loc.getLatitude() +
					                 " Longitude " + loc.getLongitude();
					                 
				Log.e("Spark2", errorString);
				e2.printStackTrace();
				return "exception";
			}
			catch (Exception e) // Other exceptions
			{
				Log.e("Spark2", "Exception in Geocoder.getFromLocation()");
				e.printStackTrace();
				return "exception";
			}

			// Parses address
			if (addresses != null && addresses.size() > 0) 
			{
				// Only the first (and only requested) match is kept.
				mCurrentAddress = addresses.get(0);
				
				return "found";
			} 
			else 
			{
				return "not_found";
			}
		}
		
		@Override
		protected void onPostExecute(String address) 
		{
			// Runs on the UI thread and ignores the result string, so the flag is raised after a
			// failure or an empty result too; callers see "not_found" from the accessors in those
			// cases.
			mLocationUpdated.set(true);
		}
	}
	
	public void ResetLocationCoordsUpdatedState()
	{
		mLocationCoordsUpdated.set(false);
	}
	/**
	 * Also clears the stored address, so the accessors return "not_found" until the next geocode.
	 * Neither reset restarts updates; startGeoLocationUpdates(true) must be called again.
	 */
	public void ResetLocationUpdatedState()
	{
		mLocationUpdated.set(false);
		mCurrentAddress = null;
	}
	public boolean getLocationUpdateStatus() { return mLocationUpdated.get(); }
	public boolean getLocationCoordsUpdateStatus() { return mLocationCoordsUpdated.get(); }
	/**
	 * Reads the fused provider's last known fix directly, independent of the flags; returns {0.0,
	 * 0.0} when there is none.
	 */
	public double[] getLatLng()
	{
		Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (location != null){
			return new double[]{location.getLatitude(), location.getLongitude()};
		}
		return new double[]{0.0,0.0};
	}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		// Replays an update request made before the connection completed.
		if (mUpdatesRequested.get()) 
		{
			startGeoLocationUpdates(true);
		}			
	}

	@Override
	public void onConnectionSuspended(int cause) 
	{
		String strCause = "UNKNOWN_CAUSE";
		if(cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED){
			strCause = "CAUSE_SERVICE_DISCONNECTED";
		}
		else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST){
			strCause = "CAUSE_NETWORK_LOST";
		}
		Log.d("Spark2", "onConnectionSuspended: " + strCause);
	}

	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		// When a resolution is offered, its UI is launched on the activity; otherwise only the
		// error code is logged.
		if (connectionResult.hasResolution()) 
		{
            try 
            {
                connectionResult.startResolutionForResult(
                		SparkActivity.thiz,
                		CONNECTION_FAILURE_RESOLUTION_REQUEST
                );
            } 
            catch (IntentSender.SendIntentException e) 
            {
                // Log the error
                e.printStackTrace();
            }
		}
		else 
		{
			Log.d("Spark2", "onConnectionFailed " + connectionResult.getErrorCode());
		}
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		// One fix per request: the flag is set, the request flag is cleared, the listener is
		// removed, and then the point is geocoded.
		mLocationCoordsUpdated.set(true);
		startGeoLocationUpdates(false);
		
		getAddress(location);
	}
}

package org.calranor.geea.spark2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.tune.Tune;
import com.ubisoft.drawrace3.SparkActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HasOffersTracking
{		
	private String mAdvertiserId = null;
	
    private String mConversionKey = null;
	
	//Event Values used to track In-App Event values
	private Map<String,Object> eventValues = null;
	
	/**
	 * Must run before createEvent, because AppsFlyer tracking is started here.
	 */
	@SuppressLint("InlinedApi")
	public void init(
		String advertiserId,
		String conversionKey)
	{
		android.util.Log.i("Spark2", "[HasOffers][Java] Init called");
		mAdvertiserId = advertiserId;
		mConversionKey = conversionKey;
		
		//Start AppsFlyer tracking
		AppsFlyerLib.getInstance().startTracking(SparkActivity.thiz.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

		//Start the tracker whose responses reach HasOffersMATResponse
		Tune tune = Tune.init(SparkActivity.thiz.getApplicationContext(), advertiserId, conversionKey);
		tune.setListener(new HasOffersMATResponse());
		tune.measureSession();
		
		//Initiate thread for ad id
		new Thread(new Runnable() 
		{
			// Runs off the main thread, where the advertising ID lookup is not allowed. On any
			// caught failure, including a null Info, the ID callback never fires.
			public void run() 
			{
				AdvertisingIdClient.Info adInfo = null;
				try
				{
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SparkActivity.thiz.getApplicationContext());
					HasOfferJava.onGoogleAdvertisingIdReceived(adInfo.getId());
				}
				catch (IOException e) { }
				catch (GooglePlayServicesNotAvailableException e) { }
				catch (GooglePlayServicesRepairableException e) { }
				catch (NullPointerException e) { }
			}
		}).start();

		if(ContextCompat.checkSelfPermission(SparkActivity.thiz, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			final TelephonyManager _tm = (TelephonyManager) SparkActivity.thiz.getSystemService(Context.TELEPHONY_SERVICE);
			_tm.getDeviceId();
		}
		else{
			android.util.Log.w("Spark2", "[HasOffers][Java] Initialized without device ID.");
		}

		WifiManager _wifimanager=null;
		try {
			_wifimanager = (WifiManager) SparkActivity.thiz.getSystemService(Context.WIFI_SERVICE);}
		catch (NullPointerException e) {}

		eventValues = new HashMap<String,Object>();
		
		// Called before the advertising ID thread finishes, so the two callbacks can arrive in
		// either order.
		HasOfferJava.onInitFinish();
	}

	public void createEvent(
		String eventName,
		String eventID,
		String fbPlacementId,
		String twitterPlacementId,
		String googleDFPUnitId,
		float latVal,
		float longVal,
		String action,
		String receiptData,
		String signature,
		String revenueAmount,
		String currencyCode,
		String productId,
		float level,
		float score,
		float success,
		String orderId,
		String publicKey)
	{
		Context context = SparkActivity.thiz.getApplicationContext();
		//---------------------------------
		//1.Find if event has a price
		//2. If so: handle it with appsFlyer in-app/real money
		//else appsFlyer event
		//---------------------------------
		if(currencyCode != null && action != null){
			receiptData = (receiptData == null) ? "" : receiptData;
			signature = (signature == null) ? "" : signature;
			// Starts a validator listener to assert a good purchase
			AppsFlyerLib.getInstance().registerValidatorListener(
				SparkActivity.thiz, new AppsFlyerInAppPurchaseValidatorListener() {
					@Override
					public void onValidateInApp() { }
					@Override
					public void onValidateInAppFailure(String errorMsg) { } }
				);
			// Validate and track the purchase sent
			AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(
				context,
				publicKey,
				signature,
				receiptData,
				revenueAmount,
				currencyCode,
				null);
		}
		else{
			//-------------	
			//AF event values, a new map for each event so that none carries an earlier one's keys
			//-------------
			eventValues = new HashMap<String,Object>();
			if(level != 0.0f ){
				eventValues.put("af_level", level);
				eventValues.put("af_score", score);
			}
			else if(success != 0.0f){
				orderId = (orderId == null) ? "" : orderId;
				eventValues.put("af_success", success);
				eventValues.put("af_content_id", orderId);
			}
			
			// Log event to AF external server
			AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues);
		}	
	}
};

/*
 * Static bridge between native code and a single HasOffersTracking. onCreate must run before
 * InitHasOffers or HasOffersCreateEvent, because both forward to the object it creates. The two
 * native methods are callbacks into native code for init completion and the advertising ID.
 */
package org.calranor.geea.spark2;

import com.ubisoft.drawrace3.R;
import com.ubisoft.drawrace3.SparkActivity;

public class HasOfferJava
{
	private static HasOffersTracking mHasOffersTracking = null;
	
	//Event when the activity is seen as created by the OS
	public static void onCreate()
	{
		if(mHasOffersTracking == null){
			mHasOffersTracking = new HasOffersTracking();
		}
	}

	public static void InitHasOffers(String advertiserId, String conversionKey)
	{
		// If either key is null or empty, both are replaced with the string resources, so a
		// half-filled pair is never mixed with the defaults.
		if(advertiserId == null || conversionKey == null 
			|| advertiserId.equals("") || conversionKey.equals(""))
		{
			// If init parameters are incomplete, use the API keys in strings.xml
			advertiserId = SparkActivity.thiz.getString(R.string.hasOffersAdvertiserKey);
			conversionKey = SparkActivity.thiz.getString(R.string.hasOffersConversionKey);
		}

		mHasOffersTracking.init(advertiserId, conversionKey);
	}
	
	public static void HasOffersCreateEvent(String eventName, String eventID, String fbPlacementId, String twitterPlacementId, String googleDFPUnitId,
		float latVal, float longVal, String action, String receiptData, String signature,
		String revenueAmount, String currencyCode, String productId, float level, float score, 
		float success,  String orderId, String publicKey)
	{
		// Forwards every argument unchanged; the tracker decides between purchase and plain event.
		mHasOffersTracking.createEvent(eventName, eventID, fbPlacementId, twitterPlacementId, googleDFPUnitId,
			latVal, longVal, action, receiptData, signature, revenueAmount, currencyCode, productId, level, score, success, orderId, publicKey);
	}

	/**
	 * Implemented in native code; it can be called from init and from the response listener.
	 */
	public static native void onInitFinish();
	public static native void onGoogleAdvertisingIdReceived(String googleAdId);
};

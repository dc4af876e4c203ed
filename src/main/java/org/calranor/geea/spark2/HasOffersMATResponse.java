/*
 * Receives tracker server responses and tells native code when initialisation has gone through,
 * judging only by the text of the JSON payloads.
 */
package org.calranor.geea.spark2;

import com.tune.TuneListener;

import org.json.JSONObject;

public class HasOffersMATResponse implements TuneListener {
	@Override
	public void didSucceedWithData(JSONObject data)
	{
		android.util.Log.i("Spark2", String.format("[HasOffers] AppTrackerSuccess : %s", data.toString()));
		// Any success payload whose text contains "open" counts as a finished init.
		if(data.toString().contains("open")){
			HasOfferJava.onInitFinish();
		}
	}

	@Override
	public void didFailWithError(JSONObject error) 
	{
		if(error != null)
		{
			// If the server reports a duplicate "open" request, the SDK is already initialized
			android.util.Log.i("Spark2", String.format("[HasOffers] AppTrackerError : %s", error.toString()));
			// A duplicate-request error for an "open" call also counts, since it means the session
			// was already recorded.
			if(error.toString().contains("open") && error.toString().contains("Duplicate request detected.")){
				HasOfferJava.onInitFinish();
			}
		}
	}
	@Override
	public void enqueuedRequest(String url, JSONObject postData) {}
	@Override
	public void enqueuedActionWithRefId(String refId) { }
}

// Stand-in for the ad-tracking service's client (com.tune, not served): it keeps the listener and
// answers a session request as the service accepts it, handing the listener the request it made.
package com.tune;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tune {
    private final String advertiserId;
    private TuneListener listener;

    private Tune(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public static Tune init(Context context, String advertiserId, String conversionKey) {
        return new Tune(advertiserId);
    }

    public void setListener(TuneListener listener) {
        this.listener = listener;
    }

    public void measureSession() {
        Map<String, String> request = new HashMap<>();
        request.put("action", "open");
        request.put("advertiser_id", advertiserId);
        if (listener != null) {
            listener.didSucceedWithData(new JSONObject(request));
        }
    }
}

// Stand-in for the tracking service's listener interface (not served): told of the service's
// answers to the requests it sends.
package com.tune;

import org.json.JSONObject;

public interface TuneListener {
    void enqueuedActionWithRefId(String refId);

    void enqueuedRequest(String url, JSONObject postData);

    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}

// Stand-in for Google Cloud Messaging (not served): reads the message type that a received
// message's intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance = null;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * A regular message gives null here, where Play services returns MESSAGE_TYPE_MESSAGE.
     */
    public String getMessageType(Intent intent) {
        return intent.getStringExtra("message_type");
    }
}

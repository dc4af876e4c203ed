// Stand-in for Google Play services' location API: how often and how precisely to locate.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Starts at 0, unlike the Play services default, PRIORITY_BALANCED_POWER_ACCURACY.
     */
    int priority;
    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    // LocationManager takes no fastest interval: positions come at the request's interval
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}

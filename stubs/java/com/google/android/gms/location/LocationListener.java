// Stand-in for Google Play services' location API: told of each new position.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

/*
 * Replaces Geocoder in tests, answering every lookup from one static list. A test fills the list
 * before a fix and empties it between tests.
 */
package org.calranor.geea.spark2;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test geocoder (set in robolectric.properties): answers every lookup with the addresses a test
 * puts here, as Robolectric's own geocoder can only be given them through an instance that
 * Geolocation creates itself.
 */
@Implements(Geocoder.class)
public class AddressBook {
    public static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Takes at most maxResults entries from the front: three stored addresses with maxResults
        // 1 give the first; an empty list gives an empty result.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }
}

/*
 * Checks the location side of DeviceJava, with location permission granted and lookups answered by
 * AddressBook. A fix requested while the activity is stopped goes out once it restarts. A single
 * fix ends the updates and stores the coordinates, and a later address lookup fills the address
 * fields until the reset calls clear them. The error paths cover a fix with no address, a postal
 * code that is not a number, and connection failures with and without a resolution.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.ubisoft.drawrace3.SparkStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private LocationManager locationManager;

    @Before
    public void start() throws Exception {
        // The address list is static, so it is emptied before every test.
        AddressBook.addresses.clear();
        // Granted before launch so the bridge can register for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = SparkStart.launch(null, null);
        activity = controller.get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void aFixIsLookedUpOnceAndResetClearsIt() throws Exception {
        // asked while the client is not connected: onConnected issues the request
        controller.pause().stop();
        DeviceJava.StartGeoLocationUpdates(true);
        // No listener exists while stopped; after start and resume, draining the looper lets the
        // request go out.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        AddressBook.addresses.add(address("France", "FR", "Ile-de-France", "Paris", "Rue de Rivoli", "75001"));
        fix(48.86, 2.34);
        assertTrue(DeviceJava.GetLocationCoordsUpdateStatus());
        // One fix is enough: the listener is removed once it arrives.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        assertArrayEquals(new double[] {48.86, 2.34}, DeviceJava.GetLatLng(), 1e-9);
        // The address lookup finishes after the coordinates are stored, so the test waits for it
        // separately.
        awaitLookup();
        assertEquals("France", DeviceJava.GetCountry());
        assertEquals("FR", DeviceJava.GetCountryCode());
        assertEquals("Ile-de-France", DeviceJava.GetState());
        assertEquals("Paris", DeviceJava.GetCity());
        assertEquals("Rue de Rivoli", DeviceJava.GetStreet());
        assertEquals(75001, DeviceJava.GetPostalCode());

        // Each reset clears its own status. After both, the text fields read "not_found" and the
        // postal code 0.
        DeviceJava.ResetLocationCoordsUpdatedState();
        DeviceJava.ResetLocationUpdatedState();
        assertFalse(DeviceJava.GetLocationCoordsUpdateStatus());
        assertFalse(DeviceJava.GetLocationUpdateStatus());
        assertEquals("not_found", DeviceJava.GetCountry());
        assertEquals("not_found", DeviceJava.GetCity());
        assertEquals(0, DeviceJava.GetPostalCode());
    }

    @Test
    public void errorPaths() throws Exception {
        // Before any fix the coordinates read 0, 0.
        assertArrayEquals(new double[] {0, 0}, DeviceJava.GetLatLng(), 0);

        // no address for the fix: the lookup still finishes
        DeviceJava.StartGeoLocationUpdates(true);
        fix(10, 20);
        // An empty address book still ends the lookup, and the country stays "not_found".
        awaitLookup();
        assertEquals("not_found", DeviceJava.GetCountry());

        // Clearing the status first makes awaitLookup wait for the new lookup instead of returning
        // on the earlier one.
        DeviceJava.ResetLocationUpdatedState();
        AddressBook.addresses.add(address("United Kingdom", "GB", "England", "London", "Whitehall", "SW1A 2AA"));
        DeviceJava.StartGeoLocationUpdates(true);
        fix(51.5, -0.12);
        awaitLookup();
        assertEquals("London", DeviceJava.GetCity());
        // "SW1A 2AA" is not a number, so the postal code reads 0 while the city is filled.
        assertEquals(0, DeviceJava.GetPostalCode());

        // a connection failure opens its resolution, or is logged without one
        Geolocation geolocation = new Geolocation();
        // The Geolocation is built directly. A failure carrying a PendingIntent must start it with
        // CONNECTION_FAILURE_RESOLUTION_REQUEST; one without a PendingIntent is only logged with
        // its code.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        geolocation.onConnectionFailed(new ConnectionResult(4, resolution));
        assertEquals(Geolocation.CONNECTION_FAILURE_RESOLUTION_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        geolocation.onConnectionFailed(new ConnectionResult(7, null));
        assertTrue(ShadowLog.getLogsForTag("Spark2").stream().anyMatch(l -> l.msg.equals("onConnectionFailed 7")));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to registered listeners; the looper drain runs their callbacks.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitLookup() throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, before failing.
        for (int i = 0; i < 200 && !DeviceJava.GetLocationUpdateStatus(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(DeviceJava.GetLocationUpdateStatus());
    }

    private static Address address(String country, String code, String state, String city, String street, String postal) {
        // The admin area is read as the state, the locality as the city and the thoroughfare as
        // the street, matching the getters checked above.
        Address address = new Address(Locale.getDefault());
        address.setCountryName(country);
        address.setCountryCode(code);
        address.setAdminArea(state);
        address.setLocality(city);
        address.setThoroughfare(street);
        address.setPostalCode(postal);
        return address;
    }
}

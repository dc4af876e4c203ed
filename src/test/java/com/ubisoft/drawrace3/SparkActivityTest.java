/*
 * Launches the game through its manifest launch intent and checks several things: SparkActivity
 * registers itself, shows its layout and marks the SDK running, and the native engine answers. It
 * also checks that pause, resume and stop reach the bridges: location updates start and stop, and
 * a posted notification is gone after a resume.
 */
package com.ubisoft.drawrace3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.calranor.geea.spark2.DeviceJava;
import org.calranor.geea.spark2.HasOfferJava;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class SparkActivityTest {
    @Test
    public void startHandsTheLifecycleToTheBridges() throws Exception {
        // Granted before launch so the location request below can register a listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<?> controller = SparkStart.launch(null, null);
        SparkActivity activity = (SparkActivity) controller.get();
        // Runs the tasks posted to the main looper during launch before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, SparkActivity.thiz);
        assertSame(activity, Utils.GetGameActivity());
        assertEquals(activity.getPackageName(), SparkActivity.PACKAGE_NAME);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout set in onCreate must have a FrameLayout as its root.
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertEquals(Utils.MsdkState.MSDK_RUNNING, Utils.msdkState);

        // the engine is loaded and answers
        HasOfferJava.onInitFinish();
        // The call's effect is seen only through the line it leaves in the log under the "Engine"
        // tag.
        assertTrue(ShadowLog.getLogsForTag("Engine").stream().anyMatch(l -> l.msg.equals("HasOfferJava.onInitFinish()")));

        // onStart connected the geolocation, onStop stops its updates
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        DeviceJava.StartGeoLocationUpdates(true);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        controller.pause();
        assertEquals(Utils.MsdkState.MSDK_PAUSED, Utils.msdkState);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted while paused; after the resume, which runs LocalPnManager.OnResume, the manager
        // must hold no notifications.
        nm.notify(1, new Notification.Builder(activity).setSmallIcon(R.drawable.icon).build());
        controller.resume();
        assertEquals(0, shadowOf(nm).size());

        controller.pause().stop();
        // Stopping must remove the one listener registered above.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        controller.destroy();
    }
}

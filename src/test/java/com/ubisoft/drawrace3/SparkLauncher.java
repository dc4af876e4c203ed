/*
 * Starts the game by hand under Robolectric. It launches through SparkStart, runs pending
 * main-looper tasks, and prints the activity's class and title, with Android log output echoed to
 * standard output.
 */
package com.ubisoft.drawrace3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: `mvn test -Dtest=SparkLauncher`. Not a test; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SparkLauncher {
    @Test
    public void start() throws Exception {
        // Set before launch so that log lines written during onCreate are printed too.
        ShadowLog.stream = System.out;
        Activity activity = SparkStart.launch(null, null).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getClass().getSimpleName() + " is up, showing " + activity.getTitle());
    }
}

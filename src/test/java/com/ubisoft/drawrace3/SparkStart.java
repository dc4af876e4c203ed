/*
 * Takes the launch intent that the package manager gives for this package and adds optional extras
 * and data. Robolectric then creates the named activity and brings it to the resumed state, so
 * tests start the game the way a launcher does.
 */
package com.ubisoft.drawrace3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the manifest's launch intent, as Android builds it, launches SparkActivity.
 */
public class SparkStart {
    public static ActivityController<? extends Activity> launch(Bundle extras, Uri data) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        // A null argument clears the data, so the activity sees no opening URI.
        launch.setData(data);
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup();
    }
}

/*
 * Exercises the DeviceJava bridge against Robolectric shadows of a launched game. Each test starts
 * SparkActivity through its launch intent, with a "server" extra and an opening URI. It then
 * changes a shadowed system service and checks what the bridge reports, or which intent, window
 * flag, audio call, vibration or view it produces. Asynchronous work, such as vibration pulses,
 * the loading screen's removal and the store version request, is awaited by polling with short
 * sleeps while draining the main looper.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ubisoft.drawrace3.SparkStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceJavaTest {
    /**
     * Kept so tests can drive pause and resume after setup.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        Bundle args = new Bundle();
        args.putString("server", "qa");
        // The extra and the data URI given here are what platformArgsAndOpeningUrl reads back.
        controller = SparkStart.launch(args, Uri.parse("drawrace://open?level=3"));
        activity = controller.get();
    }

    private Intent started() {
        // Pops the oldest intent the activity started, so each call pairs with one earlier start,
        // in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void platformArgsAndOpeningUrl() {
        assertEquals("qa", DeviceJava.GetPlatformArg("server"));
        // A missing argument comes back as an empty string, not null.
        assertEquals("", DeviceJava.GetPlatformArg("port"));
        assertEquals("drawrace://open?level=3", DeviceJava.GetOpenURL());
        // The opening URL is handed out once; a second read gives an empty string.
        assertEquals("", DeviceJava.GetOpenURL());
    }

    @Test
    public void deviceFacts() throws Exception {
        File cpu = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // Robolectric runs on the host JVM, so the expected value comes from the host's own file.
        // kHz is divided by 1000, so 2400000 gives 2400 MHz, or 0 when the file can't be read.
        int mhz = cpu.canRead() ? Integer.parseInt(new BufferedReader(new FileReader(cpu)).readLine().trim()) / 1000 : 0;
        assertEquals(mhz, DeviceJava.GetCPUFrequency());
        // The first line of /proc/meminfo holds MemTotal in kB; dividing by 1024 gives MB, so
        // 16384000 gives 16000.
        String memTotal = new BufferedReader(new FileReader("/proc/meminfo")).readLine().split("\\s+")[1];
        assertEquals(Integer.parseInt(memTotal) / 1024, DeviceJava.GetTotalMemory());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // This is 300 MB plus 5 bytes: integer division by 1048576 must drop the extra bytes and
        // report 300.
        memory.availMem = 300L * 1048576 + 5;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(300, DeviceJava.GetAvailableMemory());
        assertEquals(3, DeviceJava.GetApplicationMemory());
        // Storage sizes depend on the host, so only their order is checked.
        assertTrue(DeviceJava.InternalStorageFree() <= DeviceJava.InternalStorageTotal());
        assertTrue(DeviceJava.ExternalStorageFree() > 0 && DeviceJava.ExternalStorageFree() <= DeviceJava.ExternalStorageTotal());
        assertEquals(activity.getCacheDir().getAbsolutePath(), DeviceJava.GetCacheDir());

        // The shadow sensor manager has no gyroscope until the next line adds one.
        assertFalse(DeviceJava.CheckGyroscopeAvailable());
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        assertTrue(DeviceJava.CheckGyroscopeAvailable());

        // This device and model pair must map to the exact market name asserted below.
        ShadowBuild.setDevice("bullhead");
        ShadowBuild.setModel("LG-H790");
        assertEquals("Nexus 5X", DeviceJava.GetDeviceMarketName());
    }

    @Test
    public void locale() {
        // Country and language are read from the JVM default locale, which this test replaces. One
        // locale expects a script-tagged language, the other a language_COUNTRY form.
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("TW", DeviceJava.GetDeviceCountryCode());
        assertEquals("zh-Hant", DeviceJava.GetDevicePreferredLanguage());
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", DeviceJava.GetDevicePreferredLanguage());
    }

    @Test
    public void screen() {
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setXdpi(401f);
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2340);
        // The density is the display's xdpi as set; the size is the real size in pixels, width
        // first.
        assertEquals(401f, DeviceJava.GetDevicePpi(), 0);
        assertArrayEquals(new int[] {1080, 2340}, DeviceJava.GetDeviceScreenSize());

        // False keeps the screen on by setting FLAG_KEEP_SCREEN_ON; true clears it.
        DeviceJava.SetIdleSleep(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        DeviceJava.SetIdleSleep(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void network() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no active network the bridge reports offline, type "None", and no roaming.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeviceJava.CheckInternetConnection());
        assertEquals("None", DeviceJava.GetInternetConnectionType());
        assertFalse(DeviceJava.GetMobileRoaming());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceJava.CheckInternetConnection());
        assertEquals("WiFi", DeviceJava.GetInternetConnectionType());

        // The mobile info is made with subtype 0, so "LTE" must come from the network type set on
        // the telephony manager below.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setNetworkOperatorName("Carrier");
        assertEquals("LTE", DeviceJava.GetInternetConnectionType());
        assertEquals("Carrier", DeviceJava.GetMobileOperatorName());
        assertTrue(DeviceJava.GetMobileRoaming());
    }

    @Test
    public void leavingTheGame() {
        // Each bridge call here starts one intent, and that intent is popped at once so the next
        // check sees the next start.
        DeviceJava.GoToHomeScreen();
        Intent home = started();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags are compared whole, so the home intent must carry FLAG_ACTIVITY_NEW_TASK and
        // nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        DeviceJava.OpenURL("https://example.org/news");
        assertEquals("https://example.org/news", started().getDataString());
        DeviceJava.GoToGooglePlayPage();
        // Both store pages embed the app's package name.
        assertEquals("market://details?id=com.ubisoft.drawrace3", started().getDataString());
        DeviceJava.GoToAmazonStorePage();
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.ubisoft.drawrace3", started().getDataString());
        DeviceJava.ShowApplicationSettings();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ubisoft.drawrace3", settings.getDataString());
        DeviceJava.MoveTaskToBackground();
        // Moving to the background is checked on the shadow activity, since it starts no intent.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void audio() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(DeviceJava.GetMediaPlayerState());
        shadowOf(am).setIsMusicActive(true);
        // The media state follows AudioManager.isMusicActive.
        assertTrue(DeviceJava.GetMediaPlayerState());
        DeviceJava.MediaPlayerPause();
        // Pausing other media is expected as a transient audio-focus request.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(am).getLastAudioFocusRequest().durationHint);
        DeviceJava.MediaPlayerPlay();
        // Volume 7 is set first so the mute visibly drops it to 0.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        DeviceJava.MuteAudio();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setWiredHeadsetOn(true);
        assertTrue(DeviceJava.HeadphonesDisconnected());
    }

    @Test
    public void vibration() throws Exception {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        DeviceJava.Vibrate(1, 40);
        // Pulses run off the test thread, so the test waits for one before reading the pattern.
        awaitPulse(vibrator);
        assertArrayEquals(new long[] {0, 40, 500}, shadowOf(vibrator).getPattern());
        // An ordinary model writes nothing under the "EXDevice" tag.
        assertTrue(ShadowLog.getLogsForTag("EXDevice").isEmpty());
        DeviceJava.StopVibrate();
        assertTrue(shadowOf(vibrator).isCancelled());

        // a "magicbox" also drives the external device; pulses left at a pause are replayed
        ShadowBuild.setModel("MagicBox M16S");
        DeviceJava.Vibrate(3, 1000);
        awaitPulse(vibrator);
        controller.pause();
        controller.resume();
        // Both lines name mode 3 and strength 128. The line after the pause and resume is for 2000
        // ms, against 3000 ms in the first.
        assertEquals("device 0 vibrate mode 3 strength 128 for 3000 ms", ShadowLog.getLogsForTag("EXDevice").get(0).msg);
        assertEquals("device 0 vibrate mode 3 strength 128 for 2000 ms", ShadowLog.getLogsForTag("EXDevice").get(1).msg);
        // Ends the pulses started above before the test returns.
        DeviceJava.StopVibrate();
    }

    private static void awaitPulse(Vibrator vibrator) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, before failing.
        for (int i = 0; i < 100 && !shadowOf(vibrator).isVibrating(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void permissions() {
        // Nothing is granted at launch; granting through the shadow application changes the
        // answer.
        assertFalse(DeviceJava.HasPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(DeviceJava.HasPermission(Manifest.permission.CAMERA));
        DeviceJava.RequestPermission(Manifest.permission.RECORD_AUDIO, 7);
        // The request code passes through unchanged.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        DeviceJava.RequestPermissions(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS}, 8);
        // Several permissions go out in one request, in the order given.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The rationale stays false until the shadow package manager is told otherwise.
        assertFalse(DeviceJava.ShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        assertTrue(DeviceJava.ShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS));
    }

    private void shareTarget(String packageName, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The activity class is the package name plus ".Share", as in org.mail.Share.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        // Registers the activity as a handler of ACTION_SEND for the given MIME type, so queries
        // for send targets find it.
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void share() throws Exception {
        shareTarget("org.mail", "*/*");
        // A null picture makes this a text-only share.
        DeviceJava.ShareOnSocial("Title", null, "Look", "Pick");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pick", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.mail", mail.getComponent().getPackageName());
        assertEquals("text/plain", mail.getType());
        assertEquals("Look", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With a single target, the chooser's initial-intent list is empty.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // a picture is scanned first; the chooser follows with the scanner's Uri
        File picture = new File(activity.getExternalFilesDir(null), "shot.png");
        // Writes a small file under the app's external files directory, where the share call finds
        // "shot.png" by name.
        new FileWriter(picture).append("png").close();
        DeviceJava.ShareOnSocial("Title", "shot.png", "Look", null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));
        chooser = started();
        // A null chooser title falls back to "Share".
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", mail.getType());
        // The expected stream URI ends with the absolute value of the path's hash code, which ties
        // it to the scanned file.
        assertEquals(Uri.parse("content://media/external/images/media/" + Math.abs(picture.getAbsolutePath().hashCode())),
            mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // of several targets, the first is the chooser's and the others are labeled; "facebook" gets text only
        shareTarget("com.facebook.katana", "*/*");
        // There are two targets now, in no fixed order, so the test finds out which one came
        // first.
        DeviceJava.ShareOnSocial("Title", "shot.png", "Look", "Pick");
        chooser = started();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        LabeledIntent other = (LabeledIntent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Picks out the second-registered target by package, whichever slot it landed in.
        boolean facebookFirst = first.getComponent().getPackageName().equals("com.facebook.katana");
        Intent facebook = facebookFirst ? first : other;
        mail = facebookFirst ? other : first;
        assertEquals("org.mail", mail.getComponent().getPackageName());
        assertEquals("image/png", mail.getType());
        assertEquals("text/plain", facebook.getType());
        assertEquals("Look", facebook.getStringExtra(Intent.EXTRA_TEXT));
        // Unlike the mail target, it gets neither a subject nor a stream.
        assertNull(facebook.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(facebook.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void loadingScreen() throws Exception {
        // An image path that can't be read makes the spinner draw its fallback icon.
        DeviceJava.ShowLoadScreen(new String[] {"/no/such.png"}, new float[] {0.5f}, new float[] {0}, new float[] {2}, new float[] {2}, new float[] {1}, 0.2f);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(LoadingSpinner.instance, content.getChildAt(0));
        Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // The icon scaled by 2 is 96 px, so half is 48: 240 − 48 = 192 and 235 − 48 = 187 give the
        // translation.
        LoadingSpinner.instance.onDraw(canvas);
        // the unreadable image is the 48 px icon, scaled by 2 and centred on (240, 235) of the 320 x 470 screen
        assertTrue(shadowOf(target).getDescription().contains("scale 2.0 2.0, translate 192.0 187.0"));
        // Sleeps 400 ms, then drains the main looper. By then the spinner must have removed itself
        // and cleared its instance.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertNull(LoadingSpinner.instance);

        DeviceJava.ShowLoadScreen(new String[] {"/no/such.png"}, new float[] {0}, new float[] {0}, new float[] {1}, new float[] {1}, new float[] {1}, 0);
        // HideLoadScreen removes the spinner at once, with no looper drain.
        DeviceJava.HideLoadScreen();
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void storeVersionCheck() throws Exception {
        // the store page as served for each country: with the version, or without it
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // The factory can be installed once per JVM, and its null answer for other
                // protocols keeps their default handlers. Only this host answers; any other fails
                // as unknown.
                if (!"play.google.com".equals(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                return new HttpURLConnection(url) {
                    public void connect() {}
                    public void disconnect() {}
                    public boolean usingProxy() { return false; }
                    public int getResponseCode() { return 200; }
                    public InputStream getInputStream() {
                        // Only a query ending in "hl=US" gets a page holding the version.
                        String page = url.getQuery().endsWith("hl=US") ? "<div itemprop=softwareVersion>2.4.1</div>" : "<p>soon</p>";
                        return new ByteArrayInputStream(page.getBytes());
                    }
                };
            }
        });
        for (String[] countryAndVersion : new String[][] {{"US", "2.4.1"}, {"FR", ""}}) {
            // Replaces the default locale to choose the country that the request is made for.
            Locale.setDefault(new Locale("en", countryAndVersion[0]));
            DeviceJava.SendStoreVersionRequest();
            // a second request while one runs starts none
            DeviceJava.SendStoreVersionRequest();
            // Polls up to 300 times at 50 ms, about 15 seconds, draining the main looper each
            // time, until the state reaches 2.
            for (int i = 0; i < 300 && DeviceJava.GetStoreVersionRequestState() != 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, DeviceJava.GetStoreVersionRequestState());
            // A page without the version gives an empty string.
            assertEquals(countryAndVersion[1], DeviceJava.GetStoreVersionResult());
            // Reading the result sets the state back to 0, so the next round starts fresh.
            assertEquals(0, DeviceJava.GetStoreVersionRequestState());
        }
    }
}

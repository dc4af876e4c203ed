/*
 * Robolectric tests of local and push notifications. They cover LocalPnManager's scheduling, its
 * list saved in LocalPn.data and its cancelling. They also cover MsdkGcmReceiver, which shows a
 * GCM push, stores it or hands it to the engine, depending on Utils.msdkState. Each test launches
 * the app through SparkStart, then resets LocalPnManager's statics by reflection so the list is
 * read back from the file. Alarms and notifications are checked through Robolectric's shadows of
 * the system services, and engine calls through the "Engine" log tag.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ubisoft.drawrace3.R;
import com.ubisoft.drawrace3.SparkStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ubisoft.mobile.mobileSDK.localPN.LocalPn;
import ubisoft.mobile.mobileSDK.localPN.LocalPnManager;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Set by start(). Tests pause, stop and destroy the activity through it to change the game
     * state.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * Launches with the given extras (null for none), keeps the controller and activity, then
     * resets LocalPnManager.
     */
    private void start(Bundle extras) throws Exception {
        controller = SparkStart.launch(extras, null);
        activity = controller.get();
        restart();
    }

    // LocalPnManager reads LocalPn.data once per process; this stands for a new process
    private static void restart() throws Exception {
        setStatic("initialized", false);
        setStatic("scheduledLocalPn", new LinkedList<LocalPn>());
    }

    /**
     * Writes a private static of LocalPnManager by name. If the field is renamed, this throws
     * NoSuchFieldException and every test fails at start.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = LocalPnManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Shadows of the activity's alarm and notification services, fetched anew on each call.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a GCM receive intent aimed at the app's own package and adds the arguments as string
     * extras, taken as key, value pairs. It broadcasts the intent and idles the main looper so the
     * receiver has run before the method returns. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName()).setPackage(activity.getPackageName());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the logs of every tag for a message containing the text.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(message));
    }

    @Test
    public void schedulingSetsAlarmsAndKeepsTheList() throws Exception {
        start(null);
        // One hour ahead, so the alarm lies in the future.
        long fireTime = System.currentTimeMillis() + 3600000;
        // With type 0 the time is absolute: the alarm is set as RTC at exactly fireTime, which is
        // how the alarm is found below.
        LocalPnManager.SchedulePn("Google", 42, 0, fireTime, "Title", "Ticker", "Body", "ding", "icon");
        // The list keeps schedule order, so this becomes entry 1, which the checks below find with
        // id 0.
        LocalPnManager.SchedulePn(new LocalPn("Google", 7, 1, 60000, "Later", null, "Soon", null, null, null));
        // Split on ";/@" into ten fields. The checks below find this entry's title Cct, a "level"
        // extra of 3 on its alarm, and id 1, the next after the LocalPn form's 0.
        LocalPnManager.SchedulePnCct("x;/@1;/@120000;/@Cct;/@Tick;/@Text;/@ding;/@icon;/@level;/@3");

        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        // One alarm per scheduled notification.
        assertEquals(3, set.size());
        ScheduledAlarm first = set.stream().filter(a -> a.triggerAtTime == fireTime).findFirst().get();
        assertEquals(AlarmManager.RTC, first.type);
        // The PendingIntent saves the intent the receiver will get, with the id and texts as
        // string extras.
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals("42", fired.getStringExtra("id"));
        assertEquals("Ticker", fired.getStringExtra("ticker"));
        // the LocalPn form and SchedulePnCct take the next ids, counted from 0 after a restart
        Intent cct = set.stream().map(a -> shadowOf(a.operation).getSavedIntent()).filter(i -> "1".equals(i.getStringExtra("id"))).findFirst().get();
        assertEquals("Cct", cct.getStringExtra("title"));
        assertEquals("3", cct.getStringExtra("level"));
        assertEquals(3, LocalPnManager.GetScheduled().size());
        assertEquals(0, LocalPnManager.GetScheduled().get(1).GetId());
        // The list was written to the app's private file, which restart() reads back in the next
        // test.
        assertTrue(activity.getFileStreamPath("LocalPn.data").length() > 0);
        // the same id again: its alarm carries the new texts
        LocalPnManager.SchedulePn("Google", 42, 0, fireTime, "Moved", null, "Body", null, null);
        assertEquals("Moved", shadowOf(alarms().getScheduledAlarms().stream().filter(a -> a.triggerAtTime == fireTime).findFirst().get().operation).getSavedIntent().getStringExtra("title"));

        String date = "2031-05-06 07:08:09";
        // DateToEpoch parses yyyy-MM-dd HH:mm:ss in the default locale and time zone and gives
        // milliseconds. The expected value is computed the same way, so the test holds in any
        // zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date).getTime(), LocalPnManager.DateToEpoch(date));
        // Text in another format gives 0, not an exception.
        assertEquals(0, LocalPnManager.DateToEpoch("06/05/2031"));
    }

    @Test
    public void theListIsReadBackAndCancelled() throws Exception {
        start(null);
        // Type 1 with 3600000 is a one-hour delay, so this entry is still pending at reload.
        LocalPnManager.SchedulePn("Google", 1, 1, 3600000, "Kept", null, "b", null, null);
        // Type 0 with a time one second ago is already past. After the reload it is gone from the
        // list, while its alarm stays set, as the cancel checks show.
        LocalPnManager.SchedulePn("Google", 2, 0, System.currentTimeMillis() - 1000, "Past", null, "b", null, null);
        LocalPnManager.SchedulePn("Google", 3, 1, 7200000, "Kept too", null, "b", null, null);
        // Reloads from LocalPn.data: two of the three entries remain, in schedule order.
        restart();
        List<LocalPn> scheduled = LocalPnManager.GetScheduled();
        assertEquals(2, scheduled.size());
        assertEquals("Kept", scheduled.get(0).GetTitle());

        LocalPnManager.PrintNotif();
        // The entry with id 3 and type 1 is printed in this form.
        assertTrue(logged("PN[3] Type[1]"));

        // CancelPn gives true for a listed id and false for an unknown one. Cancelling 1 removes
        // both its list entry and its alarm, leaving the alarms for 2 and 3 (two in all).
        assertTrue(LocalPnManager.CancelPn(1));
        assertFalse(LocalPnManager.CancelPn(99));
        assertEquals(1, LocalPnManager.GetScheduled().size());
        assertEquals(2, alarms().getScheduledAlarms().size());

        // only the past one's alarm, no longer listed, is left
        LocalPnManager.CancelAllPns();
        // getNextScheduledAlarm removes the alarm it returns, so the null check that follows
        // proves the alarm for 2 was the only one left.
        assertEquals("2", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("id"));
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(1, LocalPnManager.GetScheduled().size());
    }

    @Test
    public void pushesAndAlarmsFollowTheGameState() throws Exception {
        start(null);
        // The activity is paused before the alarm fires, and the notification then goes to the
        // system's notification manager.
        controller.pause();
        // Type 1 with 1000 is a delay of one second.
        LocalPnManager.SchedulePn("Google", 5, 1, 1000, "Local", "Local ticker", "Fired", null, null);
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Fires the alarm by hand. Idling the looper lets its receiver post the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertEquals("Fired", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Fills every field the receiver reads. Group id x is logged as invalid, yet the
        // notification is still grouped under news.
        push("title", "News", "body", "Read me", "icon", "icon", "ticker", "Tick", "sound", "ding",
            "vibrate", "300", "action", "URL", "url", "https://example.org/", "group", "news", "group_id", "x");
        // the push and its group's summary
        assertEquals(3, notifications().size());
        // Looked up by notification id 1, which holds the push.
        Notification posted = notifications().getNotification(1);
        assertEquals("News", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read me", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, posted.getSmallIcon().getResId());
        assertEquals("Tick", posted.tickerText.toString());
        // The sound name becomes an android.resource Uri of the raw resource of that name in the
        // app's package.
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/ding", posted.sound.toString());
        // A vibrate value of 300 becomes the pattern {0, 300}: no delay, then 300 ms on.
        assertArrayEquals(new long[] {0, 300}, posted.vibrate);
        assertEquals("news", posted.getGroup());
        // The URL action makes a tap open the url, which is carried as the intent's data.
        assertEquals("https://example.org/", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        assertTrue(logged("Invalid group id for group :news"));

        // not running: stored, not shown
        controller.stop().destroy();
        // Set directly after the activity is gone, so the receiver sees this state whatever the
        // activity set on destroy.
        Utils.msdkState = Utils.MsdkState.MSDK_NOT_RUNNING;
        push("title", "Stored");
        assertEquals(3, notifications().size());
        // Two strings come back: a marker, -1 here, then the stored pushes as JSON objects joined
        // by commas, three of them here.
        String[] stored = MsdkGcmReceiver.GetPushes();
        assertEquals("-1", stored[0]);
        assertEquals(3, stored[1].split("\\},\\{").length);

        // GCM errors are only logged
        push("message_type", "send_error");
        push("message_type", "deleted_messages");
        assertTrue(logged("MESSAGE_TYPE_SEND_ERROR"));
        assertTrue(logged("MESSAGE_TYPE_DELETED"));
        // The call at 310 handed back the stored pushes and cleared them, and the two error
        // messages stored nothing, so this gives null.
        assertNull(MsdkGcmReceiver.GetPushes());

        // running: handed to the engine
        Utils.msdkState = Utils.MsdkState.MSDK_RUNNING;
        // While running, the push goes to the engine as a PushNotificationCallback call carrying
        // its JSON, with -1 as the last argument, and nothing is stored.
        push("title", "Live");
        assertTrue(ShadowLog.getLogsForTag("Engine").stream().anyMatch(l -> l.msg.startsWith("MsdkGcmReceiver.PushNotificationCallback(")
            && l.msg.contains("\"title\":\"Live\"") && l.msg.endsWith(", -1)")));
        assertNull(MsdkGcmReceiver.GetPushes());
    }

    @Test
    public void storedPushesAreHandedBackOnce() throws Exception {
        Bundle fromPush = new Bundle();
        // The launch carries p-2 under the msdk_PN_id key.
        fromPush.putString("com.ubisoft.drawrace3.msdk_PN_id", "p-2");
        start(fromPush);
        // Nothing has been stored yet, so the result is null despite the extra.
        assertNull(MsdkGcmReceiver.GetPushes());

        controller.pause();
        push("id", "p-1", "title", "One");
        // Both pushes are shown while the activity is paused, and both are kept.
        push("id", "p-2", "title", "Two");
        assertEquals(2, notifications().size());
        String[] pushes = MsdkGcmReceiver.GetPushes();
        // The marker is 0 here, against -1 in the previous test, after launching with p-2's id.
        assertEquals("0", pushes[0]);
        // p-1 comes before p-2, in the order the pushes arrived.
        assertTrue(pushes[1].matches("\\{.*\"p-1\".*\\},\\{.*\"p-2\".*\\}"));
        // Handing the pushes back also removes their notifications.
        assertEquals(0, notifications().size());
        // A second call gives null, so stored pushes are handed back only once.
        assertNull(MsdkGcmReceiver.GetPushes());
    }
}

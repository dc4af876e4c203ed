/*
 * Robolectric tests of the HasOfferJava entry points and of HasOffersMATResponse. Each test starts
 * the app through SparkStart, then calls the static bridge methods or the response listener. It
 * checks the logs: the AppsFlyer tag for the SDK, "Spark2" for tracker answers and "Engine" for
 * calls into the engine. The work may finish on other threads, so log checks poll through awaitLog
 * instead of reading the log once.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ubisoft.drawrace3.SparkStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * The Engine log line that marks init as finished. count() matches it exactly, so a line
     * carrying arguments or a suffix does not count.
     */
    private static final String INIT_FINISHED = "HasOfferJava.onInitFinish()";

    @Before
    public void start() throws Exception {
        // Launches the app with no extras before every test. Verbose AppsFlyer logging makes the
        // SDK write the lines that awaitLog looks for under its tag.
        SparkStart.launch(null, null);
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
    }

    @Test
    public void initStartsTheTrackersAndTellsTheEngine() throws Exception {
        HasOfferJava.InitHasOffers("adv-1", "conv-1");
        assertTrue(awaitLog(AppsFlyerLib.LOG_TAG, "Starting AppsFlyer Tracking"));
        // The Tune stub answers measureSession with action open and the advertiser id it was
        // given, so this line appears only if "adv-1" reached the tracker.
        assertTrue(awaitLog("Spark2", "AppTrackerSuccess", "\"action\":\"open\"", "\"advertiser_id\":\"adv-1\""));
        // once from the tracker's "open" answer, once at the end of init
        assertEquals(2, count(INIT_FINISHED));
        // The stub keeps the id in the app's preferences, so this call returns the same id the app
        // received earlier.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        assertTrue(awaitLog("Engine", "HasOfferJava.onGoogleAdvertisingIdReceived(" + adId + ")"));

        // an empty key: both keys come from strings.xml
        HasOfferJava.InitHasOffers("adv-2", "");
        assertTrue(awaitLog("Spark2", "\"advertiser_id\":\"advertiser-key\""));
    }

    @Test
    public void eventsReachAppsFlyer() throws Exception {
        HasOfferJava.InitHasOffers("adv", "conv");
        // A purchase: the receipt, signature, price and currency slots are filled. AppsFlyer's
        // validation log lists the receipt, price and currency in that order.
        HasOfferJava.HasOffersCreateEvent("buy", "1", null, null, null, 0, 0, "purchase", "receipt", "sig",
            "1.99", "EUR", "gems", 0, 0, 0, null, "public-key");
        assertTrue(awaitLog(AppsFlyerLib.LOG_TAG, "Validate in app called with parameters: receipt 1.99 EUR"));

        // The three ints after the currency slot fill af_level, af_score and af_success, in order:
        // 3 and 50 here, 1 for the win event below. The string after them becomes af_content_id.
        HasOfferJava.HasOffersCreateEvent("level", "2", null, null, null, 0, 0, null, null, null,
            null, null, null, 3, 50, 0, null, null);
        HasOfferJava.HasOffersCreateEvent("win", "3", null, null, null, 0, 0, null, null, null,
            null, null, null, 0, 0, 1, "order-7", null);
        // The escaped quotes match the event value, which is a JSON string nested inside the
        // logged JSON.
        assertTrue(awaitLog(AppsFlyerLib.LOG_TAG, "\"eventName\":\"level\"", "af_level\\\":3", "af_score\\\":50"));
        // each event carries its own values only
        assertTrue(awaitLog(AppsFlyerLib.LOG_TAG, "\"eventName\":\"win\"", "\"eventValue\":\"{\\\"af_success\\\":1,\\\"af_content_id\\\":\\\"order-7\\\"}\""));
    }

    @Test
    public void onlyOpenAnswersFinishInit() throws Exception {
        // Drives the listener directly, without calling init, so only its own Engine calls are
        // counted.
        HasOffersMATResponse response = new HasOffersMATResponse();
        // An open failure reporting a duplicate request still finishes init, taking the count from
        // 0 to 1.
        response.didFailWithError(new JSONObject("{\"action\":\"open\",\"error\":\"Duplicate request detected.\"}"));
        assertEquals(1, count(INIT_FINISHED));

        // Any other open error, a null error and a success for another action all leave the count
        // at 1.
        response.didFailWithError(new JSONObject("{\"action\":\"open\",\"error\":\"Invalid advertiser.\"}"));
        response.didFailWithError(null);
        response.didSucceedWithData(new JSONObject("{\"action\":\"conversion\"}"));
        assertEquals(1, count(INIT_FINISHED));
    }

    /**
     * Reads the Engine log as it is now, with no waiting.
     */
    private static long count(String engineCall) {
        return ShadowLog.getLogsForTag("Engine").stream().filter(l -> l.msg.equals(engineCall)).count();
    }

    /**
     * Polls the tag's log every 50 ms, up to 200 times (about 10 s), for one message that contains
     * every part. Returns false once time runs out.
     */
    private static boolean awaitLog(String tag, String... parts) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> Arrays.stream(parts).allMatch(l.msg::contains))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}

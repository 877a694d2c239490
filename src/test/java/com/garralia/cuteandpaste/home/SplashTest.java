/*
 * Robolectric tests drive the splash activity against a local ad stub server, which is started
 * before each test and stopped after it, with the shared static AppUtils.serverUrl pointed at it.
 * Each test builds the activity and lets background work and the main looper advance. It then
 * checks what the fetch stored through SugarRecord, the copied AppConstants count, the latest
 * toast and which activity the splash starts next. Because the fetch finishes off the main thread
 * and posts back to the looper, tests poll with waitFor or sleep before idling the looper.
 */
package com.garralia.cuteandpaste.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garralia.cuteandpaste.pbeactivities.PBEMActivity;
import com.garralia.cuteandpaste.pbeactivities.PBESplashActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.stubs.AdServer;
import com.google.android.gms.ads.InterstitialAd;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import pbedbmodel.AppAdData;
import pbedbmodel.SavedAdData;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * The stub serving the current test; laterFetchUpdatesRowOne swaps in a new one mid-test, so
     * stopServer stops whichever instance is current when the test ends.
     */
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        // The port actually bound is read back through port() rather than taken from the 0 passed
        // here.
        server = new AdServer(0, "stubs/data/ads.json");
        // serverUrl is static and outlives each test, so it is rewritten before every test,
        // including after invalidAddressSendsNothingAndTellsTheUser has replaced it.
        AppUtils.serverUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls at most 100 times, 50 ms apart (about 5 seconds), running posted main-looper work
     * after each sleep so results delivered to the main thread land. It returns quietly on
     * timeout, so callers assert afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void onlineFetchStoresAdSettingsThenOpensHome() throws Exception {
        ActivityController<PBESplashActivity> splash = Robolectric.buildActivity(PBESplashActivity.class).setup();
        // The fetch writes both records under id 1; waiting for both avoids reading one before the
        // other is saved.
        waitFor(() -> SugarRecord.findById(AppAdData.class, 1) != null
                && SugarRecord.findById(SavedAdData.class, 1) != null);
        SavedAdData saved = SugarRecord.findById(SavedAdData.class, 1);
        // The setting is stored as the string "4", while the next check expects AppConstants to
        // hold it parsed as the int 4.
        assertEquals("4", saved.recycle_ad);
        assertEquals("http://127.0.0.1:8089/art/", saved.artUrl);
        assertEquals(4, AppConstants.recycleAdCount);
        assertEquals(7, SugarRecord.findById(AppAdData.class, 1).code);
        // Right after the fetch the splash has started nothing yet; home opens only after its
        // delay.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Advancing the looper clock by 5 seconds runs the delayed start of the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PBEMActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void laterFetchUpdatesRowOne() throws Exception {
        Robolectric.buildActivity(PBESplashActivity.class).setup();
        waitFor(() -> SugarRecord.findById(SavedAdData.class, 1) != null);
        // The first stub is stopped before its replacement starts; the new one gets its own port,
        // so serverUrl is rebuilt below.
        server.stop();
        File data = File.createTempFile("ads", ".json");
        // Copies the fixture with only the recycle_ad value changed from "4" to "9", so a second
        // fetch stores a visibly different value.
        Files.writeString(data.toPath(), new String(Files.readAllBytes(new File("stubs/data/ads.json").toPath()))
                .replace("\"recycle_ad\": \"4\"", "\"recycle_ad\": \"9\""));
        server = new AdServer(0, data.getPath());
        AppUtils.serverUrl = "http://127.0.0.1:" + server.port() + "/";
        Robolectric.buildActivity(PBESplashActivity.class).setup();
        // A second splash fetch must change row 1 in place: the count check below expects one
        // SavedAdData row, not two.
        waitFor(() -> "9".equals(SugarRecord.findById(SavedAdData.class, 1).recycle_ad));
        assertEquals("9", SugarRecord.findById(SavedAdData.class, 1).recycle_ad);
        assertEquals(1, SugarRecord.count(SavedAdData.class));
    }

    @Test
    public void offlineFetchesNothingAndStillGoesOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash is expected to skip the fetch entirely.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<PBESplashActivity> splash = Robolectric.buildActivity(PBESplashActivity.class).setup();
        // The sleep gives any background work a chance to run, so the count of 0 below is a real
        // absence and not just work still pending.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, SugarRecord.count(SavedAdData.class));
        assertEquals(PBEMActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeAfterPauseOpensHomeAtOnce() {
        ActivityController<PBESplashActivity> splash = Robolectric.buildActivity(PBESplashActivity.class).setup();
        // Pausing and resuming before the 5-second delay expects the home screen to be started
        // straight away, without advancing the looper clock.
        splash.pause().resume();
        assertEquals(PBEMActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheTimedAdOpensHomeOnce() {
        // The static testLoads flag is set only around setup so that the ad created while the
        // splash is built loads. It is cleared at once so later tests are unaffected.
        InterstitialAd.testLoads = true;
        ActivityController<PBESplashActivity> splash = Robolectric.buildActivity(PBESplashActivity.class).setup();
        InterstitialAd.testLoads = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        splash.pause(); // the ad covers the splash
        ((InterstitialAd) ReflectionHelpers.getField(splash.get(), "interstitialAd")).getAdListener().onAdClosed();
        // Home is expected to open once the closed ad and the resume have both happened, and only
        // once: the second getNextStartedActivity must be null.
        splash.resume();
        assertEquals(PBEMActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void invalidAddressSendsNothingAndTellsTheUser() throws Exception {
        // A string that is no URL at all; the request is expected to fail before anything is sent,
        // with a toast and no stored rows.
        AppUtils.serverUrl = "not an address";
        Robolectric.buildActivity(PBESplashActivity.class).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid request", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SugarRecord.count(SavedAdData.class));
        // After the splash has run, serverUrl is expected to hold a local http address again
        // rather than the invalid string set above.
        assertTrue(AppUtils.serverUrl.startsWith("http://127.0.0.1"));
    }
}

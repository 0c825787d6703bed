/*
 * Serves as the base class for the app's Robolectric tests. Before each test it starts a
 * StubServer and points the app and the HTTP proxy at it, clears state that static fields would
 * carry between tests, grants the runtime permissions and sets a GPS fix; after each test it stops
 * the server. Subclasses then drive screens with signIn, read stored values through prefs, call
 * the server directly with api, and use idle, waitUntil and settle to run the main looper while
 * answers arrive on other threads.
 */
package com.zalmenix.swipeme;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.quickblox.core.LocalStore;
import com.zalmenix.swipeme.activities.MainActivity;
import com.zalmenix.swipeme.activities.PicNatinalityActivity;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the app's tests (in native graphics, as the start): the stand-in backend, a clean chat store, a GPS fix, the waits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
    /**
     * Zero until the first server starts; after that every new server is asked for the same port,
     * because the system properties pointing at it are set only once.
     */
    private static int port;
    protected StubServer server;
    protected Application app;

    @Before
    public void startServices() {
        // Test uploads go to their own folder, apart from the one AppStart uses.
        server = StubServer.start(port, new File("target/test-uploads"));
        if (port == 0) {
            port = server.getPort();
            // System properties outlive a single test, so setting them once, on the first start,
            // is enough.
            System.setProperty("swipeme.server", "http://127.0.0.1:" + port);
            System.setProperty("http.proxyHost", "127.0.0.1"); // the outside picture host: the stand-in server
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        // The chat store, the Facebook token and the chosen nationality are static, so without
        // these resets one test's sign-in would carry into the next.
        LocalStore.reset();
        forgetLocalReceivers();
        AccessToken.setCurrentAccessToken(null);
        Constants.Nationality = "";
        app = RuntimeEnvironment.getApplication();
        // Granted up front so no screen stops at a permission request.
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE);
        gpsFix(52.5200, 13.4050);
    }

    /** Screens of earlier tests that were never destroyed keep their local receivers: start each test with none. */
    private static void forgetLocalReceivers() {
        try {
            // Clearing the support library's singleton field makes the next getInstance build a
            // fresh manager with no receivers registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails every test's set-up with this exception.
            throw new RuntimeException(e);
        }
    }

    @After
    public void stopServices() {
        server.stop();
    }

    /**
     * Each call replaces the last fix, so a test can move the device after set-up.
     */
    protected void gpsFix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The wait fails after 15 seconds; each round runs the looper, then sleeps 10 ms so
        // background threads can post their answers.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            idle();
            sleep(10);
        }
        // One more idle after the condition holds runs whatever that answer queued behind it.
        idle();
    }

    /** Runs the main looper for a while, so that pending requests are answered. */
    protected static void settle() {
        // 40 rounds of idle plus a 10 ms sleep, about 400 ms, with no condition to end early.
        for (int i = 0; i < 40; i++) {
            idle();
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected Preferences prefs() {
        // A new Preferences is built from the application on each call; no instance is kept here.
        return new Preferences(app);
    }

    /**
     * Signs in through MainActivity with a Facebook stand-in account (a file of stubs/facebook),
     * picking the first nationality for a new account; returns the intent of the screen it opens.
     */
    protected Intent signIn(String account) {
        // Cleared first so values saved by an earlier account cannot decide which screen follows
        // the login.
        prefs().clear();
        // The Facebook login reads the account file named by this property.
        System.setProperty("swipeme.fb.account", "stubs/facebook/" + account);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnLogin).performClick();
        // peek leaves the intent in place, so the getNextStartedActivity below still returns it.
        waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // When the login leads to the nationality picker, row 0 is chosen there, and MainActivity
        // is paused and resumed to simulate returning to it, after which it starts the next
        // screen.
        if (next.getComponent().getClassName().equals(PicNatinalityActivity.class.getName())) {
            Activity picker = Robolectric.buildActivity(PicNatinalityActivity.class, next).setup().get();
            ListView list = picker.findViewById(R.id.lvNationality);
            // A freshly built row view is enough to fire the list's item-click listener for
            // position 0.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            main.pause().resume();
            waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
            next = shadowOf(main.get()).getNextStartedActivity();
        }
        // Sign-in counts as done only once CustomObjectId has been saved, so callers can rely on
        // it.
        waitUntil(() -> !prefs().getString("CustomObjectId").isEmpty());
        return next;
    }

    /** One backend call made directly, as the app makes it (for data that other people create). */
    protected static JSONObject api(String request, JSONObject data) {
        try {
            // Uses the static port, so it works only after set-up has started the server.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api").openConnection();
            c.setDoOutput(true);
            // The form body matches the app's; only data is URL-encoded, so request must hold no
            // characters that need escaping.
            String body = "api_id=" + Constants.API_ID + "&api_secret=" + Constants.API_SECRET
                    + "&api_request=" + request + "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // With the \A delimiter the whole body is read as one token; an empty body yields
                // an empty JSON object.
                return new JSONObject(s.hasNext() ? s.next() : "{}");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Checks the splash delay and its routing. afterSplash builds SplashActivity and advances the
 * paused main looper 1500 ms to see that nothing has started yet. It then advances 600 ms more,
 * past two seconds, and takes what was started. The second test leaves the splash before the delay
 * ends and checks that nothing is started once the activity is destroyed.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.os.Looper;

import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MainActivity;
import com.zalmenix.swipeme.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The splash waits two seconds, then opens home when signed in, else sign-in. */
public class StartTest extends AppTestCase {

    private Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1500 ms and then 600 ms make 2100 ms, which brackets a two-second delay: the first check
        // is too early and the second is past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesByStoredLogin() {
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
        // Only the stored isLogin flag changes between the two runs.
        prefs().putBoolean("isLogin", true);
        assertEquals(IconPageIndicator.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Three seconds is past the two-second delay, so any callback still posted would have run
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }
}

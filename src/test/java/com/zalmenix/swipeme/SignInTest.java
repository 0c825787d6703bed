package com.zalmenix.swipeme;

import android.content.Intent;

import android.support.v4.view.ViewPager;

import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: sign in with Facebook, a new account and then the same account returning. */
public class SignInTest extends AppTestCase {

    @Test
    public void newThenReturningAccountReachHome() {
        MainActivity intro = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.skpager)).getAdapter().getCount()); // the intro tour

        Intent home = signIn("account.json");
        assertEquals(IconPageIndicator.class.getName(), home.getComponent().getClassName());
        assertEquals("1", prefs().getString("first_time"));
        assertTrue(prefs().getBoolean("isLogin", false));
        String userId = prefs().getString("userId");

        home = signIn("account.json");
        assertEquals(IconPageIndicator.class.getName(), home.getComponent().getClassName());
        assertEquals("0", prefs().getString("first_time"));
        assertEquals(userId, prefs().getString("userId"));
        waitUntil(() -> prefs().getInt("min_age", 0) == 18);
    }
}

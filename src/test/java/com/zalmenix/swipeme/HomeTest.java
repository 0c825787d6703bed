/*
 * Drives the signed-in home screen under Robolectric. It checks that the pager holds four fragment
 * pages and opens on the second, and that the tell-a-friend link fires a share chooser. It also
 * checks that a local "finish_all_activity" broadcast finishes the screen only when its message is
 * "Finish", and only while the screen is still alive.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.fragments.MomentsFragment;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.fragments.UserProfileFragment;
import com.zalmenix.swipeme.fragments.WelcomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's four pages, the "tell a friend" share, logout closing it. */
public class HomeTest extends AppTestCase {

    @Test
    public void fourPagesShareAndLogout() {
        Intent intent = signIn("account.json");
        IconPageIndicator home = Robolectric.buildActivity(IconPageIndicator.class, intent).setup().get();
        settle();
        ViewPager pager = home.findViewById(R.id.skpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem()); // discover first
        Class<?>[] pages = {UserProfileFragment.class, WelcomeFragment.class, UserChatListFragment.class, MomentsFragment.class};
        for (int i = 0; i < 4; i++) {
            // The support library's pager adapters tag each page they add as
            // android:switcher:<pager id>:<position>, so looking up the tag by index finds the
            // fragment the adapter made for that slot.
            Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.skpager + ":" + i);
            assertEquals(pages[i], page.getClass());
            // Every page must have built its view, so all four were created, not only the one on
            // screen.
            assertNotNull(page.getView());
        }

        home.findViewById(R.id.txtTellFriend).performClick();
        // The share goes out as a chooser wrapping the real ACTION_SEND intent, which the next
        // lines unwrap from EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalmenix.swipeme"));

        // what AppSettingsActivity's logout sends
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("finish_all_activity").putExtra("message", "Other"));
        // Idling lets the local broadcast reach the receiver before the check; a message other
        // than "Finish" must leave home running.
        idle();
        assertFalse(home.isFinishing());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("finish_all_activity").putExtra("message", "Finish"));
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void closedHomeNoLongerHearsLogout() {
        ActivityController<IconPageIndicator> home = Robolectric.buildActivity(IconPageIndicator.class, signIn("account.json")).setup();
        // Destroying the activity must unregister its receiver, so the later "Finish" broadcast
        // reaches nothing and the screen is never marked finishing.
        home.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("finish_all_activity").putExtra("message", "Finish"));
        idle();
        assertFalse(home.get().isFinishing());
    }
}

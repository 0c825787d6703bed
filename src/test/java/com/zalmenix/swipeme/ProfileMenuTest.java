/*
 * Drives the home screen's profile menu under Robolectric. A signed-in account opens
 * IconPageIndicator, and the menu is found as the view of its UserProfileFragment. Each menu entry
 * is tapped and checked by the activity intent it started. openMyProfile and loaded retry through
 * waitUntil, because the profile answer and Picasso's images arrive only as the paused main looper
 * is advanced. The second test hosts UserProfileFragmentTest in a bare FragmentActivity on a
 * 200dp-high screen and drags it to check that it scrolls.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.AppSettingsActivity;
import com.zalmenix.swipeme.activities.DiscoveryPreferenceActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MyProfileActivity;
import com.zalmenix.swipeme.activities.NeedHelpActivity;
import com.zalmenix.swipeme.fragments.UserProfileFragment;
import com.zalmenix.swipeme.fragments.UserProfileFragmentTest;
import com.zalmenix.swipeme.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile menu (home page 0) shows my name and photo and opens its entries. */
public class ProfileMenuTest extends AppTestCase {

    /**
     * Returns the first UserProfileFragment among the fragments held by home's support manager.
     * When none is attached it fails the test with an AssertionError rather than returning null.
     */
    static View menu(IconPageIndicator home) {
        for (Object f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserProfileFragment) return ((UserProfileFragment) f).getView();
        }
        throw new AssertionError("no profile menu on home");
    }

    /** Taps "my profile" until get_user_profile has answered and it opens; returns what it started. */
    static Intent openMyProfile(IconPageIndicator home) {
        View entry = menu(home).findViewById(R.id.llProfileView);
        // performClick is true only when a click listener is set. peekNextStartedActivity looks at
        // the started intent without consuming it, so the loop can test for it and the next line
        // can still take it.
        waitUntil(() -> entry.performClick() && shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Picasso hands its results over in batches after 200 ms of the (paused) clock. */
    static boolean loaded(ImageView view) {
        // Idling 250 ms goes past the 200 ms batch delay, so a pending batch reaches the view
        // before its drawable is read. Each poll advances the clock again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // An empty view or any other drawable, such as a placeholder, does not count; only a
        // drawable whose class is PicassoDrawable does.
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /**
     * Taps the entry and consumes the intent it started, so the next call sees only its own. A tap
     * that starts nothing makes getNextStartedActivity null, and the test then fails with a
     * NullPointerException.
     */
    private static String opened(IconPageIndicator home, View menu, int entry) {
        menu.findViewById(entry).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsMyNameAndPhotoAndOpensEachEntry() {
        signIn("account.json");
        IconPageIndicator home = Robolectric.buildActivity(IconPageIndicator.class).setup().get();
        // My profile is opened first because its retry loop waits for the profile answer, so the
        // name and preferences checked below are filled in by then.
        assertEquals(MyProfileActivity.class.getName(), openMyProfile(home).getComponent().getClassName());
        View menu = menu(home);
        assertEquals("Karim", ((TextView) menu.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("Karim", Utils.modal.getFirstName());
        assertEquals(1, prefs().getListString("profile_images").size());
        waitUntil(() -> loaded(menu.findViewById(R.id.imgProfile)) && loaded(menu.findViewById(R.id.imgFullImage)));

        assertEquals(DiscoveryPreferenceActivity.class.getName(), opened(home, menu, R.id.llDiscovery));
        assertEquals(NeedHelpActivity.class.getName(), opened(home, menu, R.id.llHelp));
        menu.findViewById(R.id.llAppSetting).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The no-history flag is tested by masking it out of the intent's flags, so other flags
        // may be set as well.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        menu.findViewById(R.id.llShare).performClick();
        // Share goes through a chooser. The ACTION_SEND intent is carried as its EXTRA_INTENT, and
        // its text must end with the app's package id as the id query parameter.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.zalmenix.swipeme"));
    }

    /** On a short screen the profile page scrolls when dragged up. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void profilePageScrollsWhenDragged() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // executePendingTransactions commits the add at once, so the fragment's view exists before
        // settle and the lookup of srlMain.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserProfileFragmentTest()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        settle();
        View page = host.findViewById(R.id.srlMain);
        long t = SystemClock.uptimeMillis();
        // A drag traced: down at y 150, then ten moves 20 ms apart, each 12 px higher, ending at y
        // 30 after 200 ms, which is 120 px upward in all.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 150 - 12 * i, 0));
        }
        assertTrue(page.getScrollY() > 0);
    }
}

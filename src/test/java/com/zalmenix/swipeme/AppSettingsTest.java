/*
 * Drives the settings screen through Robolectric on top of AppTestCase's sign-in. One test
 * unchecks two notification switches, picks kilometres, saves, signs in again and checks that the
 * values come back and that the two legal links open their screens. The other test logs out, then
 * deletes the account, and checks what each step leaves in the preferences. In each test signIn
 * runs before open(), so the screen is built for a signed-in account.
 */
package com.zalmenix.swipeme;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalmenix.swipeme.activities.AppSettingsActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MainActivity;
import com.zalmenix.swipeme.activities.PrivacyPolicyActivity;
import com.zalmenix.swipeme.activities.Term_And_Condition_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App settings: the switches and the unit saved, logout, delete account. */
public class AppSettingsTest extends AppTestCase {

    /**
     * setup() takes the activity through create, start and resume, so its views are filled in
     * before the test touches them.
     */
    private static AppSettingsActivity open() {
        return Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    private static boolean checked(AppSettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    /** Taps the entry and agrees in its dialog; returns the screen it opens. */
    private static String confirm(AppSettingsActivity s, int entry) {
        // The tapped entry is expected to show an AlertDialog; getLatestAlertDialog returns the
        // most recent one, so the positive button pressed belongs to this entry.
        s.findViewById(entry).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work queued by the confirmation is done before the checks
        // below.
        idle();
        assertTrue(s.isFinishing());
        // getNextStartedActivity removes the intent it returns, so a later call sees only a later
        // launch.
        return shadowOf(s).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchesAndUnitAreSavedForTheNextSignIn() {
        signIn("account.json");
        AppSettingsActivity s = open();
        // On a fresh account both switches start checked, so unchecking them below is the change
        // the second sign-in must bring back.
        assertTrue(checked(s, R.id.chbMessages) && checked(s, R.id.chbMomentLikes));
        s.findViewById(R.id.chbMessages).performClick();
        s.findViewById(R.id.chbMomentLikes).performClick();
        assertEquals("mi", prefs().getString("distanceUnit")); // the device's locale is the US
        s.findViewById(R.id.btnKM).performClick();
        s.findViewById(R.id.btnSave).performClick();
        // Saving closes the screen; waiting for that keeps the second sign-in from starting before
        // the save request is made.
        waitUntil(s::isFinishing);

        signIn("account.json"); // preferences from the server, switches from the chat service's settings object
        s = open();
        // New matches was left untouched, so it stays checked while the two switched off come back
        // unchecked.
        assertFalse(checked(s, R.id.chbMessages) || checked(s, R.id.chbMomentLikes));
        assertTrue(checked(s, R.id.chbNewMatches));
        // White text on the km button marks it as the chosen unit after reloading.
        assertEquals(s.getResources().getColor(R.color.white), ((Button) s.findViewById(R.id.btnKM)).getCurrentTextColor());
        assertEquals("km", prefs().getString("distanceUnit"));
        assertEquals(563, prefs().getInt("distance", 0));

        s.findViewById(R.id.txtPrivacy).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so the terms check below
        // sees only the launch from its own tap.
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.txtTermsOfService).performClick();
        assertEquals(Term_And_Condition_Activity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutThenDeleteAccount() {
        signIn("account.json");
        // Kept to compare with the id the server hands out after the account is deleted.
        String userId = prefs().getString("userId");
        // A home screen built before logout lets the test check that logout finishes it too, not
        // only the settings screen.
        IconPageIndicator home = Robolectric.buildActivity(IconPageIndicator.class).setup().get();
        assertEquals(MainActivity.class.getName(), confirm(open(), R.id.txtLogout));
        assertTrue(home.isFinishing());
        assertFalse(prefs().getBoolean("isLogin", false));
        // After logout the user id reads as an empty string.
        assertEquals("", prefs().getString("userId"));

        signIn("account.json");
        assertEquals("0", prefs().getString("first_time")); // logging out keeps the account
        assertEquals(MainActivity.class.getName(), confirm(open(), R.id.txtDeleteAccount));
        assertEquals("", prefs().getString("userId"));
        // Lets the delete request reach the server before signing in again; otherwise the old
        // account could still be found.
        settle();
        signIn("account.json");
        assertEquals("1", prefs().getString("first_time")); // the server no longer knew the account
        // The account made after deletion gets a different id than the deleted one.
        assertNotEquals(userId, prefs().getString("userId"));
    }
}

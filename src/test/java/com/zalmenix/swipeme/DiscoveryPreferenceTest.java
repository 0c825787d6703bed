package com.zalmenix.swipeme;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.AppSettingsActivity;
import com.zalmenix.swipeme.activities.DiscoveryPreferenceActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.PicReligion;
import com.zalmenix.swipeme.activities.PreferedNatinalityActivity;
import com.zalmenix.swipeme.fragments.WelcomeFragment;
import com.zalmenix.swipeme.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Discovery preferences are saved and discover reloads with them; and the rules under the
 * screen: its labels with the km / mi conversion of app settings, the nationality picker's "All",
 * the range seek bar's values.
 */
public class DiscoveryPreferenceTest extends AppTestCase {

    private static DiscoveryPreferenceActivity open() {
        return Robolectric.buildActivity(DiscoveryPreferenceActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger drag along a range bar (of min..max) from one value's place to another's. */
    private static void drag(Activity a, int bar, double min, double max, double from, double to) {
        View v = a.findViewById(bar);
        // Assumes the bar insets its track by 12 dp at each end; w is the track length between the
        // insets.
        float r = 12 * v.getResources().getDisplayMetrics().density, w = v.getWidth() - 2 * r, y = v.getHeight() / 2f;
        // A value's place on the track: at density 1 and 400 px wide, r = 12, w = 376, and age 30
        // on 18..55 lies at 12 + 12/37 × 376 ≈ 134.
        float x0 = (float) (r + (from - min) / (max - min) * w), x1 = (float) (r + (to - min) / (max - min) * w);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        // One move halfway, then the release at the target.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Waits until discover shows cards of people, or (people false) its empty state, after its 5 s spinner. */
    private static void discoverShows(boolean people) {
        waitUntil(() -> {
            // Each poll moves the looper 1 s, so the 5 s spinner is passed within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // With people false an empty stack also holds while loading; the empty-state view is
            // what shows loading has ended.
            return WelcomeFragment.mCardContainer.getCount() > 0 == people
                    && WelcomeFragment.llNoRecord.getVisibility() == (people ? View.GONE : View.VISIBLE);
        });
    }

    /** Taps the screen's nationality and opens the picker it starts. */
    private static PreferedNatinalityActivity nationalities(ActivityController<DiscoveryPreferenceActivity> screen) {
        screen.get().findViewById(R.id.txtNationality).performClick();
        // The picker is built with the screen's own request, so whatever it carries reaches the
        // picker.
        Intent request = shadowOf(screen.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PreferedNatinalityActivity.class, request).setup().get();
    }

    private static void tapRow(PreferedNatinalityActivity picker, int row) {
        ListView list = picker.findViewById(R.id.lvNationality);
        // A freshly built row, tapped itself: the tap goes to the row view, not through the list's
        // item click.
        list.getAdapter().getView(row, null, list).performClick();
    }

    private static boolean checked(PreferedNatinalityActivity picker, int row) {
        ListView list = picker.findViewById(R.id.lvNationality);
        // A fresh row shows the adapter's current state, not a recycled view's.
        return ((Checkable) list.getAdapter().getView(row, null, list).findViewById(R.id.txtFriendName)).isChecked();
    }

    @Test
    public void savedPreferencesReloadDiscover() {
        signIn("account2.json"); // Layla, nearby, Egyptian (the first nationality)
        signIn("account.json");
        Robolectric.buildActivity(IconPageIndicator.class).setup();
        discoverShows(true);

        ActivityController<DiscoveryPreferenceActivity> screen = Robolectric.buildActivity(DiscoveryPreferenceActivity.class).setup();
        DiscoveryPreferenceActivity d = screen.get();
        // Lower thumb from 18 to 21, then the upper from 55 to 40.
        drag(d, R.id.rsbAge, 18, 55, 18, 21);
        drag(d, R.id.rsbAge, 18, 55, 55, 40);
        drag(d, R.id.rsbDistance, 1, 350, 350, 100);
        assertEquals("21-40", text(d, R.id.txtAge));
        // Miles, the unit a US-locale device gets.
        assertEquals("100mi", text(d, R.id.txtDistance));
        // Unticks men; only women stay preferred.
        d.findViewById(R.id.chbMen).performClick();
        PreferedNatinalityActivity picker = nationalities(screen);
        tapRow(picker, 1); // Egypt off
        picker.findViewById(R.id.btnSave).performClick();
        // Pause and resume make the screen read the picked nationalities again.
        screen.pause().resume();
        assertFalse(text(d, R.id.txtNationality).contains("Egypt"));
        d.findViewById(R.id.txtReligion).performClick();
        Intent request = shadowOf(d).getNextStartedActivity();
        PicReligion religion = Robolectric.buildActivity(PicReligion.class, request).setup().get();
        ((ListView) religion.findViewById(R.id.lvNationality)).performItemClick(null, 3, 3);
        // The result is handed back by hand, as the religion picker finished with it.
        shadowOf(d).receiveResult(request, shadowOf(religion).getResultCode(), shadowOf(religion).getResultIntent());
        d.findViewById(R.id.btnSave).performClick();
        // Saving finishes the screen later, not at once.
        waitUntil(d::isFinishing);
        discoverShows(false); // discover reloaded with the new preferences

        signIn("account.json"); // the preferences come back from the server
        d = open();
        assertEquals("21-40", text(d, R.id.txtAge));
        assertEquals("100mi", text(d, R.id.txtDistance));
        assertFalse(((CheckBox) d.findViewById(R.id.chbMen)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.chbFemale)).isChecked());
        // The first 16 characters are exactly these three names; the list goes on past them.
        assertEquals("Iran,Turkey,Iraq", text(d, R.id.txtNationality).substring(0, 16));
        assertEquals("Jewish", text(d, R.id.txtReligion));
    }

    @Test
    public void openingKeepsBothGenders() {
        prefs().putString("interest_in", "mf");
        open(); // and left without saving
        assertEquals("mf", prefs().getString("interest_in"));
        // A second open still finds "mf", so men stay ticked.
        assertTrue(((CheckBox) open().findViewById(R.id.chbMen)).isChecked());
    }

    @Test
    public void distanceLabelsFollowTheUnitAndConvert() {
        signIn("account.json"); // the device's locale is the US: miles
        DiscoveryPreferenceActivity d = open();
        // At the bar's top value the label gains "+".
        assertEquals("350+mi", text(d, R.id.txtDistance));
        assertEquals("18-55+", text(d, R.id.txtAge));
        drag(d, R.id.rsbDistance, 1, 350, 350, 349);
        assertEquals("349mi", text(d, R.id.txtDistance));
        drag(d, R.id.rsbAge, 18, 55, 55, 54);
        assertEquals("18-54", text(d, R.id.txtAge));

        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnKM).performClick();
        // 350 mi × 1.609 ≈ 563.2, kept as 563 km.
        assertEquals(563, prefs().getInt("distance", 0));
        settings.findViewById(R.id.btnKM).performClick(); // already km: no second conversion
        assertEquals(563, prefs().getInt("distance", 0));
        d = open();
        assertEquals("563+km", text(d, R.id.txtDistance));
        // The km bar runs 2 to 563: the mile bar's 1 to 350 converted and rounded.
        drag(d, R.id.rsbDistance, 2, 563, 563, 562);
        assertEquals("562km", text(d, R.id.txtDistance));
        drag(d, R.id.rsbDistance, 2, 563, 562, 100);
        d.findViewById(R.id.btnSave).performClick();
        assertEquals(100, prefs().getInt("distance", 0));
        settings.findViewById(R.id.btnMile).performClick();
        // 100 km ÷ 1.609 ≈ 62.1, kept as 62 mi.
        assertEquals(62, prefs().getInt("distance", 0));
        assertEquals("mi", prefs().getString("distanceUnit"));
        // Below the top, so no "+".
        assertEquals("62mi", text(open(), R.id.txtDistance));
    }

    @Test
    public void nationalityPickerAllLogic() {
        signIn("account.json"); // a new account prefers every nationality, stored without "All"
        ActivityController<DiscoveryPreferenceActivity> screen = Robolectric.buildActivity(DiscoveryPreferenceActivity.class).setup();
        PreferedNatinalityActivity picker = nationalities(screen);
        // Row 0 is "All"; the nationalities follow, Egypt at 1 and Iran at 2.
        assertTrue(checked(picker, 0) && checked(picker, 5));
        tapRow(picker, 2); // Iran off: "All" goes too
        assertFalse(checked(picker, 0) || checked(picker, 2));
        tapRow(picker, 2); // every one again: "All" comes back
        assertTrue(checked(picker, 0));
        // Two rows off before "All" is tapped.
        tapRow(picker, 1);
        tapRow(picker, 3);
        tapRow(picker, 0); // "All" checks every row
        assertTrue(checked(picker, 1) && checked(picker, 3));
        picker.findViewById(R.id.btnSave).performClick();
        assertTrue(picker.isFinishing());
        // The saved list keeps "All," in front.
        assertTrue(Constants.Nationality.startsWith("All,Egypt,Iran,"));
        screen.pause().resume();
        assertTrue(text(screen.get(), R.id.txtNationality).startsWith("Egypt,Iran,")); // "All," is not shown
        assertTrue(prefs().getString("preferred_nationality").startsWith("All,"));

        picker = nationalities(screen); // a stored "All" ticks every row
        assertTrue(checked(picker, 0) && checked(picker, 23));
        tapRow(picker, 0); // tapping a ticked "All" leaves every row ticked
        assertTrue(checked(picker, 0) && checked(picker, 4));
        tapRow(picker, 23); // only "Other" off: "All" goes too, and neither is saved
        assertFalse(checked(picker, 0) || checked(picker, 23));
        picker.findViewById(R.id.btnSave).performClick();
        screen.pause().resume();
        // Neither "All" nor "Other" is in the saved string.
        assertFalse(prefs().getString("preferred_nationality").matches(".*(All|Other).*"));
        prefs().putString("preferred_nationality", "Iraq,Oman");
        picker = nationalities(screen); // only the stored names are ticked
        // Rows 4 and 13 are the two stored names.
        assertTrue(checked(picker, 4) && checked(picker, 13));
        assertFalse(checked(picker, 0) || checked(picker, 1));
    }

    @Test
    public void rangeSeekBarValues() {
        signIn("account.json");
        prefs().putInt("distance", 900); // stored beyond the bar's end (1 to 350 mi)
        DiscoveryPreferenceActivity d = open();
        assertEquals("350+mi", text(d, R.id.txtDistance));
        drag(d, R.id.rsbAge, 18, 55, 18, 30);
        drag(d, R.id.rsbAge, 18, 55, 55, 25); // the upper thumb stops at the lower one
        assertEquals("30-30", text(d, R.id.txtAge));
        // Both thumbs sit at 30; a press just above takes the upper one.
        drag(d, R.id.rsbAge, 18, 55, 31, 70); // past the end: the top value
        assertEquals("30-55+", text(d, R.id.txtAge));
        // A press at 29 takes the lower thumb; below the start it stops at 18.
        drag(d, R.id.rsbAge, 18, 55, 29, -5);
        assertEquals("18-55+", text(d, R.id.txtAge));
        drag(d, R.id.rsbAge, 18, 55, 18, 26.6); // whole years, to the nearest
        // Below the start: the bottom value, 1.
        drag(d, R.id.rsbDistance, 1, 350, 350, -20);
        d.findViewById(R.id.btnSave).performClick();
        // 26.6 rounded to 27.
        assertEquals(27, prefs().getInt("min_age", 0));
        // Shown as "55+", saved as 55.
        assertEquals(55, prefs().getInt("max_age", 0));
        assertEquals(1, prefs().getInt("distance", 0));
    }
}

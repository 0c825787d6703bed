/*
 * Opens Layla's profile as Karim from the discover page and checks what UserDetailActivity shows
 * and does. Both tests begin with DiscoverTest.laylaThenKarim, which returns Layla's id and leaves
 * Karim's id as userId. openLayla passes the first card, taps the next one and builds the detail
 * activity from the intent that tap started. One test reports her through the options popup and
 * checks that she is gone from discover. The other has her like Karim first, then likes her from
 * the profile and waits for the match view.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.UserDetailActivity;
import com.zalmenix.swipeme.fragments.WelcomeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Someone's profile from a discover card: photos, details, mutual interests, report, like. */
public class UserDetailTest extends AppTestCase {

    /** Karim opens Layla's profile by tapping her card (under the ad, which he passes first). */
    private UserDetailActivity openLayla(IconPageIndicator home) {
        // btnDisLike is a static field of WelcomeFragment, so a discover page must already be set
        // up when this runs.
        WelcomeFragment.btnDisLike.performClick();
        DiscoverTest.topCard().findViewById(R.id.global_container).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Robolectric records the started intent but does not launch it, so the activity is built
        // from that intent here.
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, detail).setup().get();
        settle();
        return activity;
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView, or a NullPointerException if
     * the id is absent from root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLaylaAndReportsHer() {
        DiscoverTest.laylaThenKarim(this);
        UserDetailActivity profile = openLayla(DiscoverTest.home());
        View root = profile.getWindow().getDecorView();
        assertEquals("Layla", text(root, R.id.txtUserName));
        // Counts whole completed years since the birth date, so the value rises on each birthday
        // rather than at the turn of the year.
        int age = Period.between(LocalDate.of(1994, 9, 3), LocalDate.now()).getYears();
        assertEquals(String.valueOf(age), text(root, R.id.txtAge));
        String unit = prefs().getString("distanceUnit").equals("mi") ? "Miles" : "Kilometers"; // by the device's country
        assertEquals("0 " + unit + " away", text(root, R.id.txtKMAway)); // both in Berlin
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.myviewpager)).getAdapter().getCount()); // her photo
        assertEquals("2 Interests", text(root, R.id.txtInterests)); // Hiking and Jazz, both like them
        ViewGroup tags = profile.findViewById(R.id.tagView);
        String shown = "";
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Only visible tags count, and each is joined with a trailing semicolon in child
            // order, so two tags give "Hiking;Jazz;".
            if (tags.getChildAt(i).getVisibility() == View.VISIBLE) shown += ((TextView) tags.getChildAt(i)).getText() + ";";
        }
        assertEquals("Hiking;Jazz;", shown);
        assertEquals("Active now", text(root, R.id.txtActive)); // she signed in to the chat service just now

        profile.findViewById(R.id.btnFilter).performClick();
        // Takes the most recently shown popup in the app, which the filter button's tap opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txtReport).performClick();
        // Choosing Report must dismiss the popup before the report dialog is used.
        assertTrue(!popup.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSpam).performClick();
        // The toast is polled because the report's answer arrives only as time advances.
        waitUntil(() -> "Report successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        DiscoverTest.home(); // the reported person is not discovered again
        assertEquals(0, WelcomeFragment.mCardContainer.getCount());
    }

    @Test
    public void likeFromProfileLikesHerCard() throws Exception {
        String layla = DiscoverTest.laylaThenKarim(this);
        // Layla likes Karim on the backend first, so Karim's like from her profile makes the like
        // mutual.
        api("like_unlike_user", new JSONObject().put("userId", layla).put("opp_userId", prefs().getString("userId"))
                .put("status", "like"));
        IconPageIndicator home = DiscoverTest.home();
        UserDetailActivity profile = openLayla(home);
        profile.findViewById(R.id.btnLike).performClick();
        // Checked right after the tap, so the profile must call finish within the click itself.
        assertTrue(profile.isFinishing());
        DiscoverTest.advance(300); // then the discover page's own Like is pressed
        assertEquals(0, WelcomeFragment.mCardContainer.getCount());
        // llMatch is a static view of home; it becoming visible shows that the mutual like came
        // back as a match.
        waitUntil(() -> IconPageIndicator.llMatch.getVisibility() == View.VISIBLE);
    }
}

package com.zalmenix.swipeme;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.fragments.WelcomeFragment;
import com.zalmenix.swipeme.view.CardContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Two people discover each other; like, dislike, match; and the card stack's swipe rules. */
public class DiscoverTest extends AppTestCase {

    /** Layla signs in, then Karim (the one using the app); returns Layla's user id. */
    static String laylaThenKarim(AppTestCase t) {
        t.signIn("account2.json");
        // Read before the next sign-in, which leaves Karim's id under userId for the rest of the
        // test.
        String layla = t.prefs().getString("userId");
        t.signIn("account.json");
        return layla;
    }

    /** Opens home and waits until discover has shown its cards (or its empty state). */
    static IconPageIndicator home() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), IconPageIndicator.class);
        IconPageIndicator home = Robolectric.buildActivity(IconPageIndicator.class, intent).setup().get();
        // Waits for the spinner to show first; otherwise the loop below could end before loading
        // has even begun.
        waitUntil(() -> WelcomeFragment.llProgress.getVisibility() == View.VISIBLE);
        // The deadline is real time, while each pass moves the main looper 500 ms on, so it bounds
        // the wall-clock wait, not simulated time.
        long end = System.currentTimeMillis() + 15000;
        while (WelcomeFragment.llProgress.getVisibility() == View.VISIBLE) { // the cards come 5 s after the answer
            if (System.currentTimeMillis() > end) fail("cards never came");
            advance(500);
        }
        return home;
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // A little real time for other threads, which the looper clock does not drive, to post
            // their results.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The card on top of the stack (cards flying off are let go first). */
    static View topCard() {
        advance(1000);
        CardContainer stack = WelcomeFragment.mCardContainer;
        // The last child is the top card; on an empty stack index -1 gives null.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    static String title(View card) {
        return ((TextView) card.findViewById(R.id.title)).getText().toString();
    }

    /** Drags the top card by dx, dy in slow steps, then lets it go. */
    static void drag(float dx, float dy) {
        CardContainer stack = WelcomeFragment.mCardContainer;
        long t = SystemClock.uptimeMillis();
        // Starts from the stack's centre; with dx = 0.6 × width each of the ten moves adds 0.06 ×
        // width.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f;
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // Moves are 200 ms apart, so the drag spans 2 s and the release comes 200 ms after the
        // last move.
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 2200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Lets the release's handling run before the caller checks the stack.
        idle();
    }

    @Test
    public void likedBackShowsMatchAndOpensChat() throws Exception {
        String layla = laylaThenKarim(this);
        IconPageIndicator home = home();
        CardContainer stack = WelcomeFragment.mCardContainer;
        assertEquals(2, stack.getCount()); // the ad lies on top of Layla
        assertEquals("Cedar Coffee House,", title(topCard()));
        WelcomeFragment.btnDisLike.performClick();
        View card = topCard();
        assertEquals(1, stack.getCount());
        assertEquals("Layla,", title(card));
        assertEquals("2", ((TextView) card.findViewById(R.id.txtMutual)).getText().toString());

        // Layla likes Karim first, so Karim's like below completes a match.
        api("like_unlike_user", new JSONObject().put("userId", layla).put("opp_userId", prefs().getString("userId"))
                .put("status", "like"));
        WelcomeFragment.btnLike.performClick();
        // The card is gone at once; the match overlay comes later.
        assertEquals(0, stack.getCount());
        waitUntil(() -> IconPageIndicator.llMatch.getVisibility() == View.VISIBLE);
        assertEquals("You And Layla Have liked each other.", IconPageIndicator.txtMatchText.getText().toString());

        settle();
        IconPageIndicator.btnSendMSG.performClick();
        assertEquals(View.GONE, IconPageIndicator.llMatch.getVisibility());
        assertEquals(2, IconPageIndicator.mPager.getCurrentItem());
        ListView chats = home.findViewById(R.id.lstChats);
        // The new match is the only chat.
        waitUntil(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);
        View row = chats.getAdapter().getView(0, null, chats);
        assertTrue(((TextView) row.findViewById(R.id.txtUserName)).getText().toString().startsWith("Layla"));
    }

    /** Noor signed up on another phone and has no photo yet; returns her user id. */
    static String noor() throws Exception {
        // Signed up through the API, not the app, so the device stays signed in as Karim.
        return api("login_with_facebook", new JSONObject().put("facebookId", "100000000000303").put("username", "Noor Haddad")
                .put("first_name", "Noor").put("dob", "05/05/1996").put("gender", "f").put("nationality", "Jordan")
                .put("lat", 52.53).put("long", 13.41)).getJSONObject("data").getString("userId");
    }

    /** Noor has no photo: liking her card sends the like; the match still names her after a later swipe. */
    @Test
    public void matchNamesTheMatchedPersonThoughAnotherIsLikedBeforeTheAnswer() throws Exception {
        laylaThenKarim(this);
        // Noor likes Karim before discover opens, so his like on her card is a match.
        api("like_unlike_user", new JSONObject().put("userId", noor()).put("opp_userId", prefs().getString("userId"))
                .put("status", "like"));
        home();
        WelcomeFragment.btnDisLike.performClick(); // the ad
        assertEquals("Noor,", title(topCard()));
        WelcomeFragment.btnLike.performClick(); // Noor, a card without images
        WelcomeFragment.btnLike.performClick(); // Layla, before Noor's answer is in
        // Layla never liked Karim here, so the only possible match is Noor's; the text must not
        // take the later card's name.
        waitUntil(() -> IconPageIndicator.llMatch.getVisibility() == View.VISIBLE);
        settle();
        assertEquals("You And Noor Have liked each other.", IconPageIndicator.txtMatchText.getText().toString());
    }

    /** A short or mostly upward drag leaves the card; a far drag takes it off, right as a like, left as a dislike. */
    @Test
    public void farSideSwipeTakesTopCardOff() throws Exception {
        String layla = laylaThenKarim(this);
        api("like_unlike_user", new JSONObject().put("userId", layla).put("opp_userId", prefs().getString("userId"))
                .put("status", "like"));
        IconPageIndicator home = home();
        CardContainer stack = WelcomeFragment.mCardContainer;
        View ad = topCard();
        // A fifth of the width is too short to take the card off.
        drag(stack.getWidth() / 5f, 0);
        drag(stack.getWidth() * 0.6f, -stack.getHeight()); // mostly upward: not a swipe
        assertEquals(2, stack.getCount());
        assertEquals(ad, topCard());
        // The short and the upward drag both leave the ad back in place.
        assertEquals(0f, ad.getTranslationX(), 0.01f);
        // Neither drag counted as a like: no website opened.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        drag(stack.getWidth() * 0.6f, 0); // liking an ad opens its website
        assertEquals(1, stack.getCount());
        Intent site = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.example.com/cedar-coffee", site.getDataString());

        assertEquals("Layla,", title(topCard()));
        // The same distance to the left: a dislike.
        drag(-stack.getWidth() * 0.6f, 0);
        assertEquals(0, stack.getCount());
        settle(); // a dislike makes no match, though she likes him
        assertEquals(View.GONE, IconPageIndicator.llMatch.getVisibility());
        // Finished so the next home() builds a fresh screen that loads discover again.
        home.finish();

        home(); // Layla, passed, is not shown again
        assertEquals(0, WelcomeFragment.mCardContainer.getCount());
        assertEquals(View.VISIBLE, WelcomeFragment.llNoRecord.getVisibility());
    }

    /** A card's images go by their priority; an image without one comes last. */
    @Test
    public void imageWithoutPrioritySortsLast() throws Exception {
        // Given out of order: "c" without priority, then 2, then 1.
        JSONArray sorted = WelcomeFragment.sortJsonArray(new JSONArray(
                "[{\"image\":\"c\"},{\"image\":\"b\",\"priority\":\"2\"},{\"image\":\"a\",\"priority\":\"1\"}]"));
        assertEquals("a", sorted.getJSONObject(0).getString("image"));
        assertEquals("c", sorted.getJSONObject(2).getString("image"));
    }

    /** Once home is closed, discover no longer listens for pushes. */
    @Test
    public void closedHomeLeavesNoPushListener() throws Exception {
        signIn("account.json");
        // The full lifecycle, so unregistering in pause, stop or destroy all pass.
        Robolectric.buildActivity(IconPageIndicator.class).setup().pause().stop().destroy();
        // Reads LocalBroadcastManager's private action map; an action keeps an entry only while
        // some receiver is registered for it.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(null, ((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(app))).get("new-push-event"));
    }
}

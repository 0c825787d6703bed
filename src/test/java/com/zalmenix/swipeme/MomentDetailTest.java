/*
 * Runs the moment-card flow after a match. The sharer posts five moments, and the other user
 * matches her on his home screen, opens the new-moments cards and acts on them one by one. Each
 * step is checked both in the UI and on the backend through api calls. likes() gives per-moment
 * like counts oldest first and newToKarim() lists the moments still unseen newest first, so both
 * can be compared with the moment array, which is filled in share order.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MomentDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A match's new moments as cards — like, dislike by swipe and by button, report, like & message, unmatch. */
public class MomentDetailTest extends MatchTestCase {
    /**
     * Moment ids in share order, so moment[4] is the newest and is the card on top when the stack
     * opens.
     */
    private final String[] moment = new String[5];

    /** The top card, once cards that flew off are gone. */
    private static View top(ViewGroup cards) {
        // Runs a second of queued main-looper work first, so the last child, the one drawn on top,
        // is the current card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    /** Drags the top card most of the way left and lets it go. */
    private static void swipeLeft(ViewGroup cards) {
        long t = SystemClock.uptimeMillis();
        // Starts at 80% of the width and moves left by 60% of it; on a 1000 px wide stack that is
        // from x=800 to x=200, in ten steps of 60 px.
        float x = cards.getWidth() * 0.8f, y = cards.getHeight() / 2f, dx = -cards.getWidth() * 0.6f;
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Every event keeps the down time t and advances its event time by 200 ms per step; the
        // release follows 200 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 2200, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Taps "More" on the top card and then the named entry of its menu. */
    private static void more(ViewGroup cards, int entry) {
        top(cards).findViewById(R.id.btnFilter).performClick();
        // The menu opens as a dialog, so the entry is looked up in the latest dialog rather than
        // in the card.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** Layla's moments as the server counts their likes, oldest first. */
    private List<Integer> likes() {
        JSONArray mine = api("get_my_moments", asker(layla)).optJSONArray("data");
        List<Integer> out = new ArrayList<>();
        // Walks the server's list from the end; reversing gives oldest first, matching the index
        // order of the moment array.
        for (int i = mine.length() - 1; i >= 0; i--) {
            out.add(mine.optJSONObject(i).optInt("total_likes"));
        }
        return out;
    }

    private static JSONObject asker(String userId) {
        // Body for the api requests that need only the asking user's id.
        return new JSONObject(Collections.singletonMap("userId", userId));
    }

    /** The moments still new to Karim, newest first. */
    private List<String> newToKarim() {
        JSONArray data = api("discover_moments", asker(karim)).optJSONArray("data");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            out.add(data.optJSONObject(i).optString("momentId"));
        }
        return out;
    }

    @Test
    public void likeDislikeReportMessageAndUnmatch() throws Exception {
        signInBoth();
        for (int i = 0; i < 5; i++) {
            moment[i] = shareMoment(layla).getString("momentId");
        }
        ActivityController<IconPageIndicator> home = matchOnKarimsHome();
        TextView count = home.get().findViewById(R.id.txtMoments);
        // The counter reads "5 new moments" once the home screen has loaded the match's unseen
        // moments.
        waitUntil(() -> count.getText().toString().equals("5 new moments"));
        count.performClick();
        // The click only records an intent under Robolectric; building the activity from that
        // intent is what opens the card screen.
        MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ViewGroup cards = detail.findViewById(R.id.layoutview);
        assertEquals("Layla", ((TextView) top(cards).findViewById(R.id.txtFriendName)).getText().toString());

        top(cards).findViewById(R.id.btnLike).performClick(); // the newest
        swipeLeft(cards);
        waitUntil(() -> newToKarim().equals(Arrays.asList(moment[2], moment[1], moment[0])));
        // Liking the top card and swiping the next one removed moment[4] and moment[3] from the
        // unseen list, but only the liked one gained a like, so the oldest-first counts end in a
        // single 1.
        assertEquals(Arrays.asList(0, 0, 0, 0, 1), likes());
        // The like also shows first in the sharer's activity feed, naming the liker.
        JSONObject liked = api("my_activity", asker(layla)).getJSONArray("data").getJSONObject(0);
        assertEquals(karim, liked.getString("friend_user_id"));
        detail.findViewById(R.id.btnDisLike).performClick(); // the bottom Dislike passes the top moment
        // Advances the main looper half a second so work posted by the button runs before the
        // server is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> newToKarim().equals(Arrays.asList(moment[1], moment[0])));
        // The dislike only took moment[2] off the unseen list; no like count changed.
        assertEquals(Arrays.asList(0, 0, 0, 0, 1), likes());

        more(cards, R.id.txtReport);
        // Reporting picks the behaviour reason from a second dialog; success is seen only through
        // the toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtBehavior).performClick();
        waitUntil(() -> "Report successfully".equals(ShadowToast.getTextOfLatestToast()));

        // The expected counts, 0,1,0,0,1 oldest first, show this like lands on moment[1], so the
        // report left that card on top.
        more(cards, R.id.txtLikeAndMSG);
        // The chat start comes later, so the intent is peeked until present and only then
        // consumed.
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals("Moment", open.getStringExtra("Screen"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView messages = chat.findViewById(R.id.messagesContainer);
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlLikedMoment).getVisibility());
        assertEquals("You liked Layla's moment", ((TextView) row.findViewById(R.id.txtLikedMoment)).getText().toString());
        waitUntil(() -> likes().equals(Arrays.asList(0, 1, 0, 0, 1)));

        more(cards, R.id.txtUnmatch);
        // Unmatching empties the card stack at once.
        assertEquals(0, cards.getChildCount());
        JSONObject likeAgain = new JSONObject().put("userId", karim).put("opp_userId", layla).put("status", "like");
        // On the server the match is gone: a new like from him to her is polled until it answers
        // isMatched 0.
        waitUntil(() -> api("like_unlike_user", likeAgain).optJSONObject("data").optString("isMatched").equals("0"));
    }
}

package com.zalmenix.swipeme;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.LocalStore;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.fragments.WelcomeFragment;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Set-up of the chat and moments tests: Layla and Karim signed in, their match, messages and moments. */
public abstract class MatchTestCase extends AppTestCase {
    protected String layla, karim;          // backend user ids
    protected int laylaChat, karimChat;     // chat user ids
    protected Intent karimHome;

    /** Layla signs in, then Karim, who stays signed in on this device. */
    protected void signInBoth() {
        // Prefs hold only the latest sign-in, so each account's ids are read before the next
        // sign-in replaces them. The second account signed in is the one home opens with.
        signIn("account2.json");
        layla = prefs().getString("userId");
        // This is 0 when no chat user id was stored.
        laylaChat = prefs().getInt("qbuserid", 0);
        karimHome = signIn("account.json");
        karim = prefs().getString("userId");
        karimChat = prefs().getInt("qbuserid", 0);
    }

    /** Layla has liked Karim; Karim likes her discover card on his home: a match, and the app makes their dialog. */
    protected ActivityController<IconPageIndicator> matchOnKarimsHome() throws Exception {
        // The first account's like goes straight to the backend, so the second account's like on
        // its discover card completes the match.
        api("like_unlike_user", new JSONObject().put("userId", layla).put("opp_userId", karim).put("status", "like"));
        ActivityController<IconPageIndicator> home = Robolectric.buildActivity(IconPageIndicator.class, karimHome).setup();
        waitUntil(() -> { // the cards come in five seconds after the answer
            // Each check moves the main looper's clock on by one second, so posted delayed work
            // runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return WelcomeFragment.mCardContainer.getCount() > 0;
        });
        WelcomeFragment.btnDisLike.performClick(); // the ad lies on top of Layla
        WelcomeFragment.btnLike.performClick();
        // A single chat row means the app has made the dialog for the new match.
        waitUntil(() -> chats(home).getAdapter() != null && chats(home).getAdapter().getCount() == 1);
        return home;
    }

    /**
     * This looks the list up afresh on each call, so waits always see the current adapter.
     */
    protected static ListView chats(ActivityController<IconPageIndicator> home) {
        return home.get().findViewById(R.id.lstChats);
    }

    /** A message from one chat user to another, sent the given seconds ago (another phone's send). */
    protected static void message(int from, int to, String text, long secondsAgo) throws Exception {
        QBChatMessage m = new QBChatMessage();
        m.setBody(text);
        // The sent date is in seconds, hence the division by 1000. For example, secondsAgo 60
        // gives one minute before now.
        m.setDateSent(System.currentTimeMillis() / 1000 - secondsAgo);
        LocalStore.storeMessage(from, to, m);
    }

    /** share_moment as the app sends it (multipart, the picture in the "image" part); answers the moment. */
    protected static JSONObject shareMoment(String userId) throws Exception {
        // The boundary must not occur inside any part, and the same string goes into the
        // Content-Type header below.
        String b = "t3moment";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"api_id", Constants.API_ID}, {"api_secret", Constants.API_SECRET},
                {"api_request", "share_moment"}, {"data", new JSONObject().put("userId", userId).put("moment_type", "image").toString()}};
        for (String[] f : fields) {
            // Each part is laid out as "--boundary", CRLF, a header, a blank line, the value, then
            // CRLF.
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"m.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        body.write(Files.readAllBytes(Paths.get("stubs/facebook/photo1.png")));
        // The closing delimiter carries a trailing "--" and ends the body.
        body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(API.BASE_URL).openConnection();
        // Writing output makes HttpURLConnection send a POST with this body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // With the "\A" delimiter the whole answer is read as one token. An HTTP error status
        // throws here, so a failed share fails the test.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next()).getJSONObject("data");
        }
    }
}

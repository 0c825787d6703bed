package com.zalmenix.swipeme;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sign in with Facebook, a new account and then the same account returning. */
public class SignInTest extends AppTestCase {

    @Test
    public void newThenReturningAccountReachHome() throws Exception {
        MainActivity intro = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.skpager)).getAdapter().getCount()); // the intro tour

        Intent home = signIn("account.json");
        assertEquals(IconPageIndicator.class.getName(), home.getComponent().getClassName());
        // first_time is "1" after the account is created, and "0" on the later sign-in of the same
        // account.
        assertEquals("1", prefs().getString("first_time"));
        assertTrue(prefs().getBoolean("isLogin", false));
        String userId = prefs().getString("userId");
        // Waits until profile_pic is stored before asking the backend for the profile.
        waitUntil(() -> !prefs().getString("profile_pic").isEmpty());
        // userId and opp_userId are the same id, so this asks for one's own profile.
        JSONObject me = api("get_user_profile", new JSONObject().put("userId", userId).put("opp_userId", userId)).getJSONObject("data");
        assertEquals("Coffee, long walks and old films.", me.getString("about")); // the Facebook bio is kept
        JSONArray images = me.getJSONArray("images"); // the stand-in Facebook picture, a real image
        assertEquals(1, images.length());
        // The stored image address is opened and decoded; a null bitmap means the file there is
        // not a readable image.
        try (InputStream in = new URL(images.getJSONObject(0).getString("image")).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        home = signIn("account.json");
        assertEquals(IconPageIndicator.class.getName(), home.getComponent().getClassName());
        assertEquals("0", prefs().getString("first_time"));
        assertEquals(userId, prefs().getString("userId"));
        // min_age is polled until it reaches 18, since it may be stored only after home has been
        // started.
        waitUntil(() -> prefs().getInt("min_age", 0) == 18);
    }

    /** The backend cannot be reached: the sign-in says so and lets go of the screen. */
    @Test
    public void failedLoginLetsGoOfTheScreen() {
        System.setProperty("swipeme.fb.account", "stubs/facebook/account.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server is stopped after setup and before the click, so only the login request meets
        // the dead backend.
        server.stop();
        main.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "Could not sign in".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A new account without Facebook photos: no picture can be fetched, and no empty one is made. */
    @Test
    public void newAccountWithoutPhotos() throws Exception {
        JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/facebook/account.json")), "UTF-8"));
        // The new id makes this a new account on the backend. Removing albums leaves the Graph
        // answer with an empty album list, so there is no photo to fetch.
        account.put("id", "100000000000999").remove("albums");
        Files.createDirectories(Paths.get("target/fb-nophoto"));
        Files.write(Paths.get("target/fb-nophoto/account.json"), account.toString().getBytes("UTF-8"));
        Intent home = signIn("../../target/fb-nophoto/account.json");
        assertEquals(IconPageIndicator.class.getName(), home.getComponent().getClassName());
        // File.list gives null when the folder is missing, so this fails unless the folder exists
        // and holds no file.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SwipeME/Image").list().length);
    }
}

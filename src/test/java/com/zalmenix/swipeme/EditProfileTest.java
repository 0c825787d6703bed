/*
 * Drives the profile screens under Robolectric: each test signs in, then opens home, my profile
 * and edit profile in that order, taps through the screens and reads back what the app stored.
 * Photo changes are checked through the stored "profile_images" list, read into a map ordered by
 * priority. Each change is awaited by clearing "profile_pic" and waiting until the server's answer
 * fills it again. Picking a photo walks the album list, photo grid and crop screens, handing each
 * result back up the chain. The edit controller and my profile activity live in fields, so later
 * steps and assertions reach the same screens.
 */
package com.zalmenix.swipeme;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.EditProfileActivity;
import com.zalmenix.swipeme.activities.FacebookAlbumActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MyProfileActivity;
import com.zalmenix.swipeme.activities.PicNatinalityActivity;
import com.zalmenix.swipeme.activities.PicReligion;
import com.zalmenix.swipeme.simplecropimage.CropImage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile and edit profile (fields, the five photo slots), and the photo re-numbering rules. */
public class EditProfileTest extends AppTestCase {
    /**
     * The my profile screen opened by openEdit; later assertions read its views, such as the photo
     * pager's page count.
     */
    private MyProfileActivity my;
    /**
     * Held as a controller, not an activity, so tests can pause and resume it after a picker
     * closes.
     */
    private ActivityController<EditProfileActivity> edit;

    /** Home, the profile menu's "my profile", then its Edit button. */
    private void openEdit() {
        IconPageIndicator home = Robolectric.buildActivity(IconPageIndicator.class).setup().get();
        // The intent that starts my profile comes from home's profile menu, so home must be set up
        // first.
        my = Robolectric.buildActivity(MyProfileActivity.class, ProfileMenuTest.openMyProfile(home)).setup().get();
        my.findViewById(R.id.btnEdit).performClick();
        // Built from the intent my profile just started, so the Edit click must come right before
        // it.
        edit = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(my).getNextStartedActivity()).setup();
    }

    /**
     * Clicks each id in the given order on the edit screen; order matters, as in choosing two
     * slots and then a button.
     */
    private void tap(int... ids) {
        for (int id : ids) edit.get().findViewById(id).performClick();
    }

    /**
     * Clicks a list row by position; the nationality and religion pickers both use the list id
     * lvNationality.
     */
    private static void pick(Activity picker, int row) {
        ((ListView) picker.findViewById(R.id.lvNationality)).performItemClick(null, row, row);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The photos as the app now holds them: URL by priority. */
    private Map<Integer, String> photos() {
        // A TreeMap keeps priorities ascending, so whole maps compare equal whatever the stored
        // order; a repeated priority keeps only the later URL, and a missing one becomes 0.
        Map<Integer, String> m = new TreeMap<>();
        try {
            for (String s : prefs().getListString("profile_images")) {
                JSONObject j = new JSONObject(s);
                m.put(j.optInt("priority"), j.optString("image"));
            }
        } catch (JSONException e) {
            // Malformed stored JSON fails the test instead of escaping as a checked exception.
            throw new AssertionError(e);
        }
        return m;
    }

    /** Runs a step and waits for the server's answer to edit_profile (it rewrites profile_pic). */
    private Map<Integer, String> saved(Runnable step) {
        // Clearing first makes the wait below mean a fresh answer arrived, rather than passing at
        // once on the old value.
        prefs().putString("profile_pic", "");
        step.run();
        waitUntil(() -> !prefs().getString("profile_pic").isEmpty());
        return photos();
    }

    /** The album picker the slot opened: an album's photo, cropped, handed back to edit profile. */
    private void pickPhoto(int album, int photo) {
        // Takes the intent the slot or Edit click just started, so pickPhoto must follow that
        // click directly.
        Intent request = shadowOf(edit.get()).getNextStartedActivity();
        FacebookAlbumActivity albums = Robolectric.buildActivity(FacebookAlbumActivity.class, request).setup().get();
        ((ListView) albums.findViewById(R.id.lvAlbums)).performItemClick(null, album, album);
        ((GridView) albums.findViewById(R.id.grdPhotos)).performItemClick(null, photo, photo);
        Intent cropRequest = shadowOf(albums).getNextStartedActivity();
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropRequest).setup().get();
        crop.findViewById(R.id.btnCropSave).performClick();
        // Results go back innermost first, crop to albums and then albums to edit profile, as the
        // real back stack would.
        shadowOf(albums).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(edit.get()).receiveResult(request, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
    }

    /** Adds a photo through an empty slot: it takes the next free priority. */
    private Map<Integer, String> addPhoto(int album, int photo) {
        return saved(() -> {
            // The fifth slot stays empty while these tests hold at most four photos.
            tap(R.id.imgProfile5);
            pickPhoto(album, photo);
        });
    }

    @Test
    public void fieldsReachTheServerAndShowOnMyProfile() {
        signIn("account.json");
        openEdit();
        EditProfileActivity e = edit.get();
        ((EditText) e.findViewById(R.id.edAboutYou)).setText("Jazz, maps and mint tea.");
        tap(R.id.txtNationality);
        // No result is handed back here; the pause and resume below bring edit profile to the
        // front again.
        pick(Robolectric.buildActivity(PicNatinalityActivity.class, shadowOf(e).getNextStartedActivity()).setup().get(), 11);
        edit.pause().resume();
        tap(R.id.txtReligion);
        Intent request = shadowOf(e).getNextStartedActivity();
        PicReligion religion = Robolectric.buildActivity(PicReligion.class, request).setup().get();
        pick(religion, 5);
        // The religion choice comes back as an activity result, unlike the nationality.
        shadowOf(e).receiveResult(request, shadowOf(religion).getResultCode(), shadowOf(religion).getResultIntent());
        AutoCompleteTextView town = e.findViewById(R.id.txtHomeTown);
        town.requestFocus();
        town.setText("hamb");
        // Waits until the suggestions for the typed prefix narrow to exactly one.
        waitUntil(() -> town.getAdapter() != null && town.getAdapter().getCount() == 1);
        town.showDropDown();
        idle();
        ((ListPopupWindow) ReflectionHelpers.getField(town, "mPopup")).performItemClick(0); // a tap on the suggestion
        assertEquals("Hamburg, Germany", town.getText().toString());
        // Waits for the edit_profile answer before checking that the screen closed.
        saved(() -> tap(R.id.btnSave));
        assertTrue(e.isFinishing());

        signIn("account.json"); // a fresh device: only the server knows the edits
        openEdit();
        assertEquals("Jazz, maps and mint tea.", text(my, R.id.txtAbout));
        assertEquals("Lebanon", text(my, R.id.txtLocation));
        assertEquals("Catholic", text(my, R.id.txtReligion));
        assertEquals("Hamburg, Germany", text(my, R.id.txtHome));
        assertEquals("Lebanon", text(edit.get(), R.id.txtNationality));
    }

    @Test
    public void photoSlotsAddReplaceAndMakeMain() {
        signIn("account.json");
        openEdit();
        // A new account starts with one photo, at priority 1.
        Map<Integer, String> first = photos();
        assertEquals(1, first.size());
        addPhoto(0, 1);
        Map<Integer, String> before = addPhoto(1, 0);
        assertEquals(3, before.size());
        // Adding never moves the main photo at priority 1.
        assertEquals(first.get(1), before.get(1));

        tap(R.id.imgProfile2); // one slot chosen: edit, make main, delete
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.btnDelete).getVisibility());
        // Edit replaces only the chosen priority's URL: the count stays 3 and priority 3 is
        // unchanged.
        Map<Integer, String> replaced = saved(() -> {
            tap(R.id.btnEdit);
            pickPhoto(0, 0);
        });
        assertEquals(3, replaced.size());
        assertNotEquals(before.get(2), replaced.get(2));
        assertEquals(before.get(3), replaced.get(3));

        // Making slot 3 main swaps priorities 1 and 3, and profile_pic follows the new priority 1.
        Map<Integer, String> main = saved(() -> tap(R.id.imgProfile3, R.id.btnProfile));
        assertEquals(replaced.get(3), main.get(1));
        assertEquals(replaced.get(1), main.get(3));
        assertEquals(main.get(1), prefs().getString("profile_pic"));
        assertEquals(3, ((ViewPager) my.findViewById(R.id.myviewpager)).getAdapter().getCount());
    }

    @Test
    public void editReplacesTheSelectedSlotAfterAnotherIsUnselected() {
        signIn("account.json");
        openEdit();
        addPhoto(0, 1);
        Map<Integer, String> before = addPhoto(1, 0);
        // The second tap on slot 3 unchooses it, so only slot 2 stays chosen and Edit must replace
        // slot 2.
        tap(R.id.imgProfile2, R.id.imgProfile3, R.id.imgProfile3); // slot 3 chosen and unchosen again
        Map<Integer, String> replaced = saved(() -> {
            tap(R.id.btnEdit);
            pickPhoto(0, 0);
        });
        assertNotEquals(before.get(2), replaced.get(2));
        assertEquals(before.get(3), replaced.get(3));
    }

    @Test
    public void swapAndDeleteRenumberPriorities() {
        signIn("account.json");
        openEdit();
        addPhoto(0, 1);
        addPhoto(1, 0);
        Map<Integer, String> four = addPhoto(0, 0);
        assertEquals(4, four.size());

        // Two chosen slots show the swap button and hide delete.
        tap(R.id.imgProfile2, R.id.imgProfile4);
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.btnChange).getVisibility());
        assertEquals(View.GONE, edit.get().findViewById(R.id.btnDelete).getVisibility());
        Map<Integer, String> swapped = saved(() -> tap(R.id.btnChange));
        // Swap exchanges only the two chosen priorities: photos A, B, C, D at 1 to 4 become A, D,
        // C, B.
        assertEquals(Map.of(1, four.get(1), 2, four.get(4), 3, four.get(3), 4, four.get(2)), swapped);

        // Deleting slot 2 (D) shifts the later photos down with no gap: A, C, B.
        Map<Integer, String> three = saved(() -> tap(R.id.imgProfile2, R.id.btnDelete));
        assertEquals(Map.of(1, four.get(1), 2, four.get(3), 3, four.get(2)), three);

        // Deleting the last slot (B) leaves A, C at 1 and 2.
        Map<Integer, String> two = saved(() -> tap(R.id.imgProfile3, R.id.btnDelete));
        assertEquals(Map.of(1, four.get(1), 2, four.get(3)), two);

        // Choosing slot 2 and tapping it again unchooses it, which brings the save button back.
        tap(R.id.imgProfile2, R.id.imgProfile2);
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.btnSave).getVisibility());
    }
}

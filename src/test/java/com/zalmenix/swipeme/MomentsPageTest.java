/*
 * Tests the moments page of the home screen and the screens it starts, against the backend at
 * API.BASE_URL. Moments are seeded by posting share_moment as a multipart request; video moments
 * get a small mp4 that video() generates. openHome builds the home screen and empties its queue of
 * started intents, so later next() calls see only intents the test caused. Robolectric only
 * records started intents, so each flow builds the next activity from the recorded intent and
 * hands results back with receiveResult. Later tests check the image filters pixel by pixel, the
 * video trimmer's failure paths, and the filter library called directly.
 */
package com.zalmenix.swipeme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mukesh.image_processing.ImageProcessor;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.GridActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.ImageEditorActivity;
import com.zalmenix.swipeme.activities.VideoPlayActivity1;
import com.zalmenix.swipeme.simplecropimage.CropImage;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.MyMomentsData;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.videotrimmer.TrimmerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The moments page (home page 3): my moments, my activity, new photo and video moments; and the filters. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MomentsPageTest extends AppTestCase {

    /**
     * Controller of the home screen that openHome builds; myMoments, myActivity and the
     * next(home.get()) calls read through it, so openHome must run first.
     */
    private ActivityController<IconPageIndicator> home;

    /** Home after sign-in, with the moments page's lists loaded; earlier started screens are dropped. */
    private IconPageIndicator openHome() {
        // No intent is passed; the screen depends on what the test's preceding signIn left behind.
        home = Robolectric.buildActivity(IconPageIndicator.class).setup();
        settle();
        // getNextStartedActivity removes one recorded intent per call; looping until null drops
        // everything started during start-up, so later checks see only starts caused by the test's
        // own clicks.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
        }
        return home.get();
    }

    private GridView myMoments() {
        // Looked up on each call rather than cached, so it reads the grid of whatever home is
        // current.
        return home.get().findViewById(R.id.grdMoments);
    }

    private static Intent next(Activity activity) {
        // Waits for a start that may come from a background callback, polling with peek (which
        // leaves the queue alone), then consumes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(AdapterView<?> list, int position) {
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the id argument is 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** A moment someone shares, posted as the app posts it (an image, and a video for a video moment). */
    private static String shareMoment(String userId, String type) throws Exception {
        // Same fields as MatchTestCase.shareMoment's hand-built body, here sent through the loopj
        // client, which encodes File values as file parts of a multipart request.
        RequestParams params = new RequestParams();
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", "share_moment");
        params.put("data", new JSONObject().put("userId", userId).put("moment_type", type).toString());
        params.put("image", new File("stubs/facebook/photo2.png"));
        // The image part goes with both types; only a video moment adds the video part.
        if (type.equals("video")) {
            params.put("video", video(new File("target/test-uploads/moment.mp4")));
        }
        // A one-slot array because the anonymous handler can only write to effectively final
        // locals; SyncHttpClient calls the handler before post returns, so answer[0] is set by the
        // time it is read.
        String[] answer = new String[1];
        new SyncHttpClient().post(API.BASE_URL, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                answer[0] = body;
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                // A failed post stops the test with the server's body and the cause attached.
                throw new AssertionError(body, error);
            }
        });
        // Expects a reply of the form {"data":{"momentId":...}}; a missing key throws
        // JSONException.
        return new JSONObject(answer[0]).getJSONObject("data").getString("momentId");
    }

    /** A small real mp4 (a 10 s timed-text track) at file. */
    private static File video(File file) throws Exception {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < 10; i++) {
            // Ten subtitle lines of one second each, from 0–1000 ms up to 9000–10000 ms, give a 10
            // s movie whose only track is text, with no picture or sound.
            track.getSubs().add(new TextTrackImpl.Line(i * 1000, (i + 1) * 1000, "s" + i));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        // Creates the parent folder if needed; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // DefaultMp4Builder turns the movie into an MP4 box container, written straight to the
            // file's channel.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    @Test
    public void myMomentsShowPlayAndDelete() throws Exception {
        signIn("account.json");
        String me = prefs().getString("userId");
        shareMoment(me, "image");
        // Shared photo first, then video, so the video is newer and comes first in the grid.
        shareMoment(me, "video");
        openHome();
        // Waits because the grid fills from a request that answers after openHome returns.
        waitUntil(() -> myMoments().getCount() == 2);
        GridView grid = myMoments();

        // the newest, the video: its popup plays it instead of offering a download
        MyMomentsData video = (MyMomentsData) grid.getAdapter().getItem(0);
        // Tapping a cell opens a detail popup as a dialog. For the video, the download button is
        // hidden and tapping the picture starts the player with the moment's video URL.
        click(grid, 0);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("0 Likes", ((TextView) popup.findViewById(R.id.txtLikes)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.btnDownload).getVisibility());
        popup.findViewById(R.id.imgFullImage).performClick();
        Intent play = next(home.get());
        assertEquals(VideoPlayActivity1.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getVideoUrl(), play.getStringExtra("VideoUrl"));
        assertTrue(video.getVideoUrl().endsWith(".mp4"));

        // the photo: delete, confirmed
        click(grid, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        // Delete asks for confirmation in an AlertDialog; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The grid drops the photo locally after idle, while the server's count is polled rather
        // than asserted, since it may lag the grid.
        assertEquals(1, grid.getCount());
        assertEquals("video", ((MyMomentsData) grid.getAdapter().getItem(0)).getMoment_type());
        waitUntil(() -> api("get_my_moments", json("userId", me)).optJSONArray("data").length() == 1);
    }

    /** Layla signs in, then Karim (me); Layla likes a photo moment of mine. Returns Layla's user id. */
    private String laylaLikesMyMoment() throws Exception {
        signIn("account2.json");
        String layla = prefs().getString("userId");
        signIn("account.json");
        String me = prefs().getString("userId");
        // Calls like_unlike_moments directly as the first user, with isLike 1, on a photo moment
        // just shared by the second user.
        api("like_unlike_moments", json("momentId", shareMoment(me, "image")).put("userId", layla).put("opp_userId", me).put("isLike", "1"));
        return layla;
    }

    /** Opens home's My activity list and waits for its one row. */
    private ListView myActivity() {
        openHome().findViewById(R.id.txtMyActivity).performClick();
        ListView activity = home.get().findViewById(R.id.lstActivity);
        // The adapter is null until the list has loaded, so both it and the one expected row, the
        // single like, are waited for.
        waitUntil(() -> activity.getAdapter() != null && activity.getAdapter().getCount() == 1);
        return activity;
    }

    @Test
    public void activityShowsWhoLikedMyMomentAndOpensAChat() throws Exception {
        laylaLikesMyMoment();
        ListView activity = myActivity();
        View row = activity.getAdapter().getView(0, null, activity);
        // The row text starts with the liker's name; the rest is not checked.
        assertTrue(((TextView) row.findViewById(R.id.txtUserName)).getText().toString().startsWith("Layla"));

        click(activity, 0);
        Intent chat = next(home.get());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets a QuickBlox dialog as a Serializable extra under "dialog", named
        // after the other user.
        QBDialog dialog = (QBDialog) chat.getSerializableExtra("dialog");
        assertTrue(dialog.getName().startsWith("Layla"));
    }

    /** A liker with no chat account leaves my activity list tappable. */
    @Test
    public void activityRowStaysTappableWhenLikerHasNoChatAccount() throws Exception {
        // Deletes the liker by the backend id that laylaLikesMyMoment returned, before the list is
        // opened.
        LocalStore.deleteByExternalId(laylaLikesMyMoment());
        ListView activity = myActivity();
        click(activity, 0);
        settle();
        // A tap whose liker has no chat account must not leave the list disabled.
        assertTrue(activity.isEnabled());
    }

    @Test
    public void photoMomentIsCroppedFilteredDrawnWrittenOnAndShared() throws Exception {
        signIn("account.json");
        // The photo button starts the image editor; its controller is kept for the pause and
        // resume after filtering.
        openHome().findViewById(R.id.btnPhotoMoment).performClick();
        ActivityController<ImageEditorActivity> editorController =
                Robolectric.buildActivity(ImageEditorActivity.class, next(home.get())).setup();
        ImageEditorActivity editor = editorController.get();

        // gallery → crop
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        // Answers the pick with a local file URI; the editor then starts CropImage for result.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/facebook/photo1.png"))));
        Intent cropping = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), cropping.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
        crop.findViewById(R.id.btnCropSave).performClick();
        // Hands the crop screen's own result code and intent back to the editor, as the system
        // would once crop finishes.
        shadowOf(editor).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
        // Keeps the current latest dialog so the check below can tell the one Select opens from an
        // older one.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        editor.findViewById(R.id.btnSelect).performClick(); // "Select" opens the picker again
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != picker && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // filter: grey scale, the third in the grid
        editor.findViewById(R.id.btnFilter).performClick();
        // Filter starts GridActivity; the test waits for at least eight previews, which arrive
        // after setup.
        Intent filters = next(editor);
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, filters).setup().get();
        GridView previews = grid.findViewById(R.id.gridFilter);
        waitUntil(() -> previews.getCount() >= 8);
        // Position 2 is grey scale; choosing it finishes the grid screen.
        click(previews, 2);
        waitUntil(grid::isFinishing);
        // Pausing and resuming the editor gives it the return to the foreground it would get when
        // the grid screen closes.
        editorController.pause().resume();
        idle();

        // draw a stroke in the blue picked from the colours
        editor.findViewById(R.id.btnDraw).performClick();
        editor.findViewById(R.id.btnDrawSubColor).performClick();
        idle();
        ViewGroup swatches = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The colour dialog's view holds the swatches as children; child 6 is the blue one that
        // the stroke pixel check expects.
        swatches.getChildAt(6).performClick();
        View paint = editor.findViewById(R.id.paintView);
        // A stroke from (100,100) to (300,100) in the paint view; the later check samples its
        // midpoint, (200,100), in the shared bitmap.
        touch(paint, MotionEvent.ACTION_DOWN, 100, 100);
        touch(paint, MotionEvent.ACTION_MOVE, 300, 100);
        touch(paint, MotionEvent.ACTION_UP, 300, 100);
        editor.findViewById(R.id.btnDrawSub).performClick();
        idle();

        // write a word in the text box (its default place is 400,400, in red)
        editor.findViewById(R.id.btnText).performClick();
        idle();
        View text = editor.findViewById(R.id.EditTextScaleRotateView);
        // A tap at the text box's default place opens an AlertDialog whose view is the EditText
        // for the word.
        touch(text, MotionEvent.ACTION_DOWN, 400, 400);
        touch(text, MotionEvent.ACTION_UP, 400, 400);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("HELLO");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.btnTextSub).performClick();
        idle();

        // Send uploads the edited picture and finishes the editor; the grid then holds that one
        // moment.
        editor.findViewById(R.id.btnSend).performClick();
        waitUntil(editor::isFinishing);
        waitUntil(() -> myMoments().getCount() == 1);

        // the shared picture: the photo in grey, the blue stroke and the red word
        String url = ((MyMomentsData) myMoments().getAdapter().getItem(0)).getImage();
        Bitmap shared;
        // Downloads the uploaded image from the URL in the grid item and decodes it so its pixels
        // can be checked.
        try (InputStream in = new URL(url).openStream()) {
            shared = BitmapFactory.decodeStream(in);
        }
        int grey = shared.getPixel(shared.getWidth() - 100, shared.getHeight() - 100);
        // Near the bottom-right corner, away from stroke and text, the photo must be grey: red and
        // blue within 12 of each other, and red above 60 so it is not black.
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 12 && Color.red(grey) > 60);
        int stroke = shared.getPixel(200, 100);
        // At the stroke's midpoint, blue must exceed red by more than 60.
        assertTrue(Color.blue(stroke) > Color.red(stroke) + 60);
        boolean red = false;
        // Scans x from 300 to 499 and y from 370 to 429 around (400,400) for one strongly red
        // pixel, because the glyphs cover only parts of the box; both loops stop at the first hit.
        for (int x = 300; x < 500 && !red; x++) {
            for (int y = 370; y < 430 && !red; y++) {
                int p = shared.getPixel(x, y);
                red = Color.red(p) > Color.green(p) + 60 && Color.red(p) > Color.blue(p) + 60;
            }
        }
        assertTrue(red);
    }

    @Test
    public void sendIsEnabledAgainAfterAFailedUpload() {
        // Built with no intent and no sign-in; the pick and crop results are fed straight in,
        // without running CropImage.
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/facebook/photo1.png"))));
        // The crop result carries only image-path, pointing at the editor's static temp file.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("image-path", ImageEditorActivity.mFileTemp.getPath()));
        // Stopping the test server makes the upload fail; Send must be enabled again once the
        // progress dialog closes.
        server.stop();
        editor.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> !editor.mProgressHUD.isShowing());
        assertTrue(editor.findViewById(R.id.btnSend).isEnabled());
    }

    /** The filter grid: each preview shows its own style (2 is grey), also after a new image is picked. */
    @Test
    public void filterPreviewsShowTheirStyleOfTheImageAndOfANewPick() throws Exception {
        // Utils.filter is set before the grid screen starts, so its previews come from this flat
        // 200x200 fill of rgb(220,60,100).
        Utils.filter = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Utils.filter.eraseColor(Color.rgb(220, 60, 100));
        GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
        GridView previews = grid.findViewById(R.id.gridFilter);
        Thread.sleep(1000); // the thumbnail is made, then the previews are, before the grid takes them
        idle();
        Thread.sleep(2000);
        waitUntil(() -> previews.getCount() == 8);
        assertPreviews(previews, Color.rgb(220, 60, 100));

        // A new pick: a flat green PNG in the cache directory, returned as the result of the
        // grid's own picker button.
        File green = new File(app.getCacheDir(), "green.png");
        Bitmap picked = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(40, 200, 60));
        try (FileOutputStream out = new FileOutputStream(green)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        grid.findViewById(R.id.button).performClick();
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(green)));
        // The grid must refill to eight previews, now made from the green image.
        waitUntil(() -> previews.getCount() == 8);
        assertPreviews(previews, Color.rgb(40, 200, 60));
        // Clears the static so later tests do not see this bitmap.
        Utils.filter = null;
    }

    private static void assertPreviews(GridView previews, int colour) {
        // Reads pixel (60,60) of the first and third previews. The first must keep the source's
        // red and green within 7, so for rgb(220,60,100) red must be 213–227. The third must have
        // three equal channels.
        int original = ((Bitmap) previews.getAdapter().getItem(0)).getPixel(60, 60);
        int grey = ((Bitmap) previews.getAdapter().getItem(2)).getPixel(60, 60);
        assertTrue(Math.abs(Color.red(original) - Color.red(colour)) < 8 && Math.abs(Color.green(original) - Color.green(colour)) < 8);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, and coordinates are local to the view; the event is
        // recycled to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void videoMomentIsTrimmedThenRefusedByTheTranscoderLicence() throws Exception {
        signIn("account.json");
        openHome().findViewById(R.id.btnVideoMoment).performClick();
        Intent pick = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        File picked = video(new File(app.getCacheDir(), "picked.mp4"));
        shadowOf(home.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the pick, the home screen starts TrimmerActivity with the file path as
        // EXTRA_VIDEO_PATH.
        Intent trim = next(home.get());
        assertEquals(TrimmerActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(picked.getPath(), trim.getStringExtra("EXTRA_VIDEO_PATH"));

        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trim).setup().get();
        ArrayList<View> save = new ArrayList<>();
        // Save is found by its text inside the timeline view, then clicked.
        trimmer.findViewById(R.id.timeLine).findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        ((Button) save.get(0)).performClick();

        // the cut is written by the trimmer; the device's media service knows its frames
        File folder = new File(Environment.getExternalStorageDirectory(), "SwipeME");
        File[] cut = new File[1];
        // Uses waitFor, not waitUntil: the trimmer writes a trim_ file in the background, and the
        // metadata below must be registered before queued main-looper work reads it.
        waitFor(() -> (cut[0] = firstTrim(folder)) != null);
        // Robolectric's MediaMetadataRetriever answers only what is registered here: a 64x48 clip
        // of 2000 ms with one frame at 1 s, given as 1,000,000 µs.
        ShadowMediaMetadataRetriever.addMetadata(cut[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(cut[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(cut[0].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(cut[0].getPath(), 1_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // the refusal writes no output, so nothing is shared and the progress closes
        String refusal = "Check: " + app.getFilesDir().getAbsolutePath() + "//vk.log for more information.";
        waitUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(trimmer.mProgressHUD.isShowing());
        // The log file itself is checked in the SwipeME folder, where the cut was written.
        assertTrue(new File(folder, "vk.log").isFile());
        // No moment reached the server for this user.
        assertEquals(0, api("get_my_moments", json("userId", prefs().getString("userId"))).optJSONArray("data").length());
    }

    @Test
    public void cutWithoutAPictureClosesTheProgress() throws Exception {
        // The generated mp4 has only a text track, so there is no picture to cut; Save must end in
        // the "Video is short" toast with the progress closed.
        Intent trim = new Intent().putExtra("EXTRA_VIDEO_PATH", video(new File(app.getCacheDir(), "sound.mp4")).getPath());
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trim).setup().get();
        ArrayList<View> save = new ArrayList<>();
        trimmer.findViewById(R.id.timeLine).findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        ((Button) save.get(0)).performClick();
        waitUntil(() -> "Video is short".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trimmer.mProgressHUD.isShowing());
    }

    private static File firstTrim(File folder) {
        // Returns the first trim_ file that listFiles gives, in no fixed order; null while the
        // folder is missing or holds none.
        File[] files = folder.listFiles((dir, name) -> name.startsWith("trim_"));
        return files != null && files.length > 0 ? files[0] : null;
    }

    /** Waits without running the main looper (so that nothing posted to it runs yet). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 15 s and fails the test on timeout, then waits a further 100
        // ms before returning.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    private static JSONObject json(String key, String value) {
        // JSONObject.put declares a checked JSONException; wrapping it lets json() be used inside
        // lambdas and chained expressions.
        try {
            return new JSONObject().put(key, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Each filter the filter screen offers changes pixels as its name says (with the screen's values). */
    @Test
    public void filtersChangePixelsAsNamed() {
        // Calls the image library directly on tiny bitmaps so each expected value can be worked
        // out by hand.
        ImageProcessor filters = new ImageProcessor();
        // a flat grey field with one bright pixel in the middle; and a flat colour
        Bitmap spot = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        spot.eraseColor(Color.rgb(50, 50, 50));
        spot.setPixel(1, 1, Color.rgb(100, 100, 100));
        Bitmap flat = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(220, 60, 100));

        // Invert is 255 minus each channel: 220, 60, 100 become 35, 195, 155.
        assertEquals(Color.rgb(35, 195, 155), filters.doInvert(flat).getPixel(0, 0));
        int grey = filters.doGreyScale(flat).getPixel(0, 0);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        // Grey scale uses luma weights: 0.299·220 + 0.587·60 + 0.114·100 = 65.78 + 35.22 + 11.4 =
        // 112.4, and each channel must be within 1.5 of that.
        assertEquals(0.299 * 220 + 0.587 * 60 + 0.114 * 100, Color.red(grey), 1.5);
        int gamma = filters.doGamma(spot, 1.8, 1.8, 1.8).getPixel(0, 0);
        // Gamma 1.8 on the grey 50 must brighten it and keep red equal to blue.
        assertTrue(Color.red(gamma) > 50 && Color.red(gamma) == Color.blue(gamma));
        // The colour filter multiplies each channel by 1.5 and clamps: 220 gives 330, capped at
        // 255; 60 gives 90; 100 gives 150.
        assertEquals(Color.rgb(255, 90, 150), filters.doColorFilter(flat, 1.5, 1.5, 1.5).getPixel(0, 0));
        int sepia = filters.createSepiaToningEffect(spot, 150, 0.70, 0.30, 0.12).getPixel(0, 0);
        // Sepia on the grey pixel must order the channels red, then green, then blue.
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
        int tinted = filters.tintImage(flat, 50).getPixel(0, 0);
        assertNotEquals(flat.getPixel(0, 0), tinted);
        // Tint changes the colour but keeps brightness: with weights 0.3/0.59/0.11, the flat
        // pixel's brightness is 66 + 35.4 + 11 = 112.4, and the tinted one must be within 4 of it.
        assertEquals(0.3 * 220 + 0.59 * 60 + 0.11 * 100,
                0.3 * Color.red(tinted) + 0.59 * Color.green(tinted) + 0.11 * Color.blue(tinted), 4);
        int tintedGrey = filters.tintImage(spot, 50).getPixel(0, 0);
        // On a grey pixel, tint 50 leaves red equal to blue and green within 1 of 50.
        assertTrue(Color.red(tintedGrey) == Color.blue(tintedGrey) && Math.abs(Color.green(tintedGrey) - 50) <= 1);
        int boosted = filters.boost(spot, 1, 1.5).getPixel(0, 0);
        // boost with 1 and 1.5 changes only red here: 50 × (1 + 1.5) = 125, while green and blue
        // stay at 50.
        assertEquals(Color.rgb(125, 50, 50), boosted);

        // the neighbourhood filters: blur spreads the bright pixel, sharpen and emboss stress edges
        Bitmap blur = filters.applyGaussianBlur(spot);
        // On the 3x3 spot, blur pulls the bright centre below 100 and lifts its neighbour (0,1)
        // above 50.
        assertTrue(Color.red(blur.getPixel(1, 1)) < 100 && Color.red(blur.getPixel(0, 1)) > 50);
        Bitmap smooth = filters.smooth(spot, 100.0);
        // smooth must blur less than the Gaussian: its centre lies between the blurred centre and
        // 100.
        assertTrue(Color.red(smooth.getPixel(1, 1)) < 100 && Color.red(smooth.getPixel(1, 1)) > Color.red(blur.getPixel(1, 1)));
        Bitmap sharp = filters.sharpen(spot, 31.0);
        // sharpen with 31 pushes the centre above 100 and its neighbour below 50.
        assertTrue(Color.red(sharp.getPixel(1, 1)) > 100 && Color.red(sharp.getPixel(0, 1)) < 50);
        // A flat field has no edges, so emboss puts every channel at the middle value 127.
        assertEquals(Color.rgb(127, 127, 127), filters.emboss(flat).getPixel(0, 0));
        // After every filter has used spot, it still reads 50 at (0,0), so none of them wrote into
        // its input there.
        assertEquals(Color.rgb(50, 50, 50), spot.getPixel(0, 0));
    }
}

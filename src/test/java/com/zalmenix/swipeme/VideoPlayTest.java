/*
 * Builds VideoPlayActivity1 with a VideoUrl extra and checks, through ShadowVideoView, that the
 * address and a MediaController reach the VideoView. It then checks that the prepared callback
 * hides the progress bar and starts playback. Last, a launch without the extra must finish the
 * activity with a toast.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalmenix.swipeme.activities.VideoPlayActivity1;
import com.zalmenix.swipeme.utils.API;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player gets the moment's video address and media controls, and starts once prepared. */
public class VideoPlayTest extends AppTestCase {

    @Test
    public void playsTheGivenVideoWithControls() {
        // The player is checked only for passing this address on; nothing is fetched from it.
        String url = API.BASE_IMAGE_URL + "moment.mp4";
        VideoPlayActivity1 player = Robolectric.buildActivity(VideoPlayActivity1.class,
                new Intent(app, VideoPlayActivity1.class).putExtra("VideoUrl", url)).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(url, video.getVideoURIString());
        // The controller is read from VideoView's private mMediaController field by reflection,
        // because VideoView has no getter for it.
        assertTrue(ReflectionHelpers.getField(videoView, "mMediaController") instanceof MediaController);

        // The test fires onPrepared itself with a null MediaPlayer, so the listener must not touch
        // its argument.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.pbVideo).getVisibility());
        // START is the shadow's state once start() has been called on the view.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // without an address there is nothing to play: the screen says so and closes
        VideoPlayActivity1 empty = Robolectric.buildActivity(VideoPlayActivity1.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("No video to play", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * onCreate reads the address and finishes at once if there is none. Otherwise it attaches the
 * controller and the prepared and error listeners before setVideoURI, so they are in place when
 * the asynchronous preparation starts. The spinner is hidden either way.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalmenix.swipeme.R;

/**
 * Plays the video whose address comes in the extra "VideoUrl", with the standard media controls.
 * The spinner shows until the video is ready.
 */
public class VideoPlayActivity1 extends Activity {

    private static final String TAG = "VideoPlayActivity1";

    VideoView videoView;
    ProgressBar pbVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play_activity);
        findViews();

        String url = getIntent().getStringExtra("VideoUrl");
        Log.e(TAG, "VideoUrl " + url);
        // Without an address the activity closes; return stops the set-up, because the video has
        // no source.
        if (url == null || url.length() == 0) {
            Toast.makeText(this, "No video to play", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                pbVideo.setVisibility(View.GONE);
                // Playback starts on its own as soon as preparation ends.
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "cannot play " + what + " " + extra);
                pbVideo.setVisibility(View.GONE);
                Toast.makeText(VideoPlayActivity1.this, "Could not play the video", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call a completion listener; the activity stays open.
                return true;
            }
        });
        // Starts the asynchronous preparation that ends in onPrepared or onError.
        videoView.setVideoURI(Uri.parse(url));
        // Gives the video view the focus so key events reach it and its controller.
        videoView.requestFocus();
    }

    private void findViews() {
        videoView = (VideoView) findViewById(R.id.videoView);
        pbVideo = (ProgressBar) findViewById(R.id.pbVideo);
    }
}

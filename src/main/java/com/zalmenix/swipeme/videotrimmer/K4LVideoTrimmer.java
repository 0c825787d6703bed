/*
 * The selection lives in startMs and endMs, shared by the range bar that edits them, the playback
 * poll that stops at endMs and the save path that copies them for the worker thread. The video's
 * length comes from its metadata in setVideoURI or, failing that, from the player once prepared;
 * until then endMs may be Integer.MAX_VALUE, meaning the end of the file. setVideoURI and
 * setMaxDuration both reset the range, so they can be called in either order, and destroy makes a
 * pending cut result be dropped.
 */
package com.zalmenix.swipeme.videotrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.zalmenix.swipeme.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Video trimmer: plays the video from setVideoURI, lets the user pick a range with two thumbs
 * (never longer than setMaxDuration seconds), and on Save cuts that range into a new mp4 in the
 * setDestinationPath folder on a worker thread. The result reaches
 * OnTrimVideoListener.getResult on the main thread; Cancel calls cancelAction.
 * The children are built in code, so no layout file is needed.
 */
public class K4LVideoTrimmer extends FrameLayout {

    static final String TAG = "K4LVideoTrimmer";
    /**
     * Shortest range a drag allows; for clips under one second, the whole clip is the minimum.
     */
    static final int MIN_RANGE_MS = 1000;

    VideoView videoView;
    RangeBar rangeBar;
    TextView txtRange;
    Button btnCancel, btnSave;

    Uri videoUri;
    String destinationPath;
    /**
     * Milliseconds; 0 or less means no limit, which is how resetRange and the range bar treat it.
     */
    int maxDurationMs;
    // 0 while the video's length is not known yet.
    int durationMs;
    /**
     * endMs is Integer.MAX_VALUE while there is no limit and no known length, meaning up to the
     * end of the file.
     */
    int startMs, endMs;
    /**
     * Set by destroy and checked by the posted save result, so nothing reaches the listener
     * afterwards.
     */
    boolean destroyed;
    OnTrimVideoListener onTrimVideoListener;
    TrimmerActivity.VideoSaveListener videoSaveListener;
    /**
     * Main-thread handler used both for the 100 ms stop-at-end poll and for handing back the save
     * result.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        findViews(context);
    }

    private void findViews(Context context) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoFrame = new FrameLayout(context);
        videoView = new VideoView(context);
        videoFrame.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A weight of 1 with zero height gives the video all the height left over by the bar, the
        // text and the buttons.
        root.addView(videoFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        rangeBar = new RangeBar(context);
        root.addView(rangeBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density)));

        txtRange = new TextView(context);
        txtRange.setTextColor(Color.WHITE);
        txtRange.setGravity(Gravity.CENTER);
        root.addView(txtRange, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        btnCancel = new Button(context);
        btnCancel.setText("Cancel");
        btnSave = new Button(context);
        btnSave.setText("Save");
        buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(btnSave, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        videoFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                if (onTrimVideoListener != null) {
                    onTrimVideoListener.cancelAction();
                }
            }
        });
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrim();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only fills in a length that setVideoURI could not read, then recomputes the
                // range from it; a known length is never replaced.
                if (durationMs <= 0 && mp.getDuration() > 0) {
                    durationMs = mp.getDuration();
                    resetRange();
                }
                // Shows the range's first frame once the player is ready.
                videoView.seekTo(startMs);
            }
        });
        // With no video or limit yet, this sets endMs to Integer.MAX_VALUE and the text to "00:00
        // - end".
        resetRange();
    }

    /** Longest range the user may keep, in seconds. */
    public void setMaxDuration(int maxDuration) {
        // For example, 15 becomes 15000 ms; the reset drops any range already chosen.
        maxDurationMs = maxDuration * 1000;
        resetRange();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        onTrimVideoListener = listener;
    }

    /** Folder the trimmed file is written to. */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoURI(Uri videoURI) {
        videoUri = videoURI;
        // Read before the player prepares so the range bar can be dragged straight away; 0 here
        // leaves the length to onPrepared.
        durationMs = readDuration(videoURI);
        videoView.setVideoURI(videoURI);
        resetRange();
    }

    /** Told when Save is pressed, before the cut starts. */
    public void setButtonClick(TrimmerActivity.VideoSaveListener listener) {
        videoSaveListener = listener;
    }

    /** Stops playback and releases the player; a cut still running is no longer reported. */
    public void destroy() {
        destroyed = true;
        // Removes a pending stop-at-end poll so it cannot touch the stopped player.
        handler.removeCallbacks(stopAtEnd);
        videoView.stopPlayback();
    }

    int readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is a millisecond count as text; a missing value gives 0, which
            // means unknown.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "duration unknown for " + uri + ": " + e);
            return 0;
        } finally {
            // Errors from release are swallowed so they cannot replace the value returned above.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Range from the start, as long as allowed. With the length unknown the end is the maximum,
     * and the cut stops at the real end of the file.
     */
    void resetRange() {
        startMs = 0;
        int max = maxDurationMs > 0 ? maxDurationMs : Integer.MAX_VALUE;
        // Examples: length 42000 with limit 30000 gives 30000; length 20000 gives 20000; unknown
        // length with limit 30000 gives 30000; unknown length and no limit gives
        // Integer.MAX_VALUE.
        endMs = durationMs > 0 ? Math.min(durationMs, max) : max;
        updateRangeText();
    }

    void updateRangeText() {
        String end = endMs == Integer.MAX_VALUE ? "end" : time(endMs);
        txtRange.setText(time(startMs) + " - " + end);
        rangeBar.invalidate();
    }

    static String time(int ms) {
        int s = ms / 1000;
        // Uses whole seconds, truncated: 75500 ms gives 01:15. Minutes are not capped, so 3725000
        // ms gives 62:05.
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
            return;
        }
        int pos = videoView.getCurrentPosition();
        // Starting outside the range first jumps to startMs, so play always begins inside it.
        if (pos < startMs || pos >= endMs) {
            videoView.seekTo(startMs);
        }
        videoView.start();
        // Removing first keeps a single poll running however often play is tapped.
        handler.removeCallbacks(stopAtEnd);
        handler.postDelayed(stopAtEnd, 100);
    }

    /**
     * Polls every 100 ms while playing. At endMs it pauses and rewinds to startMs, and it ends
     * itself once playback is paused. With endMs at Integer.MAX_VALUE it never stops the video.
     */
    final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) {
                return;
            }
            if (videoView.getCurrentPosition() >= endMs) {
                videoView.pause();
                videoView.seekTo(startMs);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    void saveTrim() {
        if (videoUri == null) {
            return;
        }
        // Disabled so a second tap cannot start another cut while this one runs; the posted result
        // turns it back on.
        btnSave.setEnabled(false);
        videoView.pause();
        if (videoSaveListener != null) {
            videoSaveListener.onVideoSaveListener();
        }
        // With no destination set, the app's cache folder is used.
        File folder = new File(destinationPath != null ? destinationPath : getContext().getCacheDir().getPath());
        final File target = new File(folder, "trim_" + System.currentTimeMillis() + ".mp4");
        final Context context = getContext().getApplicationContext();
        final Uri source = videoUri;
        // Copied now so that drags made during the cut do not change what is cut.
        final long from = startMs, to = endMs;
        // The cut reads and writes whole files, so it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    trimVideo(context, source, target, from, to);
                    ok = true;
                } catch (Exception e) {
                    Log.e(TAG, "trim failed", e);
                }
                final boolean done = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After destroy, or with no listener, nothing is reported.
                        if (destroyed || onTrimVideoListener == null) {
                            return;
                        }
                        btnSave.setEnabled(true);
                        if (done) {
                            onTrimVideoListener.getResult(Uri.fromFile(target));
                        } else {
                            Toast.makeText(getContext(), "Could not trim the video", Toast.LENGTH_SHORT).show();
                            onTrimVideoListener.cancelAction();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Copies the part of the source between startMs and endMs into target with mp4parser. The
     * start moves back to the key frame at or before it, so the cut begins with a whole picture;
     * every track keeps the samples that start inside the range.
     */
    static void trimVideo(Context context, Uri src, File target, long startMs, long endMs) throws IOException {
        // Content URIs are read through a descriptor opened by the content resolver; any other URI
        // is opened by its path as a plain file.
        DataSource data = "content".equals(src.getScheme())
                ? new FileDataSourceImpl(new ParcelFileDescriptor.AutoCloseInputStream(
                context.getContentResolver().openFileDescriptor(src, "r")).getChannel())
                : new FileDataSourceImpl(new File(src.getPath()));
        try {
            Movie movie = MovieCreator.build(data);
            List<Track> tracks = movie.getTracks();
            // The original tracks stay in tracks; the movie starts empty and gets back only the
            // cropped ones.
            movie.setTracks(new ArrayList<Track>());
            // Converted to seconds to match sample times, which are computed as duration divided
            // by timescale.
            double start = startMs / 1000.0, end = endMs / 1000.0;
            // Only the first track with sync samples moves the start; tracks with no sync table
            // are skipped here.
            for (Track track : tracks) {
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0) {
                    double time = 0, timescale = track.getTrackMetaData().getTimescale();
                    long[] durations = track.getSampleDurations();
                    int s = 0;
                    double keyTime = 0;
                    // Stops once a sample starts after start, so keyTime ends as the latest key
                    // frame starting at or before it. Example: timescale 1000, every sample 500
                    // long, sync samples 1 and 3, start 1.2. Keys are seen at 0.0 and 1.0, the
                    // loop stops at 1.5, and start becomes 1.0.
                    for (int i = 0; i < durations.length && time <= start; i++) {
                        // Sync sample numbers count from 1, so sample index i matches the value i
                        // + 1.
                        if (s < sync.length && sync[s] == i + 1) {
                            keyTime = time;
                            s++;
                        }
                        time += durations[i] / timescale;
                    }
                    // The moved start is used for every track below, so the other tracks are cut
                    // from the same time.
                    start = keyTime;
                    break;
                }
            }
            for (Track track : tracks) {
                double time = 0, timescale = track.getTrackMetaData().getTimescale();
                long[] durations = track.getSampleDurations();
                // last defaults to the sample count, so when no sample starts at or after end the
                // track runs to its end, as it does when endMs is Integer.MAX_VALUE.
                int first = -1, last = durations.length;
                // Continuing the example with end 2.0: first is 2 (time 1.0) and last is 4 (time
                // 2.0), so samples 2 and 3 are kept, since last is exclusive.
                for (int i = 0; i < durations.length; i++) {
                    if (first < 0 && time >= start) {
                        first = i;
                    }
                    if (time >= end) {
                        last = i;
                        break;
                    }
                    time += durations[i] / timescale;
                }
                // A track with no sample starting inside the range is left out.
                if (first >= 0 && last > first) {
                    movie.addTrack(new CroppedTrack(track, first, last));
                }
            }
            // Thrown so the caller reports a failure instead of writing an empty file.
            if (movie.getTracks().isEmpty()) {
                throw new IOException("no samples between " + startMs + " and " + endMs + " ms");
            }
            Container out = new DefaultMp4Builder().build(movie);
            // Creates the destination folder if it does not exist yet.
            target.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(target);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            data.close();
        }
    }

    /**
     * The two-thumb range bar: the whole bar is the video's length, the part between the thumbs
     * is kept. A drag moves the nearer thumb; the range stays between 1 s and the maximum.
     */
    class RangeBar extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Both are in pixels converted from dp; pad is wider than radius, so the end circles stay
         * inside the view.
         */
        final float pad, radius;
        // 0 none, 1 start thumb, 2 end thumb
        int dragging;

        RangeBar(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            pad = 20 * density;
            radius = 10 * density;
        }

        int total() {
            // Divisor for thumb positions: the length when known, else endMs, else 1 when endMs is
            // Integer.MAX_VALUE, so it is never 0.
            return durationMs > 0 ? durationMs : Math.max(endMs == Integer.MAX_VALUE ? 0 : endMs, 1);
        }

        float xOf(int ms) {
            int total = total();
            // Maps a time onto the track between the pads, clamped at the total. For example,
            // width 1000 px, pad 40, total 60000 and 15000 ms give 40 + 920 × 0.25 = 270.
            return pad + (getWidth() - 2 * pad) * Math.min(ms, total) / (float) total;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float y = getHeight() / 2f;
            // With the length unknown, the end thumb sits at the right end of the track.
            float x1 = xOf(startMs), x2 = durationMs > 0 ? xOf(endMs) : getWidth() - pad;
            paint.setStrokeWidth(radius / 2);
            paint.setColor(Color.GRAY);
            canvas.drawLine(pad, y, getWidth() - pad, y, paint);
            paint.setColor(Color.WHITE);
            canvas.drawLine(x1, y, x2, y, paint);
            canvas.drawCircle(x1, y, radius, paint);
            canvas.drawCircle(x2, y, radius, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without a known length there is no scale, so drags are ignored.
            if (durationMs <= 0) {
                return false;
            }
            float x = event.getX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Picks the nearer thumb; an exact tie goes to the start thumb.
                    dragging = Math.abs(x - xOf(startMs)) <= Math.abs(x - xOf(endMs)) ? 1 : 2;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: width 1000, pad 40, length 60000 and x 500 give 30000 ms. An x
                    // outside the track gives values outside the length, which the clamps below
                    // bring back.
                    int ms = (int) ((x - pad) / (getWidth() - 2 * pad) * durationMs);
                    int min = Math.min(MIN_RANGE_MS, durationMs);
                    int max = maxDurationMs > 0 ? maxDurationMs : durationMs;
                    if (dragging == 1) {
                        // Example with endMs 30000 and limit 15000: ms 5000 is raised to 15000 so
                        // the range stays at 15 s, and ms 29500 is lowered to 29000 to keep 1 s.
                        startMs = Math.max(Math.max(0, endMs - max), Math.min(ms, endMs - min));
                    } else if (dragging == 2) {
                        // The end is held at least min after the start, at most max after it, and
                        // never past the length.
                        endMs = Math.min(Math.min(durationMs, startMs + max), Math.max(ms, startMs + min));
                    }
                    updateRangeText();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging == 1) {
                        // Only a moved start is previewed; moving the end keeps the current frame.
                        videoView.seekTo(startMs);
                    }
                    dragging = 0;
                    return true;
            }
            return false;
        }
    }
}

/*
 * Lets the user trim a video whose path arrives in the EXTRA_VIDEO_PATH intent extra, then
 * transcodes the clip with ffmpeg through LoadJNI and posts it with a thumbnail as a share_moment
 * upload. The Save button runs onVideoSaveListener, which shows mProgressHUD. The trimmer calls
 * back into getResult, which reads a thumbnail to choose ratioH and starts TranscdingBackground.
 * Its onPostExecute takes a thumbnail of the transcoded file and hands both to shareMoment, which
 * uploads them and, on success, refreshes the moments list and closes the screen. inputVideoPath,
 * ratioH, curThumb and mProgressHUD are shared across these steps, so each must be set before the
 * next step reads it.
 */
package com.zalmenix.swipeme.videotrimmer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.fragments.MyMomentsFragment;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.ImageCompress;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.videotrimmer.interfaces.OnTrimVideoListener;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener {

    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    private K4LVideoTrimmer mVideoTrimmer;
    /**
     * Assigned only in onVideoSaveListener. Every dismiss in getResult, shareMoment and
     * TranscdingBackground assumes that callback ran first, because a null here throws
     * NullPointerException.
     */
    public ProgressHUD mProgressHUD;
    Preferences pf;
    public static File mFileTemp;
    /**
     * Holds the input's thumbnail in getResult, where it sets the aspect, and later the output's
     * thumbnail in onPostExecute, which is the one uploaded.
     */
    Bitmap curThumb;
    int height;
    float imageHeight, imageWidth;
    String workFolder = null;
    String demoVideoFolder = null;
    String demoVideoPath = null;
    /**
     * Set by getResult and read as ffmpeg's -i argument by TranscdingBackground.
     */
    String inputVideoPath = null;
    String vkLogPath = null;


    private static final String TAG = "TrimmerActivity";

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Neither stream is closed
     * here, so the caller owns both, as shareMoment does with its FileOutputStream.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();
        pf = new Preferences(this);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Uses the external storage root when it is mounted and the app's private files dir
            // otherwise; either way the name is the current time in milliseconds plus .png.
            mFileTemp = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
        } else {
            mFileTemp = new File(getFilesDir(), System.currentTimeMillis() + ".png");
        }

        final Intent extraIntent = getIntent();

        if (extraIntent != null) {
            path = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
        }

        demoVideoFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SwipeME/";
        // Fixed once per activity, so every transcode started from this screen writes the same
        // file, which ffmpeg's -y replaces.
        demoVideoPath = demoVideoFolder + System.currentTimeMillis() + "_SwipeMe.mp4";
        File dir = new File(demoVideoFolder);
        // mkdir creates only the last folder level, and its boolean result is ignored.
        dir.mkdir();

        mVideoTrimmer = (K4LVideoTrimmer) findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
            mVideoTrimmer.setMaxDuration(30);
            // The trimmer reports back through this activity's getResult and cancelAction.
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setDestinationPath(demoVideoFolder);
            mVideoTrimmer.setVideoURI(Uri.parse(path));
            // The save callback only shows the progress; the transcode and upload start from
            // getResult.
            mVideoTrimmer.setButtonClick(onVideoSaveListener);
        }



        Log.e("ffmpeg4android", getString(R.string.app_name) + " version: " + GeneralUtils.getVersionName(getApplicationContext()));
        // Find out the workFolder and copy the licence file (if not already there.)
        workFolder = getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        Log.e("ffmpeg4android", "workFolder (license and logs location) path: " + workFolder);
        vkLogPath = workFolder + "vk.log";
        Log.e("ffmpeg4android", "vk log (native log) path: " + vkLogPath);
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
        GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
    }

    @Override
    public void getResult(final Uri uri) {
        inputVideoPath = uri.getPath();
        // Decoded on the calling thread before runOnUiThread; a null result means no frame could
        // be read.
        curThumb = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (curThumb != null) {
                    imageHeight = curThumb.getHeight();
                    imageWidth = curThumb.getWidth();
                    // A landscape frame gets a 5:3 display aspect: for 1280x720, 720 < 1280, so
                    // ratioH becomes 5:3. A square or taller frame leaves ratioH as it is, 4:3
                    // from its initializer.
                    if (imageHeight < imageWidth)
                        ratioH = "5:3";
                    try {

                        File inputHandle = new File(inputVideoPath);
                        // Size in whole MiB by integer division, e.g. 7,340,032 bytes / 1024 /
                        // 1024 = 7. Both branches start the same TranscdingBackground.
                        long size = inputHandle.length() / 1024 / 1024;
                        if (size > 5) {
                            new TranscdingBackground(TrimmerActivity.this).execute();
                        } else {
                            new TranscdingBackground(TrimmerActivity.this).execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "run: printStackTrace" + e);
                    }

                } else {
                    // A null thumbnail means no frame could be read, so no transcode or upload
                    // starts; the progress closes and Save can be pressed again.
                    mProgressHUD.dismiss();
                    Utils.ShowTost(TrimmerActivity.this, "Video is short");
                }
            }
        });
    }

    /**
     * Writes the bitmap to mFileTemp, shrinks it with ImageCompress, then sends that image and the
     * video at path as one multipart POST to API.BASE_URL. Fresh client, params and jsonData are
     * built on each call, so nothing from an earlier request carries over. The two early exits
     * dismiss the progress and show a toast; once the post is sent, onFinish closes the progress.
     */
    private void shareMoment(Bitmap bitmap, String path) {
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();
        String data;
        params.put("api_request", "share_moment");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality of 10. The bytes are buffered in memory,
        // then copied to mFileTemp.
        bitmap.compress(Bitmap.CompressFormat.PNG, 10, stream);
        InputStream in = new ByteArrayInputStream(stream.toByteArray());
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
            try {
                copyStream(in, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "shareMoment: thumbnail not written " + e);
            mProgressHUD.dismiss();
            Utils.ShowTost(this, "Could not share the video");
            return;
        }
        // Only the compressed copy at imagePath is attached; pf.deleteImage is then called on the
        // raw PNG path.
        String imagePath = new ImageCompress(this).compressImage(mFileTemp.getPath());
        pf.deleteImage(mFileTemp.getPath());
        try {
            params.put("image", new File(imagePath), System.currentTimeMillis() + ".png");
            // RequestParams.put throws FileNotFoundException for a missing file, which ends the
            // share before any request is made.
            params.put("video", new File(path), "multipart/form-data;boundary=*****", System.currentTimeMillis() + ".mp4");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mProgressHUD.dismiss();
            Utils.ShowTost(this, "Could not share the video");
            return;
        }
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);

        // If a put throws, the exception is only printed, and data carries whatever keys were
        // added before it.
        try {
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("moment_type", "video");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        data = jsonData.toString();
        params.put("data", data);

        // Timeout in milliseconds: 6,000,000 ms is 100 minutes.
        client.setTimeout(6000000);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("onSuccess", "like ... shareMoment " + response);
                pf.deleteImage(mFileTemp.getPath());
                try {
                    if (response.getString("result").equals("success")) {
                        mProgressHUD.dismiss();
                        MyMomentsFragment.getMoment();
                        finish();
                    } else {
                        Utils.ShowTost(TrimmerActivity.this, "Could not share the video");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                try {
                    mProgressHUD.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("JSONObject editProfile", "onFailure ... JSONObject " + errorResponse);
                Log.e("JSONObject editProfile", "onFailure ... JSONObject " + throwable);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("JSONArray editProfile", "onFailure ... JSONObject " + errorResponse);
                Log.e("JSONArray editProfile", "onFailure ... JSONObject " + throwable);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("onFailure editProfile", "onFailure ... " + responseString);
                Log.e("onFailure editProfile", "onFailure ... " + throwable);
            }

        });
    }

    @Override
    public void cancelAction() {
        mVideoTrimmer.destroy();
        finish();
    }

    /**
     * Single-method callback that onCreate passes to the trimmer's setButtonClick.
     */
    interface VideoSaveListener {
        public void onVideoSaveListener();

    }

    String ratioH = "4:3";
    String heightH = "480x280";
    VideoSaveListener onVideoSaveListener = new VideoSaveListener() {
        @Override
        public void onVideoSaveListener() {
            // Stores the shown progress in mProgressHUD for the later steps to dismiss.
            mProgressHUD = ProgressHUD.show(TrimmerActivity.this, "", true, false, null);
        }
    };

    /**
     * Runs the ffmpeg transcode from inputVideoPath to demoVideoPath off the main thread, then
     * moves on to the thumbnail and upload in onPostExecute. It reads the outer fields when it
     * runs, so getResult must set inputVideoPath and ratioH before execute().
     */
    public class TranscdingBackground extends AsyncTask<String, Integer, Integer> {
        Activity _act;

        public TranscdingBackground(Activity act) {
            this._act = act;
        }

        // Can use UI thread here
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... paths) {
            Log.e("ffmpeg4android", "doInBackground started...");

            // delete previous log
            GeneralUtils.deleteFileUtil(workFolder + "/vk.log");

            PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off during a long
            // transcode.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
            Log.e("ffmpeg4android", "Acquire wake lock");
            wl.acquire();

            try {
                // The output is always scaled to 480x280 with display aspect ratioH, using H.264
                // ultrafast at CRF 24 and stereo AAC at 44.1 kHz and 30 kbit/s. -y replaces any
                // existing file at demoVideoPath. Each argument is its own element, so a path with
                // spaces stays one argument.
                String[] transcodingCommand = {"ffmpeg", "-y", "-i", inputVideoPath, "-strict", "experimental", "-vcodec", "libx264", "-preset", "ultrafast", "-crf", "24",
                        "-acodec", "aac", "-ar", "44100", "-ac", "2", "-b:a", "30k", "-s", heightH, "-aspect", ratioH, demoVideoPath};


                LoadJNI vk = new LoadJNI();

                // Blocks this background thread while ffmpeg runs. No return value is used;
                // onPostExecute reads the outcome back from vk.log.
                vk.run(transcodingCommand, workFolder, getApplicationContext());

                GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

            } catch (Exception e) {
                Log.e("ffmpeg4android", "vk run exeption.", e);
            } finally {
                // Checked first because releasing a wake lock that is not held throws.
                if (wl.isHeld()) {
                    wl.release();
                } else {
                    Log.e("ffmpeg4android", "Wake lock is already released, doing nothing");
                }
            }
            Log.e("ffmpeg4android", "doInBackground finished");

            // Always 0; the real outcome comes from the log.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }


        @Override
        protected void onCancelled() {
            Log.e("ffmpeg4android", "onCancelled");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.e("ffmpeg4android", "onPostExecute");
            super.onPostExecute(result);

            // Only the exact text Transcoding Status: Failed triggers the toast below.
            final String status = GeneralUtils.getReturnCodeFromLog(workFolder + "/vk.log");
            // onPostExecute already runs on the main thread, so runOnUiThread executes this block
            // at once.
            TrimmerActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    if (status.equals("Transcoding Status: Failed")) {
                        Toast.makeText(TrimmerActivity.this,
                                "Check: " + workFolder + "/vk.log" + " for more information.",
                                Toast.LENGTH_LONG).show();
                    }
                    GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
                }
            });
            // The thumbnail is taken from the transcoded file, not the input. The upload goes
            // ahead whatever status the log reported, as long as a frame of the output can be
            // read; otherwise the progress closes and Save can be pressed again.
            curThumb = ThumbnailUtils.createVideoThumbnail(demoVideoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            if (curThumb != null)
                shareMoment(curThumb, demoVideoPath);
            else
                mProgressHUD.dismiss();
        }

    }

}

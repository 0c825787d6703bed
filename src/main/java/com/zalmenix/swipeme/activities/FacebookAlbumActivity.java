/*
 * Runs a two-level picker on one screen. onCreate parses the stored albums into two parallel lists
 * and shows them in the list view. An album tap fills the grid through showPhotos. A photo tap
 * makes pickPhoto copy the image into a cache file, which startCropImage hands to CropImage, and
 * onActivityResult passes the cropped path back to the caller. Which level is shown is kept only
 * in the grid's visibility. arlAlbums and arlAlbumPhotos must stay the same length and order,
 * because one list position indexes both.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.FacebookAlbumAdapter;
import com.zalmenix.swipeme.adapter.FacebookPicImageAdapter;
import com.zalmenix.swipeme.simplecropimage.CropImage;
import com.zalmenix.swipeme.utils.FacebookAlbumData;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Picks a profile photo from the Facebook albums that MainActivity stored under "album" (Graph
 * shape albums.data[].{name, count, photos.data[].images[].source}). An album opens its photos; a
 * picked photo is copied to a temporary file and cropped, and the cropped file's path goes back
 * as the result extra "image-path" with RESULT_OK. Back from the photos returns to the albums;
 * back from the albums returns RESULT_CANCELED.
 */
public class FacebookAlbumActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FacebookAlbumActivity";
    /**
     * Matched in onActivityResult so that only the crop's answer is handled.
     */
    static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    TextView txtTitle, txtNoAlbums;
    Button btnBack;
    ListView lvAlbums;
    GridView grdPhotos;
    Typeface lBold;
    Preferences pf;
    ProgressHUD mProgressHUD;

    /**
     * Parallel to arlAlbumPhotos: entry i of each list belongs to the same album.
     */
    ArrayList<FacebookAlbumData> arlAlbums = new ArrayList<FacebookAlbumData>();
    /** The photo URLs of each album, in the order of arlAlbums. */
    ArrayList<ArrayList<String>> arlAlbumPhotos = new ArrayList<ArrayList<String>>();
    /**
     * After showPhotos this is the very list stored for the open album, so a grid position indexes
     * it directly.
     */
    ArrayList<String> arlPhotos = new ArrayList<String>();
    /**
     * Set by pickPhoto before the copy starts and read later by startCropImage, so it names the
     * file of the latest pick.
     */
    File mFileTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_album_activity);
        pf = new Preferences(this);
        findViews();

        // If nothing is stored or the text does not parse, readAlbums catches the error, the lists
        // stay empty and the empty-state text shows.
        readAlbums(pf.getString("album"));
        lvAlbums.setAdapter(new FacebookAlbumAdapter(arlAlbums, this));
        txtNoAlbums.setVisibility(arlAlbums.isEmpty() ? View.VISIBLE : View.GONE);

        lvAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                showPhotos(pos);
            }
        });
        grdPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes arlPhotos, the same list the grid's adapter was built from.
                pickPhoto(arlPhotos.get(pos));
            }
        });
    }

    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtNoAlbums = (TextView) findViewById(R.id.txtNoAlbums);
        btnBack = (Button) findViewById(R.id.btnBack);
        lvAlbums = (ListView) findViewById(R.id.lvAlbums);
        grdPhotos = (GridView) findViewById(R.id.grdPhotos);

        txtTitle.setTypeface(lBold);
        btnBack.setOnClickListener(this);
    }

    /**
     * Fills arlAlbums and arlAlbumPhotos from the stored Graph answer. An album's cover is its
     * first photo; a photo's address is its first (largest) image source.
     */
    private void readAlbums(String stored) {
        try {
            // Any parse error jumps to the catch and ends the reading; albums already added stay.
            JSONObject me = new JSONObject(stored);
            JSONObject albums = me.optJSONObject("albums");
            // A missing "albums" object or "data" array leaves the activity with no albums.
            JSONArray data = albums == null ? null : albums.optJSONArray("data");
            if (data == null) {
                return;
            }
            for (int i = 0; i < data.length(); i++) {
                // getJSONObject throws if an entry is not an object, which stops the loop with the
                // earlier albums kept.
                JSONObject album = data.getJSONObject(i);
                ArrayList<String> photos = new ArrayList<String>();
                JSONObject photoObject = album.optJSONObject("photos");
                JSONArray photoData = photoObject == null ? null : photoObject.optJSONArray("data");
                if (photoData != null) {
                    for (int j = 0; j < photoData.length(); j++) {
                        JSONArray images = photoData.getJSONObject(j).optJSONArray("images");
                        if (images != null && images.length() > 0) {
                            String source = images.getJSONObject(0).optString("source");
                            // optString gives "" for a missing source, so such photos are skipped.
                            if (source.length() > 0) {
                                photos.add(source);
                            }
                        }
                    }
                }
                FacebookAlbumData albumData = new FacebookAlbumData();
                albumData.setName(album.optString("name"));
                // The stored count is shown as given. Without one, the number of usable photos is
                // used, for example "3" for an album with three photos that have a source.
                albumData.setCount(album.optString("count", String.valueOf(photos.size())));
                // An album without usable photos has a null cover.
                albumData.setImage(photos.isEmpty() ? null : photos.get(0));
                // Both lists are appended together here, after all of this album's parsing, so a
                // failure never leaves them different in length.
                arlAlbums.add(albumData);
                arlAlbumPhotos.add(photos);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the stored albums: " + e);
        }
    }

    private void showPhotos(int pos) {
        arlPhotos = arlAlbumPhotos.get(pos);
        grdPhotos.setAdapter(new FacebookPicImageAdapter(this, arlPhotos));
        txtTitle.setText(arlAlbums.get(pos).getName());
        lvAlbums.setVisibility(View.GONE);
        // The empty-state text belongs only to the album level.
        txtNoAlbums.setVisibility(View.GONE);
        grdPhotos.setVisibility(View.VISIBLE);
    }

    private void showAlbums() {
        txtTitle.setText("Facebook Albums");
        grdPhotos.setVisibility(View.GONE);
        lvAlbums.setVisibility(View.VISIBLE);
        txtNoAlbums.setVisibility(arlAlbums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The grid's visibility is the only record of the current level: from the grid, back goes
        // to the albums; from the albums, it leaves.
        if (grdPhotos.getVisibility() == View.VISIBLE) {
            showAlbums();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Copies the photo into a temporary file (at once for a file: URL, in the background for a web
     * address) and crops it.
     */
    private void pickPhoto(final String url) {
        // Only the file name's extension is chosen; the bytes are not converted. For example,
        // ".../a.PNG?x=1" gives ".png", and any address without ".png" gives ".jpg".
        String ext = url.toLowerCase().contains(".png") ? ".png" : ".jpg";
        // The timestamp gives each pick its own file in the cache directory.
        mFileTemp = new File(getCacheDir(), "fb_photo_" + System.currentTimeMillis() + ext);
        // A local file is copied directly on the main thread, without the spinner.
        if (url.startsWith("file:")) {
            if (copyPhoto(url, mFileTemp)) {
                startCropImage();
            } else {
                Toast.makeText(this, "Could not open the photo", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // A web address is read in the background, because network reads on the main thread throw
        // on Android.
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return copyPhoto(url, mFileTemp);
            }

            @Override
            protected void onPostExecute(Boolean copied) {
                if (mProgressHUD.isShowing()) {
                    mProgressHUD.dismiss();
                }
                // If the activity finished during the download, no crop is started.
                if (isFinishing()) {
                    return;
                }
                if (copied) {
                    startCropImage();
                } else {
                    Toast.makeText(FacebookAlbumActivity.this, "Could not download the photo", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Static and given its destination explicitly, so it uses no activity state and can run on the
     * task's worker thread. It returns true only when the whole stream was written.
     */
    static boolean copyPhoto(String url, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // A file: address is opened through its path; any other address goes through
            // URL.openStream.
            if (url.startsWith("file:")) {
                in = new FileInputStream(new File(Uri.parse(url).getPath()));
            } else {
                in = new URL(url).openStream();
            }
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; each pass writes exactly the n bytes read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot copy " + url + ": " + e);
            return false;
        } finally {
            // Close errors are ignored, because the result has already been decided.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A square crop, for the round profile slots. Graph images come upright, so no turn is asked.
     */
    private void startCropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("orientation_in_degrees", 0);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed crop keeps the activity open on the current grid, so another photo
        // can be picked.
        if (requestCode != REQUEST_CODE_CROP_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // CropImage returns its output path under the same key that it was given.
        String path = data.getStringExtra("image-path");
        if (path == null) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("image-path", path);
        // The caller reads the cropped file's path from the "image-path" extra.
        setResult(RESULT_OK, result);
        finish();
    }
}

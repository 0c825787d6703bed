/*
 * Shows the user's own image and video moments in a grid, with a popup per moment to view,
 * download or delete it. Request objects, preferences, the list and the adapter are static fields.
 * The static getMoment therefore works only after onCreateView has set pf, arlMoments and
 * mAdapter. getMoment and deleteImage each build fresh request objects and then call
 * GetMyMomentsOperation, which adds the credentials and request name and posts. Only
 * get_my_moments responses refill arlMoments in place and notify the adapter. DownloadImage
 * fetches a moment's image off the main thread, saves it as a PNG under SwipeME/Image, and
 * registers it with the media store.
 */
package com.zalmenix.swipeme.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.VideoPlayActivity1;
import com.zalmenix.swipeme.adapter.MyMomentAdapter;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.DialogFactory;
import com.zalmenix.swipeme.utils.MyMomentsData;
import com.zalmenix.swipeme.utils.Preferences;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMomentsFragment extends Fragment implements View.OnClickListener {

    GridView grdMoments;

    //api setup
    static AsyncHttpClient client;
    /**
     * Shared by getMoment and deleteImage; each replaces it before posting, so the data field of
     * one request never leaks into the other.
     */
    static RequestParams params;
    static JSONObject jsonData;

    Typeface lBold, lRegular;
    Dialog dialog;
    static Preferences pf;
    /**
     * The same list instance that mAdapter wraps, so it is changed in place and the adapter is
     * notified. onCreateView replaces both together.
     */
    static ArrayList<MyMomentsData> arlMoments;
    static MyMomentAdapter mAdapter;

    /**
     * Requires pf to be set by onCreateView; called with null pf, the getString call fails.
     */
    public static void getMoment() {
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();
        try {
            jsonData.put("userId", pf.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonData.toString();
        params.put("data", data);
        GetMyMomentsOperation("get_my_moments");
    }

    // sends a moments api request; only "get_my_moments" responses refresh the list

    private static void GetMyMomentsOperation(final String api) {
        // Added after data, so each post carries data, api_id, api_secret and api_request.
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", api);

        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Json moments", "like onSuccess... " + response);

                // A delete_my_moment response is only logged, because the row was already removed
                // locally before the request.
                if (api.equals("get_my_moments")) {
                    try {
                        if (response.getString("result").equals("success")) {
                            // Cleared rather than replaced because mAdapter holds this exact list;
                            // a new list would leave the grid showing stale rows.
                            arlMoments.clear();
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject c = data.getJSONObject(i);
                                MyMomentsData md = new MyMomentsData();
                                md.setImage(c.optString("image"));
                                md.setMomentId(c.optString("momentId"));
                                md.setPostTime(c.optString("PostTime"));
                                md.setTotal_likes(c.optString("total_likes"));
                                md.setVideoUrl(c.optString("video"));
                                md.setMoment_type(c.optString("moment_type"));
                                arlMoments.add(md);
                            }

                            mAdapter.notifyDataSetChanged();

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json responseString", "like onFailure... " + responseString);
            }
        });

    }

    /**
     * Inserts a media store row that points at an existing file path, with DATE_TAKEN set to now.
     * The image/png type matches the PNG format DownloadImage writes.
     */
    public static void addImageToGallery(final String filePath, final Context context) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_moments, container, false);
        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
        // Must be set before findViews, which wraps it in the adapter. pf must be set before
        // getMoment, which reads the userId from it.
        arlMoments = new ArrayList<MyMomentsData>();
        pf = new Preferences(getActivity());

        findViews(view);
        // Reloads the moments each time the view is created.
        getMoment();

        grdMoments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long arg3) {
                // Only moment_type "video" opens the popup as "Video"; any other value, including
                // "", opens it as "Image".
                if (arlMoments.get(pos).getMoment_type().equals("video")) {
                    openFullImage(arlMoments.get(pos).getImage(), arlMoments.get(pos).getTotal_likes(), arlMoments.get(pos).getMomentId(), pos, "Video");
                } else {
                    openFullImage(arlMoments.get(pos).getImage(), arlMoments.get(pos).getTotal_likes(), arlMoments.get(pos).getMomentId(), pos, "Image");
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void findViews(View v) {
        lBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        grdMoments = (GridView) v.findViewById(R.id.grdMoments);

        // Built over the list created in onCreateView; GetMyMomentsOperation later notifies this
        // adapter.
        mAdapter = new MyMomentAdapter(getActivity(), arlMoments);
        grdMoments.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Builds a new popup on each call and stores it in the dialog field. The handlers below read
     * that field, so they dismiss whichever popup is current.
     */
    private void openFullImage(final String img, String likes, final String id, final int pos, String type) {

        dialog = new Dialog(getActivity());
        dialog.getWindow();
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.popup;
        dialog.setContentView(R.layout.open_moment_dialog);
        dialog.show();

        Button btnDownload = (Button) dialog.findViewById(R.id.btnDownload);
        Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads the still image at img; for videos this button is hidden.
                new DownloadImage().execute(img);
            }
        });


        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFactory.alertDialog(getContext(), "Delete moment!", "Are you sure you want to delete moment?", "Delete", "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        // pos is the position from when the popup opened. The row is removed and
                        // the grid refreshed before the server delete is sent.
                        arlMoments.remove(pos);
                        mAdapter.notifyDataSetChanged();
                        deleteImage(id);
                    }
                }, null);

            }
        });
        TextView txtLikes = (TextView) dialog.findViewById(R.id.txtLikes);
        txtLikes.setText(likes + " Likes");
        ImageView imgFullImage = (ImageView) dialog.findViewById(R.id.imgFullImage);
        ImageView imgPlay = (ImageView) dialog.findViewById(R.id.imgPlay);
        // For videos, shows the play icon and hides download. A tap on the image closes the popup
        // and plays the URL read from arlMoments at pos at tap time.
        if (type.equals("Video")) {
            imgPlay.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.GONE);
            imgFullImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent i = new Intent(getContext(), VideoPlayActivity1.class);
                    i.putExtra("VideoUrl", arlMoments.get(pos).getVideoUrl());
                    startActivity(i);
                }
            });
        }
        try {
            // Picasso loads the image asynchronously; any exception thrown while starting the load
            // is ignored.
            Picasso.with(getActivity()).load(img).into(imgFullImage);
        } catch (Exception e) {
        }
    }

    /**
     * An inner class, so it can call the fragment's getActivity and getContext when saving and
     * registering the file.
     */
    public class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... URL) {

            // Only the first argument is used; execute is always called with one URL.
            String imageURL = URL[0];

            // Stays null if the stream fails to open or the data doesn't decode, and onPostExecute
            // checks for that.
            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new java.net.URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Runs on the main thread after the background download; writes to external storage,
            // which needs storage permission. A failed download or decode saves nothing.
            if (result == null) {
                Toast.makeText(getActivity(), "Image download failed", Toast.LENGTH_SHORT).show();
                return;
            }
            File filepath = Environment.getExternalStorageDirectory();

            // Create the SwipeME/Image folder on external storage
            File dir = new File(filepath.getAbsolutePath()
                    + "/" + "SwipeME" + "/Image/");
            // The result is ignored; the call returns false when the folder already exists, and
            // the write below still proceeds.
            dir.mkdirs();

            // Create a name for the saved image
            File file = new File(dir, System.currentTimeMillis() + ".png");

            // Shown before the write, so it appears even if saving then fails.
            Toast.makeText(getActivity(), "Image Download", Toast.LENGTH_SHORT).show();
            try {

                OutputStream output = new FileOutputStream(file);
                try {
                    // Compress as PNG at full quality
                    result.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                } finally {
                    // Closed in finally, so the stream is released even when compress or flush
                    // throws.
                    output.close();
                }
                // Registers the file in the media store so gallery apps list it as a PNG.
                addImageToGallery(file.getPath(), getContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends {"momentId": id} as delete_my_moment using fresh request objects. These replace the
     * shared statics that getMoment also rebuilds before its own use.
     */
    private void deleteImage(String id) {

        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();
        try {
            jsonData.put("momentId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonData.toString();
        Log.e("deleteImage", "sssss" + data);

        params.put("data", data);
        GetMyMomentsOperation("delete_my_moment");
    }

}

package com.zalmenix.swipeme.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.ImageEditorActivity;
import com.zalmenix.swipeme.videotrimmer.TrimmerActivity;

/**
 * Home page 3: the user's own moments and the activity on them, switched by two tabs, and the two
 * ways to post a new moment (a photo through the image editor, a picked video through the
 * trimmer).
 * The two lists are fragments placed in this page's frame by the activity's fragment manager, not
 * a child one: MyMomentsFragment retains its instance, which the support library refuses for a
 * nested fragment. Both are added once and then shown or hidden, so MyMomentsFragment's static
 * list stays alive for the editor and the trimmer, which reload it after a share.
 */
public class MomentsFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the video picker; onActivityResult ignores any result whose request code
     * differs from this one.
     */
    private static final String TAG = "MomentsFragment";
    static final int REQUEST_CODE_PICK_VIDEO = 0x4;
    static final String TAG_MY_MOMENTS = "moments:my_moments";
    static final String TAG_MY_ACTIVITY = "moments:my_activity";

    TextView txtMyMoments, txtMyActivity;
    Button btnPhotoMoment, btnVideoMoment;
    Typeface lBold, lRegular;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.moments_fragment, container, false);
        findViews(view);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The tag check makes the two lists get added only once. When the view is recreated, the
        // fragment manager already holds them, and adding them again would stack a second copy of
        // each into flMoments.
        if (fm.findFragmentByTag(TAG_MY_MOMENTS) == null) {
            // Kept in a local so that the same instance can be hidden in the same transaction,
            // which makes the page start on the user's own moments.
            Fragment activityFragment = new ActivityFragment();
            fm.beginTransaction()
                    .add(R.id.flMoments, new MyMomentsFragment(), TAG_MY_MOMENTS)
                    .add(R.id.flMoments, activityFragment, TAG_MY_ACTIVITY)
                    .hide(activityFragment)
                    .commit();
        }
        // On a recreated view both lists already exist, so this call also switches the page back
        // to "my moments", whichever tab was chosen before.
        selectTab(true);
        return view;
    }

    private void findViews(View v) {
        lBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        txtMyMoments = (TextView) v.findViewById(R.id.txtMyMoments);
        txtMyActivity = (TextView) v.findViewById(R.id.txtMyActivity);
        btnPhotoMoment = (Button) v.findViewById(R.id.btnPhotoMoment);
        btnVideoMoment = (Button) v.findViewById(R.id.btnVideoMoment);

        txtMyMoments.setTypeface(lBold);
        txtMyActivity.setTypeface(lBold);
        btnPhotoMoment.setTypeface(lRegular);
        btnVideoMoment.setTypeface(lRegular);

        txtMyMoments.setOnClickListener(this);
        txtMyActivity.setOnClickListener(this);
        btnPhotoMoment.setOnClickListener(this);
        btnVideoMoment.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtMyMoments:
                selectTab(true);
                break;
            case R.id.txtMyActivity:
                selectTab(false);
                break;
            case R.id.btnPhotoMoment:
                startActivity(new Intent(getActivity(), ImageEditorActivity.class));
                break;
            case R.id.btnVideoMoment:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                try {
                    startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no video picker", e);
                }
                break;
        }
    }

    /**
     * Shows one list and hides the other; the tab of the shown list is green. The transaction is
     * only queued when the lists were already added, so the first call just colours the tabs.
     */
    private void selectTab(boolean myMoments) {
        int green = getResources().getColor(R.color.green);
        int grey = 0xFF9E9E9E;
        txtMyMoments.setTextColor(myMoments ? green : grey);
        txtMyActivity.setTextColor(myMoments ? grey : green);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment my = fm.findFragmentByTag(TAG_MY_MOMENTS);
        Fragment activity = fm.findFragmentByTag(TAG_MY_ACTIVITY);
        if (my == null || activity == null) {
            return;
        }
        if (myMoments) {
            fm.beginTransaction().show(my).hide(activity).commit();
        } else {
            fm.beginTransaction().show(activity).hide(my).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick that carries a URI goes on. A cancelled pick or a result for
        // another request ends here without any message to the user.
        if (requestCode != REQUEST_CODE_PICK_VIDEO || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        String path = getVideoPath(data.getData());
        Log.e(TAG, "picked video " + data.getData() + " -> " + path);
        // A URI that yields no file path (see getVideoPath) never reaches the trimmer; the user
        // sees a short toast instead.
        if (path == null) {
            Toast.makeText(getActivity(), "Could not open the video", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), TrimmerActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", path);
        startActivity(intent);
    }

    /**
     * The file path of a picked video: the path of a file: URI, or the MediaStore DATA column of a
     * content URI; null when neither gives one.
     */
    private String getVideoPath(Uri uri) {
        // A file: URI already holds the path, so no content resolver query is made for it.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri,
                    new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column. The path then
                // stays null and the caller shows the toast.
                if (column >= 0) {
                    path = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot resolve " + uri, e);
        } finally {
            // Runs on every path, including after an exception, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}

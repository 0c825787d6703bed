/*
 * Hosts the app's four swipeable pages under a title indicator and runs location services while
 * the screen is visible. onCreate builds a location settings request from the GPS helper's request
 * and checks it with Play services. Success, or the user accepting the resolution dialog, starts
 * location updates. onStart asks for location permissions one at a time and starts GPS once they
 * are held, and onStop closes it. Page 1 is the home page: paging is switched off there, back
 * presses elsewhere return to it, and a local finish_all_activity broadcast with message Finish
 * closes the activity.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.fragments.MomentsFragment;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.fragments.UserProfileFragment;
import com.zalmenix.swipeme.fragments.WelcomeFragment;
import com.zalmenix.swipeme.utils.GPS;
import com.zalmenix.swipeme.utils.MarshMallowPermission;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.view.SkippableViewPager;

public class IconPageIndicator extends AppCompatActivity implements
        ResultCallback<LocationSettingsResult> {
    private static final String TAG = "IconPageIndicator";
    /**
     * These public static views are assigned in findViews, so other classes can reach this
     * activity's layout without holding a reference to it once onCreate has run.
     */
    public static SkippableViewPager mPager;
    public static ImageView imgFriend, imgUser;
    public static Button btnKeep, btnSendMSG;
    public static TitlePageIndicator mIndicator;
    public static LinearLayout llMatch;
    /**
     * Created in onCreate before the settings request is built, because
     * buildLocationSettingsRequest reads its mLocationRequest.
     */
    public static GPS gps;
    /**
     * Request code for the location settings resolution dialog; onActivityResult matches on it.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Four identical titles. getCount returns this length, getIconResId indexes ICONS by page, and
     * getItem covers pages 0 to 3, so the three must agree in size.
     */
    private static final String[] CONTENT = new String[]{"ccc", "ccc",
            "ccc", "ccc"};
    private static final int[] ICONS = new int[]{
            R.drawable.ic_menu,
            R.drawable.ic_contact,
            R.drawable.ic_chat,
            R.drawable.ic_camera

    };
    public static TextView txtMatchText, txtTellFriend;
    Typeface lBold, lRegular;
    Preferences pf;
    /**
     * Built once in onCreate and then passed to checkLocationSettings.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    MarshMallowPermission marshMallowPermission = new MarshMallowPermission(
            this);
    /**
     * Registered in onCreate for the local finish_all_activity action and unregistered in
     * onDestroy; only a message extra equal to Finish closes the activity.
     */
    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("message").equals("Finish")) {
                IconPageIndicator.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icon_pager_indecator);

        gps = new GPS(IconPageIndicator.this);
        buildLocationSettingsRequest();
        checkLocationSettings();
        GoogleMusicAdapter mAdapter = new GoogleMusicAdapter(
                getSupportFragmentManager());

        findViews();
        pf = new Preferences(getApplicationContext());
        mPager.setAdapter(mAdapter);
        // The indicator starts the pager on page 1, the WelcomeFragment.
        mIndicator.setViewPager(mPager, 1);
        // With four pages, a limit of 4 keeps every created page alive instead of destroying
        // off-screen ones.
        mPager.setOffscreenPageLimit(4);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mPushReceiver,
                        new IntentFilter("finish_all_activity"));
        try {
            // A launch without the isFrom extra makes this null, and the equals call throws; the
            // empty catch swallows that and the pager stays on page 1, while a Notification launch
            // opens page 2, the chat list.
            String isFrom = getIntent().getStringExtra("isFrom");
            Log.e(TAG, "New Push Receive  " + isFrom);

            if (isFrom.equals("Notification"))
                mPager.setCurrentItem(2);
        } catch (Exception e) {
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Needs gps to exist first; the built request carries only the GPS helper's location
        // request.
        builder.addLocationRequest(gps.mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings() {
        // The answer arrives asynchronously in onResult, because this activity is registered as
        // the callback.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        gps.mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();


        // Fine location is asked for first, and the second permission is checked only once fine is
        // granted. GPS starts here only when both are held; otherwise onRequestPermissionsResult
        // starts it when either request is granted.
        if (!marshMallowPermission
                .checkPermissionForFineLocation())
            marshMallowPermission
                    .requestPermissionForFineLocation();
        else if (!marshMallowPermission
                .checkPermissionForCrossLocation())
            marshMallowPermission
                    .requestPermissionForCrossLocation();
        else
            gps.startGPS();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Both location codes start GPS when the first result is granted. Denial or any other
            // code does nothing.
            case MarshMallowPermission.FINE_LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    gps.startGPS();
                }
                break;
            case MarshMallowPermission.CROSS_LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    gps.startGPS();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Called on every stop, whether or not GPS was started, so GPS runs only between onStart
        // and onStop.
        gps.closeGPS();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mPushReceiver);
        super.onDestroy();
    }

    private void findViews() {
        // Both Lato typefaces are loaded from assets, but only the regular one is applied here, by
        // passing it to Utils.setFont with llMatch.
        lBold = Typeface.createFromAsset(getAssets(),
                "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(),
                "fonts/Lato-Regular.ttf");
        llMatch = (LinearLayout) findViewById(R.id.llMatch);
        mPager = (SkippableViewPager) findViewById(R.id.skpager);
        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        imgFriend = (ImageView) findViewById(R.id.imgFriend);
        imgUser = (ImageView) findViewById(R.id.imgUser);
        btnKeep = (Button) findViewById(R.id.btnKeep);
        btnSendMSG = (Button) findViewById(R.id.btnSendMSG);
        txtMatchText = (TextView) findViewById(R.id.txtMatchText);
        txtTellFriend = (TextView) findViewById(R.id.txtTellFriend);
        txtTellFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a plain-text share intent with an invitation pointing to this app's store
                // page by package name, shown through a chooser so the user picks the target app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent
                        .putExtra(
                                Intent.EXTRA_TEXT,
                                "Check out Swipe ME...it shows you who likes you nearby!\nhttps://play.google.com/store/apps/details?id="
                                        + getPackageName());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,
                        "Share SwipeME via:"));
            }
        });

        Utils.setFont(llMatch, lRegular);
        llMatch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Each callback applies the same rule: paging is off while the current item is 1
                // and on for any other page. The page 2 check on UserChatListFragment.dataLoaded
                // ends in the same call as the else branch.
                if (mPager.getCurrentItem() == 1) {
                    mPager.setPagingEnabled(false);
                } else if (mPager.getCurrentItem() == 2 && UserChatListFragment.dataLoaded) {
                    mPager.setPagingEnabled(true);
                } else {
                    mPager.setPagingEnabled(true);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                if (mPager.getCurrentItem() == 1) {
                    mPager.setPagingEnabled(false);
                } else {
                    mPager.setPagingEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                if (mPager.getCurrentItem() == 1) {
                    mPager.setPagingEnabled(false);
                } else {
                    mPager.setPagingEnabled(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only page 1 lets back leave the activity; from any other page back returns to page 1
        // first.
        if (mPager.getCurrentItem() == 1)
            super.onBackPressed();
        else
            mPager.setCurrentItem(1);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // Any status code other than these three is ignored.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                gps.startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(IconPageIndicator.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings-resolution request is handled; accepting starts location updates, the
        // same as an immediate SUCCESS in onResult.
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        gps.startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    /**
     * Supplies the pager with a fragment per page and the indicator with titles and icons, all
     * indexed by page number.
     */
    class GoogleMusicAdapter extends FragmentPagerAdapter implements
            IconPagerAdapter {

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the array, and every title is the same string
            // uppercased.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 get this blank Fragment.
            Fragment frag = new Fragment();
            switch (position) {
                case 0:
                    frag = new UserProfileFragment();
                    break;
                case 1:
                    frag = new WelcomeFragment();
                    break;
                case 2:
                    frag = new UserChatListFragment();
                    break;
                case 3:
                    frag = new MomentsFragment();
                    break;
                default:
                    break;
            }
            return frag;
        }

        @Override
        public int getIconResId(int index) {
            // Unlike getPageTitle, there is no wrap here, so index must be below getCount().
            return ICONS[index];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }
}

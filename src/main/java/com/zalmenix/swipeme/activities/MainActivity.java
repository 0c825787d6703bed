/*
 * Drives the app's entry screen, which shows an intro tour pager and runs a Facebook login chain
 * made of callbacks. The login listener asks for the profile. The profile listener fills jsonData
 * and starts the likes fetch. The likes listener, after its last page, posts the shared params to
 * the app server. A reply that marks a first login sets the nation flag and opens
 * PicNatinalityActivity. When this activity resumes with that flag set, it registers a QuickBlox
 * user and uploads the downloaded profile picture through edit_profile. Returning users load their
 * server preferences and sign into QuickBlox directly. Location permissions and settings are
 * checked so the GPS helper can supply coordinates and a location code.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Like;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLikesListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;
import com.viewpagerindicator.CirclePageIndicator;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.GPS;
import com.zalmenix.swipeme.utils.ImageCompress;
import com.zalmenix.swipeme.utils.MarshMallowPermission;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.view.SkippableViewPager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ResultCallback<LocationSettingsResult> {
    private static final String TAG = "MainActivity";
    /**
     * Request code for the location settings resolution dialog. onResult passes it to
     * startResolutionForResult, and onActivityResult matches it to see the user's choice.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Kept static and public, so code outside this instance can reach the tour pager and its
     * indicator once onCreate has assigned them.
     */
    public static SkippableViewPager mPager;
    public static CirclePageIndicator mIndicator;
    Button btnLogin;
    GPS gps;
    ProgressHUD mProgressHUD;
    SimpleFacebook mSimpleFacebook;
    Preferences pf;
    /**
     * client, params and jsonData are shared across the login chain. The profile and likes
     * listeners fill jsonData, the likes listener serialises it into params, and
     * LoginWithFBOperation posts params. onResume replaces all three with fresh objects before the
     * first-login upload, and DownloadImage reuses them for that upload.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    JSONObject jsonData = new JSONObject();
    /**
     * Collects {id, name} objects from every page of likes. The profile listener resets it before
     * each likes fetch so a repeated login does not append to an old list.
     */
    JSONArray jsonArrayInterests = new JSONArray();
    /**
     * Set when the server reports a first login and the nationality screen is opened. onResume
     * then starts QuickBlox registration, and the sign-up success clears it so a later resume does
     * not register again.
     */
    boolean nation = false;
    MarshMallowPermission marshMallowPermission = new MarshMallowPermission(MainActivity.this);
    AppTourAdapter mAdapter;
    /**
     * Scopes requested at Facebook login through SimpleFacebookConfiguration. The profile fields,
     * likes and albums read below depend on these being granted.
     */
    Permission[] permissions = new Permission[]{
            Permission.USER_PHOTOS,
            Permission.EMAIL,
            Permission.PUBLISH_ACTION,
            Permission.USER_ABOUT_ME,
            Permission.USER_BIRTHDAY,
            Permission.USER_FRIENDS,
            Permission.USER_LIKES,
            Permission.USER_HOMETOWN,
            Permission.USER_LOCATION,
            Permission.USER_RELIGION_POLITICS
    };
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Receives likes one page at a time. Each page is appended to jsonArrayInterests, and the next
     * page is requested while more remain. Only after the final page does it finish the request
     * body and post the login.
     */
    OnLikesListener onLikesListener = new OnLikesListener() {
        @Override
        public void onComplete(List<Like> likes) {
            for (Like like : likes) {
                try {
                    JSONObject jsonParams2 = new JSONObject();
                    jsonParams2.put("id", like.getId());
                    jsonParams2.put("name", like.getName());
                    jsonArrayInterests.put(jsonParams2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Paging through the listener keeps this same onComplete as the callback, so the pages
            // accumulate in jsonArrayInterests until hasNext is false.
            if (onLikesListener.hasNext()) {
                onLikesListener.getNext();
            } else {
                try {
                    // Runs once, after the last page. The interests array joins the profile fields
                    // already placed in jsonData, and the whole object goes into params as the
                    // single "data" string next to the credentials set in onCreate.
                    jsonData.put("interests", jsonArrayInterests);
                    String data = jsonData.toString();
                    params.put("data", data);
                    // The progress HUD is shown here and dismissed by the login, QuickBlox or
                    // upload callbacks that follow.
                    mProgressHUD = ProgressHUD.show(MainActivity.this, "", true, false, null);
                    LoginWithFBOperation();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFail(String reason) {
            Log.e("Falied", "Like...  " + reason);
        }

        @Override
        public void onException(Throwable throwable) {
            Log.e("Throwable", "Like...  " + throwable);

        }
    };
    /**
     * Turns the Facebook profile into the login request body in jsonData. It also starts the likes
     * fetch, which finishes the request, and the album fetch, which is stored separately.
     */
    OnProfileListener onProfileListener = new OnProfileListener() {
        @Override
        public void onComplete(Profile profile) {
            // pf is re-created from the application context, so later steps that share this field
            // write to the same preferences store.
            pf = new Preferences(getApplicationContext());
            jsonArrayInterests = new JSONArray();
            // The likes request is started before the profile fields below are written. The likes
            // callback is what serialises jsonData, so the post happens only when that callback
            // reaches its last page.
            mSimpleFacebook.getLikes(profile.getId(), onLikesListener);
            getAlbum();
            try {
                // The email goes only to local preferences, not into jsonData. registerInQuickBlox
                // later reads it from there.
                pf.putString("email", profile.getEmail());
                jsonData.put("username", profile.getName());
                jsonData.put("facebookId", profile.getId());
                String about = profile.getBio();
                // A missing bio is sent as an empty string instead of being left out of the JSON.
                if (about == null)
                    jsonData.put("about", "");
                else
                    jsonData.put("about", profile.getBio());
                jsonData.put("dob", profile.getBirthday());

                String gender = profile.getGender();

                // "male" maps to "m" and any other value to "f". A null gender throws inside
                // equals, and the empty catch then leaves the gender key out of the request.
                try {
                    jsonData.put("gender", gender.equals("male") ? "m" : "f");
                } catch (Exception e) {
                }

                jsonData.put("first_name", profile.getFirstName());
                jsonData.put("last_name", profile.getLastName());

                // Without a hometown, both hometown keys are still sent, as empty strings.
                if (profile.getHometown() == null) {
                    jsonData.put("hometown_id", "");
                    jsonData.put("hometown_name", "");
                } else {
                    jsonData.put("hometown_id", profile.getHometown().getId());
                    jsonData.put("hometown_name", profile.getHometown().getName());
                }

                if (profile.getLocation() == null) {
                    jsonData.put("city", "");
                    jsonData.put("country", "");
                } else {
                    // Location names are split on ", ". For example, "Cairo, Egypt" gives city
                    // "Cairo" and country "Egypt", while a name with no comma gives only the city
                    // and an empty country.
                    String[] location = profile.getLocation().getName().split(", ");
                    jsonData.put("city", location[0]);
                    jsonData.put("country", location.length > 1 ? location[1] : "");
                }

                // Nationality starts empty here. It is sent later through the first-login flow,
                // from Constants.Nationality.
                jsonData.put("nationality", "");

                String religion = profile.getReligion();
                if (religion == null) {
                    jsonData.put("religion", "");
                } else {
                    // Keeps only letters and separator characters. For example, "Christian -
                    // Catholic" becomes "Christian  Catholic", because the hyphen is dropped and
                    // both spaces stay.
                    String result = profile.getReligion().replaceAll("[^\\p{L}\\p{Z}]", "");
                    jsonData.put("religion", result);
                }
            } catch (Exception e) {
                Log.e("Exception town", "id...  " + e);
                return;
            }
            try {
                // Coordinates are sent as strings taken from the GPS helper. If reading them
                // throws, the empty catch leaves both keys out.
                jsonData.put("lat", String.valueOf(gps.getLatitude()));
                jsonData.put("long", String.valueOf(gps.getLongitude()));
            } catch (Exception e) {

            }
        }
    };

    /**
     * onLogin is the only branch that continues the chain. Cancel, failure and exception stop it,
     * leaving only a log entry or nothing.
     */
    OnLoginListener onLoginListener = new OnLoginListener() {

        @Override
        public void onCancel() {
        }

        @Override
        public void onFail(String reason) {
            Log.e("Failed", "Like...  " + reason);
        }

        @Override
        public void onException(Throwable throwable) {
            Log.e("Throwable", "Like...  " + throwable);
        }


        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
            // Asks for a large picture of 500 by 500 as part of the profile properties.
            PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
            pictureAttributes.setHeight(500);
            pictureAttributes.setWidth(500);
            pictureAttributes.setType(PictureAttributes.PictureType.LARGE);
            Profile.Properties properties = new Profile.Properties.Builder()
                    .add(Profile.Properties.ID)
                    .add(Profile.Properties.EMAIL)
                    .add(Profile.Properties.NAME)
                    .add(Profile.Properties.FIRST_NAME)
                    .add(Profile.Properties.LAST_NAME)
                    .add(Profile.Properties.BIRTHDAY)
                    .add(Profile.Properties.RELIGION)
                    .add(Profile.Properties.LOCATION)
                    .add(Profile.Properties.BIO)
                    .add(Profile.Properties.GENDER)
                    .add(Profile.Properties.HOMETOWN)
                    .add(Profile.Properties.PICTURE, pictureAttributes)
                    .build();
            // The profile arrives in onProfileListener, which carries the chain on.
            mSimpleFacebook.getProfile(properties, onProfileListener);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the layout, creates the preferences and GPS helpers, and starts the asynchronous
        // location settings check. The check's outcome arrives later in onResult.
        setContentView(R.layout.activity_main);
        pf = new Preferences(getApplicationContext());
        gps = new GPS(this);
        buildLocationSettingsRequest();
        checkLocationSettings();

        setContentView(R.layout.activity_main);
        // Relaxes the main-thread StrictMode policy on API levels above Gingerbread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // SimpleFacebook needs this configuration set before onResume calls getInstance. The
        // permissions array above decides which scopes the login asks for.
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId("YOUR_FACEBOOK_APP_ID")
                .setNamespace("SwipeME")
                .setPermissions(permissions)
                .build();
        SimpleFacebook.setConfiguration(configuration);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mSimpleFacebook is assigned in onResume, which runs before the user can tap the
                // button.
                mSimpleFacebook.login(onLoginListener);
            }
        });
        // These fixed login parameters go in first. The likes listener adds "data" before
        // LoginWithFBOperation posts the same params object.
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", "login_with_facebook");
        mPager = (SkippableViewPager) findViewById(R.id.skpager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The adapter feeds the tour fragments, and the indicator follows the pager's page
        // changes.
        mAdapter = new AppTourAdapter(getSupportFragmentManager());

        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Either location permission, once granted, starts the GPS helper directly, without going
        // back through onStart's second check. A denial or an empty result array leaves GPS off.
        switch (requestCode) {
            case MarshMallowPermission.FINE_LOCATION_PERMISSION_REQUEST_CODE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    gps.startGPS();

                }
                // The return keeps the fine-location case from falling through to the next case.
                return;
            }
            case MarshMallowPermission.CROSS_LOCATION_PERMISSION_REQUEST_CODE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gps.startGPS();
                }
            }
        }
    }

    /**
     * Builds the settings request from the GPS helper's own location request, so the settings
     * check matches what the helper will ask for. It must run before checkLocationSettings, which
     * reads mLocationSettingsRequest.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(gps.mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        gps.mGoogleApiClient,
                        mLocationSettingsRequest
                );
        // This activity is the ResultCallback, so the outcome is delivered to onResult.
        result.setResultCallback(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Fine location is checked first. Only when it is already granted is the second permission
        // checked, and GPS starts here only when both were granted earlier. Otherwise the request
        // result lands in onRequestPermissionsResult.
        if (!marshMallowPermission.checkPermissionForFineLocation()) {
            marshMallowPermission.requestPermissionForFineLocation();
        } else {
            if (!marshMallowPermission.checkPermissionForCrossLocation()) {
                marshMallowPermission.requestPermissionForCrossLocation();
            } else {
                gps.startGPS();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the activity also finishes and the whole task is moved
        // to the background.
        finish();
        moveTaskToBack(true);
    }

    /**
     * Posts the login request built by the profile and likes listeners, with a 50 second timeout.
     * The reply decides between the first-login path and the returning-user path.
     */
    private void LoginWithFBOperation() {
        client.setTimeout(50000);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Response", "Success" + response);
                // Only a "result" of "success" is accepted. Any other body is sent to the string
                // onFailure below, which dismisses the HUD and shows the sign-in error toast.
                if (response.optString("result").equals("success")) {
                    try {
                        JSONObject object = response.getJSONObject("data");
                        pf = new Preferences(getApplicationContext());
                        // These server user fields are saved before branching. Both paths read
                        // "userId" and "facebookId" from preferences afterwards.
                        pf.putString("userId", object.optString("userId"));
                        pf.putString("username", object.optString("username"));
                        pf.putString("first_name", object.optString("first_name"));
                        pf.putString("last_name", object.optString("last_name"));
                        pf.putString("facebookId", object.optString("facebookId"));
                        pf.putString("about", object.optString("about"));
                        pf.putString("first_time", object.optString("first_time"));
                        pf.putBoolean("isLogin", true);
                        // first_time "1" marks a new account. The HUD is dismissed, nation is set
                        // so that onResume registers the QuickBlox user after the nationality
                        // screen, and default preferences are sent to the server.
                        if (object.optString("first_time").equals("1")) {
                            pf.putString("qblogintime", "1");
                            if (mProgressHUD.isShowing())
                                mProgressHUD.dismiss();
                            nation = true;
                            Intent i = new Intent(MainActivity.this, PicNatinalityActivity.class);
                            startActivity(i);
                            setPreference();
                        } else {
                            // A returning user loads preferences from the server and signs into
                            // QuickBlox. The two requests run independently of each other.
                            getPreference();
                            signInQuickBlox();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    onFailure(statusCode, headers, "" + response, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON error variant forwards to the string variant, so every failure path
                // shares the same HUD dismissal and toast.
                onFailure(statusCode, headers, "" + errorResponse, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json responseString", "like ... " + responseString);
                if (mProgressHUD.isShowing())
                    mProgressHUD.dismiss();
                Utils.ShowTost(MainActivity.this, "Could not sign in");
            }
        });
    }


    /**
     * Opens a QuickBlox session and then signs in. Login and password are both the stored
     * facebookId, matching how registerInQuickBlox creates the account. On success the QuickBlox
     * id is stored, the settings object is fetched, and the app moves to IconPageIndicator.
     */
    private void
    signInQuickBlox() {

        pf = new Preferences(getApplicationContext());
        QBAuth.createSession(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                QBUser user = new QBUser();
                user.setLogin(pf.getString("facebookId"));
                user.setPassword(pf.getString("facebookId"));
                QBUsers.signIn(user, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(final QBUser user, Bundle bundle) {
                        if (mProgressHUD.isShowing())
                            mProgressHUD.dismiss();
                        // The settings fetch runs asynchronously after this activity is finished,
                        // so its results land only in preferences.
                        pf.putInt("qbuserid", user.getId());
                        getPreferenceFromQuickBlox(user);
                        Intent i = new Intent(MainActivity.this, IconPageIndicator.class);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Utils.ShowTost(MainActivity.this, e.getMessage());
                        Log.e("onError ", "" + e.getMessage());
                        if (mProgressHUD.isShowing())
                            mProgressHUD.dismiss();
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Utils.ShowTost(MainActivity.this, e.getMessage());
                Log.e("onError ", "" + e.getMessage());
                if (mProgressHUD.isShowing())
                    mProgressHUD.dismiss();
            }
        });
    }

    /**
     * Looks up the appsettingsData objects whose login_user_id equals the user's externalId. That
     * externalId is the server userId set at sign-up, and it is also the value
     * setPreferenceInQuickBlox writes into login_user_id.
     */
    private void getPreferenceFromQuickBlox(QBUser user) {

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("login_user_id", user.getExternalId());
        QBCustomObjects.getObjects("appsettingsData", requestBuilder, new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {

                // Each matching object overwrites the same keys, so with duplicates the last one
                // returned sets the notification flags and CustomObjectId. With no match, nothing
                // is written.
                for (QBCustomObject qbCustomObject : customObjects) {
                    HashMap<String, Object> pref = qbCustomObject.getFields();
                    // The fields are cast straight to Boolean before being stored.
                    pf.putBoolean("new_matches", (Boolean) pref.get("new_matches"));
                    pf.putBoolean("messages", (Boolean) pref.get("messages"));
                    pf.putBoolean("moment_likes", (Boolean) pref.get("moment_likes"));
                    pf.putString("CustomObjectId", qbCustomObject.getCustomObjectId());
                }

            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e("Get ", "QBCustomObject onError" + errors.getMessage());
            }
        });

    }

    /**
     * Sends the default discovery preferences for a new account and writes the same values to
     * local preferences. The distance depends on the GPS location code: "US" gets 350 mi and any
     * other code gets 563 km, which is about the same distance, since 350 × 1.609 ≈ 563.
     */
    private void setPreference() {
        String loc = gps.getLocationCode();
        // Uses its own client, params and JSON object, so the shared login fields are left
        // untouched.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject jsonData = new JSONObject();
        params.put("api_request", "set_preferences");
        try {
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("discovery", "true");
            jsonData.put("interest_in", "mf");
            jsonData.put("min_age", "18");
            jsonData.put("max_age", "55");
            jsonData.put("distance", loc.equals("US") ? "350" : "563");
            jsonData.put("distanceUnit", loc.equals("US") ? "mi" : "km");
            jsonData.put("preferred_nationality", "Egypt,Iran,Turkey,Iraq,Saudi Arabia,Yemen,Syria,United Arab Emirates,Israel,Jordan,Palestine,Lebanon,Oman,Kuwait,Qatar,Bahrain,Cyprus,Afghanistan,India,Pakistan,Armenia,Greek,Other");
            jsonData.put("preferred_religion", "All");
            // The local copies mirror the request body, typed as boolean and int, so the app can
            // read them without waiting for the server.
            pf.putBoolean("discovery", true);
            pf.putString("interest_in", "mf");
            pf.putInt("min_age", 18);
            pf.putInt("max_age", 55);
            pf.putInt("distance", loc.equals("US") ? 350 : 563);
            pf.putString("distanceUnit", loc.equals("US") ? "mi" : "km");
            pf.putString("preferred_nationality", "Egypt,Iran,Turkey,Iraq,Saudi Arabia,Yemen,Syria,United Arab Emirates,Israel,Jordan,Palestine,Lebanon,Oman,Kuwait,Qatar,Bahrain,Cyprus,Afghanistan,India,Pakistan,Armenia,Greek,Other");
            pf.putString("preferred_religion", "All");
            pf.putBoolean("new_matches", true);
            pf.putBoolean("messages", true);
            pf.putBoolean("moment_likes", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        PreferencesOperation(client, params, "set_preferences");
    }


    /**
     * Asks the server for this user's saved preferences. Only userId is sent, and
     * PreferencesOperation's success handler copies the reply into local preferences.
     */
    private void getPreference() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userId", pf.getString("userId"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        PreferencesOperation(client, params, "get_preferences");
    }

    /**
     * Adds the API credentials and the request name to the caller's params, then posts them. Only
     * a get_preferences reply is read. A set_preferences reply is ignored, and failures are only
     * logged.
     */
    private void PreferencesOperation(AsyncHttpClient client, RequestParams params, final String api) {
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", api);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                try {

                    if (api.equals("get_preferences")) {
                        JSONObject response = res.getJSONObject("data");

                        // Keys missing from the reply are stored as optBoolean, optString and
                        // optInt defaults: false, empty string and 0.
                        pf.putBoolean("discovery", response.optBoolean("discovery"));
                        Log.e("discovery", "Constants.DISCOVERY   " + response.optBoolean("discovery"));
                        pf.putString("interest_in", response.optString("interest_in"));
                        pf.putInt("min_age", response.optInt("min_age"));
                        pf.putInt("max_age", response.optInt("max_age"));
                        pf.putInt("distance", response.optInt("distance"));
                        pf.putString("distanceUnit", response.optString("distanceUnit"));
                        pf.putString("preferred_nationality", response.optString("preferred_nationality"));
                        pf.putString("preferred_religion", response.optString("preferred_religion"));
                    }
                } catch (Exception e) {
                    Log.e("Json " + api, "onSuccess ... " + res + " " + e);
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json responseString", "like ... " + responseString);
            }
        });
    }

    /**
     * Creates the QuickBlox account for a first-time user from the values saved by the login
     * reply. Login and password are both the facebookId, and externalId is the server userId that
     * later settings lookups match against. customData holds the Graph picture URL for that id.
     */
    private void registerInQuickBlox() {
        pf = new Preferences(getApplicationContext());
        QBAuth.createSession(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {

                QBUser user = new QBUser();
                user.setFullName(pf.getString("first_name"));
                user.setLogin(pf.getString("facebookId"));
                user.setPassword(pf.getString("facebookId"));
                user.setEmail(pf.getString("email"));
                user.setExternalId(pf.getString("userId"));
                user.setFacebookId(pf.getString("facebookId"));
                user.setCustomData("https://graph.facebook.com/" + pf.getString("facebookId") + "/picture?type=large");
                QBUsers.signUp(user, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(final QBUser user, Bundle bundle) {
                        // After sign-up, three things happen in turn. The picture download and
                        // profile upload start, the settings object is created, and nation is
                        // cleared so a later resume does not register again.
                        pf.putInt("qbuserid", user.getId());
                        new DownloadImage().execute("http://res.cloudinary.com/demo/image/facebook/w_512,h_512,c_fill/" + pf.getString("facebookId") + ".jpg");
                        setPreferenceInQuickBlox();
                        nation = false;
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.e("onError ", "signUp" + e.getMessage());
                        Utils.ShowTost(MainActivity.this, e.getMessage());
                        // A failed sign-up or session only dismisses the HUD and shows the error,
                        // and nation stays set.
                        if (mProgressHUD.isShowing())
                            mProgressHUD.dismiss();
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("onError ", "createSession" + e.getMessage());
                Utils.ShowTost(MainActivity.this, e.getMessage());
                if (mProgressHUD.isShowing())
                    mProgressHUD.dismiss();
            }
        });

    }


    /**
     * Signs in again with the facebookId credentials, then creates the appsettingsData object. All
     * three notification flags are stored as the string "true", and login_user_id is set to the
     * server userId. The new object's id is saved as CustomObjectId.
     */
    private void setPreferenceInQuickBlox() {

        QBAuth.createSession(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                QBUser user = new QBUser();
                user.setLogin(pf.getString("facebookId"));
                user.setPassword(pf.getString("facebookId"));
                QBUsers.signIn(user, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(final QBUser user, Bundle bundle) {

                        QBCustomObject object = new QBCustomObject();
                        object.putString("new_matches", "true");
                        object.putString("messages", "true");
                        object.putString("moment_likes", "true");
                        object.putString("distance", "km");
                        object.putString("facebook_id", "");
                        object.putString("login_user_id", pf.getString("userId"));
                        object.setClassName("appsettingsData");

                        QBCustomObjects.createObject(object, new QBEntityCallback<QBCustomObject>() {
                            @Override
                            public void onSuccess(QBCustomObject object, Bundle bundle) {
                                pf.putString("CustomObjectId", object.getCustomObjectId());
                                Log.e("Success", "Save Preference");
                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                Log.e("onError", "Save Preference" + errors.getMessage());

                            }
                        });

                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.e("onError ", "" + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("onError ", "createSession" + e.getMessage());
                Utils.ShowTost(MainActivity.this, e.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SimpleFacebook instance is refreshed on each resume, so the login button and
        // onActivityResult use an instance tied to this activity.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        // True only after a first login has opened the nationality screen. Fresh client, params
        // and jsonData objects are made here, seeded with the chosen nationality, and
        // DownloadImage later adds its fields to them for the edit_profile upload.
        if (nation) {
            client = new AsyncHttpClient();
            params = new RequestParams();
            jsonData = new JSONObject();
            try {
                jsonData.put("nationality", Constants.Nationality);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonData.toString();
            params.put("data", data);
            mProgressHUD = ProgressHUD.show(MainActivity.this, "", true, false, null);
            registerInQuickBlox();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook login results are passed to SimpleFacebook before the request code is checked,
        // so the login listener receives them whatever the code is.
        mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        gps.startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    /**
     * Requests the user's albums, with each photo's size and image list plus the album name and
     * count, through the current Facebook access token. The raw JSON is stored under "album". A
     * null object leaves any earlier stored value in place.
     */
    protected void getAlbum() {
        Bundle params = new Bundle();
        params.putString("fields", "albums{photos{width,height,images},name,count}");
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.e("Response", "Isss        " + object);
                        if (object != null) {
                            pf.putString("album", object.toString());
                        }
                    }
                });
        request.setParameters(params);
        request.executeAsync();
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
        // SUCCESS starts location updates at once. RESOLUTION_REQUIRED shows the system dialog,
        // whose answer arrives in onActivityResult under REQUEST_CHECK_SETTINGS.
        // SETTINGS_CHANGE_UNAVAILABLE is only logged.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                gps.startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Downloads the profile picture off the main thread, saves it as a PNG, compresses it, and
     * uploads it with an edit_profile request built on the shared params and jsonData. A
     * successful reply moves the app to IconPageIndicator.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... URL) {
            // Only the first URL is used. Any failure to open or decode the stream returns null.
            String imageURL = URL[0];
            Bitmap bitmap = null;
            try (InputStream input = new URL(imageURL).openStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            File filepath = Environment.getExternalStorageDirectory();
            // Each picture is written under SwipeME/Image on external storage, with the current
            // time in milliseconds as its file name.
            File dir = new File(filepath.getAbsolutePath() + "/SwipeME/Image/");

            dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + ".png");
            // A failed download gives no bitmap: the profile is then saved without a picture.
            if (result != null) {
                try (OutputStream output = new FileOutputStream(file)) {
                    result.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // ImageCompress works from the saved file path, and its returned path is what gets
            // uploaded.
            String Image = result == null ? null : new ImageCompress(MainActivity.this).compressImage(file.getPath());


            // The shared params already hold the nationality "data" set in onResume. That entry is
            // rebuilt below from jsonData, which now carries userId, nationality and the image
            // fields as well.
            params.put("api_request", "edit_profile");
            try {
                jsonData.put("userId", pf.getString("userId"));
                try {
                    if (Image != null)
                        params.put("image_1", new File(Image), System.currentTimeMillis() + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                jsonData.put("profilepic", "0");
                jsonData.put("priority", null);
                jsonData.put("nationality",Constants.Nationality);
                // image_count tells the server whether image_1 is attached: "1" with a compressed
                // picture, "0" without.
                jsonData.put("image_count", Image == null ? "0" : "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = jsonData.toString();
            params.put("data", data);
            params.put("api_id", Constants.API_ID);
            params.put("api_secret", Constants.API_SECRET);
            // The upload timeout is 3600 × 1000 ms, which is one hour.
            client.setTimeout(3600 * 1000);

            client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    Log.e("onSuccess", "like ... editProfile " + response);
                    if (mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                    // The next screen starts and this activity finishes before the reply is
                    // parsed, so parsing only updates preferences.
                    Intent in = new Intent(MainActivity.this, IconPageIndicator.class);
                    startActivity(in);
                    finish();
                    try {
                        if (response.getString("result").equals("success")) {

                            JSONArray jImage = response.getJSONArray("data");

                            for (int i = 0; i < jImage.length(); i++) {
                                JSONObject j = jImage.getJSONObject(i);

                                // The image entry with priority 1 is stored as profile_pic. With
                                // several such entries, the last one wins.
                                if (j.optInt("priority") == 1)
                                    pf.putString("profile_pic", j.optString("image"));
                                }

                            }

                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFinish() {
                    // onFinish dismisses the HUD again as a fallback for any path that left it
                    // showing.
                    if (mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("Json editProfile", "onFailure JSONObject... " + throwable);
                    if (mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("Json editProfile", "onFailure JSONArray ... " + throwable);
                    if (mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("Json editProfile", "onFailure Throwable ... " + responseString);
                    if (mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                }
            });
        }
    }

    /**
     * The intro tour's pages: one AppTourFragment for each of its four images and intro strings.
     */
    static class AppTourAdapter extends android.support.v4.app.FragmentPagerAdapter {

        AppTourAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Each page position from 0 to 3 goes to the fragment factory, which picks that page's
            // content.
            return com.zalmenix.swipeme.fragments.AppTourFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}

/*
 * Shows the app settings screen: notification checkboxes, a miles/kilometres toggle, logout,
 * account deletion and links to the policy pages. On creation it loads stored values from
 * Preferences into fields and into the disPref JSON object. Checkbox changes are written to
 * Preferences at once, while unit changes also convert the stored distance and update disPref.
 * Save and the back button call setPreference, which posts disPref to the app server through the
 * shared client and params and pushes the notification flags to a QuickBlox custom object. A
 * successful server reply broadcasts a discovery change and closes the screen.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.DialogFactory;
import com.zalmenix.swipeme.utils.GPS;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsActivity extends Activity implements View.OnClickListener {

    Button btnMile, btnSave, btnKM;
    CheckBox chbNewMatches, chbMomentLikes, chbMessages;
    boolean discovery, NewMatches, MomentLikes, Messages;
    Dialog rpDialog;
    String interest_in, preferred_nationality, preferred_religion, distanceUnit;
    int min_age, max_age, distance;
    ProgressHUD hud;
    LinearLayout llAppSetting;
    TextView txtNotiTiltle, txtDistanceTitle, txtDeleteAccount,
            txtLogout, txtPrivacy, txtTermsOfService, txtRestore;
    Typeface lRegular, lBold;

    /**
     * Discovery preferences that are sent as the "data" parameter. Its values are built in
     * getPreferences and changed by the unit buttons.
     */
    JSONObject disPref = new JSONObject();
    /**
     * The request client and parameters are shared between setPreference and PreferencesOperation;
     * deleteAccount replaces both with fresh instances.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    Preferences pf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Preferences must exist before getPreferences and the checkbox listeners run, since both
        // read or write through it.
        pf = new Preferences(getApplicationContext());
        setContentView(R.layout.app_setting);

        // Views are looked up before anything calls setChecked or performClick on them.
        findViews();
        getPreferences();

        // Listeners are attached before the stored states are applied. A setChecked call that
        // changes a box fires its listener, which only writes the same value back.
        setCheckListener();

        if (Messages) {
            chbMessages.setChecked(true);
        } else {
            chbMessages.setChecked(false);
        }

        if (MomentLikes) {
            chbMomentLikes.setChecked(true);
        } else {
            chbMomentLikes.setChecked(false);
        }

        if (NewMatches) {
            chbNewMatches.setChecked(true);
        } else {
            chbNewMatches.setChecked(false);
        }

        // performClick goes through onClick so the selected button gets its styling. The stored
        // unit already equals the clicked unit, so no distance conversion happens here. Any value
        // other than "km" selects miles.
        if (distanceUnit.equals("km")) {
            btnKM.performClick();
        } else {
            btnMile.performClick();
        }


    }

    /**
     * Each checkbox mirrors its state into one Preferences key: "new_matches", "messages" or
     * "moment_likes". Only setPreference sends these values to the server.
     */
    private void setCheckListener() {
        chbNewMatches.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pf.putBoolean("new_matches", true);
                } else {
                    pf.putBoolean("new_matches", false);
                }

            }
        });


        chbMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pf.putBoolean("messages", true);
                } else {
                    pf.putBoolean("messages", false);
                }

            }
        });

        chbMomentLikes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pf.putBoolean("moment_likes", true);
                } else {
                    pf.putBoolean("moment_likes", false);
                }

            }
        });
    }


    /**
     * Distance and age fall back to defaults of 563, 18 and 55. The three notification flags
     * default to true, so a fresh install starts with every box ticked.
     */
    private void getPreferences() {
        discovery = pf.getBoolean("discovery", true);
        interest_in = pf.getString("interest_in");
        min_age = pf.getInt("min_age", 18);
        max_age = pf.getInt("max_age", 55);
        distance = pf.getInt("distance", 563);
        distanceUnit = pf.getString("distanceUnit");
        preferred_nationality = pf.getString("preferred_nationality");
        preferred_religion = pf.getString("preferred_religion");

        NewMatches = pf.getBoolean("new_matches", true);
        Messages = pf.getBoolean("messages", true);
        MomentLikes = pf.getBoolean("moment_likes", true);
        // Numbers and the flag are concatenated with "" so that disPref holds strings, for example
        // min_age 18 becomes "18".
        try {
            disPref.put("userId", pf.getString("userId"));
            disPref.put("discovery", "" + discovery);
            disPref.put("interest_in", interest_in);
            disPref.put("min_age", "" + min_age);
            disPref.put("max_age", "" + max_age);
            disPref.put("distance", "" + distance);
            disPref.put("distanceUnit", distanceUnit);
            disPref.put("preferred_nationality", preferred_nationality);
            disPref.put("preferred_religion", preferred_religion);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the two Lato typefaces from assets, binds every view and routes all clicks to onClick.
     */
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        btnSave = (Button) findViewById(R.id.btnSave);
        btnMile = (Button) findViewById(R.id.btnMile);
        btnKM = (Button) findViewById(R.id.btnKM);
        txtNotiTiltle = (TextView) findViewById(R.id.txtNotiTiltle);
        txtDistanceTitle = (TextView) findViewById(R.id.txtDistanceTitle);
        txtLogout = (TextView) findViewById(R.id.txtLogout);
        txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        txtRestore = (TextView) findViewById(R.id.txtRestore);
        txtDeleteAccount = (TextView) findViewById(R.id.txtDeleteAccount);
        txtTermsOfService = (TextView) findViewById(R.id.txtTermsOfService);

        llAppSetting = (LinearLayout) findViewById(R.id.llAppSetting);

        chbNewMatches = (CheckBox) findViewById(R.id.chbNewMatches);
        chbMomentLikes = (CheckBox) findViewById(R.id.chbMomentLikes);
        chbMessages = (CheckBox) findViewById(R.id.chbMessages);


        txtDeleteAccount.setOnClickListener(this);
        txtLogout.setOnClickListener(this);
        txtPrivacy.setOnClickListener(this);
        txtRestore.setOnClickListener(this);
        txtTermsOfService.setOnClickListener(this);
        btnMile.setOnClickListener(this);
        btnKM.setOnClickListener(this);
        btnSave.setOnClickListener(this);


        // Applies the regular font to the whole layout first. The bold titles and the Save button
        // are then set after it, so the general pass does not override them.
        Utils.setFont(llAppSetting, lRegular);

        txtDistanceTitle.setTypeface(lBold);
        txtNotiTiltle.setTypeface(lBold);
        btnSave.setTypeface(lRegular);


    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Dispatches clicks by view id. txtRestore is registered as a click source but has no case
     * here, so its clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // The HUD stays up until the server request's onFinish dismisses it.
                hud = ProgressHUD.show(this, "", false, true, null);
                setPreference();
                break;

            case R.id.btnMile:
                // Converts only when switching away from kilometres. Clicking Mile while already
                // in miles keeps the number unchanged.
                if (pf.getString("distanceUnit").equals("km")) {
                    int distance;
                    try {
                        // Adding 0.5 before the int cast rounds to the nearest value: 563 km gives
                        // 0.621372 × 563 + 0.5 ≈ 350.3, which becomes 350 mi.
                        distance = (int) convertKMToMiles(pf.getInt("distance", 563));
                        disPref.put("distance", "" + distance);
                        pf.putInt("distance", distance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                pf.putString("distanceUnit", "mi");
                try {
                    disPref.put("distanceUnit", "mi");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The chosen button gets mile_to_km_back with white text, and the other button
                // gets km_to_mile_back with green text.
                btnKM.setBackgroundResource(R.drawable.km_to_mile_back);
                btnKM.setTextColor(getResources().getColor(R.color.green));
                btnMile.setBackgroundResource(R.drawable.mile_to_km_back);
                btnMile.setTextColor(getResources().getColor(R.color.white));

                break;
            case R.id.btnKM:
                // Mirrors the Mile branch. It converts only from miles: 350 mi gives 1.609344 ×
                // 350 + 0.5 ≈ 563.8, which becomes 563 km, so the two defaults round-trip.
                if (pf.getString("distanceUnit").equals("mi")) {
                    int distance;
                    try {
                        distance = (int) convertMilesToKm(pf.getInt("distance", 350));
                        disPref.put("distance", "" + distance);
                        pf.putInt("distance", distance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                pf.putString("distanceUnit", "km");
                try {
                    disPref.put("distanceUnit", "km");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                btnMile.setBackgroundResource(R.drawable.km_to_mile_back);
                btnMile.setTextColor(getResources().getColor(R.color.green));
                btnKM.setBackgroundResource(R.drawable.mile_to_km_back);
                btnKM.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.txtLogout:
                logoutAlert();

                break;

            case R.id.txtDeleteAccount:
                deleteAccountAlert();

                break;
            case R.id.txtPrivacy:
                startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
                break;
            case R.id.txtTermsOfService:
                startActivity(new Intent(getApplicationContext(), Term_And_Condition_Activity.class));
                break;
        }
    }

    /**
     * Asks for confirmation; only the Delete button proceeds, and Cancel just closes the dialog.
     */
    private void deleteAccountAlert() {
        DialogFactory.alertDialog(AppSettingsActivity.this, "Delete Account!",
                "Are you sure you want to delete account?", "Delete", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The user id is read before deleteAccount runs, because deleteAccount
                        // ends in logout, which clears Preferences.
                        deleteAccount(pf.getString("userId"));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void logoutAlert() {
        DialogFactory.alertDialog(AppSettingsActivity.this, "Logout!",
                "Are you sure you want to logout?", "Logout", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logout();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Tears down the session in order: stored preferences, the chat connection, GPS, other open
     * activities, then returns to MainActivity. Each teardown step is wrapped so a failure does
     * not stop the later steps.
     */
    private void logout() {

        // Clearing first means every stored key, including userId and distanceUnit, is gone once
        // this screen is left.
        pf.clear();
        try {
            UserChatListFragment.chatService
                    .logout();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        // Failures while closing GPS and sending the broadcast are swallowed on purpose, so
        // navigation to MainActivity still happens.
        try {
            GPS gps = new GPS(getApplicationContext());
            gps.closeGPS();
        } catch (Exception e) {
        }

        try {
            // Activities listening for "finish_all_activity" on the local broadcast manager are
            // expected to close themselves.
            Intent intentNewPush = new Intent("finish_all_activity");
            intentNewPush.putExtra("message", "Finish");
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(intentNewPush);
        } catch (Exception e) {
        }


        // Starting MainActivity before finishing this one leaves the user on the entry screen.
        Intent i = new Intent(getApplicationContext(),
                MainActivity.class);
        startActivity(i);
        finish();


    }

    /**
     * Deletes the user from QuickBlox by external id and asks the app server to delete the
     * account, then logs out. Both calls are asynchronous, and logout does not wait for either
     * callback.
     */
    private void deleteAccount(String userId) {
        QBUsers.deleteByExternalId(userId, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                Log.e("Delete", "User Account successfully");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("Delete", "User Account errors" + e.getMessage());
            }
        });


        // Fresh objects make the request carry only userId and the delete_account action, without
        // the preference fields stored in the shared instances.
        disPref = new JSONObject();
        client = new AsyncHttpClient();
        params = new RequestParams();

        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", "delete_account");

        try {
            disPref.put("userId", pf.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = disPref.toString();
        params.put("data", data);

        // The delete request times out after 15000 ms. The results are only logged.
        client.setTimeout(15000);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                Log.e("Delete", "User DELETE_ACCOUNT successfully");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
        // Runs right after the requests are queued, while their callbacks are still pending.
        logout();

    }

    /**
     * Sends the discovery preferences to the app server and the notification settings to
     * QuickBlox. The two requests run independently, and only the server reply closes the screen.
     */
    private void setPreference() {

        // The data is serialized at call time, so unit changes made since creation are included.
        params.put("api_request", "set_preferences");
        String data = disPref.toString();
        params.put("data", data);
        Log.e("Call", "Save Preference");
        PreferencesOperation(client, params, "set_preferences");

        // Updates the existing "appsettingsData" record identified by the stored CustomObjectId
        // rather than creating a new one.
        QBCustomObject record = new QBCustomObject();
        record.setClassName("appsettingsData");
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("new_matches", pf.getBoolean("new_matches", true));
        fields.put("messages", pf.getBoolean("messages", true));
        fields.put("moment_likes", pf.getBoolean("moment_likes", true));
        // The "distance" field receives the unit string ("km" or "mi"), not the numeric distance.
        fields.put("distance", pf.getString("distanceUnit"));


        record.setFields(fields);
        record.setCustomObjectId(pf.getString("CustomObjectId"));
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        QBCustomObjects.updateObject(record, requestBuilder, new QBEntityCallback<QBCustomObject>() {

            @Override
            public void onSuccess(QBCustomObject customObject, Bundle bundle) {
                Log.e("updateObject", "onSuccess" + pf.getString("CustomObjectId"));

            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("updateObject", "onError   " + pf.getString("CustomObjectId") + "    " + e.getMessage());
            }

        });
    }

    /**
     * Adds the API credentials, overwrites api_request with api, and posts to API.BASE_URL. These
     * parameters are added to the caller's RequestParams, so they persist in the shared params
     * object.
     */
    private void PreferencesOperation(AsyncHttpClient client,
                                      RequestParams params, final String api) {

        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", api);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject res) {
                Log.e("onSuccess", "like ... Preference " + res);

                // Listeners on "new-push-event" receive "Discovery Change" so they can reload with
                // the new preferences before this screen closes.
                Intent intentNewPush = new Intent("new-push-event");
                intentNewPush.putExtra("message", "Discovery Change");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intentNewPush);
                AppSettingsActivity.this.finish();

            }

            @Override
            public void onFinish() {
                // The catch also covers calls with no HUD shown, as on the back-button path, where
                // hud may still be null.
                try {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.e("Json responseString", "like ... " + responseString);

            }
        });
    }

    /**
     * Multiplies by 1.609344 and adds 0.5 so that the caller's int cast rounds to the nearest
     * kilometre instead of truncating.
     */
    private double convertMilesToKm(double inputValue) {
        double factor = 1.609344;
        return (factor * inputValue) + 0.5;
    }

    /**
     * Multiplies by 0.621372 and adds 0.5 for the same rounding through the caller's int cast.
     */
    private double convertKMToMiles(double inputValue) {
        double factor = 0.621372;
        return (factor * inputValue) + 0.5;
    }


    /**
     * The activity begins finishing first, then the preferences are sent. A successful reply calls
     * finish again on the same activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setPreference();
    }


}

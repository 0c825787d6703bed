/*
 * Edits the user's discovery filters and sends them to the server: whether they are shown, which
 * genders they want, the age range, the distance, the nationality and the religion. getPreferences
 * reads the stored values from pf into fields and seeds the disPref JSON object. onCreate then
 * pushes those values into the checkboxes, seek bars and labels. After that, checkbox changes and
 * the values returned from the picker screens are written both to pf and to disPref. Save, which
 * back also fires, copies the seek bar values into both stores and posts disPref; on success it
 * sends a local broadcast and closes the screen.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.view.RangeSeekBar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryPreferenceActivity extends Activity implements View.OnClickListener {
    /**
     * Request code passed to PicReligion and matched in onActivityResult.
     */
    public final static int REQUEST_CODE_PICRELIGION = 1;
    CheckBox chbDiscovery, chbMen, chbFemale;
    LinearLayout llMale, llFemale, llDiscovery;
    RangeSeekBar<Number> rsbDistance, rsbAge;
    TextView txtDistance, txtAge, txtShowMeTitle, txtNatinalityTitle, txtReligionTitle, txtDistanceTitle, txtAgeTitle, txtTitle, txtNationality, txtReligion;
    Button btnSave;
    Preferences pf;
    Typeface lBold, lRegular;
    ProgressHUD hud;
    /**
     * Set when the nationality screen is opened, so onResume reads Constants.Nationality only
     * after coming back from that screen.
     */
    boolean picNatinality = false;
    /**
     * interest_in holds "m", "f" or "mf"; distanceUnit is compared against "mi", and any other
     * value is treated as kilometres.
     */
    String preferred_nationality, distanceUnit, interest_in, preferred_religion;
    int max_age, min_age, distance;
    boolean discovery;
    ArrayList<String> arr_religion = new ArrayList<String>();
    /**
     * JSON body posted as the data parameter; its keys mirror the pf keys, plus userId.
     */
    JSONObject disPref = new JSONObject();
    String[] religion = {"All", "Muslim (Sunni)", "Muslim (Shi\u2019a)", "Jewish",
            "Christian", "Catholic", "Bah\u00e1\u2019\u00ed", "Hindu", "Buddhism",
            "Zoroastrian", "Assyrian", "Other"};
    AsyncHttpClient client = new AsyncHttpClient();
    /**
     * One params object is reused for every save; each save puts the same keys into it again.
     */
    RequestParams params = new RequestParams();
    Dialog rpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pf = new Preferences(getApplicationContext());
        setContentView(R.layout.discovery_preference);
        findViews();
        // Must run before the lines below, which read distanceUnit and interest_in from fields
        // this call fills.
        getPreferences();
        for (int i = 0; i < religion.length; i++) {
            arr_religion.add(religion[i]);
        }
        // The top of each range is about the same distance in both units, 350 mi or 563 km; the
        // stored default distance of 563 matches the km maximum.
        if (distanceUnit.equals("mi"))
            rsbDistance.setRangeValues(1, 350);
        else
            rsbDistance.setRangeValues(2, 563);
        if (discovery)
            chbDiscovery.setChecked(true);
        // Any other stored interest_in value leaves both boxes in the state the layout gives them.
        if (interest_in.equals("mf")) {
            chbMen.setChecked(true);
            chbFemale.setChecked(true);
        } else if (interest_in.equals("m")) {
            chbMen.setChecked(true);
            chbFemale.setChecked(false);
        } else if (interest_in.equals("f")) {
            chbMen.setChecked(false);
            chbFemale.setChecked(true);
        }
        setCheckListener();
        rsbAge.setSelectedMinValue(min_age);
        rsbAge.setSelectedMaxValue(max_age);
        // Only the upper thumb is restored, so the distance filter is a maximum and the lower
        // thumb stays at the range start.
        rsbDistance.setSelectedMaxValue(distance);
        txtNationality.setText(preferred_nationality);
        txtReligion.setText(preferred_religion);
        int dis = (int) rsbDistance.getSelectedMaxValue();
        // The top value reads as "and more": in miles 350 is above 349 and shows "350+mi", while
        // 200 shows "200mi"; in kilometres 563 shows "563+km".
        String distance = String.format("%s", dis > (distanceUnit.equals("mi") ? 349 : 562) ? dis + "+" : dis);
        txtDistance.setText(String.format("%s%s", distance, (distanceUnit.equals("mi") ? "mi" : "km")));
        int m = (int) rsbAge.getSelectedMaxValue();
        // With the default 18 and 55 this shows "18-55+", because any maximum above 54 gets a
        // plus.
        txtAge.setText(String.format("%s-%s", rsbAge.getSelectedMinValue(), m > 54 ? m + "+" : m));
        rsbDistance.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                    Number minValue, Number number) {
                int m = (int) number;
                // Same label rule as in onCreate; setNotifyWhileDragging in findViews makes this
                // run while the thumb moves, not just on release.
                txtDistance.setText(String.format("%s%s", m > (distanceUnit.equals("mi") ? 349 : 562) ? number + "+" : number, (distanceUnit.equals("mi") ? "mi" : "km")));

            }
        });
        rsbAge.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                    Number minValue, Number number) {
                int m = (int) number;
                // Shows the live range, for example "25-40", or "25-55+" once the upper thumb is
                // at the top.
                txtAge.setText(String.format("%s-%s", minValue, m > 54 ? number + "+" : number));
            }
        });
    }

    /**
     * Registered after the stored state is applied in onCreate, so the initial setChecked calls
     * do not write through to pf and disPref.
     */
    private void setCheckListener() {
        chbDiscovery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pf.putBoolean("discovery", true);
                    try {
                        // Stored as the strings "true" and "false", the same form getPreferences
                        // uses for its initial value.
                        disPref.put("discovery", "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    pf.putBoolean("discovery", false);
                    try {
                        disPref.put("discovery", "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        chbMen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking Men records just "m". The "mf" value is written only at save time, when
                // both boxes are checked.
                if (isChecked) {
                    // CompoundButton.setChecked with the state the box already has does not fire
                    // this listener again, so this call does not recurse.
                    chbMen.setChecked(true);
                    try {
                        pf.putString("interest_in", "m");
                        disPref.put("interest_in", "m");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unchecking Men turns Female on when it is off, so one gender always stays
                    // chosen. That nested setChecked fires the Female listener, which also writes
                    // "f".
                    chbMen.setChecked(false);
                    if (!chbFemale.isChecked())
                        chbFemale.setChecked(true);
                    try {
                        pf.putString("interest_in", "f");
                        disPref.put("interest_in", "f");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        chbFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the Men listener: checking Female records "f".
                if (isChecked) {
                    chbFemale.setChecked(true);
                    try {
                        pf.putString("interest_in", "f");
                        disPref.put("interest_in", "f");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unchecking Female forces Men on, and "m" is stored.
                    chbFemale.setChecked(false);
                    if (!chbMen.isChecked())
                        chbMen.setChecked(true);
                    pf.putString("interest_in", "m");
                    try {
                        disPref.put("interest_in", "m");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the stored filters, using defaults of discovery on, ages 18 to 55 and distance 563. It
     * then seeds disPref with them, plus userId, so a save sends every key even if the user
     * changed nothing.
     */
    private void getPreferences() {
        discovery = pf.getBoolean("discovery", true);
        interest_in = pf.getString("interest_in");
        min_age = pf.getInt("min_age", 18);
        max_age = pf.getInt("max_age", 55);
        distance = pf.getInt("distance", 563);
        distanceUnit = pf.getString("distanceUnit");
        String nationality = pf.getString("preferred_nationality");
        // Drops the "All," entry from a comma list, so "All,A,B" becomes "A,B". A lone "All" with
        // no trailing comma contains "All" but is left unchanged.
        if (nationality.contains("All")) {
            nationality = nationality.replace("All,", "");
        }
        preferred_nationality = nationality;
        preferred_religion = pf.getString("preferred_religion");

        try {
            disPref.put("userId", pf.getString("userId"));
            // Numbers and the flag go in as strings here; a save later overwrites min_age, max_age
            // and distance with int values.
            disPref.put("discovery", discovery + "");
            disPref.put("interest_in", interest_in);
            disPref.put("min_age", min_age + "");
            disPref.put("max_age", max_age + "");
            disPref.put("distance", distance + "");
            disPref.put("distanceUnit", distanceUnit);
            disPref.put("preferred_nationality", preferred_nationality);
            disPref.put("preferred_religion", preferred_religion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the two fonts, binds every view and registers this activity as the click handler for
     * the rows, the Save button and both picker labels.
     */
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        rsbDistance = (RangeSeekBar<Number>) findViewById(R.id.rsbDistance);
        rsbAge = (RangeSeekBar<Number>) findViewById(R.id.rsbAge);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        txtAge = (TextView) findViewById(R.id.txtAge);
        txtNationality = (TextView) findViewById(R.id.txtNationality);
        txtReligion = (TextView) findViewById(R.id.txtReligion);
        txtShowMeTitle = (TextView) findViewById(R.id.txtShowMeTitle);
        txtNatinalityTitle = (TextView) findViewById(R.id.txtNatinalityTitle);
        txtReligionTitle = (TextView) findViewById(R.id.txtReligionTitle);
        txtDistanceTitle = (TextView) findViewById(R.id.txtDistanceTitle);
        txtAgeTitle = (TextView) findViewById(R.id.txtAgeTitle);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        chbDiscovery = (CheckBox) findViewById(R.id.chbDiscovery);
        chbMen = (CheckBox) findViewById(R.id.chbMen);
        chbFemale = (CheckBox) findViewById(R.id.chbFemale);
        btnSave = (Button) findViewById(R.id.btnSave);
        llMale = (LinearLayout) findViewById(R.id.llMale);
        llFemale = (LinearLayout) findViewById(R.id.llFemale);
        llDiscovery = (LinearLayout) findViewById(R.id.llDiscovery);
        // Taps on the gender rows only copy each checkbox's checked state into its selected state;
        // see onClick.
        llMale.setOnClickListener(this);
        llFemale.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        txtNationality.setOnClickListener(this);
        txtReligion.setOnClickListener(this);
        rsbDistance.setNotifyWhileDragging(true);
        rsbAge.setNotifyWhileDragging(true);
        btnSave.setTypeface(lRegular);
        Utils.setFont(llDiscovery, lRegular);
        txtShowMeTitle.setTypeface(lBold);
        txtNatinalityTitle.setTypeface(lBold);
        txtReligionTitle.setTypeface(lBold);
        txtDistanceTitle.setTypeface(lBold);
        txtAgeTitle.setTypeface(lBold);
        txtDistance.setTypeface(lBold);
        txtAge.setTypeface(lBold);
        txtTitle.setTypeface(lBold);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after returning from the nationality picker, which reports its choice through
        // the static Constants.Nationality rather than an activity result.
        if (picNatinality) {
            // An empty value means nothing was picked, because onClick clears the field before
            // launching the picker.
            if (!Constants.Nationality.equals("")) {
                String nationality;
                try {
                    nationality = Constants.Nationality;
                    if (nationality.contains("All")) {
                        nationality = nationality.replace("All,", "");
                    }
                    txtNationality.setText(nationality);

                    // The label and disPref get the list with "All," removed.
                    disPref.put("preferred_nationality", nationality);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // pf keeps the raw string, "All," included. getPreferences strips it again the
                // next time the screen opens.
                pf.putString("preferred_nationality", Constants.Nationality);
            }
            // Cleared so that a later resume, or a later visit to the picker, does not reuse this
            // value.
            Constants.Nationality = "";
            picNatinality = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // The HUD is dismissed in the request's onFinish, or in onDestroy if the screen
                // closes first.
                hud = ProgressHUD.show(DiscoveryPreferenceActivity.this, "", false, true, null);
                // Only the both-checked case is written here, because the checkbox listeners
                // already stored "m" or "f" whenever a single box changed.
                if (chbMen.isChecked() && chbFemale.isChecked()) {
                    pf.putString("interest_in", "mf");
                    try {
                        disPref.put("interest_in", "mf");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                int min = (int) rsbAge.getSelectedMinValue();
                int max = (int) rsbAge.getSelectedMaxValue();
                pf.putInt("min_age", min);
                pf.putInt("max_age", max);
                int distance = (int) rsbDistance.getSelectedMaxValue();
                pf.putInt("distance", distance);
                try {
                    // Age and distance are read from the seek bars only at save time, since their
                    // listeners update just the labels.
                    disPref.put("min_age", min);
                    disPref.put("max_age", max);
                    disPref.put("distance", distance);
                    // The unit is copied back from pf, because this screen never changes it.
                    disPref.put("distanceUnit", pf.getString("distanceUnit"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setPreference();
                break;
            case R.id.llMale:
                if (chbMen.isChecked())
                    chbMen.setSelected(true);
                else
                    chbMen.setSelected(false);
                break;
            case R.id.llFemale:
                if (chbFemale.isChecked())
                    chbFemale.setSelected(true);
                else
                    chbFemale.setSelected(false);
                break;
            case R.id.txtNationality:
                picNatinality = true;
                // Cleared before launch, so onResume can tell a fresh pick from no pick.
                Constants.Nationality = "";
                Intent i = new Intent(getApplicationContext(), PreferedNatinalityActivity.class);
                startActivity(i);
                break;
            case R.id.txtReligion:
                // The religion choice comes back as the RELIGION extra in onActivityResult.
                Intent in_relg = new Intent(getApplicationContext(), PicReligion.class);
                startActivityForResult(in_relg, REQUEST_CODE_PICRELIGION);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries data is applied, whatever its resultCode is.
        if (requestCode == REQUEST_CODE_PICRELIGION && data != null) {
            switch (requestCode) {
                case REQUEST_CODE_PICRELIGION:
                    String religion = data.getStringExtra("RELIGION");

                    txtReligion.setText(religion);
                    try {
                        disPref.put("preferred_religion", religion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The picked religion goes to the label, to disPref and to pf, the same three
                    // places a nationality pick goes.
                    pf.putString("preferred_religion", religion);

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setPreference() {
        String api_request = "set_preferences";
        params.put("api_request", api_request);
        // The whole disPref object is sent as one JSON string under the data parameter.
        String data = disPref.toString();
        params.put("data", data);
        PreferencesOperation(client, params, api_request);
    }

    /**
     * Adds the API id and secret and the request name, then posts to API.BASE_URL. A success
     * broadcasts a local "new-push-event" and closes the screen. A failure shows a toast and
     * leaves the screen open, so the user can try again.
     */
    private void PreferencesOperation(final AsyncHttpClient client, final RequestParams params, final String api) {
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", api);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                Log.e("onSuccess", "like ... Preference " + res);
                // This local broadcast is the only signal this screen sends that the discovery
                // settings changed.
                Intent intentNewPush = new Intent("new-push-event");
                intentNewPush.putExtra("message", "Discovery Change");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNewPush);
                DiscoveryPreferenceActivity.this.finish();
            }

            @Override
            public void onFinish() {
                try {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json responseString", "like ... " + responseString);
                Toast.makeText(getApplicationContext(), "Could not save the preferences", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getApplicationContext(), "Could not save the preferences", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // Leaving the screen saves the current preferences first.
    @Override
    public void onBackPressed() {
        // performClick runs the save branch right away, which starts the post. super then finishes
        // the screen without waiting, so the response handlers may run after it has closed.
        btnSave.performClick();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Leaving by back closes the screen while the save's HUD still shows.
        if (hud != null && hud.isShowing())
            hud.dismiss();
        super.onDestroy();
    }

}

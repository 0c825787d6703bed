/*
 * Lets the user tick several preferred nationalities, pre-checked from the comma-separated
 * "preferred_nationality" preference. On save, the checked names go back out as a comma-joined
 * string in Constants.Nationality. onCreate builds one PreferedNationalityData per entry of the
 * nationality array, "All" included, and the adapter presents them. onClick reads the checked
 * states back from the adapter in list order. Back is ignored, so saving is the only way out.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.PreferedNationalityAdapter;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.PreferedNationalityData;
import com.zalmenix.swipeme.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class PreferedNatinalityActivity extends Activity implements View.OnClickListener {
    
    Typeface lBold, lRegular;
    TextView txtTitle;
    Button btnSave;
    PreferedNationalityAdapter nAdapter;
    Preferences pf;
    /**
     * Starts with "All", which totalNat does not contain, so this array has one more entry than
     * the joined list below.
     */
    String nationality[] = {"All","Egypt", "Iran", "Turkey", "Iraq", "Saudi Arabia", "Yemen", "Syria", "United Arab Emirates", "Israel", "Jordan", "Palestine", "Lebanon", "Oman", "Kuwait", "Qatar", "Bahrain", "Cyprus", "Afghanistan", "India", "Pakistan", "Armenia", "Greek", "Other"};
    /**
     * Only this string's length is used: a stored value of the same length is taken to mean every
     * country is chosen.
     */
    String totalNat = "Egypt,Iran,Turkey,Iraq,Saudi Arabia,Yemen,Syria,United Arab Emirates,Israel,Jordan," +
            "Palestine,Lebanon,Oman,Kuwait,Qatar,Bahrain,Cyprus,Afghanistan,India,Pakistan,Armenia,Greek,Other";
    ArrayList<PreferedNationalityData> arr_nationality = new ArrayList<PreferedNationalityData>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefered_choos_nationality);
        pf = new Preferences(getApplicationContext());
        findViews();
        for (int i = 0; i < nationality.length; i++) {
            PreferedNationalityData pnd = new PreferedNationalityData();
            pnd.setNationality(nationality[i]);
            // Checks run in order: a stored value containing "All" ticks every row, then a length
            // match with totalNat ticks every row, and otherwise each name is ticked if the stored
            // text contains it. For example, "Egypt,Oman" ticks Egypt and Oman and leaves "All"
            // and the rest unticked.
            if(pf.getString("preferred_nationality").contains("All")){
                pnd.setChecked(true);
            }
            else {
                if (totalNat.length() == pf.getString("preferred_nationality").length()) {
                    pnd.setChecked(true);
                }
                else {
                    // This is a substring test on the whole stored string, not a match on
                    // comma-separated parts.
                    if(pf.getString("preferred_nationality").contains(nationality[i])){
                        pnd.setChecked(true);
                    }
                    else {
                        pnd.setChecked(false);
                    }
                }
            }
            arr_nationality.add(pnd);
        }
        
        final ListView lvNationality = (ListView) findViewById(R.id.lvNationality);
        
        nAdapter = new PreferedNationalityAdapter(PreferedNatinalityActivity.this, arr_nationality);
        lvNationality.setAdapter(nAdapter);
    }
    
    @Override
    public void onBackPressed() {
    }
    
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        
        txtTitle.setTypeface(lBold);
        btnSave.setTypeface(lRegular);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    public void onClick(View v) {
        // Collects checked names in adapter order, so ticking Egypt and Oman gives "Egypt,Oman",
        // and ticking nothing gives an empty string.
        List<String> nationality = new ArrayList<String>();
        for(int i=0;i<nAdapter.getCount();i++){
            if(nAdapter.getItem(i).isChecked()) {
                nationality.add(nAdapter.getItem(i).getNationality());
            }
        }
        String joined = TextUtils.join(",", nationality);
        Log.e("sdfsdfs", "fsfsdfsdf"+joined);
        // The result goes only to the static Constants field and is not written back to
        // Preferences here, so the next open of this screen still pre-checks from the stored
        // preference.
        Constants.Nationality=joined;
        finish();
        
    }
}

/*
 * Presents a fixed list of nationalities and, on a tap, stores the chosen name in the static
 * Constants.Nationality and closes. The caller reads that field after it returns, since no
 * activity result is set. Back is ignored, so picking an entry is the only way out.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.NationalityAdapter;
import com.zalmenix.swipeme.utils.Constants;

import java.util.ArrayList;

public class PicNatinalityActivity extends Activity {
    
    Typeface lBold;
    TextView txtTitle;
    ArrayList<String> arr_nationality = new ArrayList<String>();
    /**
     * The array order is the list order; tap positions index into arr_nationality, which is copied
     * from it in onCreate.
     */
    String nationality[] = {"Egypt", "Iran", "Turkey", "Iraq", "Saudi Arabia", "Yemen", "Syria", "United Arab Emirates", "Israel", "Jordan", "Palestine", "Lebanon", "Oman", "Kuwait", "Qatar", "Bahrain", "Cyprus", "Afghanistan", "India", "Pakistan", "Armenia", "Greek", "Other"};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choos_nationality);
        findViews();
        for (int i = 0; i < nationality.length; i++) {
            arr_nationality.add(nationality[i]);
        }
        
        ListView lvNationality = (ListView) findViewById(R.id.lvNationality);
        
        NationalityAdapter nAdapter = new NationalityAdapter(PicNatinalityActivity.this, arr_nationality);
        lvNationality.setAdapter(nAdapter);
        
        lvNationality.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The position maps straight to the copied list, so tapping the first row sets
                // "Egypt".
                Constants.Nationality = arr_nationality.get(pos);
                finish();
            }
        });
    }
    
    /**
     * Empty body swallows the back key, so the user must make a choice to leave.
     */
    @Override
    public void onBackPressed() {
    }
    
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(lBold);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
}

/*
 * Reuses the nationality layout and NationalityAdapter to list religions under the title "Choose
 * Religion". A tap returns the chosen name to the caller through setResult under the extra
 * "RELIGION" and closes the screen. Back is ignored, so picking an entry is the only way out.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.NationalityAdapter;

import java.util.ArrayList;

public class PicReligion extends Activity {
    
    Typeface lBold;
    TextView txtTitle;
    ArrayList<String> arr_religion = new ArrayList<String>();
    String religion[] = { "All", "Muslim (Sunni)","Muslim (Shi’a)",
            "Jewish","Christian","Catholic","Bahá’í",
            "Hindu","Buddhism","Zoroastrian","Assyrian","Other" };
    /**
     * Sent as the result code, not as a request code, so the caller's onActivityResult sees
     * resultCode 1 rather than RESULT_OK (-1).
     */
    public static final int REQUEST_CODE_PICRELIGION = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choos_nationality);
        findViews();
        for (int i = 0; i < religion.length; i++) {
            arr_religion.add(religion[i]);
        }
        
        ListView lvNationality = (ListView) findViewById(R.id.lvNationality);
        
        NationalityAdapter nAdapter = new NationalityAdapter(PicReligion.this, arr_religion);
        lvNationality.setAdapter(nAdapter);
        
        lvNationality.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent intent = new Intent();
                intent.putExtra("RELIGION", arr_religion.get(pos));
                // A tap on "Muslim (Sunni)", the second row, returns that exact string under
                // "RELIGION" with result code 1.
                setResult(REQUEST_CODE_PICRELIGION, intent);
                finish();
            }
        });
    }
    
    /**
     * Empty body swallows the back key, so no result is delivered without a choice.
     */
    @Override
    public void onBackPressed() {
    }
    
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        // The shared layout's title is replaced here so the reused nationality screen reads as a
        // religion picker.
        txtTitle.setText("Choose Religion");
        txtTitle.setTypeface(lBold);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
}

/*
 * Displays the current user's own profile: a pager of profile photos with a circle indicator
 * inside a parallax scroll view, name and age from Utils.modal, text fields read from Preferences,
 * and mutual interests drawn as tags. findViews binds views and fonts once and adds the interest
 * tags. onResume builds a new pager adapter and refreshes the text every time, so changes made in
 * EditProfileActivity, opened from btnEdit, show when the user comes back. The page count and
 * images come from the "profile_images" list of JSON strings in Preferences.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.tagview.Tag;
import com.zalmenix.swipeme.tagview.TagView;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.UserMutualInterestData;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.view.ParallaxScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends Activity implements View.OnClickListener {
    
    String msg = "";
    private ParallaxScrollViewPager mListView;
    android.support.v4.view.ViewPager viewPager;
    TextView txtCommon, txtInterests, txtUserName, txtAge, txtAbout, txtHome, txtReligion, txtLocation;
    LinearLayout llKM, llCommon, llUserDetail, llCommonConnection, llMutualInterests;
    HashMap<String, String> url_maps;
    CirclePageIndicator mIndicator;
    Preferences pf;
    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    Typeface lBold, lRegular;
    TagView tagView;
    /**
     * Static and replaced with a new instance on every onResume.
     */
    public static MyPagerAdapter myPagerAdapter;
    ArrayList<Tag> tags;
    Button btnEdit;
    Dialog dialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile);
        pf = new Preferences(getApplicationContext());
        findViews();
    }
    
    @Override
    protected void onResume() {
        // Rebuilding the adapter on each resume makes the pager read "profile_images" again, so
        // photos stored while another screen was open are shown.
        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);
        mIndicator.setViewPager(viewPager);

        // Name and age come from Utils.modal; about, hometown, religion and nationality come from
        // the Preferences keys "about", "Hometown", "Religion" and "Nationality".
        setUserDetails();
        super.onResume();
    }
    
    private void setUserDetails() {
        // The trailing ", " separates the first name from the age that txtAge shows next to it.
        txtUserName.setText(Utils.modal.getFirstName() + ", ");
        txtAge.setText(Utils.modal.getAge());
        txtAbout.setText(pf.getString("about"));
        txtHome.setText(pf.getString("Hometown"));
        txtReligion.setText(pf.getString("Religion"));
        txtLocation.setText(pf.getString("Nationality"));
    }
    
    private void addMutualInterest() {
        // The label shows the list size, for example 3 gives "3 Interests". With none it reads "0
        // Interests" while the tag section is hidden below.
        txtInterests.setText(Utils.modal.getMutual_interest().size() + " Interests");
        
        if (Utils.modal.getMutual_interest().size() != 0) {
            tags = new ArrayList<Tag>();
            for (int i = 0; i < Utils.modal.getMutual_interest().size(); i++) {
                // Each tag's id is its list index, and every tag gets the same green.
                Tag tag = new Tag(i, Utils.modal.getMutual_interest().get(i).getInterest(), Color.parseColor("#7EB234"));
                tags.add(tag);
            }
            
            tagView.addTags(tags);
        }
        else {
            llMutualInterests.setVisibility(View.GONE);
        }
    }
    
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        
        txtCommon = (TextView) findViewById(R.id.txtCommon);
        txtInterests = (TextView) findViewById(R.id.txtInterests);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtAge = (TextView) findViewById(R.id.txtAge);
        txtAbout = (TextView) findViewById(R.id.txtAbout);
        txtHome = (TextView) findViewById(R.id.txtHome);
        txtReligion = (TextView) findViewById(R.id.txtReligion);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        
        llKM = (LinearLayout) findViewById(R.id.llKM);
        llCommon = (LinearLayout) findViewById(R.id.llCommon);
        llUserDetail = (LinearLayout) findViewById(R.id.llUserDetail);
        llCommonConnection = (LinearLayout) findViewById(R.id.llCommonConnection);
        llMutualInterests = (LinearLayout) findViewById(R.id.llMutualInterests);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(this);
        
        tagView = (TagView) findViewById(R.id.tagView);
        
        mListView = (ParallaxScrollViewPager) findViewById(R.id.layout_listview);
        viewPager = (android.support.v4.view.ViewPager) findViewById(R.id.myviewpager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        
        mListView.setZoomRatio(2.0);
        mListView.setParallaxImageView(viewPager);

        Utils.setFont(llUserDetail, lRegular);
        Utils.setFont(tagView, lBold);
        
        txtCommon.setTypeface(lBold);
        txtInterests.setTypeface(lBold);
        btnEdit.setTypeface(lRegular);
        
        // findViews runs from onCreate on the UI thread, so this runs straight away; the tags are
        // added once per activity instance and are not refreshed in onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addMutualInterest();
            }
        });
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
    
    public class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Reads the stored list on every call, so the page count follows whatever is in
            // Preferences at that moment.
            return pf.getListString("profile_images").size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pageView = inflater.inflate(R.layout.user_profile_image_item, null);
            ImageView imgUserProfile = (ImageView) pageView.findViewById(R.id.imgUserProfile);
            try {
                // Looks for the stored entry whose "priority" equals position + 1 as text, so page
                // 0 loads the image with priority "1". If no entry matches, the page stays blank;
                // if several match, each starts a load into the same ImageView.
                for (int i = 0; i < pf.getListString("profile_images").size(); i++) {
                    JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
                    if (j.optString("priority").equals(position + 1 + "")) {
                        // NO_CACHE makes Picasso skip its memory cache, so a replaced image at the
                        // same URL is fetched again rather than shown stale.
                        Picasso.with(MyProfileActivity.this).load(j.getString("image"))
                                .memoryPolicy(MemoryPolicy.NO_CACHE).into(imgUserProfile);
                    }
                }
                
            } catch (JSONException e) {
                // A malformed entry ends the scan for this page, but the page is still added, so
                // the pager keeps its count.
                e.printStackTrace();
            }
            container.addView(pageView);
            
            return pageView;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs the root of user_profile_image_item to be a LinearLayout; any other
            // root type throws ClassCastException when a page is destroyed.
            container.removeView((LinearLayout)object);
        }
        
    }
    
    private class LongRunningTask extends AsyncTask<String, Integer, Long> {
        
        @Override
        protected Long doInBackground(String... data) {
            return null;
        }
        
        @Override
        protected void onPostExecute(Long result) {
        }
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            
            case R.id.btnEdit:
                // When the user returns from editing, onResume runs again and reloads photos and
                // text.
                Intent i = new Intent(getApplicationContext(), EditProfileActivity.class);
                startActivity(i);
                
                break;
            
            default:
                break;
        }
    }
    
}

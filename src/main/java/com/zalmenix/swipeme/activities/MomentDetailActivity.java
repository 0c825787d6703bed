/*
 * Shows a stack of swipeable moment cards built from the moments list that UserChatListFragment
 * holds in a static field, with a short spring-driven scale pulse on the card area. findViews
 * turns each DiscoverMomentsData into a MomentCardModel, hands the models to the adapter and
 * schedules the spring to move out and back. onResume attaches the scaling listener and onPause
 * removes it, so the card area only rescales while the activity is in the foreground. Clicks on
 * the like and dislike ids close the activity and then act on the card container through its
 * static field.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.MomentCardStackAdapter;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.fragments.WelcomeFragment;
import com.zalmenix.swipeme.model.MomentCardModel;
import com.zalmenix.swipeme.utils.DiscoverMomentsData;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.view.MomentCardContainer;

import java.util.ArrayList;

public class MomentDetailActivity  extends Activity implements View.OnClickListener {
    
    private final BaseSpringSystem mSpringSystem = SpringSystem.create();
    private Spring mScaleSpring;
    private final ExampleSpringListener mSpringListener = new ExampleSpringListener();
    
    MomentCardStackAdapter mAdapter;
    /**
     * Static, so the container stays reachable after finish(); the delayed Like and disLike
     * runnables in onClick depend on this.
     */
    public static MomentCardContainer mCardContainer;
    /**
     * Points at the same list object as UserChatListFragment.arlDisMoments, so changes made there
     * are seen here, including the emptiness check in onResume.
     */
    public static ArrayList<DiscoverMomentsData> arlDisMoments;
    RelativeLayout rlCardView;
    Typeface lBold, lRegular;
    Preferences pf;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moment_detail_activity);
        pf = new Preferences(getApplicationContext());
        findViews();
    }
    
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        
        rlCardView = (RelativeLayout) findViewById(R.id.rlCardView);
        
        mAdapter = new MomentCardStackAdapter(this);
        
        mCardContainer = (MomentCardContainer) findViewById(R.id.layoutview);
        arlDisMoments = UserChatListFragment.arlDisMoments;
        
        int arlSize = arlDisMoments.size();
        // Walks the list from last to first, so the adapter gets items in reverse order; with
        // three moments it adds index 2, then 1, then 0.
        for (int i = arlSize - 1; i >= 0; i--) {
            DiscoverMomentsData dmd = arlDisMoments.get(i);
            MomentCardModel mcm = new MomentCardModel();
            mcm.setMomentId(dmd.getMomentId());
            mcm.setFriendId(dmd.getFriendId());
            mcm.setPostTime(dmd.getPostTime());
            mcm.setImageUrl(dmd.getImageUrl());
            mcm.setFriend_name(dmd.getFriend_name());
            mcm.setFriend_first_name(dmd.getFriend_first_name());
            mcm.setFriend_last_name(dmd.getFriend_last_name());
            mcm.setFriend_profile_pic(dmd.getFriend_profile_pic());
            mcm.setMoment_type(dmd.getMoment_type());
            mcm.setVideoUrl(dmd.getVideoUrl());
            mAdapter.add(mcm);
        }
        
        mCardContainer.setAdapter(mAdapter);
        
        // The spring starts at 0, which the listener maps to scale 1, so the card area is drawn at
        // normal size until the first delayed change.
        mScaleSpring = mSpringSystem.createSpring();
        
        // At 300 ms the target becomes -2, which maps to scale 1 + (-2 / 2) * (0.5 - 1) = 1.5. At
        // 500 ms the target returns to 0, so the card area grows toward 1.5 and settles back at 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScaleSpring.setEndValue(-2);
            }
        }, 300);
        
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScaleSpring.setEndValue(0);
            }
        }, 500);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume; without this removal each pause and resume would
        // keep adding callbacks to the same spring.
        mScaleSpring.removeListener(mSpringListener);
    }
    
    private class ExampleSpringListener extends SimpleSpringListener {
        
        @Override
        public void onSpringUpdate(Spring spring) {
            // Maps the spring range 0..2 linearly onto 1..0.5 and applies the same value to both
            // axes, so the aspect ratio is kept; values outside 0..2 extrapolate, for example -2
            // gives 1.5.
            float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 2, 1,
                    0.5);
            rlCardView.setScaleX(mappedValue);
            rlCardView.setScaleY(mappedValue);
        }
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLike:
                // The activity finishes first and the action runs 300 ms later on the card stack
                // that stays alive through a static reference.
                finish();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mCardContainer.Like();
                    }
                }, 300);
                
                break;
            
            case R.id.btnDisLike:
                // Same order as the like case: the activity closes first and the dislike acts on
                // the static container 300 ms later.
                finish();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mCardContainer.disLike();
                    }
                }, 300);
                break;
            
            default:
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // An empty shared list means there is nothing to show, so the screen closes at once; the
        // listener below is still attached and is removed again in onPause.
        if (arlDisMoments.size() == 0) {
            finish();
        }
        mScaleSpring.addListener(mSpringListener);
    }
}

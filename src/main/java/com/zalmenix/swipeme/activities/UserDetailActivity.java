/*
 * Shows a detail screen for the profile held in the shared static Utils.modal: text fields, a
 * swipeable photo pager with a dot indicator and, for records of type "person", paged grids of
 * common connections, mutual interest tags and a last-active label fetched from QuickBlox. Every
 * method reads Utils.modal directly, so it must be set before this activity starts and must not
 * change while the screen is shown. onCreate runs findViews first because every later step writes
 * into the view and typeface fields it assigns. Like and dislike close the screen and then replay
 * the click on WelcomeFragment's static buttons, while the filter button opens a popup that leads
 * to a report dialog whose choice is posted to the backend API with AsyncHttpClient.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.fragments.WelcomeFragment;
import com.zalmenix.swipeme.pagingscroller.Pager;
import com.zalmenix.swipeme.tagview.Tag;
import com.zalmenix.swipeme.tagview.TagView;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.RoundedTransformation;
import com.zalmenix.swipeme.utils.TimeUtils;
import com.zalmenix.swipeme.utils.UserCommonConnectionData;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.view.ParallaxScrollViewPager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Free text typed into the "Other" report dialog; it is cleared and overwritten on each
     * submit.
     */
    String msg = "";
    /**
     * client, params and jsonData are rebuilt by reportUser and then read by ReportUserOperation,
     * so reportUser must run first or the post would reuse stale or null objects.
     */
    AsyncHttpClient client;
    /**
     * The one report dialog currently open, shared by opentReportDialog, otherReport and
     * reportUser. It is null until a report dialog is first opened, which is why each dismiss call
     * is wrapped in a try.
     */
    Dialog dialog;
    RequestParams params;
    ImageButton btnLike, btnDisLike, btnFilter;
    Preferences pf;
    JSONObject jsonData;
    MyPagerAdapter myPagerAdapter;
    TextView txtUserName, txtAge, txtKMAway, txtActive, txtAbout, txtHome, txtLocation, txtCommon, txtInterests,
            txtReligion, txtEmail, txtMobile;
    TagView tagView;
    LinearLayout llKM, llCommon, llUserDetail, llMutualInterests, llEmailAndMobile, llCommonConnection;
    /**
     * Loaded once in findViews and applied to the main layout, the inflated connection pages and
     * the dialogs, so findViews must run before any of those are built.
     */
    Typeface lRegular, lBold;
    ProgressHUD mProgressHUD;

    private ParallaxScrollViewPager mListView;
    ViewPager viewPager;
    CirclePageIndicator mIndicator;
    private static final String TAG = "UserDetailActivity";
    /**
     * Horizontal pager that addCommonConnection fills with one inflated page per six connections.
     */
    private Pager scroller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        // Created before setUserDetails, which reads the stored distance unit from it.
        pf = new Preferences(getApplicationContext());
        findViews();
        try {
            // The "Screen" extra may be absent, in which case getStringExtra returns null and
            // equals throws; the empty catch treats that as not coming from chat, so like and
            // dislike stay visible.
            if (getIntent().getStringExtra("Screen").equals("chat")) {
                btnLike.setVisibility(View.GONE);
                btnDisLike.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        setUserDetails();
        // Only "person" records get connections, interests and the QuickBlox lookup. Other types
        // show email and mobile, hide the report button, the common header and the distance row,
        // and txtActive keeps whatever text the layout gives it.
        if (Utils.modal.getType().equals("person")) {
            addCommonConnection();
            addMutualInterest();
            getUserDetailFromQuickBlox();
        } else {
            try {
                llEmailAndMobile.setVisibility(View.VISIBLE);
                btnFilter.setVisibility(View.GONE);
                llCommon.setVisibility(View.GONE);
                llKM.setVisibility(View.GONE);
                Log.e("getImageUrl()", "isss" + Utils.modal.getImageUrl());
            } catch (Exception e) {
            }
        }
        // The adapter is attached after the branch; its page count and images are read from
        // Utils.modal each time the pager asks.
        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);
        mIndicator.setViewPager(viewPager);
    }

    private void getUserDetailFromQuickBlox() {
        // Blocks the screen with a progress HUD while QuickBlox looks the user up, using the app's
        // own user id as the external id; both callbacks dismiss it.
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);
        QBUsers.getUserByExternalId(Utils.modal.getUserId(), new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.e(TAG, "onSuccess: " + qbUser.getFullName());
                long timenow = (System.currentTimeMillis());
                long timeFromServer = qbUser.getLastRequestAt().getTime();

                // Example: a last request 30 seconds ago gives 30000 ms, not above 60000, so
                // "Active now". Five minutes ago gives 300000 ms, so the label is built by
                // TimeUtils.millisToLongDHMS from the server's last-request time.
                if ((timenow - timeFromServer) > 60 * 1000) {
                    txtActive.setText("Active " + TimeUtils.millisToLongDHMS(timeFromServer));
                } else {
                    txtActive.setText("Active now");
                }
                mProgressHUD.dismiss();
            }

            @Override
            public void onError(QBResponseException e) {
                // On failure the error is only logged and the active label is left as it was.
                Log.e(TAG, "onSuccess: " + e.getLocalizedMessage());
                mProgressHUD.dismiss();
            }
        });
    }

    private void setUserDetails() {
        // Person records show the first name; other types show the single name field.
        if (Utils.modal.getType().equals("person")) {
            txtUserName.setText(Utils.modal.getFirstName());
        } else {
            txtUserName.setText(Utils.modal.getName());
        }
        txtAge.setText(Utils.modal.getAge());
        txtAbout.setText(Utils.modal.getAbout());
        txtEmail.setText(Utils.modal.getAvdEmail());
        txtMobile.setText(Utils.modal.getAvdMobile());
        txtHome.setText(Utils.modal.getHometown());
        txtReligion.setText(Utils.modal.getReligion());
        txtLocation.setText(Utils.modal.getCountry());
        // A stored unit of "mi" gives, for a distance of "12", "12 Miles away"; any other stored
        // value falls to " Kilometers away". The number itself is shown as supplied, with no
        // conversion.
        txtKMAway.setText(Utils.modal.getDistance() + (pf.getString("distanceUnit").equals("mi") ? " Miles away" : " Kilometers away"));
    }

    private void addMutualInterest() {
        // The header always shows the count, e.g. 3 gives "3 Interests". With zero interests the
        // whole section is hidden instead of showing an empty tag view.
        txtInterests.setText(String.format("%d Interests", Utils.modal.getMutual_interest().size()));
        if (Utils.modal.getMutual_interest().size() != 0) {
            ArrayList<Tag> tags = new ArrayList<>();
            for (int j = 0; j < Utils.modal.getMutual_interest().size(); j++) {
                // Each interest becomes a rounded, green, non-deletable tag; all tags are added in
                // one addTags call after the loop.
                Tag tag = new Tag(Utils.modal.getMutual_interest().get(j).getInterest());
                tag.radius = 50f;
                tag.tagTextColor = Color.parseColor("#7EB234");
                tag.isDeletable = false;
                tag.tagTextSize = 5f;
                tags.add(tag);
            }
            tagView.addTags(tags);
        } else {
            llMutualInterests.setVisibility(View.GONE);
        }
    }

    private void addCommonConnection() {

        // The header count is set before the empty check, so it reads "0 Common Connections" even
        // though the section is then hidden.
        txtCommon.setText(String.format("%d Common Connections", Utils.modal.getCommon_connection().size()));

        // view1 to view6 are the list indices for the six slots of the current page and move
        // forward by 6 per page. view7 is the page they belong to; it starts at 0 and advances
        // with i on every pass, so the i == view7 test holds on each iteration.
        int view1 = 0, view2 = 1, view3 = 2, view4 = 3, view5 = 4, view6 = 5, view7 = 0;
        ArrayList<UserCommonConnectionData> common_connection = Utils.modal.getCommon_connection();

        if (common_connection.size() != 0) {
            // one page per six connections, rounded up
            int initialMod = common_connection.size() / 6;
            if (initialMod * 6 < common_connection.size()) {
                initialMod += 1;
            }
            LayoutInflater myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < initialMod; i++) {
                // Inflated with no parent; the view is attached only when scroller.addPage takes
                // it.
                View page_one = myInflater.inflate(R.layout.common_connection_item, null);
                LinearLayout llCommon = (LinearLayout) page_one.findViewById(R.id.llCommon);
                Utils.setFont(llCommon, lRegular);
                TextView txt1 = (TextView) page_one.findViewById(R.id.txtName1);
                TextView txt2 = (TextView) page_one.findViewById(R.id.txtName2);
                TextView txt3 = (TextView) page_one.findViewById(R.id.txtName3);
                TextView txt4 = (TextView) page_one.findViewById(R.id.txtName4);
                TextView txt5 = (TextView) page_one.findViewById(R.id.txtName5);
                TextView txt6 = (TextView) page_one.findViewById(R.id.txtName6);
                ImageView img1 = (ImageView) page_one.findViewById(R.id.imgOne);
                ImageView img2 = (ImageView) page_one.findViewById(R.id.imgTwo);
                ImageView img3 = (ImageView) page_one.findViewById(R.id.imgThree);
                ImageView img4 = (ImageView) page_one.findViewById(R.id.imgFour);
                ImageView img5 = (ImageView) page_one.findViewById(R.id.imgFive);
                ImageView img6 = (ImageView) page_one.findViewById(R.id.imgSix);

                if (i == view7) {
                    if (view1 < common_connection.size()) {
                        setText(txt1, common_connection.get(view1).getCommon_friend_name());
                        // A connection with no images passes an empty path, which setImage turns
                        // into the placeholder drawable.
                        String path = "";
                        if (common_connection.get(view1).getCommon_friend_images().size() != 0) {
                            path = common_connection.get(view1).getCommon_friend_images().get(0);
                        }
                        setImage(img1, path);
                    }
                    if (view2 < common_connection.size()) {
                        setText(txt2, common_connection.get(view2).getCommon_friend_name());
                        String path = "";
                        if (common_connection.get(view2).getCommon_friend_images().size() != 0) {
                            path = common_connection.get(view2).getCommon_friend_images().get(0);
                        }
                        setImage(img2, path);
                    }
                    if (view3 < common_connection.size()) {
                        setText(txt3, common_connection.get(view3).getCommon_friend_name());
                        String path = "";
                        if (common_connection.get(view3).getCommon_friend_images().size() != 0) {
                            path = common_connection.get(view3).getCommon_friend_images().get(0);
                        }
                        setImage(img3, path);
                    }
                    if (view4 < common_connection.size()) {
                        setText(txt4, common_connection.get(view4).getCommon_friend_name());
                        String path = "";
                        if (common_connection.get(view4).getCommon_friend_images().size() != 0) {
                            path = common_connection.get(view4).getCommon_friend_images().get(0);
                        }
                        setImage(img4, path);
                    }
                    if (view5 < common_connection.size()) {
                        setText(txt5, common_connection.get(view5).getCommon_friend_name());
                        String path = "";
                        if (common_connection.get(view5).getCommon_friend_images().size() != 0) {
                            path = common_connection.get(view5).getCommon_friend_images().get(0);
                        }
                        setImage(img5, path);
                    }
                    if (view6 < common_connection.size()) {
                        setText(txt6, common_connection.get(view6).getCommon_friend_name());
                        String path = "";
                        if (common_connection.get(view6).getCommon_friend_images().size() != 0) {
                            path = common_connection.get(view6).getCommon_friend_images().get(0);
                        }
                        setImage(img6, path);
                    }

                    view1 = view1 + 6;
                    view2 = view2 + 6;
                    view3 = view3 + 6;
                    view4 = view4 + 6;
                    view5 = view5 + 6;
                    view6 = view6 + 6;
                    view7 += 1;
                }
                // Each page is added even when some of its slots are unfilled.
                scroller.addPage(page_one);
            }
        } else {
            llCommonConnection.setVisibility(View.GONE);
        }
    }


    private void setImage(ImageView imgView, String path) {
        // An empty path loads the bundled placeholder; anything else is loaded as a URL. Both are
        // fitted to the view and cropped round by RoundedTransformation(360, 0). The path must not
        // be null, since equals is called on it.
        if (path.equals("")) {
            Picasso.with(getApplicationContext())
                    .load(R.drawable.plashholder_profile)
                    .fit().transform(new RoundedTransformation(360, 0))
                    .into(imgView);
        } else {
            Picasso.with(getApplicationContext())
                    .load(path).transform(new RoundedTransformation(360, 0))
                    .fit()
                    .into(imgView);
        }
    }

    private void setText(TextView txt, String name) {
        txt.setText(name);
    }

    private void findViews() {
        // The fonts are read from assets before any view lookup so that the Utils.setFont calls at
        // the end can apply them.
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        txtCommon = (TextView) findViewById(R.id.txtCommon);
        txtInterests = (TextView) findViewById(R.id.txtInterests);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtAge = (TextView) findViewById(R.id.txtAge);
        txtKMAway = (TextView) findViewById(R.id.txtKMAway);
        txtActive = (TextView) findViewById(R.id.txtActive);
        txtAbout = (TextView) findViewById(R.id.txtAbout);
        txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtHome = (TextView) findViewById(R.id.txtHome);
        txtReligion = (TextView) findViewById(R.id.txtReligion);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        llKM = (LinearLayout) findViewById(R.id.llKM);
        llCommon = (LinearLayout) findViewById(R.id.llCommon);
        llUserDetail = (LinearLayout) findViewById(R.id.llUserDetail);
        llEmailAndMobile = (LinearLayout) findViewById(R.id.llEmailAndMobile);
        llCommonConnection = (LinearLayout) findViewById(R.id.llCommonConnection);
        llMutualInterests = (LinearLayout) findViewById(R.id.llMutualInterests);
        // Email and mobile start hidden; onCreate shows them again only for non-"person" records.
        llEmailAndMobile.setVisibility(View.GONE);

        btnLike = (ImageButton) findViewById(R.id.btnLike);
        btnDisLike = (ImageButton) findViewById(R.id.btnDisLike);
        btnFilter = (ImageButton) findViewById(R.id.btnFilter);
        // The activity is the click listener for these three buttons and, later, for the five
        // report rows of the dialog, all routed through onClick by view id.
        btnLike.setOnClickListener(this);
        btnDisLike.setOnClickListener(this);
        btnFilter.setOnClickListener(this);
        tagView = (TagView) findViewById(R.id.tagView);

        scroller = (Pager) findViewById(R.id.scrollView);
        mListView = (ParallaxScrollViewPager) findViewById(R.id.layout_listview);
        viewPager = (ViewPager) findViewById(R.id.myviewpager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // The parallax scroll view zooms the photo pager at a ratio of 2.0 as the screen scrolls.
        mListView.setZoomRatio(2.0);
        mListView.setParallaxImageView(viewPager);
        Utils.setFont(llUserDetail, lRegular);
        Utils.setFont(tagView, lBold);
        txtUserName.setTypeface(lBold);
        txtKMAway.setTypeface(lBold);
        txtCommon.setTypeface(lBold);
        txtInterests.setTypeface(lBold);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View v) {

        // One handler serves the screen buttons and the report dialog rows registered in
        // opentReportDialog. The four fixed reasons call reportUser with an empty activity type,
        // and "Other" opens a dialog for free text instead.
        switch (v.getId()) {
            case R.id.btnFilter:
                reportPopup();
                break;

            case R.id.txtMessage:
                reportUser("Inappropriate message", "");
                break;

            case R.id.txtPhoto:
                reportUser("Inappropriate Photos", "");
                break;


            case R.id.txtBehavior:
                reportUser("Bad offline Behavior", "");
                break;

            case R.id.txtSpam:
                reportUser("Feels Like Spam", "");
                break;

            case R.id.txtOther:
                otherReport();
                break;

            case R.id.btnLike:
                // The screen closes first, and after 300 ms the like button on WelcomeFragment is
                // clicked, so the like is applied on the underlying screen rather than here. The
                // Handler is created on the main thread, so the runnable runs there too.
                finish();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WelcomeFragment.btnLike.performClick();
                    }
                }, 300);
                break;
            case R.id.btnDisLike:
                // Same delayed replay as like, but for WelcomeFragment's dislike button.
                finish();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WelcomeFragment.btnDisLike.performClick();
                    }
                }, 300);
                break;
        }
    }

    private void otherReport() {
        // Closes the reason list dialog, if one is open, before the free-text dialog replaces it
        // in the same field.
        try {
            dialog.dismiss();
        } catch (Exception e1) {
        }
        dialog = new Dialog(UserDetailActivity.this);
        dialog.getWindow();
        // requestWindowFeature must come before setContentView, as Android rejects window features
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.report_dialog);
        dialog.show();
        final LinearLayout llReportOther = (LinearLayout) dialog
                .findViewById(R.id.llReportOther);
        TextView txtOtherTitle = (TextView) dialog
                .findViewById(R.id.txtOtherTitle);
        // Reuses the report_dialog layout but reveals its llReportOther section, which holds the
        // text box and the send button.
        llReportOther.setVisibility(View.VISIBLE);
        final EditText edReportMSG = (EditText) dialog
                .findViewById(R.id.edReportMSG);
        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        Utils.setFont(llReportOther, lRegular);
        txtOtherTitle.setTypeface(lBold);
        btnReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                msg = "";
                // The typed text, even if empty, is sent as activity_type with "Other" as the
                // report message.
                msg = edReportMSG.getText().toString();
                reportUser("Other", msg);
            }
        });
    }

    /**
     * The first argument is the reason and goes into report_message; the second goes into
     * activity_type. A JSONException while building only prints a stack trace, and the request is
     * still sent with whatever fields were set.
     */
    private void reportUser(String msg, String rpMsg) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();
        // The backend takes the operation name as a form field and the payload as one JSON string
        // in the "data" field.
        params.put("api_request", "report_user");
        try {
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("opp_userId", Utils.modal.getUserId());
            jsonData.put("report_message", msg);
            jsonData.put("activity_type", rpMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        Log.e("Report ", "User API  " + pf.getString("userId") + "   " + Utils.modal.getUserId() + "  " + msg + "  " + rpMsg);
        ReportUserOperation();
    }

    private void ReportUserOperation() {
        // The API id and secret are added to the params that reportUser prepared, and the form is
        // posted to API.BASE_URL.
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Json responseString", "like onSuccess... " + response);
                try {
                    // Only a "result" of "success" shows the toast; any other value is silent. A
                    // response without "result" makes getString throw, and that is only logged.
                    if (response.getString("result").equals("success")) {
                        Toast.makeText(getApplicationContext(), "Report successfully", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.e("Json responseString", "like onFailure... " + responseString);
            }

        });
    }

    private void reportPopup() {
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bonce);
        View popupView = getLayoutInflater().inflate(R.layout.report_popup, null);
        // The popup is focusable and wraps its content; it is anchored just below the filter
        // button.
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // PopupWindow handles outside touches through its background, so a drawable is set even
        // though it draws nothing.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(btnFilter);
        LinearLayout llDialog = (LinearLayout) popupView.findViewById(R.id.llDialog);
        llDialog.startAnimation(animFadein);
        TextView txt = (TextView) popupView.findViewById(R.id.txtReport);
        txt.setTypeface(lRegular);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason dialog is opened before the popup is dismissed; the popup's final
                // local is what lets this listener reach it.
                opentReportDialog();
                mPopupWindow.dismiss();
            }
        });
    }

    private void opentReportDialog() {
        // Overwrites the dialog field without dismissing any earlier dialog. Its five reason rows
        // call back into the activity's onClick.
        dialog = new Dialog(UserDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.report_dialog);
        dialog.show();
        RelativeLayout rlReport = (RelativeLayout) dialog.findViewById(R.id.rlReport);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        TextView txtPhoto = (TextView) dialog.findViewById(R.id.txtPhoto);
        TextView txtBehavior = (TextView) dialog.findViewById(R.id.txtBehavior);
        TextView txtSpam = (TextView) dialog.findViewById(R.id.txtSpam);
        TextView txtOther = (TextView) dialog.findViewById(R.id.txtOther);
        txtMessage.setOnClickListener(this);
        txtPhoto.setOnClickListener(this);
        txtBehavior.setOnClickListener(this);
        txtSpam.setOnClickListener(this);
        txtOther.setOnClickListener(this);
        Utils.setFont(rlReport, lRegular);
        txtTitle.setTypeface(lBold);
    }

    /**
     * Pages the profile photos: one page per image URL for "person" records, and a single page
     * built from the image URL for any other type.
     */
    private class MyPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            if (Utils.modal.getType().equals("person")) {
                return Utils.modal.getImages().size();
            } else {
                return 1;
            }

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own inflated root view, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View page_one = myInflater.inflate(R.layout.user_profile_image_item, null);
            ImageView imgUserProfile = (ImageView) page_one.findViewById(R.id.imgUserProfile);
            // Picasso throws on an empty path, and get throws past the list's end; the try keeps
            // the page with its img_user placeholder in either case.
            if (Utils.modal.getType().equals("person")) {
                try {
                    Picasso.with(UserDetailActivity.this)
                            .load(Utils.modal.getImages().get(position))
                            .placeholder(R.drawable.img_user).into(imgUserProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Picasso.with(UserDetailActivity.this)
                            .load(Utils.modal.getImageUrl())
                            .placeholder(R.drawable.img_user).into(imgUserProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The page must be added to the container here, since the pager only tracks the
            // returned object.
            container.addView(page_one);
            return page_one;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of user_profile_image_item to be a LinearLayout,
            // otherwise removing a page throws ClassCastException.
            container.removeView((LinearLayout) object);
        }


    }
}

/*
 * Shows the signed-in user's own profile menu. The fragment fetches the profile from the server,
 * caches parts of it in Preferences, and draws the name and main photo from that cache.
 * onCreateView inflates the layout, binds the views in findViews, and fills the shared client,
 * params and jsonData fields with a set_preferences request. It then calls getUserProfile, which
 * refills those same fields with a get_user_profile request and posts it; the success callback
 * builds a CardModel, stores it in model and calls setUserProfile. onResume also calls
 * setUserProfile, and onClick opens the other screens, the profile screen only once model is set.
 */
package com.zalmenix.swipeme.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.AppSettingsActivity;
import com.zalmenix.swipeme.activities.DiscoveryPreferenceActivity;
import com.zalmenix.swipeme.activities.MyProfileActivity;
import com.zalmenix.swipeme.activities.NeedHelpActivity;
import com.zalmenix.swipeme.model.CardModel;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.BlurTransform;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.RoundedTransformation;
import com.zalmenix.swipeme.utils.UserCommonConnectionData;
import com.zalmenix.swipeme.utils.UserMutualInterestData;
import com.zalmenix.swipeme.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfileFragment extends Fragment implements View.OnClickListener {
    TextView txtUserName, txtViewProfile, txtSharing, txtFAQ, txtNoti, txtDis;
    Typeface lBold, lRegular;
    ScrollView srlMain;
    ImageView imgProfile, imgFullImage;
    LinearLayout llProfile, llDiscovery, llProfileView, llAppSetting, llHelp, llShare;
    boolean pulledDown;
    float lastY;
    Preferences pf;
    /**
     * The request objects are shared fields. getUserProfile replaces all three, and setPreference
     * posts whatever params holds when it is called, after adding the API id and secret to it.
     */
    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    /**
     * Set only after a profile response has been fully parsed and stays null until then, which
     * keeps onClick from opening the profile screen early.
     */
    CardModel model;

    /**
     * Returns a new array with the object elements in ascending priority. Elements that are not
     * objects fail getJSONObject and are left out, so the result can be shorter than the input.
     * Collections.sort is stable, so objects with equal priority, including all that lack one,
     * keep their input order. For priorities 3, 1, none, 2 the result is 1, 2, 3, none.
     */
    public static JSONArray sortJsonArray(JSONArray array) {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            try {
                jsons.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {
            public int compare(JSONObject lhs, JSONObject rhs) {
                // Priorities are compared as numbers, so "2" sorts before "10". An object without
                // "priority" sorts after all that have one.
                int lhsPriority = lhs.optInt("priority", Integer.MAX_VALUE);
                int rhsPriority = rhs.optInt("priority", Integer.MAX_VALUE);
                // Uses < and == instead of subtracting: with the MAX_VALUE default, MAX_VALUE
                // minus a negative priority would overflow and flip the sign of the result.
                return lhsPriority < rhsPriority ? -1 : (lhsPriority == rhsPriority ? 0 : 1);
            }
        });

        return new JSONArray(jsons);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_activity, container, false);
        // Keeps this instance, and so model, across configuration changes; onCreateView still runs
        // for each new view, so the profile is fetched again.
        setRetainInstance(true);
        pf = new Preferences(getActivity());
        // Must run before getUserProfile, because the response callback ends in setUserProfile,
        // which writes into these views.
        findViews(view);
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        // Default discovery preferences request
        params.put("api_request", "set_preferences");
        try {

            jsonData.put("userId",pf.getString("userId"));
            jsonData.put("discovery","true");
            jsonData.put("interest_in","mf");
            jsonData.put("min_age","18");
            jsonData.put("max_age","55");
            jsonData.put("distance","563");
            jsonData.put("distanceUnit","km");
            jsonData.put("preferred_nationality","All");
            jsonData.put("preferred_religion","All");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole request body travels as the JSON text of a single data form field, and every
        // value in it, numbers included, is a string.
        String data = jsonData.toString();
        params.put("data", data);

        getUserProfile();
        return view;
    }

    /**
     * Posts a get_user_profile request with both userId and opp_userId set to the stored userId.
     * onSuccess parses the data object into a new CardModel, writes nationality, religion,
     * hometown and the sorted image list to Preferences, then sets model and redraws. onFailure
     * only logs, so the view keeps what setUserProfile last drew from Preferences.
     */
    private void getUserProfile() {
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        try {
            jsonData.put("userId",pf.getString("userId"));
            jsonData.put("opp_userId",pf.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonData.toString();
        params.put("data", data);

        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", "get_user_profile");

        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Clears the shared modal as soon as a fetch begins; onClick sets it again from
                // model when the profile row is tapped.
                Utils.modal = null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("GetUser", "Profile succeess  " + response);
                JSONObject c = null;
                try {
                    // A response without a data object ends the callback here, leaving model and
                    // the cached preferences as they were.
                    c = response.getJSONObject("data");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }
                try {
                    CardModel cm = new CardModel();
                    cm.setType("person");
                    cm.setName(c.optString("name"));
                    cm.setFirstName(c.optString("first_name"));
                    cm.setLastName(c.optString("last_name"));
                    cm.setImageUrl("https://graph.facebook.com/" + c.optString("facebookId") + "/picture?type=large");
                    cm.setAge(c.optString("age"));
                    cm.setAbout(c.optString("about"));
                    cm.setUserId(c.optString("userId"));

                    cm.setNationality(c.optString("nationality"));
                    cm.setCity(c.optString("city"));
                    cm.setCountry(c.optString("country"));
                    cm.setHometown(c.optString("hometown_name"));
                    cm.setReligion(c.optString("religion"));

                    cm.setDistance(c.optString("distance"));

                    // Cached under capitalised keys; because optString defaults to an empty
                    // string, an absent key stores an empty string.
                    pf.putString("Nationality", c.optString("nationality"));
                    pf.putString("Religion", c.optString("religion"));
                    pf.putString("Hometown", c.optString("hometown_name"));

                    // Images are sorted before caching, so the cached list is in ascending
                    // priority order. With no images array the list stays empty, and putListString
                    // below still overwrites the previous cache with it.
                    JSONArray images = c.optJSONArray("images") == null ? null : sortJsonArray(c.optJSONArray("images"));

                    ArrayList<String> arr_images = new ArrayList<>();

                    if (images != null) {
                        for (int j = 0; j < images.length(); j++) {
                            JSONObject img = images.getJSONObject(j);
                            // Each image is stored as its full JSON text, not just a URL, because
                            // setUserProfile parses every entry back with new JSONObject to read
                            // priority and image.
                            arr_images.add(String.valueOf(img));
                            Log.e("User Image", "Issss   " + images.getString(j));
                        }
                    }
                    pf.putListString("profile_images", arr_images);
                    cm.setImages(arr_images);

                    // Parsed in its own try, so a bad mutual_interest entry only means cm never
                    // receives the mutual list while the rest of the profile still loads.
                    try {
                        JSONArray mutual_interest = c.optJSONArray("mutual_interest");
                        ArrayList<UserMutualInterestData> arr_mutual = new ArrayList<>();

                        if (mutual_interest != null) {
                            for (int m = 0; m < mutual_interest.length(); m++) {
                                JSONObject jm = mutual_interest.getJSONObject(m);
                                UserMutualInterestData umid = new UserMutualInterestData();
                                umid.setId(jm.optString("id"));
                                umid.setInterest(jm.optString("interest"));
                                arr_mutual.add(umid);
                            }
                        }
                        cm.setMutual_interest(arr_mutual);
                    } catch (Exception e) {
                        Log.e("Error in ", "Mutual Interest  " + e);
                    }
                    // Common connections are isolated the same way, but failures here are caught
                    // without being logged.
                    try {
                        JSONArray common_connection = c.optJSONArray("common_connection");
                        ArrayList<UserCommonConnectionData> arr_connection = new ArrayList<>();

                        if (common_connection != null) {
                            for (int cc = 0; cc < common_connection.length(); cc++) {
                                JSONObject jc = common_connection.getJSONObject(cc);
                                UserCommonConnectionData uccd = new UserCommonConnectionData();
                                uccd.setCommon_friend_name(jc.optString("common_friend_name"));
                                uccd.setCommon_friend_userId(jc.optString("common_friend_userId"));

                                JSONArray common_image = jc.optJSONArray("common_friend_images");
                                ArrayList<String> arr_com_images = new ArrayList<>();

                                // Common-friend images are read as plain strings, unlike the
                                // profile images, which are objects.
                                if (common_image != null) {
                                    for (int j = 0; j < common_image.length(); j++) {
                                        arr_com_images.add(common_image.getString(j));
                                        Log.e("User Image", "Issss   " + common_image.getString(j));
                                    }
                                }

                                uccd.setCommon_friend_images(arr_com_images);

                                arr_connection.add(uccd);
                            }
                        }
                        cm.setCommon_connection(arr_connection);
                    } catch (Exception e) {
                    }
                    // Reached only if everything above succeeded. An exception in the image loop
                    // jumps to the outer catch and leaves model and the views unchanged, though
                    // the three preferences written above stay written.
                    model = cm;
                    setUserProfile();
                } catch (Exception e) {
                    Log.e("Error in ", "Comman Connection  " + e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("GetUser", "Profile onFailure  " + responseString);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Adds the API id and secret to the current params and posts them, only logging the response.
     * The request sent is whatever api_request and data params hold at call time, so params must
     * be filled before calling.
     */
    private void setPreference() {
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("onSuccess", "like ... Preference " + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json Preference", "like ... " + responseString);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Draws from Preferences rather than from model: the name comes from the first_name key, which
     * this fragment does not write, and the photos come from the cached profile_images list. Every
     * entry whose priority reads as "1" is loaded, rounded into imgProfile and blurred into
     * imgFullImage. When several match, Picasso cancels the earlier load on the same view, so the
     * last match shows. With no match neither view is loaded, and a parse error stops the loop for
     * the remaining entries.
     */
    private void setUserProfile() {
        txtUserName.setText(pf.getString("first_name"));
        try {
            for (int i = 0; i < pf.getListString("profile_images").size(); i++) {
                JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
                if (j.optString("priority").equals("1")) {
                    // NO_CACHE skips Picasso's memory cache for both lookup and storing, so a
                    // changed photo at the same URL is fetched again rather than served from
                    // memory.
                    Picasso.with(getActivity()).load(j.getString("image")).transform(new RoundedTransformation(360, 0)).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.plashholder_profile).fit().into(imgProfile);
                    Picasso.with(getActivity()).load(j.getString("image")).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.img_user).transform(new BlurTransform(getActivity())).into(imgFullImage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the Preferences cache on every resume, so the cached name and photo appear
        // before the network fetch returns, and changes to those keys show up when the fragment
        // comes back.
        setUserProfile();
    }

    /**
     * Loads both Lato faces from assets, binds the views, and registers this fragment as the click
     * listener on the five rows that onClick dispatches by id. llProfile gets the bold face
     * through Utils.setFont, and the label text views get the regular face.
     */
    private void findViews(View v) {
        lBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        srlMain = (ScrollView) v.findViewById(R.id.srlMain);
        txtUserName = (TextView) v.findViewById(R.id.txtUserName);
        txtViewProfile = (TextView) v.findViewById(R.id.txtViewProfile);
        txtSharing = (TextView) v.findViewById(R.id.txtSharing);
        txtFAQ = (TextView) v.findViewById(R.id.txtFAQ);
        txtNoti = (TextView) v.findViewById(R.id.txtNoti);
        txtDis = (TextView) v.findViewById(R.id.txtDis);
        imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
        imgFullImage = (ImageView) v.findViewById(R.id.imgFullImage);
        llProfile = (LinearLayout) v.findViewById(R.id.llProfile);
        llProfileView = (LinearLayout) v.findViewById(R.id.llProfileView);
        llDiscovery = (LinearLayout) v.findViewById(R.id.llDiscovery);
        llAppSetting = (LinearLayout) v.findViewById(R.id.llAppSetting);
        llHelp = (LinearLayout) v.findViewById(R.id.llHelp);
        llShare = (LinearLayout) v.findViewById(R.id.llShare);

        llDiscovery.setOnClickListener(this);
        llProfileView.setOnClickListener(this);
        llAppSetting.setOnClickListener(this);
        llHelp.setOnClickListener(this);
        llShare.setOnClickListener(this);

        Utils.setFont(llProfile, lBold);
        txtViewProfile.setTypeface(lRegular);
        txtSharing.setTypeface(lRegular);
        txtFAQ.setTypeface(lRegular);
        txtNoti.setTypeface(lRegular);
        txtDis.setTypeface(lRegular);
    }

    @Override
    public void onClick(View v) {
        // The Intent variable i declared in the first case stays in scope for the later cases,
        // which reassign it.
        switch (v.getId()) {
            case R.id.llDiscovery:
                Intent i = new Intent(getActivity(), DiscoveryPreferenceActivity.class);
                startActivity(i);
                break;
            case R.id.llProfileView:
                // Hands the loaded profile to MyProfileActivity through the static Utils.modal;
                // before the first successful fetch model is null and the tap does nothing.
                Utils.modal = model;
                if (Utils.modal != null) {
                    i = new Intent(getActivity(), MyProfileActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.llAppSetting:
                i = new Intent(getActivity(), AppSettingsActivity.class);
                // NO_HISTORY keeps the settings activity out of the back stack once the user
                // leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                break;
            case R.id.llHelp:
                i = new Intent(getActivity(), NeedHelpActivity.class);
                startActivity(i);
                break;
            case R.id.llShare:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The store link is built from this app's own package name, so it matches whatever
                // package the build is installed as.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out Swipe ME...it shows you who likes you nearby!\n" + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share SwipeME via:"));
                break;
            default:
                break;
        }
    }
}

/*
 * Shows the signed-in user's profile screen: it binds the layout's views, posts a
 * "get_user_profile" request and turns the JSON reply into a CardModel. The reply's image objects
 * are saved in Preferences as JSON strings, and setUserProfile reads them back to show the main
 * photo as a rounded avatar and a blurred backdrop. Because onResume also calls setUserProfile,
 * the stored images appear before the request returns. Clicks open discovery, profile or settings
 * screens or share a store link, and a downward drag fades out the profile panel. The client,
 * params and jsonData fields are shared and replaced by both onCreateView and getUserProfile, so
 * setPreference posts whatever params holds when it is called.
 */
package com.zalmenix.swipeme.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfileFragmentTest extends Fragment implements View.OnClickListener {
	/**
	 * Created once per instance and reused on every downward drag; it takes alpha from 1 (opaque)
	 * to 0 over 1000 ms.
	 */
	private Animation mFadeOutAnimation = createFadeOutAnimation(1000);

	TextView txtViewProfile,  txtUserName,
			txtSharing, txtFAQ, txtNoti, txtDis;
	ImageView imgProfile,imgFullImage;

	LinearLayout llProfileView, llDiscovery, llAppSetting, llShare, llProfile;

	/**
	 * Raw screen Y of the last ACTION_DOWN, reset to 0 on ACTION_UP; moves are measured against
	 * this point, not against the previous move.
	 */
	float lastY;
	ScrollView srlMain;

	/**
	 * Stays null until a profile response parses fully, which keeps the profile-view click from
	 * opening the profile screen.
	 */
	CardModel model;
	Typeface lBold, lRegular;
	Preferences pf;

	boolean pulledDown;

	public UserProfileFragmentTest() {
	}

	public static Animation createFadeOutAnimation(int duration) {

		AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setDuration(duration);

		return fadeOutAnim;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_profile_activity,
				container, false);
			// Keeps this fragment instance across configuration changes, so fields such as model
			// survive a rotation.
			setRetainInstance(true);
			
		pf = new Preferences(getActivity());

		// Must run before getUserProfile and the touch listener, since both use views that
		// findViews assigns.
		findViews(view);
		client = new AsyncHttpClient();
		params = new RequestParams();
		jsonData = new JSONObject();
		params.put("api_request", "set_preferences");
	
		try {
			jsonData.put("userId", pf.getString("userId"));
			jsonData.put("discovery", "true");
			jsonData.put("interest_in", "mf");
			jsonData.put("min_age", "18");
			jsonData.put("max_age", "55");
			jsonData.put("distance", "161");
			jsonData.put("distanceUnit", "km");
			jsonData.put("preferred_nationality", "All");
			jsonData.put("preferred_religion", "All");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String data = jsonData.toString();
		params.put("data", data);
		
		
		getUserProfile();
		srlMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					lastY = ev.getRawY();
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					float newY = ev.getRawY();
					// For example, touching down at 300 and moving to 320 gives 20 > 0, so the
					// panel fades; moving to 290 gives -10, so it does not.
					pulledDown = (newY - lastY > 0);
					if (pulledDown) {
						llProfileView.startAnimation(mFadeOutAnimation);
						
					}
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					lastY = 0;
				}
				// Returning false leaves every touch event to the ScrollView's own scrolling.
				return false;
			}
		});
		return view;
	}

	AsyncHttpClient client;
	RequestParams params;
	JSONObject jsonData;

	private void getUserProfile() {

		client = new AsyncHttpClient();
		params = new RequestParams();
		jsonData = new JSONObject();

		try {
			jsonData.put("userId", pf.getString("userId"));

			jsonData.put("opp_userId", pf.getString("userId"));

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
				// Clears the shared model slot when the request starts; onClick fills it again
				// from model.
				Utils.modal = null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.e("GetUser", "Profile succeess  " + response);
				JSONObject c = null;

				// If "data" is missing, the exception is printed and model is left unchanged.
				try {
					c = response.getJSONObject("data");
				} catch (JSONException e1) {

					e1.printStackTrace();
					return;
				}
				try {
					CardModel cm = new CardModel();

					cm.setType("person");
					cm.setName(c.optString("name"));
					// org.json's optString returns an empty string for a missing key, so absent
					// fields become "" rather than null.
					cm.setImageUrl("https://graph.facebook.com/"+c.optString("facebookId") + "/picture?type=large");
					cm.setAge(c.optString("age"));
					cm.setAbout(c.optString("about"));
					cm.setUserId(c.optString("userId"));

					cm.setNationality(c.optString("nationality"));
					cm.setCity(c.optString("city"));
					cm.setCountry(c.optString("country"));
					cm.setHometown(c.optString("hometown_name"));
					cm.setReligion(c.optString("religion"));
					cm.setDistance(c.optString("distance"));

					JSONArray images = c.optJSONArray("images");
					ArrayList<String> arr_images = new ArrayList<String>();

					if (images != null) {
						for (int j = 0; j < images.length(); j++) {
							JSONObject img = images.getJSONObject(j);

							// Each image is stored as its whole JSON object text, which
							// setUserProfile later parses to read "priority" and "image".
							arr_images.add(img.toString());
							Log.e("User Image", "Issss   " + images.getString(j));

						}
					}
					// Runs even when "images" is absent, storing an empty list that replaces any
					// earlier stored images.
					pf.putListString("profile_images", arr_images);
					cm.setImages(arr_images);

					try {
						JSONArray mutual_interest = c
								.optJSONArray("mutual_interest");
						ArrayList<UserMutualInterestData> arr_mutual = new ArrayList<UserMutualInterestData>();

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
						Log.e("Error in ",
								"Mutual Interest  " + e);
					}

					try {

						JSONArray common_connection = c
								.optJSONArray("common_connection");
						ArrayList<UserCommonConnectionData> arr_connection = new ArrayList<UserCommonConnectionData>();

						if (common_connection != null) {
							for (int cc = 0; cc < common_connection.length(); cc++) {
								JSONObject jc = common_connection
										.getJSONObject(cc);

								UserCommonConnectionData uccd = new UserCommonConnectionData();

								uccd.setCommon_friend_name(jc.optString("common_friend_name"));
								uccd.setCommon_friend_userId(jc.optString("common_friend_userId"));

								JSONArray common_image = jc
										.optJSONArray("common_friend_images");

								ArrayList<String> arr_com_images = new ArrayList<String>();

								if (common_image != null) {
									for (int j = 0; j < common_image.length(); j++) {

										arr_com_images.add(common_image
												.getString(j));
										Log.e("User Image",
												"Issss   "
														+ common_image
																.getString(j));

									}
								}
								// Entries in "common_friend_images" are plain strings, unlike the
								// user's own images, which are objects.
								uccd.setCommon_friend_images(arr_com_images);
								arr_connection.add(uccd);

							}
						}
						cm.setCommon_connection(arr_connection);
					} catch (Exception e) {

					}
					// model is set only after every parse step has run, and the views are then
					// refreshed from the newly stored images.
					model = cm;
					setUserProfile();

				} catch (Exception e) {
					Log.e("Error in ", "Comman Connection  " + e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("GetUser", "Profile onFailure  " + responseString);
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}

		});
	}

	private void setPreference() {

		params.put("api_id", Constants.API_ID);
		params.put("api_secret", Constants.API_SECRET);
		// Sends the current contents of the shared params field with the API credentials added;
		// the response is only logged.
		client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.e("onSuccess", "like ... Preference " + response);

			}


			@Override
			public void onFinish() {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, java.lang.Throwable throwable) {

				Log.e("Json Preference", "like ... " + responseString);
			}
		});
	}

	private void setUserProfile() {
		// The name comes from the stored "first_name" preference, not from the name in the profile
		// response.
		txtUserName.setText(pf.getString("first_name"));

		try {
			// Stored images are JSON strings; the one with priority "1" is the main photo
			for (int i = 0; i < pf.getListString("profile_images").size(); i++) {

				JSONObject j = new JSONObject(pf
						.getListString("profile_images").get(i).toString());

				// Only the entry marked "1" is loaded; for example, with stored priorities "2" and
				// "1", only the second entry's image is fetched.
				if (j.optString("priority").equals("1")) {
					// NO_CACHE makes Picasso skip its memory cache, so a changed photo at the same
					// URL is fetched again.
					Picasso.with(getActivity()).load(j.getString("image")).transform(new RoundedTransformation(360, 0)).memoryPolicy(MemoryPolicy.NO_CACHE)
							.placeholder(R.drawable.plashholder_profile).fit()
							.into(imgProfile);
					Picasso.with(getActivity()).load(j.getString("image")).memoryPolicy(MemoryPolicy.NO_CACHE)
							.transform(new BlurTransform(getActivity()))
							.into(imgFullImage);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the photos from Preferences on each return to this screen, for example after
		// the profile screen changed them.
		setUserProfile();

	}

	/**
	 * Also loads the two Lato typefaces from assets and registers this fragment as the click
	 * listener for the four menu rows.
	 */
	private void findViews(View v) {
		lBold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Bold.ttf");
		lRegular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Regular.ttf");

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
		llShare = (LinearLayout) v.findViewById(R.id.llShare);

		llDiscovery.setOnClickListener(this);
		llProfileView.setOnClickListener(this);
		llAppSetting.setOnClickListener(this);
		llShare.setOnClickListener(this);

		// Gives the views inside llProfile the bold face; the five labels set after it use the
		// regular face.
		Utils.setFont(llProfile, lBold);
		txtViewProfile.setTypeface(lRegular);
		txtSharing.setTypeface(lRegular);
		txtFAQ.setTypeface(lRegular);
		txtNoti.setTypeface(lRegular);
		txtDis.setTypeface(lRegular);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.llDiscovery:
			// The variable i is declared in this case but stays in scope for the later cases of
			// the same switch block.
			Intent i = new Intent(getActivity(),
					DiscoveryPreferenceActivity.class);
			startActivity(i);
			break;
		case R.id.llProfileView:
			// Shares the parsed card through Utils.modal for MyProfileActivity; while model is
			// still null, the tap does nothing.
			Utils.modal = model;
			if (Utils.modal != null) {
				i = new Intent(getActivity(), MyProfileActivity.class);
				startActivity(i);
			}
			break;
		case R.id.llAppSetting:
			i = new Intent(getActivity(), AppSettingsActivity.class);
			// With NO_HISTORY, the settings screen is not kept in the back stack once the user
			// leaves it.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			break;

		case R.id.llShare:
			// Sends a plain-text store link built from this app's package name to any app that
			// handles ACTION_SEND, without a chooser.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+getActivity().getPackageName());
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;

		default:
			break;
		}

	}
}

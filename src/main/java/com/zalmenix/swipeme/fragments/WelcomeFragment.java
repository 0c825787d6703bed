/*
 * Shows a stack of swipeable cards for nearby people and advertisements, fetched from a server
 * using the device's current GPS position. onCreateView inflates the layout and binds views
 * through findViews. When the device is online and the latitude is nonzero, it calls
 * GetUserFriendList, which posts a form request and turns each returned JSON item into a CardModel
 * in a fresh SimpleCardStackAdapter. Every response path waits 5000 ms before stopping the spinner
 * and switching between the like/dislike row and the empty-state panel. A local broadcast receiver
 * for "new-push-event" reloads the cards on "Discovery Change" or "Location Change" messages, and
 * onClick forwards like/dislike to the card container or opens a share chooser.
 */
package com.zalmenix.swipeme.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.adapter.SimpleCardStackAdapter;
import com.zalmenix.swipeme.model.CardModel;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.UserCommonConnectionData;
import com.zalmenix.swipeme.utils.UserMutualInterestData;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.view.CardContainer;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WelcomeFragment extends Fragment implements View.OnClickListener {
	private final static String TAG = "WelcomeFragment";
	/**
	 * Public and static, like the other static views here, so it points at the most recently
	 * inflated layout; findViews reassigns all of them each time onCreateView runs.
	 */
	public static CardContainer mCardContainer;
	/**
	 * Replaced by a new adapter on each successful response, and the delayed runnables read this
	 * field when they fire, so they attach whichever adapter it holds at that moment.
	 */
	SimpleCardStackAdapter adapter;
	public static Button btnLogo, btnShare;
	public static TextView txtNoRecord, txtAppName;
	Typeface lRegular, appFont;
	AsyncHttpClient client;
	RequestParams params;
	Preferences pf;
	JSONObject jsonData;
	/**
	 * Taken from the spinner's background in findViews, started in the request's onStart and
	 * stopped by each delayed completion runnable.
	 */
	private AnimationDrawable frameAnimation;
	ImageView spinnerImageView;
	RelativeLayout rlCardView;
	Animation rotation;
	public static ImageButton btnLike, btnDisLike;
	public static LinearLayout llLikeDislike, llProgress, llNoRecord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.welcome_fragment, container, false);
		// Keeps this fragment instance across configuration changes, so fields such as pf and
		// adapter survive while the view is inflated again and findViews rebinds the views.
		setRetainInstance(true);
		pf = new Preferences(getActivity());
		findViews(view);
		// Three outcomes: offline shows a toast and the empty panel, a latitude of exactly 0.0
		// skips the request and shows the empty panel, and anything else starts the load.
		if (Utils.isOnline(getActivity())) {

			if (IconPageIndicator.gps.getLatitude() != 0.0) {

				GetUserFriendList();

			} else {
				llLikeDislike.setVisibility(View.GONE);
				llNoRecord.setVisibility(View.VISIBLE);

			}

		} else {
			Utils.ShowTost(getActivity(), "Internet not connected...");
			llProgress.setVisibility(View.GONE);
			llNoRecord.setVisibility(View.VISIBLE);
		}
		// The receiver is registered on every onCreateView and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mPushReceiver, new IntentFilter("new-push-event"));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPushReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reads the "message" extra and runs two independent checks, each in its own try block; any
	 * exception inside a check is caught and dropped, and execution moves on to the next check.
	 */
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String messageValue = intent.getStringExtra("message");

			/* Discovery change */

			try {
				if (messageValue.equals("Discovery Change")) {
					if (Utils.isOnline(getActivity())) {

						// Switches the pager to page 1 first, then reloads 200 ms later only if
						// the pager is still on page 1, so leaving the page within that delay
						// skips the reload.
						IconPageIndicator.mPager.setCurrentItem(1);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (IconPageIndicator.mPager.getCurrentItem() == 1) {
									if (IconPageIndicator.gps.getLatitude() != 0.0) {

										GetUserFriendList();

									} else {
										llProgress.setVisibility(View.GONE);
										llNoRecord.setVisibility(View.VISIBLE);
									}
								}
							}
						}, 200);
						Log.e(TAG, "Discovery Change: ");

					} else {
						Utils.ShowTost(getActivity(), "Internet not connected...");
					}
				}

			} catch (Exception e) {
			}
			/* Location change */
			try {
				if (messageValue.equals("Location Change")) {
					if (Utils.isOnline(getActivity())) {
						// A location change reloads only while the card stack is empty and page 1
						// is showing, so a stack the user is still swiping through is not
						// replaced.
						if (mCardContainer.getCount() == 0) {
							if (IconPageIndicator.mPager.getCurrentItem() == 1) {
								if (IconPageIndicator.gps.getLatitude() != 0.0) {

									GetUserFriendList();

								} else {
									llProgress.setVisibility(View.GONE);
									llNoRecord.setVisibility(View.VISIBLE);
								}
							}
							Log.e(TAG, "onReceive: ");
						}

					} else {
						Utils.ShowTost(getActivity(), "Internet not connected...");
						llProgress.setVisibility(View.GONE);
						llNoRecord.setVisibility(View.VISIBLE);
					}
				}

			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads two typefaces from assets, binds every view, creates an empty starting adapter, hides
	 * the progress and like/dislike rows, and registers this fragment as the click listener for
	 * like, dislike and share; it must run before GetUserFriendList, whose handlers use
	 * frameAnimation and these layouts.
	 */
	private void findViews(View v) {
		lRegular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Regular.ttf");
		appFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/LSANSDI.TTF");
		txtNoRecord = (TextView) v.findViewById(R.id.txtNoRecord);
		txtAppName = (TextView) v.findViewById(R.id.txtAppName);
		rlCardView = (RelativeLayout) v.findViewById(R.id.rlCardView);
		llLikeDislike = (LinearLayout) v.findViewById(R.id.llLikeDislike);
		llNoRecord = (LinearLayout) v.findViewById(R.id.llNoRecord);
		adapter = new SimpleCardStackAdapter(getActivity());
		btnLogo = (Button) v.findViewById(R.id.btnLogo);
		btnShare = (Button) v.findViewById(R.id.btnShare);
		rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		rotation.setRepeatCount(Animation.INFINITE);
		spinnerImageView = (ImageView) v.findViewById(R.id.spinnerImageView);
		spinnerImageView.setBackgroundResource(R.drawable.flag);
		// The cast requires the flag drawable to be an animation-list resource; any other drawable
		// type throws ClassCastException here.
		frameAnimation = (AnimationDrawable) spinnerImageView.getBackground();
		llProgress = (LinearLayout) v.findViewById(R.id.llProgress);
		llLikeDislike.setVisibility(View.GONE);
		llProgress.setVisibility(View.GONE);
		btnLike = (ImageButton) v.findViewById(R.id.btnLike);
		btnDisLike = (ImageButton) v.findViewById(R.id.btnDisLike);
		btnLike.setOnClickListener(this);
		btnDisLike.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		mCardContainer = (CardContainer) v.findViewById(R.id.layoutview);
		txtAppName.setTypeface(appFont);
		txtNoRecord.setTypeface(lRegular);

	}

	/**
	 * Sends api_request "discover_friends" with a "data" field holding a JSON string of userId and
	 * latitude and longitude as strings (a latitude of 12.5 is sent as "12.5"), plus the API id
	 * and secret from Constants.
	 */
	private void GetUserFriendList() {
		client = new AsyncHttpClient();
		params = new RequestParams();
		jsonData = new JSONObject();
		params.put("api_request", "discover_friends");
		// If any put fails, the stack trace is printed and the partly filled JSON object is still
		// sent.
		try {
			jsonData.put("userId", pf.getString("userId"));
			jsonData.put("latitude",
					String.valueOf(IconPageIndicator.gps.getLatitude()));
			jsonData.put("longitude",
					String.valueOf(IconPageIndicator.gps.getLongitude()));
			Log.e("Latitude", "Longitude" + IconPageIndicator.gps.getLatitude()
					+ "  " + IconPageIndicator.gps.getLongitude());
		} catch (Exception e1) {

			e1.printStackTrace();
		}
		String data = jsonData.toString();

		params.put("data", data);
		params.put("api_id", Constants.API_ID);
		params.put("api_secret", Constants.API_SECRET);
		// The library takes milliseconds, so this allows up to ten minutes before the request
		// fails.
		client.setTimeout(600000);
		client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				// Shows the spinner and hides the empty panel as soon as the request begins.
				frameAnimation.start();
				llProgress.setVisibility(View.VISIBLE);
				llNoRecord.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final JSONObject response) {
				Log.e("onSuccess", "Response Welcome  " + response);
				// Only a "result" of "success" is parsed; any other or missing value falls to the
				// else branch and ends in the empty state.
				if (response.optString("result").equals("success")) {
					// A new adapter for each response keeps cards from earlier loads from piling
					// up.
					adapter = new SimpleCardStackAdapter(getActivity());
					try {

						JSONArray data = response.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {

							JSONObject c = data.getJSONObject(i);
							CardModel cm = new CardModel();
							cm.setType(c.optString("type"));
							// An item whose type is "person" fills the profile fields; every other
							// type is read as an advertisement with advt_ and advertiser_ keys.
							if (c.optString("type").equals("person")) {

								cm.setName(c.optString("name"));
								cm.setFirstName(c.optString("first_name"));
								cm.setLastName(c.optString("last_name"));
								// The picture URL is built from the item's facebookId, not from a
								// URL in the response.
								cm.setImageUrl("https://graph.facebook.com/"
										+ c.optString("facebookId")
										+ "/picture?type=large");
								cm.setAge(c.optString("age"));
								cm.setAbout(c.optString("about"));
								cm.setUserId(c.optString("userId"));
								cm.setNationality(c.optString("nationality"));
								cm.setCity(c.optString("city"));
								cm.setCountry(c.optString("country"));
								cm.setHometown(c.optString("hometown_name"));
								cm.setReligion(c.optString("religion"));
								cm.setDistance(c.optString("distance"));
								// Images are shown in ascending "priority" order, compared as
								// numbers. See sortJsonArray for how a missing priority behaves.
								JSONArray images = sortJsonArray(c
										.optJSONArray("images"));
								ArrayList<String> arr_images = new ArrayList<String>();
								if (images != null) {
									for (int j = 0; j < images.length(); j++) {
										JSONObject img = images
												.getJSONObject(j);

										// getString throws if an image object lacks "image", which
										// leaves the whole data loop for the outer JSONException
										// handler, keeping only the cards added before it.
										arr_images.add(img
												.getString("image"));

									}
								}
								cm.setImages(arr_images);

								// Its own try block means a malformed mutual_interest list is only
								// logged, and the card is still added, possibly without that list
								// set.
								try {

									JSONArray mutual_interest = c
											.optJSONArray("mutual_interest");
									ArrayList<UserMutualInterestData> arr_mutual = new ArrayList<UserMutualInterestData>();
									if (mutual_interest != null) {
										for (int m = 0; m < mutual_interest
												.length(); m++) {
											JSONObject jm = mutual_interest
													.getJSONObject(m);

											UserMutualInterestData umid = new UserMutualInterestData();
											umid.setId(jm.optString("id"));
											umid.setInterest(jm
													.optString("interest"));
											arr_mutual.add(umid);
										}
									}
									cm.setMutual_interest(arr_mutual);
								} catch (Exception e) {
									Log.e("Error in ", "Mutual Interest  "
											+ e);
								}

								// Handled the same way as mutual interests: errors here are
								// logged, and the card is still added.
								try {

									JSONArray common_connection = c
											.optJSONArray("common_connection");
									ArrayList<UserCommonConnectionData> arr_connection = new ArrayList<UserCommonConnectionData>();
									if (common_connection != null) {
										for (int cc = 0; cc < common_connection
												.length(); cc++) {
											JSONObject jc = common_connection
													.getJSONObject(cc);

											UserCommonConnectionData uccd = new UserCommonConnectionData();
											uccd.setCommon_friend_name(jc
													.optString("common_friend_name"));
											uccd.setCommon_friend_userId(jc
													.optString("common_friend_userId"));
											JSONArray common_image = jc
													.optJSONArray("common_friend_images");
											ArrayList<String> arr_com_images = new ArrayList<String>();
											if (common_image != null) {
												for (int j = 0; j < common_image
														.length(); j++) {

													// common_friend_images is read as a plain array of
													// strings, unlike "images", which holds objects with
													// an "image" key.
													arr_com_images.add(common_image
															.getString(j));

												}
											}
											uccd.setCommon_friend_images(arr_com_images);

											arr_connection.add(uccd);
										}
									}
									cm.setCommon_connection(arr_connection);
								} catch (Exception e) {
									Log.e("Error in ", "Comman Connection  "
											+ e);
								}

							} else {

								cm.setName(c.optString("advt_name"));
								// The advertiser's city is stored through setAge.
								cm.setAge(c.optString("advertiser_city"));
								cm.setAbout(c.optString("advt_desc"));
								cm.setImageUrl(c.optString("advt_image"));
								cm.setUserId(c.optString("advt_id"));
								cm.setAvdEmail(c.optString("advertiser_email"));
								cm.setAvdMobile(c.optString("advertiser_phone"));
								cm.setAdvt_website_url(c
										.optString("advt_website_url"));
							}
							adapter.add(cm);

						}
						// The spinner stays up for 5000 ms after the response; then the adapter is
						// attached, and its count picks the view, for example three items show the
						// like/dislike row and zero items show the no-record panel.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								frameAnimation.stop();
								llProgress.setVisibility(View.GONE);
								if (adapter.getCount() == 0) {
									llLikeDislike.setVisibility(View.GONE);
									llNoRecord.setVisibility(View.VISIBLE);

								} else {
									llLikeDislike.setVisibility(View.VISIBLE);
									llNoRecord.setVisibility(View.GONE);
								}
								mCardContainer.setAdapter(adapter);

							}
						}, 5000);

					} catch (JSONException e) {
						// The adapter is still attached after the delay, so cards parsed before
						// the failing item are shown.
						e.printStackTrace();
						Log.e("Error in ", "JSONException  " + e);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								frameAnimation.stop();
								llProgress.setVisibility(View.GONE);
								if (adapter.getCount() == 0) {
									llLikeDislike.setVisibility(View.GONE);
									llNoRecord.setVisibility(View.VISIBLE);
								} else {
									llLikeDislike.setVisibility(View.VISIBLE);
									llNoRecord.setVisibility(View.GONE);
								}
								mCardContainer.setAdapter(adapter);

							}
						}, 5000);

					}
				} else {
					// No adapter is attached here, so the container keeps any adapter it already
					// had while the empty panel is shown over it.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							frameAnimation.stop();
							llProgress.setVisibility(View.GONE);
							llNoRecord.setVisibility(View.VISIBLE);
							llLikeDislike.setVisibility(View.GONE);

						}
					}, 5000);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// The three onFailure overloads cover an error body parsed as a JSON object, a
				// JSON array, or neither; all end in the same delayed empty state.
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e("Json welcome",
						"like ... onFailure   JSONObject  " + pf.getString("userId")
								+ throwable.toString());

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						frameAnimation.stop();
						llProgress.setVisibility(View.GONE);
						llNoRecord.setVisibility(View.VISIBLE);
						llLikeDislike.setVisibility(View.GONE);

					}
				}, 5000);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e("Json welcome",
						"like ... onFailure   JSONArray " + pf.getString("userId")
								+ throwable.toString());

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						frameAnimation.stop();
						llProgress.setVisibility(View.GONE);
						llNoRecord.setVisibility(View.VISIBLE);
						llLikeDislike.setVisibility(View.GONE);

					}
				}, 5000);

			}

			// This overload handles responses whose body is not JSON and logs the raw text after
			// scheduling the empty state.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						frameAnimation.stop();
						llProgress.setVisibility(View.GONE);
						llNoRecord.setVisibility(View.VISIBLE);
						llLikeDislike.setVisibility(View.GONE);

					}
				}, 5000);
				Log.e("Json welcome", "like ... onFailure" + pf.getString("userId")
						+ responseString);
			}
		});

	}

	/**
	 * Returns a new array ordered by each element's "priority" number. A null input gives null,
	 * and an empty input gives an empty array.
	 */
	public static JSONArray sortJsonArray(JSONArray array) {
		// a missing array stays missing; callers check for null
		if (array == null) {
			return null;
		}
		// Elements that are not JSON objects are dropped after printing a stack trace, so
		// [{"priority":2},"x",{"priority":1}] becomes [{"priority":1},{"priority":2}].
		List<JSONObject> jsons = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			try {
				jsons.add(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Collections.sort is stable, so objects with equal priorities, including all those
		// without one, keep their input order.
		Collections.sort(jsons, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				// Values are ordered as numbers, so "9" sorts before "10". An object without
				// "priority" sorts after all that have one.
				int lhsPriority = lhs.optInt("priority", Integer.MAX_VALUE);
				int rhsPriority = rhs.optInt("priority", Integer.MAX_VALUE);
				// Comparing instead of subtracting avoids overflow, since a negative priority
				// minus Integer.MAX_VALUE would wrap around.
				return lhsPriority < rhsPriority ? -1 : (lhsPriority == rhsPriority ? 0 : 1);
			}
		});
		return new JSONArray(jsons);
	}

	@Override
	public void onClick(View v) {

		// Each button registered in findViews is matched by its view id, and any other id is
		// ignored.
		switch (v.getId()) {
		case R.id.btnLike:
			// Like and disLike are handled entirely by the card container.
			mCardContainer.Like();

			break;
		case R.id.btnDisLike:
			mCardContainer.disLike();
			break;
		case R.id.btnShare:
			// Builds a plain-text ACTION_SEND intent with a store link that uses this app's
			// package name, and shows it through a chooser so the user picks the target app.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Check out Swipe ME"
									+ "...it shows you who likes you nearby!\n"
									+ "https://play.google.com/store/apps/details?id="
									+ getActivity().getPackageName());
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent,
					"Share SwipeME via:"));

			break;

		default:
			break;
		}
	}
}

/*
 * Lets the user edit their profile text fields (about, nationality, religion, hometown) and up to
 * five profile images, each kept in Preferences under "profile_images" as a JSON string with
 * "image" and "priority" (1 to 5, where 1 is the profile picture). Tapping image slots toggles
 * selection flags and a count, and onClick then shows the Edit, Profile, Delete, Change or Save
 * button that fits the selection. Picking a new image goes through FacebookAlbumActivity and
 * returns in onActivityResult, which compresses the file and uploads it. Every server write ends
 * in saveProfile, which needs its caller to create the shared client, params and jsonData first.
 * On success, the server's image list replaces the local one.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.PlaceAutoCompleteAdapter;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.ImageCompress;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.RoundedTransformation;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button, text field and image slot, so all taps go through
 * onClick.
 */
public class EditProfileActivity extends Activity implements View.OnClickListener{


	public static final String TAG = "EditProfileActivity";
	ImageView imgProfile1,imgProfile2,imgProfile3,imgProfile4,imgProfile5,img;
	TextView txtProfile1,txtProfile2,txtProfile3,txtProfile4,txtProfile5,txtTitle;
	ImageButton btnEdit,btnProfile,btnDelete,btnChange;
	/**
	 * Index i holds the view for slot priority i+1; onCreate fills it in order, and btnEdit and
	 * selectImage rely on that order.
	 */
	ArrayList<ImageView> arr_img = new ArrayList<ImageView>();
	ArrayList<String> arr_profilePic = new ArrayList<String>();
	/**
	 * True means the slot is not selected; a tap on a filled slot sets it to false and shows that
	 * slot's overlay.
	 */
	boolean img1 = true;
	boolean img2 = true;
	boolean img3 = true;
	boolean img4 = true;
	boolean img5 = true;
	/**
	 * Set when Edit launches the picker, so the next crop result first deletes the old image on
	 * the server before uploading the new one.
	 */
	boolean editImage = false;
	/**
	 * Number of currently selected slots; the block at the end of onClick picks the visible
	 * buttons from it.
	 */
	int change = 0;
	/**
	 * client, params and jsonData are shared: each caller creates fresh ones, adds its own fields,
	 * then saveProfile adds the rest and posts them.
	 */
	JSONObject jsonData;
	RequestParams params;
	AsyncHttpClient client;
	/**
	 * 1-based slot priority that the next crop result will be uploaded to or will replace.
	 */
	int pos;
	Button btnSave;
	EditText edAboutYou;
	TextView txtAbout, txtNationalityTitle, txtNationality, txtReligionTitle, txtReligion, txtHometownTitle;
	ScrollView scEditProfile;
	Preferences pf;
	Typeface lBold, lRegular;
	AutoCompleteTextView txtHomeTown;
	/**
	 * nationality is set just before the nationality picker starts, so onResume reads
	 * Constants.Nationality only when returning from it.
	 */
	boolean nationality = false, religion = false;

	/**
	 * onActivityResult handles only REQUEST_CODE_CROP_IMAGE and REQUEST_CODE_PICRELIGION.
	 */
	public static final int REQUEST_CODE_GALLERY      = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
	public static final int REQUEST_CODE_PICRELIGION = 4;

	private File mFileTemp;
	/**
	 * uploadImage flips this to true so saveProfile shows the progress HUD, and the request's
	 * onFinish flips it back.
	 */
	boolean isImageUpload = false;
	ProgressHUD hud;
	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		setContentView(R.layout.edit_profile);
		// Keeps the soft keyboard hidden when the screen opens, even though edAboutYou can take
		// focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		pf = new Preferences(this);
		// findViews also fills the text fields from Preferences and loads the images, so it must
		// run after pf is created.
		findViews();

		// The order must stay slot 1 to slot 5, because positions are turned into priorities with
		// index + 1.
		arr_img.add(imgProfile1);
		arr_img.add(imgProfile2);
		arr_img.add(imgProfile3);
		arr_img.add(imgProfile4);
		arr_img.add(imgProfile5);
		setHeightWidth();

		// On every text change a new PlaceAutoCompleteAdapter is built for the current text and
		// the hometown field; with threshold 1, a single character is enough for suggestions to
		// show.
		txtHomeTown.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				new PlaceAutoCompleteAdapter(EditProfileActivity.this, s.toString(), txtHomeTown);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Sizes slots 2 to 5 and their overlays as squares one fifth of the screen width, for example
	 * 216 by 216 px on a 1080 px wide screen; slot 1 keeps its layout size.
	 */
	private void setHeightWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		txtProfile2.getLayoutParams().height =  screenWidth/5;
		txtProfile2.getLayoutParams().width =  screenWidth/5;

		txtProfile3.getLayoutParams().height =  screenWidth/5;
		txtProfile3.getLayoutParams().width =  screenWidth/5;

		txtProfile4.getLayoutParams().height =  screenWidth/5;
		txtProfile4.getLayoutParams().width =  screenWidth/5;

		txtProfile5.getLayoutParams().height =  screenWidth/5;
		txtProfile5.getLayoutParams().width =  screenWidth/5;

		imgProfile2.getLayoutParams().height =  screenWidth/5;
		imgProfile3.getLayoutParams().height =  screenWidth/5;
		imgProfile4.getLayoutParams().height =  screenWidth/5;
		imgProfile5.getLayoutParams().height =  screenWidth/5;

		imgProfile2.getLayoutParams().width =  screenWidth/5;
		imgProfile3.getLayoutParams().width =  screenWidth/5;
		imgProfile4.getLayoutParams().width =  screenWidth/5;
		imgProfile5.getLayoutParams().width =  screenWidth/5;
	}

	private void findViews() {
		lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
		lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

		txtAbout = (TextView) findViewById(R.id.txtAbout);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtNationalityTitle = (TextView) findViewById(R.id.txtNationalityTitle);
		txtNationality = (TextView) findViewById(R.id.txtNationality);
		txtReligionTitle = (TextView) findViewById(R.id.txtReligionTitle);
		txtReligion = (TextView) findViewById(R.id.txtReligion);
		txtHometownTitle = (TextView) findViewById(R.id.txtHometownTitle);
		txtHomeTown = (AutoCompleteTextView) findViewById(R.id.txtHomeTown);
		txtHomeTown.setThreshold(1);

		txtProfile1 = (TextView) findViewById(R.id.txtProfile1);
		txtProfile2 = (TextView) findViewById(R.id.txtProfile2);
		txtProfile3 = (TextView) findViewById(R.id.txtProfile3);
		txtProfile4 = (TextView) findViewById(R.id.txtProfile4);
		txtProfile5 = (TextView) findViewById(R.id.txtProfile5);

		imgProfile1 = (ImageView) findViewById(R.id.imgProfile1);
		imgProfile2 = (ImageView) findViewById(R.id.imgProfile2);
		imgProfile3 = (ImageView) findViewById(R.id.imgProfile3);
		imgProfile4 = (ImageView) findViewById(R.id.imgProfile4);
		imgProfile5 = (ImageView) findViewById(R.id.imgProfile5);

		btnEdit = (ImageButton) findViewById(R.id.btnEdit);
		btnProfile = (ImageButton) findViewById(R.id.btnProfile);
		btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		btnChange = (ImageButton) findViewById(R.id.btnChange);
		btnSave = (Button) findViewById(R.id.btnSave);

		btnEdit.setOnClickListener(this);
		btnProfile.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnChange.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		txtNationality.setOnClickListener(this);
		txtReligion.setOnClickListener(this);

		txtAbout.setTypeface(lBold);
		txtTitle.setTypeface(lBold);
		txtNationalityTitle.setTypeface(lBold);
		btnSave.setTypeface(lRegular);
		txtNationality.setTypeface(lRegular);
		txtReligionTitle.setTypeface(lBold);
		txtReligion.setTypeface(lRegular);
		txtHometownTitle.setTypeface(lBold);
		txtHomeTown.setTypeface(lRegular);

		scEditProfile = (ScrollView) findViewById(R.id.scEditProfile);
		scEditProfile.setVerticalScrollBarEnabled(false);

		edAboutYou = (EditText) findViewById(R.id.edAboutYou);
		// Both branches give the stored "about" value or an empty string, so the field shows what
		// was saved last.
		edAboutYou.setText(!pf.getString("about").equals("") ? pf.getString("about") : "");
		txtNationality.setText(pf.getString("Nationality"));
		txtReligion.setText(pf.getString("Religion"));
		txtHomeTown.setText(pf.getString("Hometown"));
		edAboutYou.setTypeface(lRegular);

		imgProfile1.setOnClickListener(this);
		imgProfile2.setOnClickListener(this);
		imgProfile3.setOnClickListener(this);
		imgProfile4.setOnClickListener(this);
		imgProfile5.setOnClickListener(this);

		// Selection overlays and action buttons start hidden; only Save is left as laid out.
		setVisibilityGone();
		setImages();


	}

	/**
	 * Resets every slot to the placeholder so that, after a delete or reorder, slots that no
	 * longer have an entry don't keep an old picture.
	 */
	private void setDefaultImage() {
		imgProfile1.setImageResource(R.drawable.plashholder_profile1);
		imgProfile2.setImageResource(R.drawable.plashholder_profile1);
		imgProfile3.setImageResource(R.drawable.plashholder_profile1);
		imgProfile4.setImageResource(R.drawable.plashholder_profile1);
		imgProfile5.setImageResource(R.drawable.plashholder_profile1);
	}

	/**
	 * Loads each stored entry's "image" URL into the slot whose number matches its "priority" as a
	 * string ("1" to "5"); entries with other priorities are ignored. A parse error stops the loop
	 * and skips all remaining entries, because the try wraps the whole loop.
	 */
	private void setImages() {
		try {
			for(int i = 0; i < pf.getListString("profile_images").size(); i++){
				JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
				if(j.optString("priority").equals("1"))
					Picasso.with(getApplicationContext()).load(j.optString("image"))
					.fit().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.plashholder_profile1).transform(new RoundedTransformation(360,0)).into(imgProfile1);
				if(j.optString("priority").equals("2"))
					Picasso.with(getApplicationContext()).load(j.optString("image")).fit().placeholder(R.drawable.plashholder_profile1).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation(360,0)).into(imgProfile2);
				if(j.optString("priority").equals("3"))
					Picasso.with(getApplicationContext()).load(j.optString("image")).fit().placeholder(R.drawable.plashholder_profile1).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation(360,0)).into(imgProfile3);
				if(j.optString("priority").equals("4"))
					Picasso.with(getApplicationContext()).load(j.optString("image")).fit().placeholder(R.drawable.plashholder_profile1).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation(360,0)).into(imgProfile4);
				if(j.optString("priority").equals("5"))
					Picasso.with(getApplicationContext()).load(j.optString("image")).fit().placeholder(R.drawable.plashholder_profile1).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation(360,0)).into(imgProfile5);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hides the five selection overlays and the four selection buttons; btnSave's visibility is
	 * left alone here.
	 */
	private void setVisibilityGone() {
		txtProfile1.setVisibility(View.GONE);
		txtProfile2.setVisibility(View.GONE);
		txtProfile3.setVisibility(View.GONE);
		txtProfile4.setVisibility(View.GONE);
		txtProfile5.setVisibility(View.GONE);
		btnEdit.setVisibility(View.GONE);
		btnProfile.setVisibility(View.GONE);
		btnDelete.setVisibility(View.GONE);
		btnChange.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns before any upload, leaving pos and editImage as they were.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_CROP_IMAGE:
			// The crop flow returns the saved file path in the "image-path" extra; without it,
			// nothing is uploaded.
			String path = data.getStringExtra("image-path");
			if (path == null) {

				return;
			}
			try {
				mFileTemp = new File(path);
				// Shows the cropped file in the slot view that Edit or selectImage chose before
				// the picker was launched.
				Picasso.with(getApplicationContext()).load(mFileTemp).fit().memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation(360,0)).into(img);

			} catch (Exception e) {
				Log.e("Exception", "Exception    "+e);
			}
			ImageCompress imageCompress = new ImageCompress(this);
			// The compressed copy, decoded by pf.getImage, is what gets uploaded, not the cropped
			// file itself.
			String imagePath = imageCompress.compressImage(mFileTemp.getPath());
			Bitmap bm = pf.getImage(imagePath);
			// When editing, the old image at pos is deleted on the server first and the upload
			// happens in that request's callback; otherwise the image is uploaded straight into
			// pos.
			if (editImage) {
				editImage = false;
				deleteWithEditedImage(pos, bm);
			} else {
				uploadImage(bm, pos);
			}

			break;

		case REQUEST_CODE_PICRELIGION:
			// PicReligion returns the chosen name in the "RELIGION" extra; it is only shown here
			// and is saved later by saveUserProfile.
			String chosenReligion = data.getStringExtra("RELIGION");
			txtReligion.setText(chosenReligion);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finds the stored URL for the given priority, asks the server to delete it, and uploads the
	 * new bitmap to pos only if the server answers "success". If no entry matches, image stays
	 * empty and the delete request is still sent.
	 */
	private void deleteWithEditedImage(int priority, final Bitmap bitmap) {
		String image = "";
		// Walks from the end, overwriting image on each match, so if priorities repeat, the entry
		// with the lowest index wins.
		for(int i = (PROFILE_IMAGES_SIZE() - 1); i >= 0; i--){
			try {
				JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
				if(j.optInt("priority") == priority){
					image = j.optString("image");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jsonData = new JSONObject();
		// Every request sends the same envelope: the operation name in api_request, a JSON string
		// in data, and the API id and secret.
		params.put("api_request", "delete_user_image");
		try {
			jsonData.put("userId", pf.getString("userId"));
			jsonData.put("image", image);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = jsonData.toString();
		params.put("data", data);
		params.put("api_id", Constants.API_ID);
		params.put("api_secret",Constants.API_SECRET);

		client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {


			@Override
			public void onFinish() {}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if(response.getString("result").equals("success")){
						uploadImage(bitmap, pos);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {}

			@Override
			public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
				// On HTTP failure the new image is not uploaded, and the failure is only logged.
				Log.e("Json editProfile", "onFailure ... "+responseString);
			}

		});
	}

	/**
	 * Builds a fresh request with the bitmap attached as "image_<imgNo>" and a timestamped .png
	 * name, marks image_count as "1", then hands it to saveProfile to add the profile fields and
	 * post it.
	 */
	private void uploadImage(Bitmap bm, int imgNo) {
		// Toggled rather than set, so it relies on being false here and on onFinish toggling it
		// back after each upload.
		isImageUpload = !isImageUpload;
		client = new AsyncHttpClient();
		params = new RequestParams();
		jsonData = new JSONObject();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value 10; the whole encoded image is
		// held in memory before it is sent.
		bm.compress(Bitmap.CompressFormat.PNG, 10, stream);
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		params.put("image_"+imgNo, in, System.currentTimeMillis()+".png");

		try {
			jsonData.put("image_count", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveProfile();
	}

	/**
	 * Copies the input to the output in 1 KB chunks until read returns -1; it does not close
	 * either stream.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(nationality){
			nationality = false;
			txtNationality.setText(Constants.Nationality);
			Constants.Nationality = "";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnSave:
			saveUserProfile();
			break;

		case R.id.txtNationality:
			nationality = true;
			// Cleared before launch so onResume doesn't show a value left from an earlier pick.
			Constants.Nationality = "";
			Intent i = new Intent(EditProfileActivity.this,PicNatinalityActivity.class);
			startActivity(i);
			break;

		case R.id.txtReligion:
			Intent i1 = new Intent(getApplicationContext(),PicReligion.class);
			startActivityForResult(i1, REQUEST_CODE_PICRELIGION);
			break;

		// Edit is shown only when exactly one slot is selected; the first unselected flag, checked
		// from slot 1, marks that slot, and pos is set to it (the last tapped may be deselected).
		case R.id.btnEdit:
			if(!img1)
				img = arr_img.get(0);
			else if(!img2)
				img = arr_img.get(1);
			else if(!img3)
				img = arr_img.get(2);
			else if(!img4)
				img = arr_img.get(3);
			else if(!img5)
				img = arr_img.get(4);
			pos = arr_img.indexOf(img) + 1;
			editImage = true;
			Intent intent = new Intent(getApplicationContext(), FacebookAlbumActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			// Selection is cleared at once; the chosen slot lives on only in pos and img until the
			// crop result arrives.
			resetVar();
			setVisibilityGone();
			break;

		// Profile is shown only when exactly one of slots 2 to 5 is selected, and it swaps that
		// slot's priority with slot 1 so its image becomes the profile picture.
		case R.id.btnProfile:
			if(!img2)
				changeImage(1,2);
			else if(!img3)
				changeImage(1,3);
			else if(!img4)
				changeImage(1,4);
			else if(!img5)
				changeImage(1,5);
			break;

		// Deletes the one selected slot among 2 to 5; slot 1 can't be deleted because Delete is
		// hidden when only slot 1 is selected.
		case R.id.btnDelete:
			if(!img2)
				deleteImage(2);
			else if(!img3)
				deleteImage(3);
			else if(!img4)
				deleteImage(4);
			else if(!img5)
				deleteImage(5);
			break;

		// Shown when exactly two slots are selected; the scan from slot 1 upward puts the lower
		// slot in first and the higher in second, for example slots 2 and 4 give changeImage(2,4).
		case R.id.btnChange:
			int first = 0;
			int second = 0;

			// Each else belongs to the inner if, so a slot fills first if it is still 0 and second
			// otherwise.
			if(!img1)
				if(first == 0)
					first = 1;
				else
					second = 1;
			if(!img2)
				if(first == 0)
					first = 2;
				else
					second = 2;
			if(!img3)
				if(first == 0)
					first = 3;
				else
					second = 3;
			if(!img4)
				if(first == 0)
					first = 4;
				else
					second = 4;
			if(!img5)
				if(first == 0)
					first = 5;
				else
					second = 5;
			changeImage(first,second);
			break;

		// Slot 1 always toggles selection, whether or not an image is stored for it.
		case R.id.imgProfile1:
			pos = 1;
			if(img1){
				img1 = false;
				change++;
				setVisibility(View.VISIBLE,txtProfile1);
			}else{
				img1 = true;
				change--;
				setVisibility(View.GONE,txtProfile1);
			}
			break;

		case R.id.imgProfile2:
			pos = 2;
			// A filled slot toggles selection; an empty one opens the picker to add a new image
			// instead.
			if(PROFILE_IMAGES_SIZE() > 1){
				if(img2){
					img2 = false;
					setVisibility(View.VISIBLE,txtProfile2);
					change++;
				}else{
					img2 = true;
					setVisibility(View.GONE,txtProfile2);
					change--;
				}
			}else{
				// New images always take the next free priority, not the tapped slot: with one
				// stored image, tapping slot 4 gives pos 2.
				pos = (PROFILE_IMAGES_SIZE() + 1);
				selectImage(1);

			}
			break;

		case R.id.imgProfile3:
			pos = 3;
			if(PROFILE_IMAGES_SIZE() > 2){
				if(img3){
					img3 = false;
					setVisibility(View.VISIBLE,txtProfile3);
					change++;
				}else{
					img3 = true;
					setVisibility(View.GONE,txtProfile3);
					change--;
				}
			}else{
				pos = (PROFILE_IMAGES_SIZE() + 1);
				// selectImage's argument is the tapped view's index, but with fewer than five
				// stored images the preview goes to the first empty slot.
				selectImage(2);
			}
			break;

		case R.id.imgProfile4:
			pos = 4;
			if(PROFILE_IMAGES_SIZE() > 3){
				if(img4){
					img4 = false;
					setVisibility(View.VISIBLE,txtProfile4);
					change++;
				}else{
					img4 = true;
					setVisibility(View.GONE,txtProfile4);
					change--;
				}
			}else{
				pos = (PROFILE_IMAGES_SIZE() + 1);
				selectImage(3);
			}
			break;

		case R.id.imgProfile5:
			pos = 5;
			if(PROFILE_IMAGES_SIZE() > 4){
				if(img5){
					img5 = false;
					setVisibility(View.VISIBLE,txtProfile5);
					change++;
				}else{
					img5 = true;
					setVisibility(View.GONE,txtProfile5);
					change--;
				}
			}else{
				pos = (PROFILE_IMAGES_SIZE() + 1);
				selectImage(4);
			}
			break;

		default:
			break;
		}
		// One selection in slots 2 to 5 shows Edit, Profile and Delete; one selection of slot 1
		// alone shows only Edit; two selections show only Change; none or three or more show only
		// Save.
		if(change == 1){
			if(!img2 || !img3 || !img4 || !img5){
				setVisibility(View.GONE,btnChange);
				setVisibility(View.VISIBLE,btnEdit);
				setVisibility(View.VISIBLE,btnProfile);
				setVisibility(View.VISIBLE,btnDelete);
				setVisibility(View.GONE,btnSave);
			}else if(!img1){
				setVisibility(View.VISIBLE,btnEdit);
				setVisibility(View.GONE,btnProfile);
				setVisibility(View.GONE,btnDelete);
				setVisibility(View.GONE,btnChange);
				setVisibility(View.GONE,btnSave);
			}
		}else if(change == 2){
			setVisibility(View.VISIBLE,btnChange);
			setVisibility(View.GONE,btnEdit);
			setVisibility(View.GONE,btnProfile);
			setVisibility(View.GONE,btnDelete);
			setVisibility(View.GONE,btnSave);
		}else{
			setVisibility(View.GONE,btnChange);
			setVisibility(View.GONE,btnEdit);
			setVisibility(View.GONE,btnProfile);
			setVisibility(View.GONE,btnDelete);
			setVisibility(View.VISIBLE,btnSave);
		}
	}

	/**
	 * Saves the four text fields to Preferences and posts them only if at least one differs from
	 * its stored value. The screen closes right after either way, so the request finishes in the
	 * background.
	 */
	private void saveUserProfile() {
		String about = edAboutYou.getText().toString();
		String nationality = txtNationality.getText().toString();
		String religion = txtReligion.getText().toString();
		String hometown = txtHomeTown.getText().toString();

		if(!about.equals(pf.getString("about")) || !nationality.equals(pf.getString("Nationality")) ||
				!religion.equals(pf.getString("Religion")) || !hometown.equals(pf.getString("Hometown"))){
			pf.putString("about", about);
			pf.putString("Nationality", nationality);
			pf.putString("Religion", religion);
			pf.putString("Hometown", hometown);
			client = new AsyncHttpClient();
			params = new RequestParams();
			jsonData = new JSONObject();
			try {
				// image_count "0" tells the edit_profile request that no image file is attached.
				jsonData.put("image_count", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			saveProfile();
		}
		onBackPressed();
	}

	/**
	 * Swaps the priorities of the two slots in the stored list, keeps every other entry's
	 * priority, refreshes the slots, then posts the new order. For example, {A,1},{B,3} with (1,3)
	 * becomes {A,3},{B,1}.
	 */
	private void changeImage(int first, int second) {
		arr_profilePic = new ArrayList<String>();
		for(int i = 0; i < PROFILE_IMAGES_SIZE(); i++){
			try {
				JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
				if(j.optInt("priority") == first){
					JSONObject jo = new JSONObject();
					jo.put("image", j.optString("image"));
					jo.put("priority", second);
					arr_profilePic.add(jo.toString());
				}else if(j.optInt("priority") == second){
					JSONObject jo = new JSONObject();
					jo.put("image", j.optString("image"));
					jo.put("priority", first);
					arr_profilePic.add(jo.toString());
				}else{
					JSONObject jo = new JSONObject();
					jo.put("image", j.optString("image"));
					// Unchanged entries keep their priority as a string while swapped ones are
					// stored as ints; setImages and saveProfile read both through optString.
					jo.put("priority", j.optString("priority"));
					arr_profilePic.add(jo.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		pf.putListString("profile_images", arr_profilePic);

		resetVar();
		setVisibilityGone();
		// Placeholders are set before the reload so every slot is cleared before the new order is
		// drawn.
		setDefaultImage();
		setImages();

		client = new AsyncHttpClient();
		params = new RequestParams();
		jsonData = new JSONObject();
		try {
			jsonData.put("image_count", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveProfile();
	}

	/**
	 * Removes the entry with the given priority and moves every higher priority down by one, so
	 * the slots stay filled without gaps. Priorities 1,2,3,4 with priority 2 deleted become 1,2,3.
	 * The server delete is sent afterwards, and the new order is posted only if that delete
	 * succeeds.
	 */
	private void deleteImage(int priority) {
		ArrayList<String> arr_images = pf.getListString("profile_images");
		ArrayList<String> arr_profilePic = new ArrayList<String>();
		String image = "";

		// Walking backwards keeps index i pointing at the same entry in both the stored list and
		// arr_images, even after remove(i).
		for(int i = (PROFILE_IMAGES_SIZE() - 1); i >= 0; i--){
			try {
				JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
				if(j.optInt("priority") == priority){
					image = j.optString("image");
					arr_images.remove(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		pf.putListString("profile_images", arr_images);

		for(int i = 0; i < PROFILE_IMAGES_SIZE(); i++){
			try {
				JSONObject j = new JSONObject(pf.getListString("profile_images").get(i));
				if(j.optInt("priority") > priority){
					int p = j.optInt("priority");
					JSONObject jo = new JSONObject();
					jo.put("image", j.optString("image"));
					jo.put("priority", (p-1));
					arr_profilePic.add(jo.toString());
				}else{
					JSONObject jo = new JSONObject();
					jo.put("image", j.optString("image"));
					jo.put("priority", j.optString("priority"));
					arr_profilePic.add(jo.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		pf.putListString("profile_images", arr_profilePic);


		// These shared fields are prepared now for the saveProfile call made in the delete
		// request's success callback.
		client = new AsyncHttpClient();
		params = new RequestParams();
		jsonData = new JSONObject();
		try {
			jsonData.put("image_count", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setDefaultImage();
		setVisibilityGone();
		resetVar();
		setImages();


		// Local variables shadow the shared fields, so the delete request doesn't disturb the
		// request saveProfile will send.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jsonData = new JSONObject();
		params.put("api_request", "delete_user_image");
		try {
			jsonData.put("userId", pf.getString("userId"));
			jsonData.put("image", image);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = jsonData.toString();
		params.put("data", data);
		params.put("api_id", Constants.API_ID);
		params.put("api_secret",Constants.API_SECRET);

		client.setTimeout(10000);
		client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("onSuccess","like ... editProfile "+response);
				try {
					if(response.getString("result").equals("success")){
						saveProfile();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {}

			@Override
			public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
				Log.e("Json editProfile", "onFailure ... "+responseString);
			}

		});
	}

	/**
	 * Clears selection state only; the overlays are hidden separately by setVisibilityGone.
	 */
	private void resetVar() {
		img1 = true;
		img2 = true;
		img3 = true;
		img4 = true;
		img5 = true;
		change = 0;
	}

	private void setVisibility(int visibility, View v) {
		v.setVisibility(visibility);
	}

	/**
	 * Reads Preferences on every call, so it always reflects the latest stored list, including
	 * changes made a moment earlier.
	 */
	private int PROFILE_IMAGES_SIZE() {
		return pf.getListString("profile_images").size();
	}

	/**
	 * Chooses the view that will preview the cropped image, then launches the picker. With fewer
	 * than five stored images and i not 0, this is the first empty slot, at index equal to the
	 * stored count; i of 0 always uses slot 1.
	 */
	private void selectImage(int i) {
		if(i != 0){
			if(pf.getListString("profile_images").size() == 5){
				img = arr_img.get(i);
			}else
				img = arr_img.get(pf.getListString("profile_images").size());
		}else{
			img = arr_img.get(i);
		}


	Intent intent = new Intent(getApplicationContext(), FacebookAlbumActivity.class);
	startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
		resetVar();
		setVisibilityGone();

	}

	/**
	 * Needs client, params and jsonData freshly created by its caller. It adds the current
	 * priority list and text fields from Preferences and posts an edit_profile request with a 50
	 * second timeout.
	 */
	private void saveProfile() {
		// The progress HUD is shown only for image uploads; text-only and reorder saves run
		// without it.
		if(isImageUpload){
			hud = ProgressHUD.show(EditProfileActivity.this, "", false, true, null);
		}
		JSONArray j = new JSONArray();
		for(int i = 0; i < PROFILE_IMAGES_SIZE(); i++){
			try {
				JSONObject o = new JSONObject(pf.getListString("profile_images").get(i));
				JSONObject jo = new JSONObject();
				jo.put("image", o.optString("image"));
				jo.put("priority", o.optString("priority"));
				j.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		params.put("api_request", "edit_profile");
		try {
			jsonData.put("userId", pf.getString("userId"));
			// Always sends "0" for profilepic; the profile picture is the entry with priority 1 in
			// the priority array.
			jsonData.put("profilepic", "0");
			jsonData.put("priority", j);
			jsonData.put("about",pf.getString("about"));
			jsonData.put("nationality",pf.getString("Nationality"));
			jsonData.put("religion",pf.getString("Religion"));
			jsonData.put("hometown_name",pf.getString("Hometown"));


		} catch (JSONException e) {
			e.printStackTrace();
		}

		String data = jsonData.toString();
		params.put("data", data);
		params.put("api_id", Constants.API_ID);
		params.put("api_secret",Constants.API_SECRET);

		client.setTimeout(50000);
		client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				// Runs after both success and failure, so the HUD is always dismissed and the
				// upload flag is reset.
				if(isImageUpload){
					hud.dismiss();
					isImageUpload = !isImageUpload;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if(response.getString("result").equals("success")){
						// The server's "data" array becomes the new local image list, so URLs the
						// server assigns to new uploads are stored.
						arr_profilePic = new ArrayList<String>();
						JSONArray jImage = response.getJSONArray("data");

						for(int i = 0; i < jImage.length(); i++){
							JSONObject j = jImage.getJSONObject(i);
							arr_profilePic.add(j.toString());
							// The entry with priority 1 is saved as profile_pic and set as the
							// chat user's custom data through QBUsers.updateUser; that result is
							// only logged.
							if(j.optInt("priority") == 1){
								pf.putString("profile_pic", j.optString("image"));
								final QBUser user = QBChatService.getInstance().getUser();
								user.setOldPassword(pf.getString("facebookId"));
								user.setCustomData(j.optString("image"));
								
								 QBUsers.updateUser(user, new QBEntityCallback<QBUser>() {
						                @Override
						                public void onSuccess(QBUser updatedUser, Bundle params) {
						                	Log.e("onSuccess","like ... updateUser "+updatedUser);
						                }

						                @Override
						                public void onError(QBResponseException e) {
						                	Log.e("onSuccess","like ... onError "+e.getMessage());
						                }
						            });
							}
						}

						pf.putListString("profile_images", arr_profilePic);
						try {
							// Refreshes MyProfileActivity's static pager adapter; any exception,
							// such as when that screen's adapter isn't set up, is ignored.
							MyProfileActivity.myPagerAdapter.notifyDataSetChanged();
						} catch (Exception e) {}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("Json editProfile", "onFailure ... "+responseString);
			}

		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same fade animations as onCreate.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

}

/*
 * Shows the bundled privacy-policy HTML page in a WebView beneath a title set in Lato Regular. The
 * layout must be set before findViews and the WebView lookup, since both find their views by ID in
 * it.
 */
package com.zalmenix.swipeme.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;

@SuppressLint("InlinedApi")
public class PrivacyPolicyActivity extends Activity {

	Typeface lBold, lRegular;

	TextView txtTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy_activity);
	
		findViews();
		
		WebView webView = (WebView) findViewById(R.id.webPrivacy);
		webView.loadUrl("file:///android_asset/SwipeMe_Terms_of_Use_Privacy_Policy.html");
	}
	
	private void findViews()
	{
		lBold		  = Typeface.createFromAsset(getAssets(),"fonts/Lato-Bold.ttf");
		lRegular	  = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
		
		txtTitle	= (TextView) findViewById(R.id.txtTitle);
		
		txtTitle.setTypeface(lRegular);
		
	
	}

	@Override
	public void onBackPressed() {

		finish();
	}
}

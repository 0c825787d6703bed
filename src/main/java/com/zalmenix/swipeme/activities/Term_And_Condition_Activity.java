/*
 * Shows the app's bundled safety-guidelines HTML page in a WebView under a title set in Lato
 * Regular. The layout is set before findViews so the title and WebView IDs resolve.
 */
package com.zalmenix.swipeme.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;

public class Term_And_Condition_Activity extends Activity {
	Typeface lBold, lRegular;

	TextView txtTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_condition_activity);

		findViews();

		WebView webView = (WebView) findViewById(R.id.webTerms);
		// The page file comes from the app's assets folder rather than from the network.
		webView.loadUrl("file:///android_asset/Swipe_Me_Safety_Guidelines.html");
	}

	private void findViews() {
		lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
		lRegular = Typeface
				.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

		txtTitle = (TextView) findViewById(R.id.txtTitle);

		txtTitle.setTypeface(lRegular);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBackPressed() {

		// Back just finishes this activity.
		finish();
	}
}

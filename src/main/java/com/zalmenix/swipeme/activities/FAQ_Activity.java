/*
 * Shows the bundled Faq.html in a WebView, reusing the terms-and-conditions layout and changing
 * only its title to FAQ.
 */
package com.zalmenix.swipeme.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;

public class FAQ_Activity extends Activity {
    Typeface lBold, lRegular;
    TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.term_condition_activity);
        findViews();
        WebView webTerms = (WebView) findViewById(R.id.webTerms);
        webTerms.loadUrl("file:///android_asset/Faq.html");
    }

    /**
     * Only the title is restyled; the bold typeface is loaded but not applied.
     */
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("FAQ");
        txtTitle.setTypeface(lRegular);
    }

    @Override
    @TargetApi(11)
    public void onBackPressed() {
        // Back simply closes this screen.
        finish();
    }
}

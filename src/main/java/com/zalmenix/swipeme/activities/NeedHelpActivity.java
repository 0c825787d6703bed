/*
 * Help menu with four tappable items: privacy policy, terms of service and FAQ each open their own
 * activity, and contacts opens an email composer addressed to support. findViews loads the two
 * Lato fonts, binds the items, registers the activity as their click listener and applies the
 * fonts. onClick then sends each item's id to its target.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.Utils;

public class NeedHelpActivity extends Activity implements View.OnClickListener {
    
    private TextView txtTitle,txtFAQ,txtContacts,txtPrivacy,txtTermsOfService;
    Typeface lBold,lRegular;
    private LinearLayout llNeedHelp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.need_help_activity);
        
        findViews();
    }

    public void onClick(View v) {
        // Only the four text views registered in findViews reach this switch; any other id falls
        // through to default and does nothing.
        switch (v.getId()) {
            case R.id.txtPrivacy:
                Intent i = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                startActivity(i);
                break;
            case R.id.txtTermsOfService:
                Intent j = new Intent(getApplicationContext(), Term_And_Condition_Activity.class);
                startActivity(j);
                break;
            case R.id.txtFAQ:
                Intent k = new Intent(getApplicationContext(), FAQ_Activity.class);
                startActivity(k);
                break;
            case R.id.txtContacts:
                // ACTION_SENDTO with a mailto URI offers only email apps; if none is installed,
                // startActivity throws ActivityNotFoundException, and the user is told.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@helpdesk.example", null));
                // Empty subject and body extras open the composer with those fields blank.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No email app to send the mail", Toast.LENGTH_SHORT).show();
                }
                break;
            
            default:
                break;
        }
    }
    
    private void findViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        llNeedHelp = (LinearLayout) findViewById(R.id.llNeedHelp);
        txtFAQ = (TextView) findViewById(R.id.txtFAQ);
        txtContacts = (TextView) findViewById(R.id.txtContacts);
        txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        txtTermsOfService = (TextView) findViewById(R.id.txtTermsOfService);
        
        txtFAQ.setOnClickListener(this);
        txtContacts.setOnClickListener(this);
        txtPrivacy.setOnClickListener(this);
        txtTermsOfService.setOnClickListener(this);
        
        // The bold face goes to the whole llNeedHelp group first, and the title is set to regular
        // afterwards, so if the title sits inside that group this later call decides its font.
        Utils.setFont(llNeedHelp, lBold);
        
        txtTitle.setTypeface(lRegular);
    }

}

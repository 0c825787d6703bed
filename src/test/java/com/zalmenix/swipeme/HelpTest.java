/*
 * Checks the help screen under Robolectric: each entry must start its own page activity, and that
 * page must load a named HTML file from the app's assets into its web view. The contact entry must
 * start a mailto send intent, or show a toast when no activity can take it.
 */
package com.zalmenix.swipeme;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmenix.swipeme.activities.FAQ_Activity;
import com.zalmenix.swipeme.activities.NeedHelpActivity;
import com.zalmenix.swipeme.activities.PrivacyPolicyActivity;
import com.zalmenix.swipeme.activities.Term_And_Condition_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each help entry opens its page, which loads its page from the assets; contact writes a mail. */
public class HelpTest extends AppTestCase {

    /**
     * Set by each test; openPage reads the next started intent from it, so pages are checked one
     * at a time in click order.
     */
    private Activity help;

    /** Clicks an entry of the help menu and opens the page it starts; checks the page shows its asset. */
    private Activity openPage(int entry, Class<?> page, int web, String asset) throws Exception {
        help.findViewById(entry).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        // Comparing class names makes a wrong target fail before any page is built.
        assertEquals(page.getName(), next.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(page.asSubclass(Activity.class), next).setup().get();
        WebView webView = shown.findViewById(web);
        // The shadow records the last URL loaded; the android_asset path is how a WebView reads
        // files from the app's assets.
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset proves the file exists, and "<" is a loose check that it holds markup.
        try (InputStream in = shown.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<"));
        }
        return shown;
    }

    @Test
    public void contactWithoutAMailAppSaysSo() {
        help = Robolectric.buildActivity(NeedHelpActivity.class).setup().get();
        // With this on, starting an intent no activity resolves throws, so the screen must catch
        // it and show the toast.
        shadowOf(app).checkActivities(true); // no app here takes a mailto
        help.findViewById(R.id.txtContacts).performClick();
        assertEquals("No email app to send the mail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesOpenTheirPagesAndContactWritesAMail() throws Exception {
        help = Robolectric.buildActivity(NeedHelpActivity.class).setup().get();

        Activity faq = openPage(R.id.txtFAQ, FAQ_Activity.class, R.id.webTerms, "Faq.html");
        assertEquals("FAQ", ((TextView) faq.findViewById(R.id.txtTitle)).getText().toString());
        openPage(R.id.txtPrivacy, PrivacyPolicyActivity.class, R.id.webPrivacy, "SwipeMe_Terms_of_Use_Privacy_Policy.html");
        Activity terms = openPage(R.id.txtTermsOfService, Term_And_Condition_Activity.class, R.id.webTerms,
                "Swipe_Me_Safety_Guidelines.html");
        terms.onBackPressed();
        assertTrue(terms.isFinishing());

        help.findViewById(R.id.txtContacts).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The address is the part after "mailto:".
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
    }
}

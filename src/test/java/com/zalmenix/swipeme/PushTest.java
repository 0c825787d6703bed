/*
 * Checks the push path end to end. The manifest must route the GCM receive action to
 * GcmBroadcastReceiver behind the send permission. An empty message and a real one are then
 * broadcast, and the one notification shown must open IconPageIndicator marked as coming from a
 * notification. Finally the pager's current item is compared between a launch from that tap and a
 * launch from the sign-in intent.
 */
package com.zalmenix.swipeme;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zalmenix.swipeme.activities.IconPageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message becomes a notification whose tap opens home on the chats page. */
public class PushTest extends AppTestCase {

    @Test
    public void pushShowsNotificationThatOpensTheChats() {
        Intent home = signIn("account.json");
        // setPackage limits the receiver query to this app. The first match must be
        // GcmBroadcastReceiver and must require the GCM send permission, so only senders holding
        // that permission reach it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(GcmBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals("com.google.android.c2dm.permission.SEND", receivers.get(0).activityInfo.permission);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(push).putExtra("message", ""));
        idle();
        assertEquals(0, shadowOf(notifications).size()); // nothing to say, nothing shown
        app.sendBroadcast(new Intent(push).putExtra("message", "Layla: Hello"));
        idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Layla: Hello", shadowOf(shown).getContentText());

        // getSavedIntent gives the intent the PendingIntent was built from, so its target and
        // extras can be read without firing it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(IconPageIndicator.class.getName(), tap.getComponent().getClassName());
        assertEquals("Notification", tap.getStringExtra("isFrom"));
        Robolectric.buildActivity(IconPageIndicator.class, tap).setup();
        // mPager is read through the class, so each check follows the setup just before it.
        assertEquals(2, IconPageIndicator.mPager.getCurrentItem());
        Robolectric.buildActivity(IconPageIndicator.class, home).setup(); // opened otherwise: discover
        assertEquals(1, IconPageIndicator.mPager.getCurrentItem());
    }
}

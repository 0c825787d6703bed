/*
 * Turns an incoming push broadcast into a status-bar notification. onReceive filters on the
 * action, reads the text, builds a pending intent to the home screen and posts the notification
 * through NotificationManager. Every message is posted under the same id, so a newer message
 * replaces one that is still shown instead of stacking.
 */
package com.zalmenix.swipeme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalmenix.swipeme.activities.IconPageIndicator;

/**
 * The push receiver: a GCM message (action com.google.android.c2dm.intent.RECEIVE, text in the
 * extra "message") becomes a notification whose tap opens home on the chats page (IconPageIndicator
 * with "isFrom" = "Notification").
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmBroadcastReceiver";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String CHANNEL_ID = "swipeme_push";
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action reach this receiver but are ignored.
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String message = intent.getStringExtra("message");
        Log.e(TAG, "push message " + message);
        // An absent or empty text posts nothing, so no blank notification appears.
        if (message == null || message.length() == 0) {
            return;
        }

        Intent open = new Intent(context, IconPageIndicator.class);
        open.putExtra("isFrom", "Notification");
        // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP brings
        // an existing home activity forward and drops the activities above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one pending
        // intent whose extras are refreshed each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, flags);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26, and the two-argument builder needs one; creating a
            // channel that already exists leaves it unchanged.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
